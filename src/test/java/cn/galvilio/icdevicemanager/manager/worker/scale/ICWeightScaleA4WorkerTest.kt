/*
 * Exercises the A4 scale worker in both broadcast and connected modes. start() picks the
 * communication type for each test, so there is no common setup. Frames come from the A4 codec and
 * are handed straight to the worker's callbacks (onScanDevice, onUploadData,
 * onDiscoverCharacteristics, onUpdateNotificationState) rather than through bench events. Results
 * are read back from bench.uploads() and bench.writes(), and the write test decodes what was sent
 * with a fresh codec instance.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleA4WorkerTest {

    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    private val mac = "AA:BB:CC:DD:EE:A4"
    @get:Rule val bench = WorkerBench()
    /**
     * Set by start(); each test must call start() before notify() or any callback, or the lateinit
     * access throws.
     */
    private lateinit var worker: ICWeightScaleA4Worker

    private fun start(communication: ICConstant.ICDeviceCommunicationType) {
        worker = bench.start(ICWeightScaleA4Worker(), mac, communication, identifier = "a4")
    }

    private fun packets(cmd: Int, fields: Map<String, Any>) = bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleA4, cmd, fields)

    private fun notify(cmd: Int, fields: Map<String, Any>) = packets(cmd, fields).forEach {
        worker.onUploadData(it, service, bench.characteristic("0000FFB2-0000-1000-8000-00805F9B34FB"), null)
    }

    /**
     * A complete 70.5 kg weight body with every field the A4 weight message needs; tests add a
     * state to it or wrap it inside a history record.
     */
    private val weight = mapOf(
        "dianji" to 0, "supportZx" to 0, "supportPh" to 0, "supportHr" to 0, "unit" to 0,
        "precision_lb" to 1, "precision_kg" to 1, "weight_st_lb" to 1.5, "weight_st" to 11, "weight_lb" to 155.4,
        "weight_g" to 70500, "weight_kg" to 70.5, "kg_scale_division" to 1, "lb_scale_division" to 1, "has_temperature" to 0,
    )

    @Test
    fun broadcastScaleReportsTheReadingInItsAdvertisements() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        // Each 0xA5 packet, with state 1, is delivered as the manufacturer data of a scan result
        // from the same MAC.
        for (packet in packets(0xA5, weight + ("state" to 1))) {
            worker.onScanDevice(ICBleUScanDeviceModel().apply { macAddr = mac; manfactureData = packet })
        }
        val steps = bench.uploads().filterIsInstance<ICWUUploadDataExModel>()
        // The broadcast reading yields two steps in this order: the weight data, then the start of
        // impedance measurement.
        assertEquals(listOf(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, ICConstant.ICMeasureStep.ICMeasureStepAdcStart), steps.map { it.step })
        assertEquals(70.5, (steps[0].model as ICWeightData).weight_kg, 1e-9)
    }

    @Test
    fun historyRecordWithoutLiveMeasurementCarriesItsImpedances() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
        // A 0xCD history record holding the weight body, five impedances and a time, with no live
        // measurement before it.
        notify(0xCD, mapOf(
            "weight" to weight, "adcs" to listOf(501.0, 502.0, 503.0, 504.0, 505.0),
            "hr" to 0, "time" to 1700000000, "uint" to 0, "alg_type" to 0, "device_type" to 38,
        ))
        val history = bench.uploads().filterIsInstance<ICWeightHistoryData>().single()
        // The fifth impedance becomes imp and the first four fill imp2 to imp5, so 501..505 read
        // back as 505, 501, 502, 503, 504.
        assertEquals(listOf(505.0, 501.0, 502.0, 503.0, 504.0), listOf(history.imp, history.imp2, history.imp3, history.imp4, history.imp5))
        assertEquals(70.5, history.weight_kg, 1e-6)
    }

    @Test
    fun writeWithoutResponseSendsEveryPacketOfEachUpdate() {
        start(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
        val write = bench.characteristic("0000FFB1-0000-1000-8000-00805F9B34FB",
            ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.value)
        // The FFB1 characteristic offers only write without response, so the worker must write
        // that way.
        worker.onDiscoverCharacteristics(service, listOf(write), null)
        // Notification state is reported on; the unit setting is sent after this.
        worker.onUpdateNotificationState(service, null, null)
        bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb)
        val writes = bench.writes()
        val scale = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleA4)
        // Every written packet is fed to one codec, and only a Perfect status marks a rebuilt
        // message, so a missing packet would drop its message from the list.
        val units = writes.mapNotNull { scale.addData(it.data).takeIf { p -> p.status == ICBlePacketStatus.ICBlePacketStatusPerfect } }
            .map { scale.decodeData(it.data, 0).single()["unit"] }
        // Two complete messages are expected, unit 0 and then unit 1 after the lb setting; fewer
        // entries mean some packet of an update was not written.
        assertEquals(listOf(0, 1), units)
        // Every write used the without-response type.
        assertEquals(setOf(ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse), writes.map { it.type }.toSet())
    }
}
