package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleMiguWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:38"
    private val weights = mutableListOf<ICWeightData>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        if (event is ICWUploadEvent && event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData) {
            (event.model as? ICWeightData)?.let { weights.add(it) }
        }
    }
    private lateinit var worker: ICWeightScaleMiguWorker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        worker = ICWeightScaleMiguWorker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
    }

    @After
    fun tearDown() {
        worker.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** A weight frame on FFF1: 0xdb, length, type 1, weight in 0.01 kg, impedance, time, state (0 measuring). */
    private fun notifyWeight(raw: Int, state: Int) {
        val frame = byteArrayOf(0xdb.toByte(), 10, 1, raw.toByte(), (raw shr 8).toByte(), 0, 0, 0, 0, 0, 0, state.toByte())
        val model = ICBleUReadDataModel().apply {
            data = frame
            service = "0000FFF0-0000-1000-8000-00805F9B34FB"
            characteristic = ICBleCharacteristicModel().apply { characteristic = "0000FFF1-0000-1000-8000-00805F9B34FB" }
        }
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
    }

    @Test
    fun repeatedMeasuringFramesWithOneWeightArePostedOnce() {
        repeat(3) { notifyWeight(6050, 0) }
        assertEquals(1, weights.size)
        assertEquals(60.5, weights[0].weight_kg, 1e-4)
    }
}
