/*
 * Sends each kitchen-scale setting, plus one ruler setting, to an ICKitchenScaleGeneralWorker
 * started on a connect-type device, then checks the feedback list. There must be one entry per
 * setting, in posting order, matched by eventId. The five kitchen-scale settings succeed and the
 * ruler unit is refused as not supported. No upload from the device is simulated, so every
 * feedback here is produced without a BLE answer.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen

import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICKitchenScaleGeneralWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:40"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICKitchenScaleGeneralWorker(), mac)
    }

    /**
     * Returns the event's eventId so each feedback can be matched to the setting that caused it.
     */
    private fun setting(type: ICSettingPublishEvent.ICSettingPublishCode, model: Any?) = bench.setting(mac, type, model).eventId

    @Test
    fun eachSettingIsAnsweredWithItsOwnFeedback() {
        val ids = listOf(
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight, null),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit, ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitOz),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff, null),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight, 250),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory, null),
            setting(ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit, ICConstant.ICRulerUnit.ICRulerUnitCM))
        val success = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess
        // The expected list is five pairs of (id, Success) followed by (id5,
        // FunctionIsNotSupport), and it must equal the feedback exactly, so a missing, duplicated
        // or reordered answer fails.
        assertEquals(ids.take(5).map { it to success } + (ids[5] to ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport),
            bench.feedback())
    }
}
