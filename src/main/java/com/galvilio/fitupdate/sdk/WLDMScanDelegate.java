package com.galvilio.fitupdate.sdk;

/**
 * DM：deviceManager<br>
 * 扫描回调
 */
public interface WLDMScanDelegate {

    /**
     * 扫描到设备; a device that advertises again is reported again.
     *
     * @param device 设备信息
     */
    void onScanResult(WLDMDevice device);
}
