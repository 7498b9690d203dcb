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
class ICBaseStSkipWorkerTest {

    private val mac = "C8:B2:1E:32:00:01"
    private val uploads = mutableListOf<ICWUploadEvent>()
    private val feedback = mutableListOf<ICSettingFeedbackEvent>()
    private val collector = ICNotificationCenter.ICNotificationCallBack { event: ICBaseEvent -> uploads.add(event as ICWUploadEvent) }
    private val feedbackCollector = ICNotificationCenter.ICNotificationCallBack { event: ICBaseEvent -> feedback.add(event as ICSettingFeedbackEvent) }
    private lateinit var worker: ICBaseStSkipWorker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, collector)
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, feedbackCollector)
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
    }

    private fun start(communication: ICConstant.ICDeviceCommunicationType) {
        worker = ICBaseStSkipWorker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "ST_1A"
            deviceSubType = 1
            communication_type = communication
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo().apply { weight = 60.9 }, emptyList())
    }

    @After
    fun tearDown() {
        ICNotificationCenter.unsubscribe(collector)
        ICNotificationCenter.unsubscribe(feedbackCollector)
        worker.dealloc()
    }

    @Test
    fun liveRecordKeepsItsFreqCount() {
        receive(hashMapOf("opcode" to 0xF5, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0,
            "count_time" to 7, "count" to 20, "freq_count" to 9, "battery" to 80))
        assertEquals(9, uploads.map { it.model }.filterIsInstance<ICSkipData>().single().freq_count)
    }

    @Test
    fun broadcastStationStoresTheUserWeight() {
        worker.dealloc()
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        val event = ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo
            model = ICUserInfo().apply { weight = 72.5 }
        }
        ICNotificationCenter.post(event)
        assertEquals(72.5, worker.userInfo.weight, 1e-9)
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, feedback.single { it.feedbackEventId == event.eventId }.code)
    }

    private fun receive(message: HashMap<String, Any>) {
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt).encodeData(message, 0xE1)) {
            val model = ICBleUReadDataModel().apply {
                data = packet
                service = "0000FFC0-0000-1000-8000-00805F9B34FB"
                characteristic = ICBleCharacteristicModel().apply { characteristic = "0000FFF4-0000-1000-8000-00805F9B34FB" }
            }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
        }
    }
}
