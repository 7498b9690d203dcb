package cn.galvilio.icdevicemanager.manager.worker.ruler

import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICRulerGeneralWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:20"
    private val deviceInfo = "0000180A-0000-1000-8000-00805F9B34FB"
    private val worker = ICRulerGeneralWorker()
    /** What the worker asks of the link: "read <characteristic>" or "discover <service>". */
    private val requests = mutableListOf<String>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        val model = (event as ICBlePublishEvent).model
        when (event.type) {
            ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadValue -> requests.add("read " + (model as ICBlePReadDataModel).characteristic)
            ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic -> requests.add("discover " + (model as ICBlePScanModel).services()[0])
            else -> {}
        }
    }

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICBlePublishEvent::class.java, recorder)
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

    @Test
    fun everyDeviceInformationStringIsReadBeforeTheRulerService() {
        val strings = listOf("00002A24-0000-1000-8000-00805F9B34FB", "00002A29-0000-1000-8000-00805F9B34FB")
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, mac,
            ICBleUScanCharacteristicModel().also {
                it.service = deviceInfo
                it.characteristics = strings.map { uuid -> ICBleCharacteristicModel().apply { characteristic = uuid; property = 0x02 } }
            }, null))
        // Each read is answered as the device does, one at a time.
        var answered = 0
        while (answered < requests.size && requests[answered].startsWith("read ")) {
            val uuid = requests[answered++].removePrefix("read ")
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac,
                ICBleUReadDataModel().also {
                    it.data = "value".toByteArray()
                    it.service = deviceInfo
                    it.characteristic = ICBleCharacteristicModel().apply { characteristic = uuid; property = 0x02 }
                }, null))
        }
        assertEquals(strings.map { "read $it" } + "discover 0000FEB0-0000-1000-8000-00805F9B34FB", requests)
    }
}
