/*
 * The bench feeds workers the uploads the BLE handler would send by posting ICBleUploadEvent
 * directly, and it reads their output back from a single recorded list. That list is a
 * CopyOnWriteArrayList, so it can be read safely while callbacks append to it. The query helpers
 * feedback, uploads and writes all filter that list, so each sees everything since the test began,
 * in posting order. await polls such a query until a worker has caught up. frame and messages use
 * the same codec versions on both sides, so packets a worker writes can be decoded and compared
 * with what was sent.
 */
package cn.galvilio.icdevicemanager.manager.worker

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker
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
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent
import org.junit.rules.ExternalResource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Drives workers as the BLE handler and the SDK would, through ICNotificationCenter, and records
 * what they post (worker uploads, setting feedback, BLE requests). A rule: it subscribes before
 * each test and, after it, deallocs the workers it started and unsubscribes.
 */
class WorkerBench : ExternalResource() {
    /**
     * Every recorded event in arrival order across the three subscribed types; the list is never
     * cleared.
     */
    val events = CopyOnWriteArrayList<ICBaseEvent>()
    private val recorder = ICNotificationCenter.ICNotificationCallBack { events.add(it) }
    /**
     * Holds only workers started through start, so after only deallocs those workers.
     */
    private val workers = mutableListOf<ICBaseWorker>()

    override fun before() {
        ICNotificationCenter.initCenter()
        // Records only what workers post; the BLE uploads sent by upload are not recorded.
        for (type in listOf(ICWUploadEvent::class.java, ICSettingFeedbackEvent::class.java, ICBlePublishEvent::class.java)) {
            ICNotificationCenter.subscribe(type, recorder)
        }
    }

    override fun after() {
        // Workers are deallocated before the recorder unsubscribes, so anything they post while
        // shutting down is still recorded.
        workers.forEach { it.dealloc() }
        ICNotificationCenter.unsubscribe(recorder)
    }

    /** Inits worker for the device mac; scan sets the scan record's other fields. */
    fun <W : ICBaseWorker> start(worker: W, mac: String,
            communication: ICConstant.ICDeviceCommunicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect,
            identifier: String = mac, user: ICUserInfo = ICUserInfo(), scan: ICBleUScanDeviceModel.() -> Unit = {}): W {
        // scan is applied last, so it can override macAddr or communication_type as well as set
        // other fields.
        val scanInfo = ICBleUScanDeviceModel().apply { macAddr = mac; communication_type = communication; scan() }
        // The identifier defaults to the MAC; uploads have to carry this identifier to reach the
        // worker.
        worker.initWithIdentifier(identifier, ICDevice().apply { macAddr = mac }, scanInfo, user, emptyList())
        workers.add(worker)
        return worker
    }

    /**
     * property stays null unless one is given.
     */
    fun characteristic(uuid: String, property: Int? = null) = ICBleCharacteristicModel().apply { characteristic = uuid; this.property = property }

    /** A message framed as the codec frames it. */
    fun frame(ver: ICBleProtocol.ICBleProtocolVer, cmd: Int, message: Map<String, Any>): List<ByteArray> =
        ICBleProtocol.create(ver).encodeData(HashMap(message), cmd)

    /**
     * Posts the upload with a null error, the way the BLE handler would; the identifier chooses
     * which worker receives it.
     */
    fun upload(identifier: String, type: ICBleUploadEvent.ICBleUploadEventType, model: ICBleUBaseModel) =
        ICNotificationCenter.post(ICBleUploadEvent.create(type, identifier, model, null))

    fun discovered(identifier: String, service: String, characteristics: List<ICBleCharacteristicModel>) =
        upload(identifier, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, ICBleUScanCharacteristicModel().also {
            it.service = service
            it.characteristics = characteristics
        })

    /** The device notifies each packet on the characteristic. */
    fun notify(identifier: String, packets: List<ByteArray>, service: String, characteristic: ICBleCharacteristicModel) = packets.forEach { packet ->
        upload(identifier, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, ICBleUReadDataModel().also {
            // Each packet becomes its own ReadData upload, so a message of several packets reaches
            // the worker one post at a time, in order.
            it.data = packet
            it.service = service
            it.characteristic = characteristic
        })
    }

    /** The device advertises each packet as its manufacturer data. */
    fun advertise(mac: String, packets: List<ByteArray>) = packets.forEach { packet ->
        upload(mac, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice, ICBleUScanDeviceModel().apply { macAddr = mac; manfactureData = packet })
    }

    /** Posts a setting for the device mac and returns it (its eventId is what the feedback names). */
    fun setting(mac: String, code: ICSettingPublishEvent.ICSettingPublishCode, model: Any?) = ICSettingPublishEvent().also {
        // The setting names its device by MAC alone.
        it.device = ICDevice().apply { macAddr = mac }
        it.type = code
        it.model = model
        // Posted before it is returned, so when a caller reads eventId the feedback for it may
        // already be recorded.
        ICNotificationCenter.post(it)
    }

    /** Each setting feedback as (the setting's eventId, code). */
    fun feedback() = events.filterIsInstance<ICSettingFeedbackEvent>().map { it.feedbackEventId to it.code }

    /** The models of the worker uploads of type (of any type if null). */
    fun uploads(type: ICWUploadEvent.ICWUploadEventType? = null) =
        events.filterIsInstance<ICWUploadEvent>().filter { type == null || it.type == type }.map { it.model }

    /**
     * All write requests the workers posted, on every characteristic and in order; callers filter
     * by characteristic. The cast assumes that each WriteValue event carries a write model.
     */
    fun writes() = events.filterIsInstance<ICBlePublishEvent>()
        .filter { it.type == ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue }.map { it.model as ICBlePWriteDataModel }

    /** The whole messages in packets, as the device reassembles and decodes them. */
    fun messages(ver: ICBleProtocol.ICBleProtocolVer, packets: List<ByteArray>): List<Map<String, Any>> {
        // A fresh codec is used for each call, so packets from earlier calls cannot complete a
        // message here.
        val reader = ICBleProtocol.create(ver)
        // Incomplete packets still go through addData so they accumulate; only packets that
        // complete a message are decoded, and flatMap flattens the list each one yields.
        return packets.map { reader.addData(it) }
            .filter { it.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect }
            .flatMap { reader.decodeData(it.data, 0) }
    }

    /** Polls until done or timeoutMs has passed; whether done. */
    fun await(timeoutMs: Long, done: () -> Boolean): Boolean {
        // done is checked before the deadline, so a condition that is already true returns true
        // even with timeoutMs 0; with 100 ms the loop makes about ten checks, 10 ms apart.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(10)
        }
        return true
    }
}
