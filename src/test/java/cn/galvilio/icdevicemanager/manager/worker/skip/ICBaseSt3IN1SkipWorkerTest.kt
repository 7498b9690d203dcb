package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICBaseEvent
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ICBaseSt3IN1SkipWorkerTest {
    private val service = "0000FFC0-0000-1000-8000-00805F9B34FB"
    private val fff5 = "0000FFF5-0000-1000-8000-00805F9B34FB"
    private val fff1 = "0000FFF1-0000-1000-8000-00805F9B34FB"
    private val notifyUuid = "0000FFF4-0000-1000-8000-00805F9B34FB"
    private val macA = "C8:B2:1E:20:00:01"
    private val macB = "C8:B2:1E:20:00:02"

    private val events = CopyOnWriteArrayList<ICBaseEvent>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { events.add(it) }
    private val workers = mutableListOf<ICBaseSt3IN1SkipWorker>()

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICBlePublishEvent::class.java, recorder)
    }

    @After
    fun tearDown() {
        workers.forEach { it.dealloc() }
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** A connected station whose discovery lists the given write characteristic (FFF5: non-base, FFF1: base). */
    private fun station(mac: String, writeUuid: String): ICBaseSt3IN1SkipWorker {
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "ST_3"
            deviceSubType = 3
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        val worker = ICBaseSt3IN1SkipWorker()
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
        workers.add(worker)
        val found = ICBleUScanCharacteristicModel().apply {
            service = this@ICBaseSt3IN1SkipWorkerTest.service
            characteristics = listOf(characteristic(writeUuid, ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.value), characteristic(notifyUuid, 0))
        }
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, mac, found, null))
        return worker
    }

    private fun characteristic(uuid: String, property: Int) = ICBleCharacteristicModel().apply { characteristic = uuid; this.property = property }

    /** The station notifies one message, framed as the codec frames it. */
    private fun notify(mac: String, message: Map<String, Any>) {
        val codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW)
        for (packet in codec.encodeData(HashMap(message), 0xE1)) {
            val model = ICBleUReadDataModel().apply { data = packet; service = this@ICBaseSt3IN1SkipWorkerTest.service; characteristic = characteristic(notifyUuid, 0) }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
        }
    }

    private fun setting(mac: String, code: ICSettingPublishEvent.ICSettingPublishCode, model: Any?): Int {
        val event = ICSettingPublishEvent().apply { device = ICDevice().apply { macAddr = mac }; type = code; this.model = model }
        ICNotificationCenter.post(event)
        return event.eventId
    }

    /** This worker's writes leave through its own thread, then the shared work thread. */
    private fun writesOf(mac: String): List<ICBlePWriteDataModel> {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            val writes = events.filterIsInstance<ICBlePublishEvent>()
                .filter { it.type == ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue && it.identifier == mac }
                .map { it.model as ICBlePWriteDataModel }
            if (writes.isNotEmpty() && ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW)
                    .let { codec -> writes.map { codec.addData(it.data) }.last().status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect }) {
                return writes
            }
            Thread.sleep(10)
        }
        fail("no write from $mac")
        throw IllegalStateException()
    }

    private fun uploads(type: ICWUploadEvent.ICWUploadEventType) = events.filterIsInstance<ICWUploadEvent>().filter { it.type == type }.map { it.model }

    @Test
    fun nicknameSettingSendsClassAndGradeAsGiven() {
        station(macA, fff5)
        val eventId = setting(macA, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNickName,
            mapOf("nodeId" to 2, "nickname" to "Ann", "headType" to 1, "class" to 3, "grade" to 5, "studentNo" to 42))

        val codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW)
        val sent = codec.decodeData(writesOf(macA).map { codec.addData(it.data) }.last().data, 0).single()
        assertEquals(0xC3, sent["cmd"])
        assertEquals(3, sent["class"])
        assertEquals(5, sent["grade"])
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
            events.filterIsInstance<ICSettingFeedbackEvent>().single { it.feedbackEventId == eventId }.code)
    }

    @Test
    fun eachStationWritesToItsOwnVariantsCharacteristic() {
        station(macA, fff5)
        station(macB, fff1)
        setting(macA, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode, null)

        assertEquals(listOf(fff5), writesOf(macA).map { it.characteristic }.distinct())
    }

    @Test
    fun nonBaseStationReportsItsOwnNodeAsNode1InNodeLists() {
        station(macA, fff5)
        notify(macA, mapOf("opcode" to 0xFF, "nodeId" to 7, "nodeInfo" to 0, "nodes" to listOf(mapOf("nodeId" to 65535))))

        assertEquals(1, uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected).filterIsInstance<Map<*, *>>().last()["nodeId"])
    }
}
