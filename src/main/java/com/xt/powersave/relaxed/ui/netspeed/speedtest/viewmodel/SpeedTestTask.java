/*
 * Runs a staged network speed test on an RxJava io thread and reports each stage through LiveData.
 * It reports by changing the step type and data of one reused SpeedTestStepInfo. startTest
 * measures the delay, then starts the sampler on its own thread. While that thread is alive it
 * polls the current speed every 600 ms, and once the thread has ended it posts the average. A
 * volatile cancelled flag is checked between stages, and startTest clears it before each run.
 */
package com.xt.powersave.relaxed.ui.netspeed.speedtest.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.xt.powersave.relaxed.ui.netspeed.speed.DelayHelper;
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestRunable;
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SpeedTestTask extends ViewModel {

    /**
     * One step object is changed and posted again at every stage instead of creating a new object
     * per step.
     */
    private SpeedTestStepInfo progress = new SpeedTestStepInfo();

    private MutableLiveData<SpeedTestStepInfo> resultLiveData = new MutableLiveData<>();

    /**
     * Read on the io worker between stages; volatile so a write made on another thread is seen
     * there without locking.
     */
    private volatile boolean cancelled;

    private SpeedTestRunable sampler = new SpeedTestRunable();

    public MutableLiveData<SpeedTestStepInfo> getResultLiveData() {
        return resultLiveData;
    }

    /**
     * The flag reset and the call to sampler.cancel(false) run on the caller's thread before the
     * work is scheduled, so they happen ahead of the background stages.
     */
    public void startTest() {
        cancelled = false;
        sampler.cancel(false);
        progress.setStepType(SpeedTestStepInfo.STEP_TYPE_INIT);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {

                progress.setStepType(SpeedTestStepInfo.STEP_TYPE_START_NET_DELAY);
                resultLiveData.postValue(progress);
                // Blocks the io thread while the delay is measured; the value is posted only after
                // the one-second pause and the cancel check.
                int netDelay = DelayHelper.getNetDelay();

                Thread.sleep(1000);

                if (cancelled) {
                    return;
                }

                progress.setStepType(SpeedTestStepInfo.STEP_TYPE_NET_DELAY);
                progress.setData(netDelay);
                resultLiveData.postValue(progress);
                Thread.sleep(1000);
                progress.setStepType(SpeedTestStepInfo.STEP_TYPE_START_SPEED);
                resultLiveData.postValue(progress);

                // The sampler runs on a plain thread so that this worker can poll it, and the
                // worker waits one second before the first poll.
                Thread rankThread = new Thread(sampler);
                rankThread.start();
                Thread.sleep(1000);

                if (cancelled) {
                    return;
                }

                // 测速线程运行期间定时刷新当前速度
                while (rankThread.isAlive() && !cancelled) {
                    // getSpeed returns a long that is narrowed to int for setData, so a value
                    // above Integer.MAX_VALUE would wrap.
                    long speed = sampler.getNetworkSpeedInfo().getSpeed();
                    progress.setStepType(SpeedTestStepInfo.STEP_TYPE_CURRENT_SPEED);
                    progress.setData((int) speed);
                    resultLiveData.postValue(progress);
                    // Polling every 600 ms means a sampler that finishes between polls is noticed
                    // on the next isAlive check.
                    Thread.sleep(600);
                }

                if (cancelled) {
                    return;
                }

                // Reached only when the sampler thread ended without cancellation, so the average
                // is read after sampling is finished.
                progress.setStepType(SpeedTestStepInfo.STEP_TYPE_AVERAGE_SPEED);
                progress.setData((int) sampler.getNetworkSpeedInfo().getAvgSpeed());
                resultLiveData.postValue(progress);

            }
        }).subscribeOn(Schedulers.io())
        .subscribe(new Observer<Integer>() {
            // Every Observer callback is empty and the emitter never calls onNext or onComplete,
            // so results reach the UI only through resultLiveData.
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Integer integer) {

            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

}
