package com.galvilio.fitupdate.sdk;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * DM：deviceManager<br>
 *     连接状态回调
 */
public interface WLDMConnectStateDelegate {

    /**
     * 设备连接状态改变回调
     *
     * @param device            设备信息
     * @param connectState      设备连接状态<br>
     *                          <ul>
     *                          <li>无连接
     *                          <li>连接上
     *                          <li>连接中
     *                          <li>断开连接
     *                          </ul>
     */
    void onDMConnectState(WLDMDevice device , ICConstant.ICDeviceConnectState connectState);
}
