/*
 * Drives an ICWeightScaleWoker through WorkerBench with scale-protocol notifications, then checks
 * the weight data it uploads and the setting feedback it gives. start() builds the worker for one
 * device type, and it must run first because worker is lateinit. notify() frames one command with
 * the scale codec and passes every packet to onUploadData on the FFB2 characteristic. weights()
 * keeps only the ICWeightData among the uploads the bench has collected. The bench is a JUnit
 * rule, so each test starts with empty uploads and feedback.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICWeightScaleWokerTest {

    /**
     * The service UUID that every onUploadData and discovery call in this class reports.
     */
    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    private val mac = "AA:BB:CC:DD:EE:0C"
    @get:Rule val bench = WorkerBench()
    private lateinit var worker: ICWeightScaleWoker

    /**
     * Framing can give more than one packet, so each one is delivered in order, and the worker
     * sees them as one message.
     */
    private fun notify(cmd: Int, fields: Map<String, Any>) = bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale, cmd, fields).forEach {
        worker.onUploadData(it, service, bench.characteristic("0000FFB2-0000-1000-8000-00805F9B34FB"), null)
    }

    private fun weights() = bench.uploads().filterIsInstance<ICWeightData>()

    private fun start(type: ICConstant.ICDeviceType) {
        // The trailing block sets the device type on the device the bench starts the worker with.
        worker = bench.start(ICWeightScaleWoker(), mac, identifier = "woker") { this.type = type }
    }

    @Test
    fun temperatureReadingFirstAfterConnectingIsReported() {
        start(ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature)
        notify(0xA9, mapOf(
            "temperature" to 36.5, "weight_kg" to 70.5, "weight_lb" to 155.4, "weight_st" to 11, "weight_st_lb" to 1.4,
            "weight_g" to 70500, "kg_scale_division" to 1, "lb_scale_division" to 1, "precision" to 1,
        ))
        // The reading comes first after connecting, with no earlier message. single() fails if the
        // worker uploads nothing or uploads twice.
        val reading = weights().single()
        assertEquals(70.5, reading.weight_kg, 1e-9)
        assertEquals(36.5, reading.temperature, 1e-9)
    }

    @Test
    fun stableReadingCarriesItsOwnGramsAndDivisions() {
        start(ICConstant.ICDeviceType.ICDeviceTypeWeightScale)
        // Two 0xAD messages. The first has state 0, 70400 g and divisions 1. The second has state
        // 1, 70500 g and divisions 2 (state + 1). A stable result that reused the first message's
        // values would fail.
        for ((state, grams) in listOf(0 to 70400, 1 to 70500)) {
            notify(0xAD, mapOf(
                "state" to state, "unit" to 0, "weight_kg" to grams / 1000.0, "weight_lb" to 155.4, "weight_st" to 11,
                "weight_st_lb" to 1.4, "weight_g" to grams, "kg_scale_division" to state + 1, "lb_scale_division" to state + 1,
                "precision_kg" to 1, "precision_lb" to 1,
            ))
        }
        val result = weights().last()
        assertEquals(true, result.isStabilized)
        // Grams and both divisions must come from the second message: 70500, 2, 2.
        assertEquals(listOf(70500, 2, 2), listOf(result.weight_g, result.kg_scale_division, result.lb_scale_division))
    }

    @Test
    fun scaleUnitCommandIsAnsweredWithItsEventId() {
        start(ICConstant.ICDeviceType.ICDeviceTypeFatScale)
        // A writable FFB1 characteristic. Discovery and then the notification-state update let the
        // worker send its connect-time writes and the command.
        val write = bench.characteristic("0000FFB1-0000-1000-8000-00805F9B34FB", ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.value)
        worker.onDiscoverCharacteristics(service, listOf(write), null)
        worker.onUpdateNotificationState(service, null, null)
        val command = bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb)
        // The scale acknowledges user info, time, the connect-time unit and then the command.
        for (type in listOf(2, 3, 4, 4)) {
            notify(0xCC, mapOf("type" to type, "state" to 1))
        }
        val feedback = bench.feedback()
        // Three 0xCC answers with types 2, 3 and 4 come back with event id 0. Only the second
        // type-4 answer carries the command's eventId.
        assertEquals(listOf(0, 0, 0, command.eventId), feedback.map { it.first })
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess, feedback.last().second)
    }
}
