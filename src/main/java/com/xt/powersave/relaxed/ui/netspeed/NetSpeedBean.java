package com.xt.powersave.relaxed.ui.netspeed;

import java.io.Serializable;

/**
 * One finished speed test as shown and stored: the texts on screen when it ended, the device
 * and the time. Passed to the result page and kept in the history list.
 */
public class NetSpeedBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String wifiName;
    private String upSpeed;
    private String downSpeed;
    private String nds;
    private String deviceModel;
    private String createTime;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getUpSpeed() {
        return upSpeed;
    }

    public void setUpSpeed(String upSpeed) {
        this.upSpeed = upSpeed;
    }

    public String getDownSpeed() {
        return downSpeed;
    }

    public void setDownSpeed(String downSpeed) {
        this.downSpeed = downSpeed;
    }

    public String getNds() {
        return nds;
    }

    public void setNds(String nds) {
        this.nds = nds;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
