/*
 * Checks how ICSkipS2Worker encodes its sound setting. setUp starts the worker for a "Rope S2"
 * device and notifies the 0x0a device-information answer that completes the connection. The test
 * publishes the setting and posts write results so the worker's queue keeps sending. It then
 * decodes every write on FFF3 with the S2 codec and picks the single message whose cmd is 0x0101.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICSkipS2WorkerTest {

    private val mac = "C8:B2:1E:31:00:01"
    private val service = "0000FFF0-0000-1000-8000-00805F9B34FB"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICSkipS2Worker(), mac) { broadcastName = "Rope S2" }
        // The last device-information answer (0x0a) completes the connection.
        val answer = bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeS2, 0x0a, hashMapOf("hardware_ver" to "B2"))
        // The answer arrives on the FFF1 characteristic of the FFF0 service.
        bench.notify(mac, answer, service, bench.characteristic("0000FFF1-0000-1000-8000-00805F9B34FB"))
    }

    @Test
    fun soundSettingSendsSoundOnAsOneLikeTheOtherSwitches() {
        bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting,
            ICSkipSoundSettingData().apply { soundOn = true; vibrationOn = true })
        // Each write result lets the worker's queue send its next packet.
        repeat(40) {
            // Each result names the worker's FFF0 service. Forty results are posted before the
            // writes are read.
            bench.upload(mac, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, ICBleUWriteDataResultModel().apply { this.service = this@ICSkipS2WorkerTest.service })
        }
        val sound = bench.messages(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeS2,
            bench.writes().filter { it.characteristic.equals("0000FFF3-0000-1000-8000-00805F9B34FB", true) }.map { it.data })
            .single { it["cmd"] == 0x0101 }
        // Both switches must be encoded as 1, so the sound flag has to follow the same encoding as
        // the vibration flag.
        assertEquals(listOf(1, 1), listOf(sound["on"], sound["vibration_on"]))
    }
}
