/*
 * Checks how the broadcast fat-scale worker reports stable weights. Each test starts its own
 * worker under its own MAC, and stable() filters uploads by that MAC as identifier, so events from
 * other workers never count. weight() and impedance() frame messages with the broadcast-scale
 * codec and advertise them from the given MAC.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleBroadcastWokerTest {

    @get:Rule val bench = WorkerBench()

    /** A broadcast fat scale's worker, which reads its device's advertisements. */
    private fun fatScale(mac: String) = bench.start(ICWeightScaleBroadcastWoker(), mac, ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
        type = ICConstant.ICDeviceType.ICDeviceTypeFatScale
    }

    private fun advertise(mac: String, packageType: Int, params: Map<String, Any>) =
        bench.advertise(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale, packageType, params))

    /**
     * A weight message of the given package type; only kg varies, and lb and g follow from it.
     */
    private fun weight(mac: String, packageType: Int, kg: Double) = advertise(mac, packageType, mapOf("unit" to 0, "weight_kg" to kg,
        "weight_lb" to kg * 2.2046, "weight_st" to 9, "weight_st_lb" to 7.4, "weight_g" to (kg * 1000).toInt(),
        "kg_scale_division" to 1, "lb_scale_division" to 1, "precision" to 1, "has_temperature" to 0))

    /**
     * An impedance message (0xa5) with adc 0.
     */
    private fun impedance(mac: String) = advertise(mac, 0xa5, mapOf("unit" to 0, "adc" to 0.0, "hr" to 0))

    /** The stable weights posted by the worker of mac. */
    private fun stable(mac: String) = bench.events.filterIsInstance<ICWUploadEvent>()
        .filter { it.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData && it.identifier == mac }
        .mapNotNull { it.model as? ICWeightData }.filter { it.isStabilized }

    @Test
    fun stableWeightFlushedByANewWeighingCarriesBmi() {
        val mac = "AA:BB:CC:DD:EE:35"
        fatScale(mac)
        // 0xca and then 0xce: the second reading, 0.5 kg, flushes the stable 60.5 kg weight.
        weight(mac, 0xca, 60.5)
        weight(mac, 0xce, 0.5)
        assertEquals(1, stable(mac).size)
        assertEquals(20.9, stable(mac)[0].bmi, 1e-4)
    }

    /** One stable result per weighing when a zero-impedance packet comes before the 5 s weight-only report. */
    @Test
    fun zeroImpedancePacketCancelsTheDelayedReport() {
        val mac = "AA:BB:CC:DD:EE:36"
        fatScale(mac)
        weight(mac, 0xca, 60.5)
        // The zero-impedance packet comes right after the weight.
        impedance(mac)
        // The stable record is already posted after the impedance packet, without waiting.
        assertEquals(1, stable(mac).size)
        // 6 s is past the 5 s report delay, so a report still pending would have posted a second
        // stable record by now.
        Thread.sleep(6000)
        assertEquals(1, stable(mac).size)
    }
}
