/*
 * Checks that the broadcast balance worker decodes a JSON message cut into advertisement packets
 * and posts one weight together with its temperature. advertise() builds the packets the way the
 * scale sends them, and the bench feeds them to the worker as manufacturer data from the started
 * MAC.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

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
class ICBalanceBroadcastScaleWokerTest {

    private val mac = "AA:BB:CC:DD:EE:31"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICBalanceBroadcastScaleWoker(), mac, ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
    }

    private fun weights() = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData).filterIsInstance<ICWeightData>()

    /** The message cut as the scale advertises it: 8-byte packets at bytes 8..15 of the manufacturer data. */
    private fun advertise(json: String) {
        val text = json.toByteArray()
        // One check byte, the XOR of every text byte, ends the message; for the bytes 0x01 and
        // 0x03 it would be 0x02.
        val body = text + text.fold(0) { x, b -> x xor b.toInt() }.toByte()
        val chunks = body.toList().chunked(7)
        // Each packet is one header byte and 7 message bytes: bit 0x80 is always set, 0x40 on the
        // first, 0x20 on the last, and the index sits in the low 5 bits, so three chunks get 0xC0,
        // 0x81 and 0xA2.
        bench.advertise(mac, chunks.mapIndexed { i, chunk ->
            val header = 0x80 or (if (i == 0) 0x40 else 0) or (if (i == chunks.size - 1) 0x20 else 0) or (i and 0x1F)
            // copyOf(8) pads a short last chunk with zeros, and the 8 leading zero bytes put each
            // packet at offset 8.
            ByteArray(8) + (listOf(header.toByte()) + chunk).toByteArray().copyOf(8)
        })
    }

    @Test
    fun weightWithTemperatureBeforeAnyWeightPacketIsPosted() {
        advertise("""{"package_type":169,"temperature":36.5,"weight_kg":60.5,"weight_lb":133.4,"weight_st":9,"weight_st_lb":7.4,""" +
            """"weight_g":60500,"kg_scale_division":1,"lb_scale_division":1,"precision":1}""")
        assertEquals(1, weights().size)
        assertEquals(60.5, weights()[0].weight_kg, 1e-9)
        assertEquals(36.5, weights()[0].temperature, 1e-9)
    }
}
