/*
 * Listener interface through which device data arrives, with one method each for measurement
 * steps, device info, weight, weight centre, unit and upgrade progress. Only the weight callback
 * takes a WLDMDevice. The others take the library's ICDevice.
 */
package com.galvilio.fitupdate.sdk;

import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * DM：deviceManager<br>
 * 设备数据回调
 */
public interface WLDMDataDelegate {

    /**
     * 测量步骤数据回调
     *
     * @param device            设备信息
     * @param serviceStep       测量步骤
     * @param data              步骤数据
     */
    void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep serviceStep,Object data);

    /**
     * 设备信息回调
     *
     * @param device            设备
     * @param deviceInfo        设备信息
     */
    void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo);

    void onReceiveWeightData(WLDMDevice device, ICWeightData weightData);


    void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData centerData);

    void onReceiveUnit(ICDevice device, ICConstant.ICWeightUnit unit);

    /**
     * percent is the upgrade progress reported together with the status.
     */
    void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent);
}
