/*
 * Application subclass that publishes itself through the static CONTEXT when created and only
 * pre-initializes Umeng analytics there; full analytics startup waits until init() is called.
 */
package com.galvilio.fitupdate

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import me.hgj.jetpackmvvm.base.BaseApp

class App : BaseApp() {

    companion object {
        lateinit var CONTEXT: App

        const val UMENG_ID = "YOUR_UMENG_APP_KEY"
        const val UMENG_CHANNEL1 = "FitUpdateTool"
    }

    override fun onCreate() {
        super.onCreate()
        CONTEXT = this
        UMConfigure.preInit(this, UMENG_ID, UMENG_CHANNEL1)
    }

    /**
     * Completes the Umeng setup begun in onCreate, so it belongs after onCreate; it also turns on
     * SDK logging and automatic page tracking.
     */
    fun init() {
        UMConfigure.init(this, UMENG_ID, UMENG_CHANNEL1, UMConfigure.DEVICE_TYPE_PHONE, null)
        UMConfigure.setLogEnabled(true)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }



}
