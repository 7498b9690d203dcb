/*
 * Checks the order in which the ruler worker asks the link for data once the device-information
 * service has been discovered. The WorkerBench rule starts the worker for one MAC and records
 * every event it publishes. requests() reduces those events to "read <uuid>" and "discover
 * <service>" strings, so the whole sequence can be compared as one list. The test answers each
 * read with a notification before looking at the next request, as a device would, so a worker that
 * waits for each answer still moves on.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler

import cn.galvilio.icdevicemanager.manager.worker.WorkerBench
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICRulerGeneralWorkerTest {

    private val mac = "AA:BB:CC:DD:EE:20"
    private val deviceInfo = "0000180A-0000-1000-8000-00805F9B34FB"
    @get:Rule val bench = WorkerBench()

    @Before
    fun setUp() {
        bench.start(ICRulerGeneralWorker(), mac)
    }

    /** What the worker asks of the link: "read <characteristic>" or "discover <service>". */
    private fun requests() = bench.events.filterIsInstance<ICBlePublishEvent>().mapNotNull { event ->
        when (event.type) {
            // Only read and discover-characteristic requests are kept; the casts assume each of
            // these event types carries the model shown.
            ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadValue -> "read " + (event.model as ICBlePReadDataModel).characteristic
            ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic -> "discover " + (event.model as ICBlePScanModel).services()[0]
            else -> null
        }
    }

    @Test
    fun everyDeviceInformationStringIsReadBeforeTheRulerService() {
        val strings = listOf("00002A24-0000-1000-8000-00805F9B34FB", "00002A29-0000-1000-8000-00805F9B34FB")
        bench.discovered(mac, deviceInfo, strings.map { bench.characteristic(it, 0x02) })
        // Each read is answered as the device does, one at a time.
        var answered = 0
        // requests() is recomputed on every pass because each answer can make the worker publish
        // its next read; the loop ends at the first request that is not a read.
        while (answered < requests().size && requests()[answered].startsWith("read ")) {
            val uuid = requests()[answered++].removePrefix("read ")
            bench.notify(mac, listOf("value".toByteArray()), deviceInfo, bench.characteristic(uuid, 0x02))
        }
        // The expected list is both reads in order and then one FEB0 discovery; a repeated read or
        // an early discovery makes it differ.
        assertEquals(strings.map { "read $it" } + "discover 0000FEB0-0000-1000-8000-00805F9B34FB", requests())
    }
}
