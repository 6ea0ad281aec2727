package com.xt.powersave.relaxed.bean

/**
 * One battery reading from the battery broadcast.
 *
 * @property percent charge level, 0..100
 * @property batteryVoltage voltage as shown, e.g. "4.20V"
 * @property batteryTem temperature in °C without the unit, e.g. "30.5"
 * @property batteryHealth one of the BatteryManager.BATTERY_HEALTH_* values
 * @property technology battery technology, e.g. "Li-ion"
 */
data class RelaxBatteryChangeEvent(
    val percent: Int,
    val batteryVoltage: String,
    val batteryTem: String,
    val batteryHealth: Int,
    val technology: String
)
