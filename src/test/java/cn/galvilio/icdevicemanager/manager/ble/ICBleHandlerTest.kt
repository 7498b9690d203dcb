/*
 * Runs ICBleHandler under Robolectric against StandInDevice peripherals, reaching the handler only
 * through ICNotificationCenter. The tests post ICBlePublishEvent requests tagged with an
 * identifier, and a subscribed callback fills a blocking queue with the ICBleUploadEvent answers.
 * setUp must switch Bluetooth on and drain the main looper before it builds the handler, and it
 * subscribes last. The helpers pair each request with the single upload it should produce and fail
 * on a timeout, a wrong type or a set error, so every test consumes uploads strictly in arrival
 * order.
 */
package cn.galvilio.icdevicemanager.manager.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent.ICBlePublishEventType
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent.ICBleUploadEventType
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel.ICBlePWriteDataType
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ble.Bluetooth
import standin.ble.DeviceConfig
import standin.ble.StandInDevice
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The BLE handler as the SDK joins it: workers' publish events in, upload events out, stand-in devices on the air. */
@RunWith(RobolectricTestRunner::class)
class ICBleHandlerTest {

    /**
     * A blocking queue is used because uploads arrive on the SDK work thread; next waits on it
     * with a timeout rather than checking once.
     */
    private val uploads = LinkedBlockingQueue<ICBleUploadEvent>()
    /**
     * The cast relies on this callback being subscribed only to ICBleUploadEvent, as setUp does.
     */
    private val collector = ICNotificationCenter.ICNotificationCallBack { uploads.add(it as ICBleUploadEvent) }
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // Robolectric's adapter starts off; the phone's Bluetooth is on before the app starts.
        Bluetooth.setEnabled(context, true)
        // Draining the main looper delivers the adapter state change now, before the handler
        // exists and before any upload is collected.
        shadowOf(Looper.getMainLooper()).idle()
        ICNotificationCenter.initCenter()
        // The instance is discarded, so the tests reach the handler only through events posted to
        // the center.
        ICBleHandler(context)
        // Subscribed last, so the queue starts each test empty.
        ICNotificationCenter.subscribe(ICBleUploadEvent::class.java, collector)
    }

    @After
    fun tearDown() {
        // Resetting the center here means the next setUp starts from a freshly initialised center.
        ICNotificationCenter.deInit()
    }

    // ---- (1) advertising

    @Test
    fun everyKindsAdvertisementBecomesAScanDeviceUploadWithItsMacNameAndManufacturerData() {
        // kind, sub-type -> type byte | protocol code | OTA kind
        val kinds = listOf(
            Triple("rope", 1, byteArrayOf(0x61, 0x30, 2)),
            Triple("ropeS2", 2, byteArrayOf(0x62, 0x31, 2)),
            Triple("scaleV3", 3, byteArrayOf(0x23, 0x08, 1)),
            Triple("scale27", 4, byteArrayOf(0x24, 0x06, 1)),
            Triple("ruler", 5, byteArrayOf(0x05, 0x20, 0)),
            Triple("baseStation", 6, byteArrayOf(0x66, 0x32, 3)),
        )
        // Every kind advertises with its own sub-type. The MAC ends in the kind's index, so
        // uploads can be keyed back to their kind; the third element of each triple is only
        // compared later, never read here.
        kinds.forEachIndexed { i, (kind, sub, _) ->
            StandInDevice.create(config(kind, "C8:B2:1E:00:00:0$i", if (kind == "baseStation") "ST_1A" else "Dev$i", sub)).powerOn()
        }
        // A single scan request covers all six devices; each device found is uploaded under the
        // request's identifier, scan-1, not under its MAC.
        publish(ICBlePublishEventType.ICBlePublishEventTypeStartScan, "scan-1",
            ICBlePScanModel().apply { type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice })

        // Advertisements can arrive in any order, so exactly six scan uploads are taken and keyed
        // by MAC; a duplicate MAC would overwrite an entry, and getValue would then fail for the
        // missing one.
        val seen = (1..kinds.size).map { next(ICBleUploadEventType.ICBleUploadEventTypeScanDevice) }
            .associateBy { (it.model as ICBleUScanDeviceModel).macAddr }
        kinds.forEachIndexed { i, (kind, _, tail) ->
            val upload = seen.getValue("C8:B2:1E:00:00:0$i")
            val model = upload.model as ICBleUScanDeviceModel
            assertEquals("scan-1", upload.identifier)
            assertEquals(if (kind == "baseStation") "ST_1A" else "Dev$i", model.broadcastName)
            // The expected data is two 0xFF bytes (-1 as signed bytes) followed by the kind's
            // tail; for rope that is FF FF 61 30 02. The kind name serves as the assertion
            // message.
            assertArrayEquals(kind, byteArrayOf(-1, -1) + tail, model.manfactureData)
            // Every device in this run reports an rssi of -50.
            assertEquals(-50, model.rssi)
        }
        val rope = seen.getValue("C8:B2:1E:00:00:00").model as ICBleUScanDeviceModel
        // Only the rope's advertised services are checked; the UUID is in upper case, whereas
        // service discovery in the next test returns lower case.
        assertEquals(listOf("0000FFB0-0000-1000-8000-00805F9B34FB"), rope.services)
    }

    // ---- (2) a connection, as a worker drives it

    @Test
    fun scaleRequestsComeBackAsTheirUploadsAndTheDeviceAnswersTheUserInfo() {
        val mac = "C8:B2:1E:00:01:01"
        StandInDevice.create(config("scaleV3", mac, "Scale", 3)).powerOn()

        // Each request below waits for its own upload before the next one is posted, so operations
        // never overlap on the connection.
        connect(mac)
        val services = (request(mac, ICBlePublishEventType.ICBlePublishEventTypeDiscoverService, ICBlePScanModel(),
            ICBleUploadEventType.ICBleUploadEventTypeDiscoverService).model as ICBleUScanServiceModel).services
        // Discovered services come back in lower case; they are compared as a set because their
        // order is not part of the contract checked here.
        assertEquals(setOf(DEVICE_INFO, "0000ffb0-0000-1000-8000-00805f9b34fb", "00001530-1212-efde-1523-785feabcd123"), services.toSet())

        // Asked in upper case, as the scale worker does.
        val info = request(mac, ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic, scan(DEVICE_INFO.uppercase()),
            ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic).model as ICBleUScanCharacteristicModel
        // substring(4, 8) keeps the 16-bit part of each full UUID, so 00002a24-0000-... gives
        // 2a24; the list also fixes the order of discovery.
        assertEquals(listOf("2a23", "2a24", "2a25", "2a26", "2a27", "2a28", "2a29"), info.characteristics.map { it.characteristic.substring(4, 8) })
        // Property 0 means no write bits, using the encoding described for FFB1 below.
        assertTrue(info.characteristics.all { it.property == 0 })

        // Reading 2A24 returns the model string from config; the service in the upload matches the
        // lower-case one that was requested.
        val model = request(mac, ICBlePublishEventType.ICBlePublishEventTypeReadValue,
            ICBlePReadDataModel().apply { service = DEVICE_INFO; characteristic = uuid("2A24") },
            ICBleUploadEventType.ICBleUploadEventTypeReadData).model as ICBleUReadDataModel
        assertEquals("M-100", String(model.data))
        assertEquals(DEVICE_INFO, model.service)

        val scale = request(mac, ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic, scan(uuid("FFB0")),
            ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic).model as ICBleUScanCharacteristicModel
        // FFB1: write with response only (2); the notify and indicate characteristics: no write bits.
        assertEquals(listOf(2, 0, 0), scale.characteristics.map { it.property })

        // Notifications are enabled on FFB3 and FFB2 before anything is written, so the device's
        // reply can arrive as ReadData uploads; each call waits for its own confirmation.
        setNotify(mac, uuid("FFB0"), uuid("FFB3"))
        setNotify(mac, uuid("FFB0"), uuid("FFB2"))

        // User info, as the scale worker encodes it, one write with response per packet.
        val codec = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerWeightGeneral)
        // The map and the command 0xB1 are handed to the codec as they stand; the codec frames the
        // message and splits it into packets.
        val packets = codec.encodeData(hashMapOf<String, Any>("package_index" to 7, "unit" to 1, "height" to 170, "weight" to 60.0), 0xB1)
        // More than one packet means the loop below exercises a multi-write message, not a single
        // write.
        assertTrue(packets.size > 1)
        // Each packet is written with response, and the next one is sent only after the previous
        // packet's WriteData upload, which names the characteristic in lower case.
        for (packet in packets) {
            val result = request(mac, ICBlePublishEventType.ICBlePublishEventTypeWriteValue, write(uuid("FFB0"), uuid("FFB1"), packet),
                ICBleUploadEventType.ICBleUploadEventTypeWriteData).model as ICBleUWriteDataResultModel
            assertEquals(uuid("FFB1").lowercase(), result.characteristic.characteristic)
        }
        // The reply arrives as notifications on FFB2; readMessage feeds each packet to the same
        // codec until a whole message decodes.
        val answer = readMessage(codec, "0000ffb2-0000-1000-8000-00805f9b34fb")
        // cmd is the reply's own command, different from the 0xB1 that was sent.
        assertEquals(0xA1, answer["cmd"])
        assertEquals(1, answer["unit"])
        assertEquals(1, answer["supportOTA"])

        // The helper asserts that the disconnect is reported as Disconnected.
        disconnect(mac)
    }

    // ---- (3) Bluetooth off

    @Test
    fun switchingBluetoothOffPostsPoweredOffToEveryone() {
        // Confirms that setUp left the adapter on, so the switch below is a real transition from
        // on to off.
        assertTrue(context.getSystemService(BluetoothManager::class.java).adapter.isEnabled)
        Bluetooth.setEnabled(context, false)
        // The state broadcast is handled only when the main looper runs, so the upload cannot
        // appear before this idle.
        shadowOf(Looper.getMainLooper()).idle()

        val upload = next(ICBleUploadEventType.ICBleUploadEventTypeStateChanged)
        // A Bluetooth state change carries no identifier, so it is addressed to every subscriber
        // rather than to one device or scan.
        assertNull(upload.identifier)
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOff, (upload.model as ICBleUStateModel).state)
        assertEquals(BluetoothAdapter.STATE_OFF, context.getSystemService(BluetoothManager::class.java).adapter.state)
        // Exactly one upload is expected: nothing else, such as a second state change, may arrive
        // within 200 ms.
        assertNull(uploads.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aScanRunningWhenBluetoothGoesOffFindsDevicesAgainWhenItComesBackOn() {
        val mac = "C8:B2:1E:00:03:01"
        // Created but not powered on, so the device cannot be found until Bluetooth is back on.
        val ruler = StandInDevice.create(config("ruler", mac, "Ruler", 1))
        // The scan is started once, while Bluetooth is on, and the test never starts it again.
        publish(ICBlePublishEventType.ICBlePublishEventTypeStartScan, "scan-1",
            ICBlePScanModel().apply { type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice })

        Bluetooth.setEnabled(context, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Each of off and on yields exactly one StateChanged upload, consumed in order, so the
        // next upload after them must be the scan result.
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOff, (next(ICBleUploadEventType.ICBleUploadEventTypeStateChanged).model as ICBleUStateModel).state)
        Bluetooth.setEnabled(context, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOn, (next(ICBleUploadEventType.ICBleUploadEventTypeStateChanged).model as ICBleUStateModel).state)

        // Powering on only now shows the device was found by the scan that resumed after Bluetooth
        // returned, still under the identifier scan-1.
        ruler.powerOn()
        val upload = next(ICBleUploadEventType.ICBleUploadEventTypeScanDevice)
        assertEquals("scan-1", upload.identifier)
        assertEquals(mac, (upload.model as ICBleUScanDeviceModel).macAddr)
    }

    // ---- helpers

    private fun config(kind: String, mac: String, name: String, sub: Int) = DeviceConfig().apply {
        this.kind = kind
        this.mac = mac
        this.name = name
        subType = sub
        // model is the value that the read of 2A24 returns in the connection test; the other
        // strings are set but never asserted.
        model = "M-100"
        sn = "SN-1"
        firmwareVer = "F1.0"
        hardwareVer = "H1.0"
        softwareVer = "S1.0"
        manufacturer = "Maker"
    }

    /**
     * The identifier is echoed back in the answer: a MAC for connection requests, or any chosen
     * name for a scan.
     */
    private fun publish(type: ICBlePublishEventType, identifier: String, model: Any?) =
        ICNotificationCenter.post(ICBlePublishEvent.create(type, identifier, model))

    /** The next upload, which must be of type; it comes on the SDK work thread. */
    private fun next(type: ICBleUploadEventType): ICBleUploadEvent {
        // Waits up to five seconds; an empty poll gives null, which assertNotNull turns into a
        // failure that names the expected type.
        val upload = uploads.poll(5, TimeUnit.SECONDS)
        assertNotNull("no $type upload", upload)
        assertEquals(type, upload!!.type)
        // An upload that carries an error fails the test, so error answers can never be consumed
        // through next.
        assertNull(upload.error)
        return upload
    }

    private fun request(mac: String, type: ICBlePublishEventType, model: Any?, answer: ICBleUploadEventType): ICBleUploadEvent {
        publish(type, mac, model)
        // The answer must carry the request's MAC as its identifier, which ties it to this device.
        return next(answer).also { assertEquals(mac, it.identifier) }
    }

    private fun connect(mac: String) {
        val model = request(mac, ICBlePublishEventType.ICBlePublishEventTypeConnect, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged).model
        assertEquals(ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected, (model as ICBleUConnectModel).state)
    }

    private fun disconnect(mac: String) {
        val model = request(mac, ICBlePublishEventType.ICBlePublishEventTypeDisconnect, null, ICBleUploadEventType.ICBleUploadEventTypeConnectChanged).model
        assertEquals(ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected, (model as ICBleUConnectModel).state)
    }

    private fun setNotify(mac: String, service: String, characteristic: String) {
        val model = request(mac, ICBlePublishEventType.ICBlePublishEventTypeSetNotify, ICBlePSetNotifyModel().also {
            it.service = service
            it.characteristic = characteristic
            it.enable = true
        }, ICBleUploadEventType.ICBleUploadEventTypeSetNotify).model as ICBleUSetNotifyModel
        // The confirmation names the characteristic exactly as requested, here in upper case,
        // unlike the lower-case names in write results and read data.
        assertEquals(characteristic, model.characteristic.characteristic)
    }

    /** One whole protocol message from notifications of characteristic, reassembled as a worker does. */
    private fun readMessage(codec: ICBleProtocol, characteristic: String): Map<String, Any?> {
        // Loops until a packet completes a message; an upload of another type fails inside next,
        // and any status other than Perfect or Imperfect fails the assertion below.
        while (true) {
            val model = next(ICBleUploadEventType.ICBleUploadEventTypeReadData).model as ICBleUReadDataModel
            assertEquals(characteristic, model.characteristic.characteristic)
            // addData buffers across calls, so one codec instance has to see every packet of the
            // message, in order.
            val packet = codec.addData(model.data)
            if (packet.status == ICBlePacketStatus.ICBlePacketStatusPerfect) {
                // Only the first decoded map is returned; any further maps from the same packet
                // are dropped.
                return codec.decodeData(packet.data, 0)[0]
            }
            assertEquals(ICBlePacketStatus.ICBlePacketStatusImperfect, packet.status)
        }
    }

    /**
     * A characteristic discovery request for one service, passed to setService together with an
     * empty list.
     */
    private fun scan(service: String) = ICBlePScanModel().apply { setService(service, ArrayList()) }

    private fun write(service: String, characteristic: String, data: ByteArray) = ICBlePWriteDataModel().apply {
        this.service = service
        this.characteristic = characteristic
        this.data = data
        // With response, so that every write produces a WriteData upload for request to wait on.
        type = ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
    }

    private companion object {
        /**
         * Lower case, as discovery and read results report it; uuid builds the upper-case full
         * form.
         */
        const val DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb"

        /**
         * Places a 16-bit id into the Bluetooth base UUID in upper case, so FFB1 gives
         * 0000FFB1-0000-1000-8000-00805F9B34FB.
         */
        fun uuid(short16: String) = "0000$short16-0000-1000-8000-00805F9B34FB"
    }
}
