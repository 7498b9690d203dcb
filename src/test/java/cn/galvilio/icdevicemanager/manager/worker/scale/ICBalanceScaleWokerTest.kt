package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICBalanceScaleWokerTest {

    private val mac = "AA:BB:CC:DD:EE:32"
    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    private val weights = mutableListOf<ICWeightData>()
    private val feedbacks = mutableListOf<Pair<Int?, ICConstant.ICSettingCallBackCode?>>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        if (event is ICWUploadEvent && event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData) {
            (event.model as? ICWeightData)?.let { weights.add(it) }
        } else if (event is ICSettingFeedbackEvent) {
            feedbacks.add(event.feedbackEventId to event.code)
        }
    }
    private lateinit var worker: ICBalanceScaleWoker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, recorder)
        worker = ICBalanceScaleWoker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
            type = ICConstant.ICDeviceType.ICDeviceTypeBalance
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
    }

    @After
    fun tearDown() {
        worker.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** The scale notifies one message on FFB2. */
    private fun notify(cmd: Int, params: Map<String, Any>) {
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBalanceScale).encodeData(HashMap(params), cmd)) {
            val model = ICBleUReadDataModel().apply {
                data = packet
                service = this@ICBalanceScaleWokerTest.service
                characteristic = ICBleCharacteristicModel().apply { characteristic = "0000FFB2-0000-1000-8000-00805F9B34FB" }
            }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
        }
    }

    @Test
    fun weightWithTemperatureAsFirstPacketIsPosted() {
        notify(0xa9, mapOf("temperature" to 36.5, "weight_kg" to 60.5, "weight_lb" to 133.4, "weight_st" to 9, "weight_st_lb" to 7.4,
            "weight_g" to 60500, "kg_scale_division" to 1, "lb_scale_division" to 1, "precision" to 1))
        assertEquals(1, weights.size)
        assertEquals(60.5, weights[0].weight_kg, 1e-9)
        assertEquals(36.5, weights[0].temperature, 1e-9)
    }

    @Test
    fun unitSettingAnsweredWithTheCallersEventId() {
        val setting = ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit
            model = ICConstant.ICWeightUnit.ICWeightUnitLb
        }
        ICNotificationCenter.post(setting)
        notify(0xcc, mapOf("type" to 4, "state" to 1))
        assertEquals(listOf(setting.eventId to ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess), feedbacks)
    }
}
