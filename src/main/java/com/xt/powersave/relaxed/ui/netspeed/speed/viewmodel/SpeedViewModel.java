package com.xt.powersave.relaxed.ui.netspeed.speed.viewmodel;

import androidx.lifecycle.u31feu31feu31fdu31feu31fcu31feu31fd;
import androidx.lifecycle.u31ffu31ffu31feu31fcu31fd;

import com.xt.powersave.relaxed.ui.netspeed.speed.DelayHelper;
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestRunable;
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo;

import u31fdu31fdu31fdu31fd.u31fdu31fdu31fdu31fd.u31fdu31fdu31fcu31fdu31ff_2;
import u31fdu31fdu31fdu31fd.u31fdu31fdu31fdu31fd.u31fdu31feu31fcu31ffu31feu31feu31fdu31ffu31fc.u31fdu31fdu31fdu31fd_2;
import u31fdu31fdu31fdu31fd.u31fdu31fdu31fdu31fd.u31fdu31feu31fcu31ffu31feu31feu31fdu31ffu31fc_2;
import u31fdu31fdu31fdu31fd.u31fdu31fdu31fdu31fd.u31feu31ffu31ffu31fcu31fdu31feu31fdu31fdu31ff_2;
import u31fdu31fdu31fdu31fd.u31fdu31fdu31fdu31fd.u31ffu31feu31fdu31feu31feu31fdu31fd_2;
import u31fdu31fdu31fdu31fd.u31fdu31fdu31fdu31fd.u31ffu31feu31feu31fcu31ff.u31ffu31feu31feu31fcu31ff_2;

import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_AVERAGE_SPEED;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_CANCEL;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_CURRENT_SPEED;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_INIT;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_NET_DELAY;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_START_NET_DELAY;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_START_SPEED;

public class SpeedViewModel extends u31feu31feu31fdu31feu31fcu31feu31fd {

    /**
     * Volatile because endSpeedTest sets it while the polling loop in subscribe reads it.
     */
    private volatile boolean cancel;

    /**
     * Every post sends this one instance, changed in place, so a holder of an earlier post sees
     * later fields.
     */
    private SpeedTestStepInfo speedTestStepInfo = new SpeedTestStepInfo();

    private u31ffu31ffu31feu31fcu31fd<SpeedTestStepInfo> speedTestStepInfoMutableLiveData = new u31ffu31ffu31feu31fcu31fd<>();

    /**
     * Reused across tests; run clears its previous results.
     */
    private SpeedTestRunable speedTestRunable = new SpeedTestRunable();

    public u31ffu31ffu31feu31fcu31fd<SpeedTestStepInfo> getSpeedTestStepInfoMutableLiveData() {
        return speedTestStepInfoMutableLiveData;
    }

    public void startSpeedTest() {
        cancel = false;
        speedTestRunable.cancel(false);
        speedTestStepInfo.setStepType(STEP_TYPE_INIT);
        u31feu31ffu31ffu31fcu31fdu31feu31fdu31fdu31ff_2.ㇽㇽㇽㇽ(new u31fdu31fdu31fcu31fdu31ff_2<Integer>() {

            @Override
            public void subscribe(u31ffu31feu31fdu31feu31feu31fdu31fd_2<Integer> emitter) throws Exception {
                speedTestStepInfo.setStepType(STEP_TYPE_START_NET_DELAY);
                speedTestStepInfoMutableLiveData.ㇽㇽㇽㇽ(speedTestStepInfo);
                int netDelay = DelayHelper.getNetDelay();
                Thread.sleep(1000);
                // Once cancelled, no later step is posted from here.
                if (cancel) {
                    return;
                }
                speedTestStepInfo.setStepType(STEP_TYPE_NET_DELAY);
                speedTestStepInfo.setData(netDelay);
                speedTestStepInfoMutableLiveData.ㇽㇽㇽㇽ(speedTestStepInfo);
                Thread.sleep(1000);
                if (cancel) {
                    return;
                }
                speedTestStepInfo.setStepType(STEP_TYPE_START_SPEED);
                speedTestStepInfoMutableLiveData.ㇽㇽㇽㇽ(speedTestStepInfo);
                Thread thread = new Thread(speedTestRunable);
                thread.start();
                Thread.sleep(1000);
                if (cancel) {
                    return;
                }
                // Ends when run returns, after finish, cancel or all attempts; speed is narrowed
                // from long to int.
                while (thread.isAlive() && !cancel) {
                    long speed = speedTestRunable.getNetworkSpeedInfo().getSpeed();
                    speedTestStepInfo.setStepType(STEP_TYPE_CURRENT_SPEED);
                    speedTestStepInfo.setData((int) speed);
                    speedTestStepInfoMutableLiveData.ㇽㇽㇽㇽ(speedTestStepInfo);
                    Thread.sleep(600);
                }
                if (cancel) {
                    return;
                }
                speedTestStepInfo.setStepType(STEP_TYPE_AVERAGE_SPEED);
                // Reached only without cancel; the average is cast to int like the current speed.
                speedTestStepInfo.setData((int) speedTestRunable.getNetworkSpeedInfo().getAvgSpeed());
                speedTestStepInfoMutableLiveData.ㇽㇽㇽㇽ(speedTestStepInfo);
            }
        }).ㇽㇽㇽㇽ(u31fdu31fdu31fdu31fd_2.ㇿㇾㇾㇼㇿ()).ㇽㇽㇽㇽ(new u31fdu31feu31fcu31ffu31feu31feu31fdu31ffu31fc_2<Integer>() {
            @Override
            public void onSubscribe(u31ffu31feu31feu31fcu31ff_2 disposable) {

            }

            @Override
            public void onNext(Integer integer) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sets both flags: the download loop checks its flag on every read, the polling loop every 600
     * ms; the shared step object is switched to CANCEL and posted.
     */
    public void endSpeedTest() {
        cancel = true;
        speedTestRunable.cancel(true);
        speedTestStepInfo.setStepType(STEP_TYPE_CANCEL);
        speedTestStepInfoMutableLiveData.ㇽㇽㇽㇽ(speedTestStepInfo);
    }

}
