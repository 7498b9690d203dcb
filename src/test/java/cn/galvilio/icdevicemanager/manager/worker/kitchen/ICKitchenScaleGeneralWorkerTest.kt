package cn.galvilio.icdevicemanager.manager.worker.kitchen

import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICKitchenScaleGeneralWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:40"
    private val worker = ICKitchenScaleGeneralWorker()
    private val feedback = mutableListOf<Pair<Int, ICConstant.ICSettingCallBackCode>>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        (event as ICSettingFeedbackEvent).let { feedback.add(it.feedbackEventId to it.code) }
    }

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, recorder)
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
    }

    @After
    fun tearDown() {
        worker.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    private fun setting(type: ICSettingPublishEvent.ICSettingPublishCode, model: Any?): Int {
        val event = ICSettingPublishEvent().also {
            it.device = ICDevice().apply { macAddr = mac }
            it.type = type
            it.model = model
        }
        ICNotificationCenter.post(event)
        return event.eventId
    }

    @Test
    fun eachSettingIsAnsweredWithItsOwnFeedback() {
        val ids = listOf(
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight, null),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit, ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitOz),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff, null),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight, 250),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory, null),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit, ICConstant.ICRulerUnit.ICRulerUnitCM))
        val success = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess
        assertEquals(ids.take(5).map { it to success } + (ids[5] to ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport),
            feedback)
    }
}
