/*
 * Drives ICSkipOTAWorker through an OTA of a firmware file written to a temporary folder, taking
 * the device's side of the exchange. It notifies responses framed with the JumpRopeOTA codec and
 * confirms each block write with a WriteData upload. group re-encodes a block group from the same
 * file with that codec, so the expected writes are built independently of the worker. The test
 * checks that a request for the next group, arriving before the previous group is fully written,
 * neither interleaves nor drops blocks.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota

import cn.galvilio.icbleprotocol.ICBleProtocol
import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class ICSkipOTAWorkerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val mac = "AA:BB:CC:DD:EE:30"
    /**
     * The worker's service and characteristics; written compares the block characteristic ignoring
     * case.
     */
    private val service = "5833FF01-9B8B-5191-6142-22A4536EF123"
    private val notify = "5833FF03-9B8B-5191-6142-22A4536EF123"
    private val blocks = "5833FF04-9B8B-5191-6142-22A4536EF123"
    private val worker = ICSkipOTAWorker()
    @get:Rule val bench = WorkerBench()
    private lateinit var path: String

    @Before
    fun setUp() {
        // Two groups: 64 blocks and 3 blocks.
        path = folder.newFile("R1_1.1.0.bin").apply { writeBytes(ByteArray(1024 + 40).also { Random(3).nextBytes(it) }) }.path
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            broadcastName = "Rope"
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        // The file path reaches the worker through the ota_file_path entry, and seeding Random
        // with 3 makes the file the same on every run.
        worker.initWithIdentifier(mac, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList(), mapOf<String, Any>("ota_file_path" to path))
    }

    /**
     * The worker is built here rather than through bench.start, so the bench does not dealloc it
     * and this method does.
     */
    @After
    fun tearDown() = worker.dealloc()

    /** The packets the worker writes on the block characteristic, in order. */
    private fun written() = bench.writes().filter { it.characteristic.equals(blocks, ignoreCase = true) }.map { it.data }

    /** The device's answer, as it notifies it. */
    private fun answer(respType: Int) = bench.notify(mac, listOf(bench.frame(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA, respType, HashMap())[0]),
        service, bench.characteristic(notify, 0x10))

    /** The write result of one block packet. */
    private fun blockWritten() = bench.upload(mac, ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, ICBleUWriteDataResultModel().also {
        // The result carries only the service and characteristic; each one confirms one
        // outstanding block write.
        it.service = service
        it.characteristic = bench.characteristic(blocks, 0x04)
    })

    /**
     * Encodes group index of part 0 from the same file, with the command 3 and the key names
     * passed as they stand.
     */
    private fun group(index: Int) = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA)
        .encodeData(hashMapOf<String, Any>("filepath" to path, "part_index" to 0, "block_index" to index), 3)

    @Test
    fun aGroupAskedForWhileTheLastIsStillBeingWrittenFollowsIt() {
        // The first device response, followed by one confirmed block write.
        answer(0x84)
        blockWritten()
        // The next group is asked for while the first one's second block is still being written.
        answer(0x87)
        // One block is confirmed so far; the loop confirms each further block that appears in
        // written and stops once every written block has been confirmed.
        var acknowledged = 1
        while (acknowledged < written().size) {
            blockWritten()
            acknowledged++
        }
        // Compared as lists of bytes because ByteArray equality is by identity; all of group 0
        // must come before any of group 1, with nothing repeated or skipped.
        assertEquals((group(0) + group(1)).map { it.toList() }, written().map { it.toList() })
    }
}
