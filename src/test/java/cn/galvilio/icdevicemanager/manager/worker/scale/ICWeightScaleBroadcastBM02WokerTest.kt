/*
 * Checks the BM02 broadcast fat-scale worker on messages carried in advertisements. advertise()
 * frames a message with the scale codec, strips the first byte of each framed packet and re-cuts
 * the bytes into 8-byte advertisement packets. weights() keeps the posted weight records in the
 * order they were posted.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleBroadcastBM02WokerTest {

    private val mac = "AA:BB:CC:DD:EE:33"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICWeightScaleBroadcastBM02Woker(), mac, ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            type = ICConstant.ICDeviceType.ICDeviceTypeFatScale
        }
    }

    private fun weights() = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData).filterIsInstance<ICWeightData>()

    /** One message as the scale advertises it: 8-byte packets at bytes 12..19 of the manufacturer data. */
    private fun advertise(packageType: Int, params: Map<String, Any>) {
        val framed = bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale, packageType, params)
        // The first byte of each codec packet is dropped and the rest joined, then cut again into
        // 7-byte chunks; 15 remaining bytes give chunks of 7, 7 and 1.
        val chunks = framed.flatMap { it.drop(1) }.chunked(7)
        // Header bits: 0x80 is always set, 0x40 on the first chunk, 0x20 on the last, and the
        // index sits in the low 5 bits; a message of one chunk gets 0xE0.
        bench.advertise(mac, chunks.mapIndexed { i, chunk ->
            val header = 0x80 or (if (i == 0) 0x40 else 0) or (if (i == chunks.size - 1) 0x20 else 0) or (i and 0x1F)
            // copyOf(8) zero-pads a short chunk, and 12 leading zero bytes put each packet at
            // offset 12.
            ByteArray(12) + (listOf(header.toByte()) + chunk).toByteArray().copyOf(8)
        })
    }

    /**
     * Derived fields follow kg: 60.5 gives 133.3783 lb and 60500 g; toInt truncates, so 0.5 gives
     * 500.
     */
    private fun weight(kg: Double, vararg extra: Pair<String, Any>) = mapOf("weight_kg" to kg, "weight_lb" to kg * 2.2046, "weight_st" to 9,
        "weight_st_lb" to 7.4, "weight_g" to (kg * 1000).toInt(), "kg_scale_division" to 1, "lb_scale_division" to 1, "precision" to 1) + extra

    @Test
    fun temperatureRecordBeforeAnyWeightIsPosted() {
        // 0xA9 carries the temperature together with the weight and must be posted even as the
        // first message.
        advertise(0xA9, weight(60.5, "temperature" to 36.5))
        assertEquals(1, weights().size)
        assertEquals(60.5, weights()[0].weight_kg, 1e-9)
        assertEquals(36.5, weights()[0].temperature, 1e-9)
    }

    @Test
    fun stableWeightFlushedByANewWeighingCarriesBmi() {
        advertise(0xCA, weight(60.5, "has_temperature" to 0))
        // A 0.5 kg reading of a new weighing must flush the 60.5 kg stable weight as one
        // stabilized record.
        advertise(0xCE, weight(0.5, "has_temperature" to 0))
        val stable = weights().filter { it.isStabilized }
        assertEquals(1, stable.size)
        assertEquals(60.5, stable[0].weight_kg, 1e-9)
        // The flushed record carries a BMI, expected at 20.9.
        assertEquals(20.9, stable[0].bmi, 1e-4)
    }
}
