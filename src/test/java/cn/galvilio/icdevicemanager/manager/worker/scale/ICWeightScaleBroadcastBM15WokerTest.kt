/*
 * Checks that the BM15 broadcast scale worker posts a stable weight once a new weighing starts.
 * Each reading is framed with the BM15 codec as message type 1 and fed as the MAC's manufacturer
 * data.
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
class ICWeightScaleBroadcastBM15WokerTest {

    private val mac = "AA:BB:CC:DD:EE:34"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICWeightScaleBroadcastBM15Woker(), mac, ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
    }

    /** One reading advertised in the scale's manufacturer data; state 0 weighing, 1 stable. */
    private fun advertise(state: Int, kg: Double) {
        // hashMapOf gives a mutable map; weight_lb is kg times 2.2046 and weight_g truncates kg
        // times 1000, so 60.5 gives 60500.
        val params = hashMapOf<String, Any>("state" to state, "weight_kg" to kg, "weight_lb" to kg * 2.2046, "weight_st" to 9,
            "weight_st_lb" to 7.4, "temp" to 25, "adc" to 0.0, "precision" to 1, "weight_g" to (kg * 1000).toInt(),
            "kg_scale_division" to 1, "lb_scale_division" to 1)
        bench.advertise(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15, 1, params))
    }

    @Test
    fun stableWeightFlushedByANewWeighingCarriesBmi() {
        // A stable 60.5 kg reading, then a weighing reading of 0.5 kg that starts the next
        // weighing.
        advertise(1, 60.5)
        advertise(0, 0.5)
        val stable = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData).filterIsInstance<ICWeightData>().filter { it.isStabilized }
        // Exactly one stabilized record is expected: the 60.5 kg reading, with a BMI of 20.9.
        assertEquals(1, stable.size)
        assertEquals(60.5, stable[0].weight_kg, 1e-9)
        assertEquals(20.9, stable[0].bmi, 1e-4)
    }
}
