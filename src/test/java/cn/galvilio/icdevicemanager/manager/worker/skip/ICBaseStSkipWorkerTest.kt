/*
 * Checks ICBaseStSkipWorker in connect mode for live records and in broadcast mode for user-info
 * settings. setUp starts a connect-mode worker. The broadcast test calls dealloc on it, then
 * start() stores a new worker for the same mac, so worker always refers to the latest one.
 * receive() frames with the JumpRopeSt codec, not JumpRopeStHW, as command 0xE1 and notifies on
 * FFC0/FFF4.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICBaseStSkipWorkerTest {

    private val mac = "C8:B2:1E:32:00:01"
    @get:Rule val bench = WorkerBench()
    private lateinit var worker: ICBaseStSkipWorker

    @Before
    fun setUp() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
    }

    private fun start(communication: ICConstant.ICDeviceCommunicationType) {
        // The user weighs 60.9 kg at start, a value the broadcast test overwrites with 72.5.
        worker = bench.start(ICBaseStSkipWorker(), mac, communication, user = ICUserInfo().apply { weight = 60.9 }) { broadcastName = "ST_1A"; deviceSubType = 1 }
    }

    @Test
    fun liveRecordKeepsItsFreqCount() {
        receive(hashMapOf("opcode" to 0xF5, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0,
            "count_time" to 7, "count" to 20, "freq_count" to 9, "battery" to 80))
        // The single ICSkipData must keep freq_count 9 rather than count 20 or count_time 7.
        assertEquals(9, bench.uploads().filterIsInstance<ICSkipData>().single().freq_count)
    }

    @Test
    fun broadcastStationStoresTheUserWeight() {
        // The connect-mode worker is released before a broadcast-mode worker is started on the
        // same mac.
        worker.dealloc()
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        val event = bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo, ICUserInfo().apply { weight = 72.5 })
        // The weight is stored on the worker even though the callback reports the function as not
        // supported.
        assertEquals(72.5, worker.userInfo.weight, 1e-9)
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, bench.feedback().single { it.first == event.eventId }.second)
    }

    private fun receive(message: HashMap<String, Any>) = bench.notify(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt, 0xE1, message),
        "0000FFC0-0000-1000-8000-00805F9B34FB", bench.characteristic("0000FFF4-0000-1000-8000-00805F9B34FB"))
}
