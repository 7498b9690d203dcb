/*
 * Drives a firmware (OTA) upgrade for the device passed in the intent, and shows its progress.
 * onCreate registers this activity as the SDK's data, connection and Bluetooth-state delegate,
 * then adds the device by MAC. From there the steps run in a chain: device info leads to a getUrl
 * request, the URL result leads to a file download, and a successful download starts
 * upgradeDevice. Progress callbacks update upgradeProgress, and back navigation reads that field
 * to decide whether to ask for confirmation before closing.
 */
package com.galvilio.fitupdate

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer

import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant

import com.galvilio.fitupdate.base.RequestViewModel
import com.galvilio.fitupdate.base.dismissLoadingExt
import com.galvilio.fitupdate.base.showLoadingExt
import com.galvilio.fitupdate.base.showMessage
import com.galvilio.fitupdate.sdk.SPUtils
import com.galvilio.fitupdate.sdk.WLDMBleStateDelegate
import com.galvilio.fitupdate.sdk.WLDMConnectStateDelegate
import com.galvilio.fitupdate.sdk.WLDMDataDelegate
import com.galvilio.fitupdate.sdk.WLDMDevice
import com.galvilio.fitupdate.sdk.WLDeviceMgr

import kotlinx.android.synthetic.main.activity_ota.*

import me.hgj.jetpackmvvm.base.activity.BaseVmActivity
import me.hgj.jetpackmvvm.ext.parseState

class OtaActivity : BaseVmActivity<RequestViewModel>()
    , WLDMDataDelegate, WLDMConnectStateDelegate, WLDMBleStateDelegate {

    /**
     * Read from the intent extra "dev" and dereferenced with !! throughout, so the extra must be
     * present or the first access throws.
     */
    var dev: WLDMDevice? = null
    /**
     * Holds the last info reported by the SDK and is read immediately after being set.
     */
    private var _deviceInfo: ICDeviceInfo? = null

    override fun initView(savedInstanceState: Bundle?) {

    }

    /**
     * Last accepted upgrade percent. Any value below 100 makes back navigation ask for
     * confirmation first, and onDestroy resets it to 0.
     */
    private var upgradeProgress = 0
    override fun layoutId(): Int {
        return R.layout.activity_ota
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota)

        // These registrations pair with the removals in onDestroy, so callbacks stop when the
        // activity is destroyed.
        WLDeviceMgr.shared().addDataDelegate(this)
        WLDeviceMgr.shared().addConnectStateDelegate(this)
        WLDeviceMgr.shared().addBleStateDelegate(this)
        dev = intent.getParcelableExtra<WLDMDevice>("dev")
        // A maximum of 100 lets the SDK's percent be passed to setProgressNum unchanged.
        upgrade_cbk.maxNum = 100F
        this.upgradeProgress = 0
        back.visibility = View.VISIBLE
        back.setOnClickListener {
            // For example, at 40% the close dialog is shown, and at 100% the activity finishes
            // straight away.
            if (upgradeProgress < 100) {
                //显示要关闭
                showFinishDialog()
            } else {
                finish()
            }
        }

        //  添加设备
        val dev = ICDevice()
        // The SDK receives a bare ICDevice holding only the MAC. The chain continues when
        // onReceiveDeviceInfo is called.
        dev.macAddr = this.dev!!.mac
        WLDeviceMgr.shared().addDevices(arrayListOf(dev))
        toolbar_title.text = getString(R.string.OTA_KEY)

    }

    private fun showFinishDialog() {
        val content = getString(R.string.upgrading_tip)
        val tipKey = getString(R.string.tip_key)
        val confirm = getString(R.string.confirm)
        val cancel = getString(R.string.cancel)
        // Confirm closes the activity and cancel does nothing, so the screen stays open.
        this.showMessage(content, tipKey, confirm, {
            finish()
        }, cancel, NoAction)
    }

    override fun onBackPressed() {   //返回键
        if (upgradeProgress < 100) {
            showFinishDialog()
        }else{
            // Clears the progress before finishing, so a later back check starts from 0.
            upgradeProgress = 0
            finish()
        }
    }


    fun showLoadResourceErrDialog() {
        val content = getString(R.string.resource_key)
        val tipKey = getString(R.string.tip_key)
        val confirm = getString(R.string.confirm)
        this.showMessage(content, tipKey, confirm, {
            finish()
        })
    }

    override fun createObserver() {
        // On a successful URL lookup, downloads the file at ota_path. On failure, shows a dialog
        // whose confirm button closes the activity.
        mViewModel.urlResult.observe(this, Observer {
            parseState(it, {
                mViewModel.downLoadFile(it.ota_path)
                Log.e("uri", it.toString())
            }, {
                showLoadResourceErrDialog()
            })
        })

        mViewModel.downLoadResult.observe(this, Observer {
            parseState(it, {
                val dev = ICDevice()
                // upgradeDevice takes an ICDevice, so a new one is built from the MAC of the
                // passed device.
                dev.macAddr = this@OtaActivity.dev!!.mac
                upgrade_text.text = getString(R.string.start_upgrade_key)
                Log.e("downLoadResult", "下载成功")
                // The firmware path comes from the value stored under "otaPath", not from the
                // download result object.
                val path = SPUtils.getStringValue("otaPath")
                Log.e("upgradeDevice", "$path 设备地址 ${dev.macAddr}")
                WLDeviceMgr.shared().getIcDeviceManager().upgradeDevice(dev, path, ICConstant.ICOTAMode.ICOTAModeAuto)
            }, {
                showLoadResourceErrDialog()
            })
        })
    }

    override fun onReceiveWeightData(device: WLDMDevice, data: ICWeightData?) {

    }

    override fun onReceiveDeviceInfo(device: ICDevice?, deviceInfo: ICDeviceInfo?) {
        _deviceInfo = deviceInfo
        // Takes the device out of the manager as soon as its info arrives, before the URL request
        // is made.
        WLDeviceMgr.shared().removeDevice(device)
        val name = dev!!.name
        val mac = dev!!.mac
        val device_type = dev!!.device_type
        val hardwareV = _deviceInfo!!.hardwareVer
        val firmwareV = _deviceInfo!!.firmwareVer
        val soft = _deviceInfo!!.softwareVer
        val model = _deviceInfo!!.model
        // Combines name, MAC and type from the intent's device with the versions and model the
        // device reported.
        mViewModel.getUrl(name, mac, device_type, hardwareV, firmwareV, soft, model)
    }

    override fun onReceiveUpgradePercent(device: ICDevice, status: ICConstant.ICUpgradeStatus, percent: Int) {
        // Stale upgrading reports are dropped. For example, with progress at 60, an upgrading
        // report of 55 is ignored, but a fail report at 55 still passes and updates the UI.
        if (percent < upgradeProgress && status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) return
        Log.e("升级", "${device.macAddr} 进度 $percent 状态 $status")
        upgrade_text.text = "${percent}%"
        upgrade_cbk.setProgressNum(percent, 0)
        upgradeProgress = percent

        // Only the success status removes the device by MAC. The failure branches below only show
        // a dialog and text.
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            val content = getString(R.string.upgrade_successful_key)
            val tipKey = getString(R.string.tip_key)
            val confirm = getString(R.string.confirm)
            this.showMessage(content, tipKey, confirm, NoAction)
            upgrade_text.text = getString(R.string.upgrade_successful_key)
            val dev = ICDevice()
            dev.macAddr = this.dev!!.mac
            WLDeviceMgr.shared().removeDevice(dev)
        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusFail) {
            val content = getString(R.string.upgrade_failed_key)
            val tipKey = getString(R.string.tip_key)
            val confirm = getString(R.string.confirm)
            this.showMessage(content, tipKey, confirm, NoAction)
            upgrade_text.text = getString(R.string.upgrade_failed_key)
        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid) {
            val content = getString(R.string.upgrade_failed__file_key)
            val tipKey = getString(R.string.tip_key)
            val confirm = getString(R.string.confirm)
            this.showMessage(content, tipKey, confirm, NoAction)
            upgrade_text.text = getString(R.string.upgrade_failed__file_key)
        }
        Log.e("onReceiveUpgradePercent", "${percent} icUpgradeStatus ${status}")
    }

    override fun onReceiveUnit(device: ICDevice?, unit: ICConstant.ICWeightUnit?) {
    }

    override fun onReceiveWeightCenterData(device: ICDevice?, data: ICWeightCenterData?) {
    }

    override fun onReceiveMeasureStepData(device: ICDevice, step: ICConstant.ICMeasureStep, data: Any) {
    }

    override fun onDMBleState(state: ICConstant.ICBleState) {
        // Only the powered-off state is handled. It reports failure and closes the activity on
        // confirm.
        if (state == ICConstant.ICBleState.ICBleStatePoweredOff) {
            val content = getString(R.string.upgrade_failed_key)
            val tipKey = getString(R.string.tip_key)
            val confirm = getString(R.string.confirm)
            this.showMessage(content, tipKey, confirm,{ finish() })
            upgrade_text.text = getString(R.string.upgrade_failed_key)
        }
    }

    override fun onDMConnectState(device: WLDMDevice, state: ICConstant.ICDeviceConnectState?) {

    }

    override fun dismissLoading() {
        this.dismissLoadingExt()
    }

    override fun showLoading(message: String) {
        this.showLoadingExt(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets progress and unregisters all three delegates that onCreate added.
        this.upgradeProgress = 0
        WLDeviceMgr.shared().removeBleStateDelegate(this)
        WLDeviceMgr.shared().removeDataDelegate(this)
        WLDeviceMgr.shared().removeConnectStateDelegate(this)
    }
}
