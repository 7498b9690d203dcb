/*
 * Checks how the new-protocol scale worker combines temperature, weight and impedance messages,
 * and how its stabilizing timer ends a weighing. Messages are framed with the ScaleNew codec and
 * passed straight to worker.onUploadData as if notified on FFB2. weights() lists every posted
 * weight record.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleNewWorkerTest {

    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    private val mac = "AA:BB:CC:DD:EE:0E"
    @get:Rule val bench = WorkerBench()
    private lateinit var worker: ICWeightScaleNewWorker

    private fun notify(cmd: Int, fields: Map<String, Any>) = bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew, cmd, fields).forEach {
        worker.onUploadData(it, service, bench.characteristic("0000FFB2-0000-1000-8000-00805F9B34FB"), null)
    }

    /**
     * A 0xA5 weight in the given state (1 stable, 0 weighing), with lb and g derived from kg.
     */
    private fun weight(state: Int, kg: Double) = notify(0xA5, mapOf(
        "state" to state, "dianji" to 0, "supportZx" to 0, "supportPh" to 0, "supportHr" to 0, "unit" to 0,
        "precision_lb" to 1, "precision_kg" to 1, "weight_st_lb" to 0.0, "weight_st" to 0, "weight_lb" to kg * 2.2046,
        "weight_g" to (kg * 1000).toInt(), "weight_kg" to kg, "kg_scale_division" to 1, "lb_scale_division" to 1, "has_temperature" to 0,
    ))

    private fun weights() = bench.uploads().filterIsInstance<ICWeightData>()

    @Before
    fun setUp() {
        worker = bench.start(ICWeightScaleNewWorker(), mac, identifier = "new")
    }

    @Test
    fun temperatureBeforeWeightThenImpedanceIsConvertedInTheResult() {
        // The temperature (0xA9) comes before any weight and must be kept for the result.
        notify(0xA9, mapOf("temperature" to 36.5, "unit" to 0))
        weight(1, 70.0)
        // adc1 of 3000 arrives after the stable 70 kg weight and is converted into imp.
        notify(0xA6, mapOf("adc1" to 3000.0, "unit" to 0, "bfaType" to 0))
        // The last posted record is the one completed by the impedance.
        val result = weights().last()
        assertTrue(result.isStabilized)
        assertEquals(36.5, result.temperature, 1e-9)
        // (3000 - 1000 - 70 kg * 4) / 6
        assertEquals(1720 / 6.0, result.imp, 1e-9)
    }

    @Test
    fun stableResultPostedByTheTimerIsNotPostedAgainWhenTheUserStepsOff() {
        weight(1, 70.0)
        // Waits up to 15 s for the timer to post the stable 70 kg result.
        bench.await(15_000) { weights().any { it.isStabilized } }
        // Stepping off (state 0, 0.5 kg) must not post that result again.
        weight(0, 0.5)
        assertEquals(listOf(70.0), weights().filter { it.isStabilized }.map { it.weight_kg })
    }
}
