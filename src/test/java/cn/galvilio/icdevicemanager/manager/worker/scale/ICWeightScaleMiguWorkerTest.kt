/*
 * Checks that the Migu scale worker posts only the last of several stabilizing weights as stable.
 * Frames are written byte by byte and notified on FFF1 under FFF0. stable() lists the kg of every
 * stabilized record.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleMiguWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:38"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICWeightScaleMiguWorker(), mac)
    }

    private fun stable() = bench.uploads().filterIsInstance<ICWeightData>().filter { it.isStabilized }.map { it.weight_kg }

    /** A weight frame on FFF1: 0xdb, length, type 1, weight in 0.01 kg, impedance, time, state (1 stabilizing). */
    private fun notifyWeight(raw: Int, state: Int) = bench.notify(mac,
        listOf(byteArrayOf(0xdb.toByte(), 10, 1, raw.toByte(), (raw shr 8).toByte(), 0, 0, 0, 0, 0, 0, state.toByte())),
        "0000FFF0-0000-1000-8000-00805F9B34FB", bench.characteristic("0000FFF1-0000-1000-8000-00805F9B34FB"))

    @Test
    fun onlyTheLastWeightWhileStabilizingIsPostedAsStable() {
        // 6050 is sent little-endian as 0xA2, 0x17, which is 60.50 kg; both readings are in state
        // 1.
        notifyWeight(6050, 1)
        // The second weight must replace the first before the timer ends, so 60.5 is never posted
        // as stable.
        notifyWeight(6120, 1)
        // The 10 s stabilizing timer of the last weight.
        bench.await(12_000) { stable().isNotEmpty() }
        // A short pause lets a second stable post, if one were coming, arrive before the check.
        Thread.sleep(200)
        // Rounding to one decimal absorbs floating-point error, since 6120 hundredths may not give
        // exactly 61.2.
        assertEquals(listOf(61.2), stable().map { Math.round(it * 10) / 10.0 })
    }
}
