package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICBaseEvent
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICSkipWorkerTest {

    private val mac = "C8:B2:1E:30:00:01"
    private val uploads = mutableListOf<ICWUploadEvent>()
    private val collector = ICNotificationCenter.ICNotificationCallBack { event: ICBaseEvent -> uploads.add(event as ICWUploadEvent) }
    private lateinit var worker: ICSkipWorker

    /** A rope that only broadcasts, its user weighing weightKg. */
    private fun start(weightKg: Double) {
        worker = ICSkipWorker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "Rope R1"
            deviceSubType = 1
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo().apply { weight = weightKg }, emptyList())
    }

    /** Advertises a live free-mode record of countTime seconds and answers the calories posted for it. */
    private fun liveCalories(countTime: Int): Double {
        val record = hashMapOf<String, Any>("mode" to 1, "param" to 0, "count_time" to countTime, "count" to 30, "battery" to 80, "type" to 0)
        for (packet in ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRope).encodeData(record, 0xa0)) {
            val model = ICBleUScanDeviceModel().apply { macAddr = mac; manfactureData = packet }
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice, mac, model, null))
        }
        return uploads.map { it.model }.filterIsInstance<ICSkipData>().last().calories_burned
    }

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, collector)
    }

    @After
    fun tearDown() {
        ICNotificationCenter.unsubscribe(collector)
        worker.dealloc()
    }

    @Test
    fun userInfoSetOnABroadcastRopeIsUsedForCalories() {
        start(60.0)
        ICNotificationCenter.post(ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo
            model = ICUserInfo().apply { weight = 90.0 }
        })
        // 12 calories per kg per hour: 90 kg for 60 s.
        assertEquals(18.0, liveCalories(60), 0.0)
    }
}
