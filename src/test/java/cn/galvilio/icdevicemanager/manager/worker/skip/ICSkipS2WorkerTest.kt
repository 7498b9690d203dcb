package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICBaseEvent
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICSkipS2WorkerTest {

    private val mac = "C8:B2:1E:31:00:01"
    private val service = "0000FFF0-0000-1000-8000-00805F9B34FB"
    private val writes = mutableListOf<ICBlePWriteDataModel>()
    private val collector = ICNotificationCenter.ICNotificationCallBack { event: ICBaseEvent ->
        val model = (event as ICBlePublishEvent).model
        if (model is ICBlePWriteDataModel) writes.add(model)
    }
    private lateinit var worker: ICSkipS2Worker

    private fun upload(type: ICBleUploadEvent.ICBleUploadEventType, model: ICBleUBaseModel) =
        ICNotificationCenter.post(ICBleUploadEvent.create(type, mac, model, null))

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICBlePublishEvent::class.java, collector)
        worker = ICSkipS2Worker()
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "Rope S2"
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
        // The last device-information answer (0x0a) completes the connection.
        val answer = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeS2)
            .encodeData(hashMapOf<String, Any>("hardware_ver" to "B2"), 0x0a)
        for (packet in answer) {
            upload(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, ICBleUReadDataModel().apply {
                data = packet
                this.service = this@ICSkipS2WorkerTest.service
                characteristic = ICBleCharacteristicModel().apply { characteristic = "0000FFF1-0000-1000-8000-00805F9B34FB" }
            })
        }
    }

    @After
    fun tearDown() {
        ICNotificationCenter.unsubscribe(collector)
        worker.dealloc()
    }

    @Test
    fun soundSettingSendsSoundOnAsOneLikeTheOtherSwitches() {
        ICNotificationCenter.post(ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting
            model = ICSkipSoundSettingData().apply { soundOn = true; vibrationOn = true }
        })
        // Each write result lets the worker's queue send its next packet.
        repeat(40) {
            upload(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, ICBleUWriteDataResultModel().apply { this.service = this@ICSkipS2WorkerTest.service })
        }
        val reader = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeS2)
        val sound = writes.filter { it.characteristic.equals("0000FFF3-0000-1000-8000-00805F9B34FB", true) }
            .map { reader.addData(it.data) }
            .filter { it.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect }
            .flatMap { reader.decodeData(it.data, 0) }
            .single { it["cmd"] == 0x0101 }
        assertEquals(listOf(1, 1), listOf(sound["on"], sound["vibration_on"]))
    }
}
