package com.galvilio.fitupdate.sdk;

/**
 * 设备SDK初始化<br>
 * DM：deviceManager
 */
public interface WLDMInitDelegate {

    /**
     * 初始化
     *
     * @param isSuccess   是否成功
     */
    void onDMInit(boolean isSuccess);
}
