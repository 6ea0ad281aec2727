/*
 * Serializable value holder for one network speed-test result: connection type and name,
 * addresses, time, delay figures, peak and average speed, and a rank level. Only three setters and
 * one getter are declared, so the other fields have no accessors in this class.
 */
package com.xt.powersave.relaxed.ui.netspeed.speedtest.bean;

import java.io.Serializable;

public class NetSpeedRecord implements Serializable {
    private long id;
    private String netType;
    private String netName;
    private String ip;
    private String time;
    private int netDelay;
    private int dnsDelay;
    private int maxSpeed;
    private int averageSpeed;
    private int rankLevel;
    private String innerIp;

    public void setNetDelay(int netDelay) {
        this.netDelay = netDelay;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setAverageSpeed(int averageSpeed) {
        this.averageSpeed = averageSpeed;
    }
}
