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
class ICBaseStationWorkerTest {
    private val service = "0000FFC0-0000-1000-8000-00805F9B34FB"
    private val notifyUuid = "0000FFF4-0000-1000-8000-00805F9B34FB"
    private val mac = "C8:B2:1E:30:00:01"

    private val events = mutableListOf<ICBaseEvent>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { events.add(it) }
    private var worker: ICBaseStationWorker? = null

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, recorder)
    }

    @After
    fun tearDown() {
        worker?.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    private fun station(communication: ICConstant.ICDeviceCommunicationType) = ICBaseStationWorker().also {
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "ST_1A"
            deviceSubType = 1
            communication_type = communication
        }
        it.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
        worker = it
    }

    @Test
    fun liveRecordKeepsItsFreqCount() {
        station(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
        val found = ICBleUScanCharacteristicModel().apply {
            service = this@ICBaseStationWorkerTest.service
            characteristics = listOf(ICBleCharacteristicModel().apply { characteristic = "0000FFF1-0000-1000-8000-00805F9B34FB"; property = 1 })
        }
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, mac, found, null))
        val message = hashMapOf<String, Any>("opcode" to 0xf5, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0,
            "count_time" to 7, "count" to 20, "freq_count" to 9, "battery" to 80)
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt).encodeData(message, 0xe1)) {
            val model = ICBleUReadDataModel().apply {
                data = packet
                service = this@ICBaseStationWorkerTest.service
                characteristic = ICBleCharacteristicModel().apply { characteristic = notifyUuid; property = 0 }
            }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
        }

        assertEquals(9, events.filterIsInstance<ICWUploadEvent>().map { it.model }.filterIsInstance<ICSkipData>().single().freq_count)
    }

    @Test
    fun broadcastStationStoresTheUserWeight() {
        val station = station(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        val event = ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo
            model = ICUserInfo().apply { weight = 72.5 }
        }
        ICNotificationCenter.post(event)

        assertEquals(72.5, station.userInfo.weight, 1e-9)
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport,
            events.filterIsInstance<ICSettingFeedbackEvent>().single { it.feedbackEventId == event.eventId }.code)
    }
}
