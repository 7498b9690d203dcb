package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICBaseEvent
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
class ICBaseStSkipWorkerTest {

    private val mac = "C8:B2:1E:32:00:01"
    private val uploads = mutableListOf<ICWUploadEvent>()
    private val collector = ICNotificationCenter.ICNotificationCallBack { event: ICBaseEvent -> uploads.add(event as ICWUploadEvent) }
    private lateinit var worker: ICBaseStSkipWorker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, collector)
        worker = ICBaseStSkipWorker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "ST_1A"
            deviceSubType = 1
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo().apply { weight = 60.9 }, emptyList())
    }

    @After
    fun tearDown() {
        ICNotificationCenter.unsubscribe(collector)
        worker.dealloc()
    }

    @Test
    fun resultCaloriesKeepTheFractionOfWeightAndResult() {
        val result = hashMapOf<String, Any>("opcode" to 0xF6, "nodeId" to 2, "nodeInfo" to 0, "mode" to 1, "param" to 0,
            "count_time" to 7, "time" to 1_700_000_000, "count" to 12, "avg" to 100, "fast" to 110, "freq_count" to 0)
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt).encodeData(result, 0xE1)) {
            val model = ICBleUReadDataModel().apply {
                data = packet
                service = "0000FFC0-0000-1000-8000-00805F9B34FB"
                characteristic = ICBleCharacteristicModel().apply { characteristic = "0000FFF4-0000-1000-8000-00805F9B34FB" }
            }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
        }
        // 7 s at 60.9 kg: 7 * 60.9 * 12 / 3600 = 1.42.
        assertEquals(1.4, uploads.map { it.model }.filterIsInstance<ICSkipData>().single().calories_burned, 0.0)
    }
}
