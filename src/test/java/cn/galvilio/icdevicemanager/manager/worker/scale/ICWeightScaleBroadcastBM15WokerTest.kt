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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleBroadcastBM15WokerTest {

    private val mac = "AA:BB:CC:DD:EE:34"
    private val weights = mutableListOf<ICWeightData>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        if (event is ICWUploadEvent && event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData) {
            (event.model as? ICWeightData)?.let { weights.add(it) }
        }
    }
    private lateinit var worker: ICWeightScaleBroadcastBM15Woker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        worker = ICWeightScaleBroadcastBM15Woker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
    }

    @After
    fun tearDown() {
        worker.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** One reading advertised in the scale's manufacturer data; state 0 weighing, 1 stable. */
    private fun advertise(state: Int, kg: Double) {
        val params = hashMapOf<String, Any>("state" to state, "weight_kg" to kg, "weight_lb" to kg * 2.2046, "weight_st" to 9,
            "weight_st_lb" to 7.4, "temp" to 25, "adc" to 0.0, "precision" to 1, "weight_g" to (kg * 1000).toInt(),
            "kg_scale_division" to 1, "lb_scale_division" to 1)
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15).encodeData(params, 1)) {
            val model = ICBleUScanDeviceModel().apply { macAddr = mac; manfactureData = packet }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice, mac, model, null))
        }
    }

    @Test
    fun stableWeightFlushedByANewWeighingCarriesBmi() {
        advertise(1, 60.5)
        advertise(0, 0.5)
        val stable = weights.filter { it.isStabilized }
        assertEquals(1, stable.size)
        assertEquals(60.5, stable[0].weight_kg, 1e-9)
        assertEquals(20.9, stable[0].bmi, 1e-4)
    }
}
