/*
 * Runs the speed test in stages on an RxJava io thread and reports each stage by posting one
 * shared SpeedTestStepInfo to LiveData. startSpeedTest measures the network delay, starts
 * SpeedTestRunable on its own thread, polls its speed every 600 ms until that thread ends, then
 * posts the average. endSpeedTest raises the cancel flags, which the stages check after each
 * pause, and posts the cancel step.
 */
package com.xt.powersave.relaxed.ui.netspeed.speed.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.xt.powersave.relaxed.ui.netspeed.speed.DelayHelper;
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestRunable;
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_AVERAGE_SPEED;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_CANCEL;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_CURRENT_SPEED;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_INIT;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_NET_DELAY;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_START_NET_DELAY;
import static com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo.STEP_TYPE_START_SPEED;

public class SpeedViewModel extends ViewModel {

    /**
     * Volatile because endSpeedTest writes it on the caller's thread while the io thread reads it
     * between stages.
     */
    private volatile boolean cancel;

    /**
     * One instance is mutated and reposted for every step, so observers read its fields as they
     * are at delivery; postValue may also drop earlier posts made before delivery.
     */
    private SpeedTestStepInfo speedTestStepInfo = new SpeedTestStepInfo();

    private MutableLiveData<SpeedTestStepInfo> speedTestStepInfoMutableLiveData = new MutableLiveData<>();

    private SpeedTestRunable speedTestRunable = new SpeedTestRunable();

    public MutableLiveData<SpeedTestStepInfo> getSpeedTestStepInfoMutableLiveData() {
        return speedTestStepInfoMutableLiveData;
    }

    public void startSpeedTest() {
        cancel = false;
        speedTestRunable.cancel(false);
        speedTestStepInfo.setStepType(STEP_TYPE_INIT);
        // The emitter never emits; the Observable only moves the stages onto Schedulers.io(), and
        // the empty observer ignores any error, including an InterruptedException from the sleeps.
        Observable.create(new ObservableOnSubscribe<Integer>() {

            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                speedTestStepInfo.setStepType(STEP_TYPE_START_NET_DELAY);
                speedTestStepInfoMutableLiveData.postValue(speedTestStepInfo);
                int netDelay = DelayHelper.getNetDelay();
                // Each 1 s pause is followed by a cancel check, and returning there skips all
                // later stages.
                Thread.sleep(1000);
                if (cancel) {
                    return;
                }
                speedTestStepInfo.setStepType(STEP_TYPE_NET_DELAY);
                speedTestStepInfo.setData(netDelay);
                speedTestStepInfoMutableLiveData.postValue(speedTestStepInfo);
                Thread.sleep(1000);
                if (cancel) {
                    return;
                }
                speedTestStepInfo.setStepType(STEP_TYPE_START_SPEED);
                speedTestStepInfoMutableLiveData.postValue(speedTestStepInfo);
                Thread thread = new Thread(speedTestRunable);
                thread.start();
                Thread.sleep(1000);
                if (cancel) {
                    return;
                }
                // Polls the runnable's latest sample speed in KB/s while its thread runs; the int
                // cast truncates the long.
                while (thread.isAlive() && !cancel) {
                    long speed = speedTestRunable.getNetworkSpeedInfo().getSpeed();
                    speedTestStepInfo.setStepType(STEP_TYPE_CURRENT_SPEED);
                    speedTestStepInfo.setData((int) speed);
                    speedTestStepInfoMutableLiveData.postValue(speedTestStepInfo);
                    Thread.sleep(600);
                }
                if (cancel) {
                    return;
                }
                // Reached only when the download thread ended without cancel being set.
                speedTestStepInfo.setStepType(STEP_TYPE_AVERAGE_SPEED);
                speedTestStepInfo.setData((int) speedTestRunable.getNetworkSpeedInfo().getAvgSpeed());
                speedTestStepInfoMutableLiveData.postValue(speedTestStepInfo);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable disposable) {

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
     * The runnable sees cancel only between reads, so its thread may need up to the 5 s read
     * timeout to stop, while the polling loop exits after its current 600 ms sleep.
     */
    public void endSpeedTest() {
        cancel = true;
        speedTestRunable.cancel(true);
        speedTestStepInfo.setStepType(STEP_TYPE_CANCEL);
        speedTestStepInfoMutableLiveData.postValue(speedTestStepInfo);
    }

}
