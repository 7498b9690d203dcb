/*
 * Checks ICBaseStationWorker in connect mode for live records and in broadcast mode for user-info
 * settings. station() starts the worker as an ST_1A device with sub type 1 and returns it, so a
 * test can read the worker's userInfo afterwards. The connect test must report discovery of FFF1
 * before notifying a JumpRopeSt-framed 0xe1 record on FFF4.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICBaseStationWorkerTest {
    private val service = "0000FFC0-0000-1000-8000-00805F9B34FB"
    private val notifyUuid = "0000FFF4-0000-1000-8000-00805F9B34FB"
    private val mac = "C8:B2:1E:30:00:01"
    @get:Rule val bench = WorkerBench()

    private fun station(communication: ICConstant.ICDeviceCommunicationType) =
        bench.start(ICBaseStationWorker(), mac, communication) { broadcastName = "ST_1A"; deviceSubType = 1 }

    @Test
    fun liveRecordKeepsItsFreqCount() {
        station(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
        // Discovery comes before the notification, which arrives on the FFF4 characteristic.
        bench.discovered(mac, service, listOf(bench.characteristic("0000FFF1-0000-1000-8000-00805F9B34FB", 1)))
        // freq_count 9 is distinct from count 20 and count_time 7, so a mapping from the wrong
        // field would fail.
        val message = hashMapOf<String, Any>("opcode" to 0xf5, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0,
            "count_time" to 7, "count" to 20, "freq_count" to 9, "battery" to 80)
        bench.notify(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt, 0xe1, message), service, bench.characteristic(notifyUuid, 0))

        assertEquals(9, bench.uploads().filterIsInstance<ICSkipData>().single().freq_count)
    }

    @Test
    fun broadcastStationStoresTheUserWeight() {
        val station = station(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        val event = bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo, ICUserInfo().apply { weight = 72.5 })

        // The 72.5 kg from the setting replaces the worker's user weight.
        assertEquals(72.5, station.userInfo.weight, 1e-9)
        // The one callback for this eventId must still be FunctionIsNotSupport, even though the
        // weight was stored.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, bench.feedback().single { it.first == event.eventId }.second)
    }
}
