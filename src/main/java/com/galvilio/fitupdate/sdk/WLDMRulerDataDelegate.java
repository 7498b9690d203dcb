package com.galvilio.fitupdate.sdk;

import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * DM：deviceManager<br>
 * 卷尺设备测量回调
 */
public interface WLDMRulerDataDelegate {

    /**
     * 卷尺实时测量数据回调
     *
     * @param device                设备信息
     * @param rulerData             设备测量信息
     */
    void onReceiveRulerData(ICDevice device, ICRulerData rulerData);

    /**
     *  卷尺历史测量数据回调
     *
     * @param device                设备信息
     * @param rulerData             设备测量信息
     */
    void onReceiveRulerHistoryData(ICDevice device, ICRulerData rulerData);


    /**
     * 卷尺测量模式改变回调
     *
     * @param device                设备信息
     * @param mode                  测量模式
     */
    void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode);

    /**
     * 卷尺测量单位改变回调
     *
     * @param device                设备信息
     * @param unit                  测量单位
     */
    void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit);

}
