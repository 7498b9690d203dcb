/*
 * Drives the V3 scale worker only through the BLE upload events a BLE handler would post:
 * characteristic discovery, notify state, notified packets and write results. ready() reports FFB0
 * with a write characteristic of the given property bits and turns notifications on. receive()
 * frames a message with the general weight codec and notifies it on FFB2. answerWrites() completes
 * every pending write so queued packets keep flowing. Results are read from the uploads, and the
 * written bytes are decoded with the same codec to check replies and their order.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.data.ICWeightData
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The V3 scale's worker, driven through the BLE upload events its handler would post. */
@RunWith(RobolectricTestRunner::class)
class ICWeightScaleV3WorkerTest {

    private val mac = "C8:B2:1E:00:30:01"
    private val service = "0000FFB0-0000-1000-8000-00805F9B34FB"
    /**
     * Every message the tests send uses kg as its unit.
     */
    private val unit = ICConstant.ICWeightUnit.ICWeightUnitKg.value
    private val id = "scale-v3"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        // deviceSubType 8 is set on the device before the worker starts.
        bench.start(ICWeightScaleV3Worker(), mac, identifier = id) { deviceSubType = 8 }
    }

    /** Service FFB0 found with its write characteristic's property bits, and indications on. */
    private fun ready(writeProperty: Int) {
        // Only FFB1 is listed, with the property bits given, which decide how the worker writes.
        bench.discovered(id, service, listOf(bench.characteristic("0000ffb1-0000-1000-8000-00805f9b34fb", writeProperty)))
        bench.upload(id, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, ICBleUSetNotifyModel().apply {
            service = this@ICWeightScaleV3WorkerTest.service
            // Notification is turned on for FFB3, reported with property bits 0.
            characteristic = bench.characteristic("0000ffb3-0000-1000-8000-00805f9b34fb", 0)
        })
    }

    /** The device sends a message on FFB2, in the packets the codec cuts it into. */
    private fun receive(cmd: Int, message: Map<String, Any>) = bench.notify(id, bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral, cmd, message),
        service, bench.characteristic("0000ffb2-0000-1000-8000-00805f9b34fb", 0))

    /** Device info (0xA1) of a scale with 8 electrodes. */
    private fun eightElectrodeDeviceInfo() {
        // Every device-info field is zeroed except pole, package_index and unit.
        val info = HashMap<String, Any>()
        for (key in listOf("kg_division", "lb_division", "supportHr", "supportGravity", "supportBanlance", "supportOTA",
                "supportOffline", "calc_type", "supportUserInfo", "userCount_max", "unit_support_kg", "unit_support_lb",
                "unit_support_st", "unit_support_jin", "freq_count", "fun_open_imp", "fun_open_banlance", "fun_open_hr",
                "fun_open_gravity", "batter_type", "alg_type", "imp_property", "imp_precision", "imp_count", "alg_type2",
                "pole_support", "battery", "wifi_test_state", "sound_language_code", "sound_volume", "sound_broadcast_enable")) {
            info[key] = 0
        }
        // pole 1 marks the eight-electrode scale these tests describe.
        info["pole"] = 1
        info["package_index"] = 0
        info["unit"] = unit
        receive(0xA1, info)
    }

    /**
     * A weighing message of 70 kg in kg units, with the given package index, bfaType and impedance
     * list.
     */
    private fun weighing(packageIndex: Int, bfaType: Int, imps: List<Double>) = hashMapOf<String, Any>(
        "package_index" to packageIndex, "unit" to unit, "bfaType" to bfaType, "precision_kg" to 1, "precision_lb" to 1,
        "weight_g" to 70000, "weight_kg" to 70.0, "weight_lb" to 154.3, "weight_st" to 11, "weight_st_lb" to 0.3,
        "hr" to 0, "imps" to imps)

    /** Answers each write with its write result, as the BLE handler does, until no write is left. */
    private fun answerWrites() {
        var answered = 0
        // writes() is read again on every pass, since each answer can let the worker write its
        // next packet; the loop ends once every write has been answered.
        while (answered < bench.writes().size) {
            val write = bench.writes()[answered++]
            // The result names the service and characteristic of the write it answers.
            bench.upload(id, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, ICBleUWriteDataResultModel().apply {
                service = write.service
                characteristic = bench.characteristic(write.characteristic, 0)
            })
        }
    }

    @Test
    fun stableResultsWithoutSixReadingsOnAnEightElectrodeScaleAreUploaded() {
        eightElectrodeDeviceInfo()
        // Two stable weighings, neither with six impedances: bfaType 2 with none, then bfaType 8
        // with one.
        receive(0xA3, weighing(1, 2, emptyList()))
        receive(0xA3, weighing(2, 8, listOf(500.0)))

        // Only UploadDataEx events at the measure-over step are taken as final results.
        val results = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx)
            .map { it as ICWUUploadDataExModel }
            .filter { it.step == ICConstant.ICMeasureStep.ICMeasureStepMeasureOver }
            .map { it.model as ICWeightData }
        // Both results are uploaded, each keeping its impedance list as sent.
        assertEquals(listOf(emptyList(), listOf(500.0)), results.map { it.impendences })
    }

    @Test
    fun historyRecordsWithoutSixReadingsOnAnEightElectrodeScaleAreUploadedAndAcknowledged() {
        // The write characteristic offers write with response, so each packet gets a write result
        // from answerWrites.
        ready(ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.value)
        eightElectrodeDeviceInfo()
        // Two history records (0xA4), 100 s apart, with the same shapes as in the live-result
        // test.
        receive(0xA4, weighing(1, 2, emptyList()) + ("time" to 1_700_000_000))
        receive(0xA4, weighing(2, 8, listOf(500.0)) + ("time" to 1_700_000_100))
        // Answering the writes lets the queued replies go out one after another.
        answerWrites()

        val records = bench.uploads(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData)
            .map { it as ICWeightHistoryData }
        assertEquals(listOf(emptyList(), listOf(500.0)), records.map { it.impendences })
        // Every written packet is decoded back into messages, keeping only the 0xB0 replies.
        val replied = bench.messages(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral, bench.writes().map { it.data })
            .filter { it["cmd"] == 0xB0 }
            .map { it["reply_package_index"] }
        // Three replies whose indices match the package_index values sent: 0 for the device info,
        // 1 and 2 for the records.
        assertEquals(listOf(0, 1, 2), replied)
    }

    @Test
    fun withoutResponseEachPacketOfEachQueuedMessageIsWrittenOnceInTurn() {
        // The write characteristic offers only write without response.
        ready(ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.value)
        val urls = listOf("http://one.example/api", "http://two.example/api")
        for (url in urls) {
            // Both URL settings are queued before any write is answered.
            bench.setting(mac, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl, hashMapOf("server" to url))
        }
        answerWrites()

        // Expected bytes: each URL framed as its own 0xB5 message, in the order the settings were
        // made.
        val expected = urls.flatMap { bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral, 0xB5, mapOf("device_type" to 0x28, "url" to it)) }
        // Byte arrays compare by identity, so both sides become lists; the writes must equal the
        // packets of both messages in turn, each sent once.
        assertEquals(expected.map { it.toList() }, bench.writes().map { it.data.toList() })
        // All writes use the without-response type.
        assertEquals(setOf(ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse), bench.writes().map { it.type }.toSet())
    }
}
