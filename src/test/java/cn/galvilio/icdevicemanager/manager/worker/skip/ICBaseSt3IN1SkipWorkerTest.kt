/*
 * Checks ICBaseSt3IN1SkipWorker on ST_3 stations: which write characteristic it uses, how it
 * encodes a nickname setting, and how it reports its own node. station() starts a worker and
 * reports discovery of one write characteristic plus the FFF4 notify characteristic. notify()
 * frames a 0xE1 message with the JumpRopeStHW codec. setting() publishes a setting and returns its
 * eventId, which is then matched in bench.feedback(). The worker sends its writes asynchronously,
 * so tests read them only through writesOf(), which polls and fails after 5000 ms.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICBaseSt3IN1SkipWorkerTest {
    private val service = "0000FFC0-0000-1000-8000-00805F9B34FB"
    private val fff5 = "0000FFF5-0000-1000-8000-00805F9B34FB"
    private val fff1 = "0000FFF1-0000-1000-8000-00805F9B34FB"
    private val notifyUuid = "0000FFF4-0000-1000-8000-00805F9B34FB"
    private val macA = "C8:B2:1E:20:00:01"
    private val macB = "C8:B2:1E:20:00:02"
    @get:Rule val bench = WorkerBench()

    /** A connected station whose discovery lists the given write characteristic (FFF5: non-base, FFF1: base). */
    private fun station(mac: String, writeUuid: String) {
        // Broadcast name "ST_3" and sub type 3 are set on the device before the worker starts.
        bench.start(ICBaseSt3IN1SkipWorker(), mac) { broadcastName = "ST_3"; deviceSubType = 3 }
        // The write characteristic is listed as write-without-response, and the notify
        // characteristic has property 0.
        bench.discovered(mac, service, listOf(
            bench.characteristic(writeUuid, ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.value),
            bench.characteristic(notifyUuid, 0)))
    }

    /** The station notifies one message, framed as the codec frames it. */
    private fun notify(mac: String, message: Map<String, Any>) =
        bench.notify(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW, 0xE1, message), service, bench.characteristic(notifyUuid, 0))

    private fun setting(mac: String, code: ICSettingPublishEvent.ICSettingPublishCode, model: Any?) = bench.setting(mac, code, model).eventId

    /** This worker's writes leave through its own thread, then the shared work thread. */
    private fun writesOf(mac: String): List<ICBlePWriteDataModel> {
        var writes = emptyList<ICBlePWriteDataModel>()
        // Each poll rebuilds the list from all bench events, filtered to write-value events for
        // this mac.
        val complete = bench.await(5000) {
            writes = bench.events.filterIsInstance<ICBlePublishEvent>()
                .filter { it.type == ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue && it.identifier == mac }
                .map { it.model as ICBlePWriteDataModel }
            // A fresh codec is fed every write in order, and the last addData must report a
            // Perfect packet. A message split over several writes is accepted only after its final
            // piece arrives, and no partial state carries over from an earlier poll.
            writes.isNotEmpty() && ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW)
                .let { codec -> writes.map { codec.addData(it.data) }.last().status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect }
        }
        if (!complete) fail("no write from $mac")
        return writes
    }

    @Test
    fun nicknameSettingSendsClassAndGradeAsGiven() {
        station(macA, fff5)
        // Class 3 and grade 5 are distinct values, so swapping the two fields would fail the
        // asserts below.
        val eventId = setting(macA, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNickName,
            mapOf("nodeId" to 2, "nickname" to "Ann", "headType" to 1, "class" to 3, "grade" to 5, "studentNo" to 42))

        val codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW)
        // The writes are reassembled as in writesOf, and the complete packet is decoded from
        // offset 0. The packet must hold exactly one message.
        val sent = codec.decodeData(writesOf(macA).map { codec.addData(it.data) }.last().data, 0).single()
        assertEquals(0xC3, sent["cmd"])
        assertEquals(3, sent["class"])
        assertEquals(5, sent["grade"])
        // There must be exactly one feedback entry for this eventId, and it must be Success.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess, bench.feedback().single { it.first == eventId }.second)
    }

    @Test
    fun eachStationWritesToItsOwnVariantsCharacteristic() {
        station(macA, fff5)
        // A second station on the base variant (FFF1) is connected but gets no setting.
        station(macB, fff1)
        setting(macA, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode, null)

        // Every write for macA must target FFF5. None may go to macB's FFF1.
        assertEquals(listOf(fff5), writesOf(macA).map { it.characteristic }.distinct())
    }

    @Test
    fun nonBaseStationReportsItsOwnNodeAsNode1InNodeLists() {
        station(macA, fff5)
        // The message carries the station's own nodeId 7.
        notify(macA, mapOf("opcode" to 0xFF, "nodeId" to 7, "nodeInfo" to 0, "nodes" to listOf(mapOf("nodeId" to 65535))))

        // The last map uploaded as Connected must report nodeId 1, not the 7 that was sent.
        assertEquals(1, bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected).filterIsInstance<Map<*, *>>().last()["nodeId"])
    }
}
