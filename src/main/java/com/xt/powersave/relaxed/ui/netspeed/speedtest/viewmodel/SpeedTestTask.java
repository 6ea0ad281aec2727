package com.xt.powersave.relaxed.ui.netspeed.speedtest.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.xt.powersave.relaxed.ui.netspeed.speedtest.NetSpeedUtils;
import com.xt.powersave.relaxed.ui.netspeed.speedtest.SpeedSampler;
import com.xt.powersave.relaxed.ui.netspeed.speedtest.SpeedTestProgress;

import reactive.core.Observable;
import reactive.core.ObservableEmitter;
import reactive.core.ObservableOnSubscribe;
import reactive.core.Observer;
import reactive.core.disposables.Disposable;
import reactive.core.schedulers.Schedulers;

public class SpeedTestTask extends ViewModel {

    private SpeedTestProgress progress = new SpeedTestProgress();

    private MutableLiveData<SpeedTestProgress> resultLiveData = new MutableLiveData<>();

    /**
     * This flag is written from the caller's thread and read on the io worker, hence volatile. It
     * is checked after sleeps so a cancel stops further posts.
     */
    private volatile boolean cancelled;

    private SpeedSampler sampler = new SpeedSampler();

    public MutableLiveData<SpeedTestProgress> getResultLiveData() {
        return resultLiveData;
    }

    /**
     * Each call starts a new subscription on Schedulers.io(), so the sleeps never block the
     * caller.
     */
    public void startTest() {
        cancelled = false;
        sampler.setRunning(false);
        progress.setStep(-1);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {

                progress.setStep(2);
                // Every postValue passes the same mutable progress instance and keeps only the
                // latest pending value, so observers may skip intermediate steps.
                resultLiveData.postValue(progress);
                int currentSpeed = NetSpeedUtils.getCurrentSpeed();

                Thread.sleep(1000);

                if (cancelled) {
                    // Returning here without calling the emitter leaves the observer without
                    // onComplete.
                    return;
                }

                progress.setStep(3);
                progress.setSpeed(currentSpeed);
                resultLiveData.postValue(progress);
                Thread.sleep(1000);
                progress.setStep(4);
                resultLiveData.postValue(progress);

                Thread rankThread = new Thread(sampler);
                rankThread.start();
                Thread.sleep(1000);

                if (cancelled) {
                    return;
                }

                // 测速线程运行期间定时刷新当前速度
                while (rankThread.isAlive() && !cancelled) {
                    long bytes = sampler.getSample().getBytes();
                    progress.setStep(5);
                    progress.setSpeed((int) bytes);
                    resultLiveData.postValue(progress);
                    Thread.sleep(600);
                }

                if (cancelled) {
                    return;
                }

                progress.setStep(6);
                progress.setSpeed((int) sampler.getSample().getSpeed());
                resultLiveData.postValue(progress);

            }
        }).subscribeOn(Schedulers.io())
        .subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onValue(Integer integer) {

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
