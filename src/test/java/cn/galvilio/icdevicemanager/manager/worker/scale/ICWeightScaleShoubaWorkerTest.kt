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
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleShoubaWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:39"
    private val live = "0000FFF1-0000-1000-8000-00805F9B34FB"
    private val final = "00002A9C-0000-1000-8000-00805F9B34FB"
    private val weights = mutableListOf<ICWeightData>()
    private val feedbacks = mutableListOf<Pair<Int?, ICConstant.ICSettingCallBackCode?>>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { event ->
        if (event is ICWUploadEvent && event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData) {
            (event.model as? ICWeightData)?.let { weights.add(it) }
        } else if (event is ICSettingFeedbackEvent) {
            feedbacks.add(event.feedbackEventId to event.code)
        }
    }
    private lateinit var worker: ICWeightScaleShoubaWorker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent::class.java, recorder)
        worker = ICWeightScaleShoubaWorker()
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

    /** A reading as the scale notifies it: header 06 03, 7 bytes, impedance, weight in tenths, 2 bytes, unit flags (0x08 lb). */
    private fun notifyWeight(characteristic: String, tenths: Int, flags: Int) {
        val frame = byteArrayOf(6, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, tenths.toByte(), (tenths shr 8).toByte(), 0, 0, flags.toByte())
        val model = ICBleUReadDataModel().apply {
            data = frame
            service = "0000FFF0-0000-1000-8000-00805F9B34FB"
            this.characteristic = ICBleCharacteristicModel().apply { this.characteristic = characteristic }
        }
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, mac, model, null))
    }

    @Test
    fun stonesAreCountedAtFourteenPounds() {
        notifyWeight(live, 655, 0)
        assertEquals(144.4, weights.last().weight_lb, 1e-9)
        assertEquals(10, weights.last().weight_st)
        assertEquals(4.4, weights.last().weight_st_lb, 1e-9)
        notifyWeight(final, 1500, 0x08)
        assertEquals(10, weights.last().weight_st)
        assertEquals(10.0, weights.last().weight_st_lb, 1e-9)
    }

    @Test
    fun postedLiveReadingKeepsItsValuesWhenTheStableOneArrives() {
        notifyWeight(live, 655, 0)
        notifyWeight(final, 660, 0)
        assertEquals(2, weights.size)
        assertFalse(weights[0].isStabilized)
        assertEquals(65.5, weights[0].weight_kg, 1e-9)
    }

    @Test
    fun unitSettingIsAnswered() {
        val setting = ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit
            model = ICConstant.ICWeightUnit.ICWeightUnitLb
        }
        ICNotificationCenter.post(setting)
        assertEquals(listOf(setting.eventId to ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess), feedbacks)
    }
}
