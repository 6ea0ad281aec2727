/*
 * Carries one progress step of the speed test: a step code from the constants below, INIT until
 * set, plus an int payload.
 */
package com.xt.powersave.relaxed.ui.netspeed.speed;

public class SpeedTestStepInfo {

    public static final int STEP_TYPE_START_DNS_DELAY = 0;

    public static final int STEP_TYPE_DNS_DELAY = 1;

    public static final int STEP_TYPE_START_NET_DELAY = 2;

    public static final int STEP_TYPE_NET_DELAY = 3;

    public static final int STEP_TYPE_START_SPEED = 4;

    public static final int STEP_TYPE_CURRENT_SPEED = 5;

    public static final int STEP_TYPE_AVERAGE_SPEED = 6;

    public static final int STEP_TYPE_CANCEL = 7;

    public static final int STEP_TYPE_INIT = -1;

    private int stepType = STEP_TYPE_INIT;

    /**
     * Payload whose meaning follows the step: the delay for NET_DELAY, the speed for CURRENT_SPEED
     * and AVERAGE_SPEED.
     */
    private int data;

    public int getStepType() {
        return stepType;
    }

    public void setStepType(int stepType) {
        this.stepType = stepType;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
