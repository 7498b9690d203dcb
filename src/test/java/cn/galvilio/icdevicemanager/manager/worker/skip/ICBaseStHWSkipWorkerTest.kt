package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICBaseEvent
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel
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
class ICBaseStHWSkipWorkerTest {
    private val service = "0000FFC0-0000-1000-8000-00805F9B34FB"
    private val notifyUuid = "0000FFF4-0000-1000-8000-00805F9B34FB"
    private val mac = "C8:B2:1E:40:00:01"

    private val events = mutableListOf<ICBaseEvent>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { events.add(it) }
    private lateinit var worker: ICBaseStHWSkipWorker

    /** A hub that is connected and has found its characteristics. */
    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, recorder)
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "ST_2"
            deviceSubType = 2
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        worker = ICBaseStHWSkipWorker()
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo().apply { weight = 60.7 }, emptyList())
        val found = ICBleUScanCharacteristicModel().apply {
            service = this@ICBaseStHWSkipWorkerTest.service
            characteristics = listOf(ICBleCharacteristicModel().apply { characteristic = "0000FFF1-0000-1000-8000-00805F9B34FB"; property = 1 })
        }
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, mac, found, null))
    }

    @After
    fun tearDown() {
        worker.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** The hub notifies one message, framed as the codec frames it. */
    private fun notify(message: Map<String, Any>) {
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW).encodeData(HashMap(message), 0xe1)) {
            val model = ICBleUReadDataModel().apply {
                data = packet
                service = this@ICBaseStHWSkipWorkerTest.service
                characteristic = ICBleCharacteristicModel().apply { characteristic = notifyUuid; property = 0 }
            }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
        }
    }

    private fun feedbackOf(code: ICSettingPublishEvent.ICSettingPublishCode, model: Any?): List<ICConstant.ICSettingCallBackCode> {
        val event = ICSettingPublishEvent().apply { device = ICDevice().apply { macAddr = mac }; type = code; this.model = model }
        ICNotificationCenter.post(event)
        return events.filterIsInstance<ICSettingFeedbackEvent>().filter { it.feedbackEventId == event.eventId }.map { it.code }
    }

    private fun uploadedData() = events.filterIsInstance<ICWUploadEvent>()
        .filter { it.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData }.map { it.model }

    @Test
    fun skipStopType1IsAnsweredWithSuccess() {
        assertEquals(listOf(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess),
            feedbackOf(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, mapOf("type" to 1)))
    }

    @Test
    fun liveRecordKeepsItsFreqCount() {
        notify(mapOf("opcode" to 0xf5, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0, "count_time" to 7,
            "count" to 20, "freq_count" to 9, "battery" to 80, "speed" to 150))

        assertEquals(9, uploadedData().filterIsInstance<ICSkipData>().single().freq_count)
    }
}
