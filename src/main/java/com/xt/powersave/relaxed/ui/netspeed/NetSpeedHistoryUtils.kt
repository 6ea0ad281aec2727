package com.xt.powersave.relaxed.ui.netspeed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xt.powersave.relaxed.util.PowerPrefs

object NetSpeedHistoryUtils {
    fun addNetSpeed(bean: NetSpeedBean) {
        val homeScanLists = getHistoryList()
        // History is capped at 20 entries, newest first. At the cap, the last (oldest) entry is
        // removed before the new one is inserted at index 0.
        if (homeScanLists.size >= 20) {
            homeScanLists.removeAt(homeScanLists.size - 1)
            homeScanLists.add(0, bean)
        }else{
            homeScanLists.add(0, bean)
        }
        PowerPrefs.put("net_speed_history_list", Gson().toJson(homeScanLists))
    }


    /**
     * A missing or empty string, or JSON that parses to null or empty, gives a new empty list. So
     * after removeAll's "" this reads back as empty.
     */
    fun getHistoryList(): MutableList<NetSpeedBean> {
        var scanList = PowerPrefs.getString("net_speed_history_list")
        if(scanList.isNullOrEmpty()){
            return mutableListOf();
        }
        var data = Gson().fromJson<MutableList<NetSpeedBean>>(scanList, object : TypeToken<List<NetSpeedBean>>() {}.type)
        if (data.isNullOrEmpty()) {
            return mutableListOf();
        }
        return data
    }

    fun removeAll() {
        PowerPrefs.put("net_speed_history_list", "")
    }

}
