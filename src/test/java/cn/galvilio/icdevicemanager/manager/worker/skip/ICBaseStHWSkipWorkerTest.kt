/*
 * Runs ICBaseStHWSkipWorker as a connected ST_2 hub and checks one setting answer and one
 * live-record upload. setUp starts the worker with a 60.7 kg user and reports discovery of FFF1
 * with property value 1. notify() frames a message with the JumpRopeStHW codec as command 0xe1 and
 * delivers it on FFF4. feedbackOf() publishes a setting and collects every callback code that
 * carries its eventId.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICBaseStHWSkipWorkerTest {
    private val service = "0000FFC0-0000-1000-8000-00805F9B34FB"
    private val notifyUuid = "0000FFF4-0000-1000-8000-00805F9B34FB"
    private val mac = "C8:B2:1E:40:00:01"
    @get:Rule val bench = WorkerBench()

    /** A hub that is connected and has found its characteristics. */
    @Before
    fun setUp() {
        // The user weight is set so that the worker has one from the start.
        bench.start(ICBaseStHWSkipWorker(), mac, user = ICUserInfo().apply { weight = 60.7 }) { broadcastName = "ST_2"; deviceSubType = 2 }
        bench.discovered(mac, service, listOf(bench.characteristic("0000FFF1-0000-1000-8000-00805F9B34FB", 1)))
    }

    /** The hub notifies one message, framed as the codec frames it. */
    private fun notify(message: Map<String, Any>) =
        bench.notify(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW, 0xe1, message), service, bench.characteristic(notifyUuid, 0))

    private fun feedbackOf(code: ICSettingPublishEvent.ICSettingPublishCode, model: Any?): List<ICConstant.ICSettingCallBackCode?> {
        val eventId = bench.setting(mac, code, model).eventId
        // The result is a list, not the first match, so a setting answered twice fails the
        // equality check.
        return bench.feedback().filter { it.first == eventId }.map { it.second }
    }

    @Test
    fun skipStopType1IsAnsweredWithSuccess() {
        // SetSkipStop with type 1 must be answered exactly once, with Success.
        assertEquals(listOf(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess),
            feedbackOf(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, mapOf("type" to 1)))
    }

    @Test
    fun liveRecordKeepsItsFreqCount() {
        // freq_count 9 differs from count 20 and count_time 7, so copying any other field into
        // freq_count would be caught.
        notify(mapOf("opcode" to 0xf5, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0, "count_time" to 7,
            "count" to 20, "freq_count" to 9, "battery" to 80, "speed" to 150))

        // Only UploadData uploads are counted, and they must contain exactly one ICSkipData.
        assertEquals(9, bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData).filterIsInstance<ICSkipData>().single().freq_count)
    }
}
