package com.xt.powersave.relaxed.ui.netspeed.speed;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the network delay: how long the speed-test host takes to answer a request.
 */
public class DelayHelper {

    private static final int TIMEOUT = 5 * 1000;

    /**
     * Milliseconds from opening a connection to the speed-test URL's host until its answer to a
     * HEAD request arrives; -1 when the host cannot be reached within 5 s.
     */
    public static int getNetDelay() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(SpeedTestRunable.getSpeedUrl());
            long startTime = System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            return (int) (System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
