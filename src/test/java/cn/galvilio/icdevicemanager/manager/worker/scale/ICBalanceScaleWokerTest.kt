/*
 * Checks the connected balance worker against messages the scale notifies on FFB2 under service
 * FFB0. Each message is framed by the bench with the balance-scale protocol and delivered as its
 * packets. The uploads and setting feedback recorded by the bench are then compared. The setup
 * marks the device as a balance before the worker starts.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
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
class ICBalanceScaleWokerTest {

    private val mac = "AA:BB:CC:DD:EE:32"
    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICBalanceScaleWoker(), mac) { type = ICConstant.ICDeviceType.ICDeviceTypeBalance }
    }

    private fun weights() = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData).filterIsInstance<ICWeightData>()

    /** The scale notifies one message on FFB2. */
    private fun notify(cmd: Int, params: Map<String, Any>) = bench.notify(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBalanceScale, cmd, params),
        service, bench.characteristic("0000FFB2-0000-1000-8000-00805F9B34FB"))

    @Test
    fun weightWithTemperatureAsFirstPacketIsPosted() {
        // A temperature-and-weight message (0xa9) that arrives first, with no earlier weight
        // packet, must still give one weight record.
        notify(0xa9, mapOf("temperature" to 36.5, "weight_kg" to 60.5, "weight_lb" to 133.4, "weight_st" to 9, "weight_st_lb" to 7.4,
            "weight_g" to 60500, "kg_scale_division" to 1, "lb_scale_division" to 1, "precision" to 1))
        assertEquals(1, weights().size)
        assertEquals(60.5, weights()[0].weight_kg, 1e-9)
        assertEquals(36.5, weights()[0].temperature, 1e-9)
    }

    @Test
    fun unitSettingAnsweredWithTheCallersEventId() {
        val setting = bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb)
        // The device's answer to the unit setting: type 4 with state 1, sent after the setting is
        // published.
        notify(0xcc, mapOf("type" to 4, "state" to 1))
        // Exactly one feedback is expected, carrying the eventId of the published setting and a
        // success code.
        assertEquals(listOf(setting.eventId to ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess), bench.feedback())
    }
}
