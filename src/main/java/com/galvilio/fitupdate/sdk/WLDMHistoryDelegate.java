package com.galvilio.fitupdate.sdk;

import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * 历史数据回调<br>
 * DM：deviceManager
 */
public interface WLDMHistoryDelegate {

    /**
     * 历史数据回调
     *
     * @param device                   设备信息
     * @param historyData              历史数据
     *
     */
    void onRecHistoryData(ICDevice device, ICWeightHistoryData historyData);

}
