/*
 * Checks that, for each of five device kinds, the device information read on OtaActivity reaches
 * the firmware lookup server. Each device gets its own mac from its index and fields tagged with
 * its kind, so a value taken from the wrong device or the wrong field would show. The loop opens
 * each device in turn, waits for one lookup and destroys the screen before tapping the next row.
 */
package com.galvilio.fitupdate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppHost
import standin.ble.DeviceConfig
import java.util.concurrent.TimeUnit

/** Job 4: on OtaActivity, each kind's worker gets the device's information to the firmware lookup. */
@RunWith(RobolectricTestRunner::class)
class OtaActivityDeviceInfoTest {

    private fun device(kind: String, index: Int) = DeviceConfig().also {
        it.kind = kind
        // The index becomes the last mac digit, which gives 0 to 4 for the five kinds.
        it.mac = "C8:B2:1E:00:20:0$index"
        it.name = "Dev-$kind"
        it.subType = 1
        it.model = "M-$kind"
        it.sn = "SN-$kind"
        it.firmwareVer = "F-$kind"
        it.hardwareVer = "H-$kind"
        it.softwareVer = "S-$kind"
        it.manufacturer = "Maker"
    }

    @Test
    fun eachKindsDeviceInformationReachesTheFirmwareLookup() {
        val kinds = listOf("rope", "ropeS2", "scaleV3", "scale27", "ruler")
        val (main, devices) = AppHost.start(kinds.mapIndexed { i, kind -> device(kind, i) })
        assertTrue(AppHost.waitUntil { AppHost.rows(main.get()).size == kinds.size })

        for (standIn in devices) {
            val config = standIn.config
            val ota = AppHost.tap(main.get(), config.mac)
            // One poll is tried first, then polling repeats for up to 15 s. The assertion message
            // names the kind that failed.
            var lookup = AppHost.server.lookups.poll()
            assertTrue(config.kind, AppHost.waitUntil(15_000) { lookup = lookup ?: AppHost.server.lookups.poll(); lookup != null })
            // The S2 rope sends one version, which its worker keeps as the firmware version.
            val firmware = if (config.kind == "ropeS2") config.softwareVer else config.firmwareVer
            // The S2 rope's lookup must send an empty software_ver.
            val software = if (config.kind == "ropeS2") "" else config.softwareVer
            // The six lookup fields are compared in this order against the expected values.
            assertEquals(config.kind, listOf(config.mac, config.name, config.model, firmware, config.hardwareVer, software),
                listOf("mac", "name", "model", "firmware_ver", "hardware_ver", "software_ver").map { lookup!!.get(it).asString })
            ota.destroy()
        }
        main.destroy()
    }
}
