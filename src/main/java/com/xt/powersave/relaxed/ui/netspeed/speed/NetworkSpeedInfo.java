package com.xt.powersave.relaxed.ui.netspeed.speed;

import java.util.ArrayList;
import java.util.List;

/**
 * What one speed test has measured so far: the latest and the average speed in KB/s, the bytes
 * downloaded, and the sample windows (bytes and milliseconds) the average is taken from.
 */
public class NetworkSpeedInfo {

    /**
     * Speed of the latest sample window in KB/s; written by the download thread, read by the
     * polling one.
     */
    public volatile long speed;

    /**
     * Average speed in KB/s, kept from the last download that had samples.
     */
    public volatile long avgSpeed;

    /**
     * Bytes downloaded over all attempts of the current test.
     */
    public long hadFinishedBytes;

    /**
     * Bytes of each sample window, in step with tmpDurList.
     */
    public List<Long> tmpBytesList = new ArrayList<>();

    /**
     * Duration in ms of each sample window.
     */
    public List<Long> tmpDurList = new ArrayList<>();

    /**
     * Forgets everything measured, before a new test.
     */
    public void clear() {
        speed = 0;
        avgSpeed = 0;
        hadFinishedBytes = 0;
        tmpBytesList.clear();
        tmpDurList.clear();
    }

    public long getSpeed() {
        return speed;
    }

    /**
     * The average speed over all sample windows in KB/s: their bytes over their time, so a long
     * window weighs more than a short one. -1 when there is no sample or no time.
     */
    public long getAvgSpeed() {
        long bytes = 0;
        long duration = 0;
        for (int i = 0; i < tmpBytesList.size(); i++) {
            bytes += tmpBytesList.get(i);
            duration += tmpDurList.get(i);
        }
        if (duration <= 0) {
            return -1;
        }
        return (bytes * 1000) / (duration * 1024);
    }
}
