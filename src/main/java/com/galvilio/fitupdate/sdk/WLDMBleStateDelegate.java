package com.galvilio.fitupdate.sdk;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * DM：deviceManager<br>
 * 蓝牙设备状态回调
 */
public interface WLDMBleStateDelegate {

    /**
     * 蓝牙状态改变回调
     *
     * @param state 蓝牙状态
     *              <ul>
     *              <li>ICBleStateUnknown:       未知
     *              <li>ICBleStateResetting:     重置
     *              <li>ICBleStateUnsupported:   未支持
     *              <li>ICBleStateUnauthorized:  未授权
     *              <li>ICBleStatePoweredOff:    蓝牙关闭
     *              <li>ICBleStatePoweredOn:     蓝牙打开
     *              </ul>
     */
    void onDMBleState(ICConstant.ICBleState state);
}
