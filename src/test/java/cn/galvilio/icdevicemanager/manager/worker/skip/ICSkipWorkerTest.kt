/*
 * Runs one calorie test against two worker classes: ICSkipWorker in this package, and the
 * ICSkipWorker in the scale package, imported as ICScaleSkipWorker. Each rope only broadcasts. The
 * rope starts with a 60 kg user, a SetUserInfo setting changes the weight to 90 kg, and then a
 * 60-second free-mode record is advertised as command 0xa0. The expected 18.0 is 12 × 90 kg × 60 s
 * / 3600 s. A worker still using 60 kg would give 12.0 instead.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICSkipData
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker
import cn.galvilio.icdevicemanager.manager.worker.scale.ICSkipWorker as ICScaleSkipWorker

@RunWith(RobolectricTestRunner::class)
class ICSkipWorkerTest {

    private val mac = "C8:B2:1E:30:00:01"
    @get:Rule val bench = WorkerBench()

    /** A rope that only broadcasts, its user weighing weightKg, served by worker. */
    private fun start(worker: ICBaseWorker, weightKg: Double) = bench.start(worker, mac, ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast,
        user = ICUserInfo().apply { weight = weightKg }) { broadcastName = "Rope R1"; deviceSubType = 1 }

    /** Advertises a live free-mode record of countTime seconds and answers the calories posted for it. */
    private fun liveCalories(countTime: Int): Double {
        // Only count_time varies. The other record fields stay fixed, so calories depend on time
        // and weight alone.
        val record = hashMapOf<String, Any>("mode" to 1, "param" to 0, "count_time" to countTime, "count" to 30, "battery" to 80, "type" to 0)
        bench.advertise(mac, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRope, 0xa0, record))
        // The last ICSkipData is read, so any earlier uploads do not affect the result.
        return bench.uploads().filterIsInstance<ICSkipData>().last().calories_burned
    }

    private fun assertUserInfoIsUsedForCalories(worker: ICBaseWorker) {
        start(worker, 60.0)
        // The weight in this setting must replace the 60 kg the worker started with.
        bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo, ICUserInfo().apply { weight = 90.0 })
        // 12 calories per kg per hour: 90 kg for 60 s.
        assertEquals(18.0, liveCalories(60), 0.0)
    }

    @Test
    fun userInfoSetOnABroadcastRopeIsUsedForCalories() = assertUserInfoIsUsedForCalories(ICSkipWorker())

    /** The same rope served by the older worker in the scale package. */
    @Test
    fun userInfoSetOnABroadcastRopeIsUsedForCaloriesByTheScalePackagesWorker() = assertUserInfoIsUsedForCalories(ICScaleSkipWorker())
}
