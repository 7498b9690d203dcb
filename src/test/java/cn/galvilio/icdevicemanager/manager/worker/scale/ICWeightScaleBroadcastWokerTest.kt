package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleBroadcastWokerTest {

    /** Posted weights with the identifier of the worker that posted them. */
    private val weights = CopyOnWriteArrayList<Pair<String, ICWeightData>>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        if (event is ICWUploadEvent && event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData) {
            (event.model as? ICWeightData)?.let { weights.add(event.identifier to it) }
        }
    }
    private val workers = mutableListOf<ICWeightScaleBroadcastWoker>()

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
    }

    @After
    fun tearDown() {
        workers.forEach { it.dealloc() }
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** A broadcast fat scale's worker, which reads its device's advertisements. */
    private fun fatScale(mac: String) = ICWeightScaleBroadcastWoker().also {
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast
            type = ICConstant.ICDeviceType.ICDeviceTypeFatScale
        }
        it.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
        workers.add(it)
    }

    private fun advertise(mac: String, packageType: Int, params: Map<String, Any>) {
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale).encodeData(HashMap(params), packageType)) {
            val model = ICBleUScanDeviceModel().apply { macAddr = mac; manfactureData = packet }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice, mac, model, null))
        }
    }

    private fun weight(mac: String, packageType: Int, kg: Double) = advertise(mac, packageType, mapOf("unit" to 0, "weight_kg" to kg,
        "weight_lb" to kg * 2.2046, "weight_st" to 9, "weight_st_lb" to 7.4, "weight_g" to (kg * 1000).toInt(),
        "kg_scale_division" to 1, "lb_scale_division" to 1, "precision" to 1, "has_temperature" to 0))

    private fun impedance(mac: String) = advertise(mac, 0xa5, mapOf("unit" to 0, "adc" to 0.0, "hr" to 0))

    private fun stable(mac: String) = weights.filter { it.first == mac && it.second.isStabilized }.map { it.second }

    @Test
    fun stableWeightFlushedByANewWeighingCarriesBmi() {
        val mac = "AA:BB:CC:DD:EE:35"
        fatScale(mac)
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
        impedance(mac)
        assertEquals(1, stable(mac).size)
        Thread.sleep(6000)
        assertEquals(1, stable(mac).size)
    }
}
