package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICBaseEvent
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleA4WorkerTest {

    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    private val mac = "AA:BB:CC:DD:EE:A4"
    private val events: MutableList<ICBaseEvent> = Collections.synchronizedList(mutableListOf())
    private val recorder = ICNotificationCenter.ICNotificationCallBack { events.add(it) }
    private val codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleA4)
    private lateinit var worker: ICWeightScaleA4Worker

    private fun start(communication: ICConstant.ICDeviceCommunicationType) {
        worker = ICWeightScaleA4Worker()
        val scanInfo = ICBleUScanDeviceModel().apply { macAddr = mac; communication_type = communication }
        worker.initWithIdentifier("a4", ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
    }

    private fun packets(cmd: Int, fields: Map<String, Any>): List<ByteArray> = codec.encodeData(HashMap(fields), cmd)

    private fun notify(cmd: Int, fields: Map<String, Any>) = packets(cmd, fields).forEach {
        worker.onUploadData(it, service, ICBleCharacteristicModel().apply { characteristic = "0000FFB2-0000-1000-8000-00805F9B34FB" }, null)
    }

    private val weight = mapOf(
        "dianji" to 0, "supportZx" to 0, "supportPh" to 0, "supportHr" to 0, "unit" to 0,
        "precision_lb" to 1, "precision_kg" to 1, "weight_st_lb" to 1.5, "weight_st" to 11, "weight_lb" to 155.4,
        "weight_g" to 70500, "weight_kg" to 70.5, "kg_scale_division" to 1, "lb_scale_division" to 1, "has_temperature" to 0,
    )

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        ICNotificationCenter.subscribe(ICWUploadEvent::class.java, recorder)
        ICNotificationCenter.subscribe(ICBlePublishEvent::class.java, recorder)
    }

    @After
    fun tearDown() {
        worker.dealloc()
        ICNotificationCenter.unsubscribe(recorder)
    }

    @Test
    fun broadcastScaleReportsTheReadingInItsAdvertisements() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        for (packet in packets(0xA5, weight + ("state" to 1))) {
            worker.onScanDevice(ICBleUScanDeviceModel().apply { macAddr = mac; manfactureData = packet })
        }
        val steps = events.filterIsInstance<ICWUploadEvent>().mapNotNull { it.model as? ICWUUploadDataExModel }
        assertEquals(listOf(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, ICConstant.ICMeasureStep.ICMeasureStepAdcStart), steps.map { it.step })
        assertEquals(70.5, (steps[0].model as ICWeightData).weight_kg, 1e-9)
    }

    @Test
    fun historyRecordWithoutLiveMeasurementCarriesItsImpedances() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
        notify(0xCD, mapOf(
            "weight" to weight, "adcs" to listOf(501.0, 502.0, 503.0, 504.0, 505.0),
            "hr" to 0, "time" to 1700000000, "uint" to 0, "alg_type" to 0, "device_type" to 38,
        ))
        val history = events.filterIsInstance<ICWUploadEvent>().mapNotNull { it.model as? ICWeightHistoryData }.single()
        assertEquals(listOf(505.0, 501.0, 502.0, 503.0, 504.0), listOf(history.imp, history.imp2, history.imp3, history.imp4, history.imp5))
        assertEquals(70.5, history.weight_kg, 1e-6)
    }

    @Test
    fun writeWithoutResponseSendsEveryPacketOfEachUpdate() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
        val write = ICBleCharacteristicModel().apply {
            characteristic = "0000FFB1-0000-1000-8000-00805F9B34FB"
            property = ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.value
        }
        worker.onDiscoverCharacteristics(service, listOf(write), null)
        worker.onUpdateNotificationState(service, null, null)
        ICNotificationCenter.post(ICSettingPublishEvent().apply {
            device = ICDevice().apply { macAddr = mac }
            type = ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit
            model = ICConstant.ICWeightUnit.ICWeightUnitLb
        })
        val writes = events.filterIsInstance<ICBlePublishEvent>().mapNotNull { it.model as? ICBlePWriteDataModel }
        val scale = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleA4)
        val units = writes.mapNotNull { scale.addData(it.data).takeIf { p -> p.status == ICBlePacketStatus.ICBlePacketStatusPerfect } }
            .map { scale.decodeData(it.data, 0).single()["unit"] }
        assertEquals(listOf(0, 1), units)
        assertEquals(setOf(ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse), writes.map { it.type }.toSet())
    }
}
