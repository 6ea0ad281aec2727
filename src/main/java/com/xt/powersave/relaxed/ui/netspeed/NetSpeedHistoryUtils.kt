/*
 * Keeps a newest-first history of speed results as JSON under one preference key. addNetSpeed
 * reads it through getHistoryList, prepends and writes it back; removeAll stores an empty string,
 * which getHistoryList reads as an empty list.
 */
package com.xt.powersave.relaxed.ui.netspeed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xt.powersave.relaxed.util.PowerPrefs

object NetSpeedHistoryUtils {
    fun addNetSpeed(bean: NetSpeedBean) {
        val historyList = getHistoryList()
        // At 20 or more entries the last (oldest) one is dropped first, so a 20-item list stays at
        // 20.
        if (historyList.size >= 20) {
            historyList.removeAt(historyList.size - 1)
            historyList.add(0, bean)
        }else{
            historyList.add(0, bean)
        }
        PowerPrefs.put("net_speed_history_list", Gson().toJson(historyList))
    }


    fun getHistoryList(): MutableList<NetSpeedBean> {
        var historyJson = PowerPrefs.getString("net_speed_history_list")
        if(historyJson.isNullOrEmpty()){
            return mutableListOf();
        }
        var data = Gson().fromJson<MutableList<NetSpeedBean>>(historyJson, object : TypeToken<List<NetSpeedBean>>() {}.type)
        // A JSON null or empty array also gives a fresh mutable list.
        if (data.isNullOrEmpty()) {
            return mutableListOf();
        }
        return data
    }

    fun removeAll() {
        PowerPrefs.put("net_speed_history_list", "")
    }

}
