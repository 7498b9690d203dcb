/*
 * Checks the Shouba scale worker's unit arithmetic, the records it posts and its reply to a unit
 * setting. Readings are byte frames notified under FFF0, either on FFF1 as live values or on 2A9C
 * as the final value. weights() lists the posted weight records in order.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleShoubaWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:39"
    private val live = "0000FFF1-0000-1000-8000-00805F9B34FB"
    private val final = "00002A9C-0000-1000-8000-00805F9B34FB"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICWeightScaleShoubaWorker(), mac)
    }

    private fun weights() = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData).filterIsInstance<ICWeightData>()

    /** A reading as the scale notifies it: header 06 03, 7 bytes, impedance, weight in tenths, 2 bytes, unit flags (0x08 lb). */
    private fun notifyWeight(characteristic: String, tenths: Int, flags: Int) {
        // The weight in tenths sits little-endian at bytes 11 and 12: 655 becomes 0x8F, 0x02.
        val frame = byteArrayOf(6, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, tenths.toByte(), (tenths shr 8).toByte(), 0, 0, flags.toByte())
        bench.notify(mac, listOf(frame), "0000FFF0-0000-1000-8000-00805F9B34FB", bench.characteristic(characteristic))
    }

    @Test
    fun stonesAreCountedAtFourteenPounds() {
        // 655 tenths is 65.5 kg, shown as 144.4 lb.
        notifyWeight(live, 655, 0)
        assertEquals(144.4, weights().last().weight_lb, 1e-9)
        // Stones count 14 lb each: 144.4 lb is 10 st, leaving 4.4 lb.
        assertEquals(10, weights().last().weight_st)
        assertEquals(4.4, weights().last().weight_st_lb, 1e-9)
        // With flag 0x08 the 1500 tenths are read as 150.0 lb, which is 10 st and 10.0 lb.
        notifyWeight(final, 1500, 0x08)
        assertEquals(10, weights().last().weight_st)
        assertEquals(10.0, weights().last().weight_st_lb, 1e-9)
    }

    @Test
    fun postedLiveReadingKeepsItsValuesWhenTheStableOneArrives() {
        notifyWeight(live, 655, 0)
        notifyWeight(final, 660, 0)
        // The live reading and the final reading each give one record.
        assertEquals(2, weights().size)
        // The earlier live record keeps its not-stable state and 65.5 kg after the 66.0 kg final
        // one is posted.
        assertFalse(weights()[0].isStabilized)
        assertEquals(65.5, weights()[0].weight_kg, 1e-9)
    }

    @Test
    fun unitSettingIsAnswered() {
        val setting = bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb)
        // The setting gets its success feedback without any answer from the device.
        assertEquals(listOf(setting.eventId to ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess), bench.feedback())
    }
}
