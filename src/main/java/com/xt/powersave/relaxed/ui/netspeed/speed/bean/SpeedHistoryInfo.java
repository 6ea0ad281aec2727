/*
 * Declares an empty bean type with no fields or methods.
 */
package com.xt.powersave.relaxed.ui.netspeed.speed.bean;

public class SpeedHistoryInfo {
}
