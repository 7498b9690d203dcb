/*
 * Uses AppHost to launch MainActivity with simulated advertising devices and checks the scan list
 * and what happens on a tap. In the first test, two devices give two rows: −45 maps to wifi_bar_3
 * and −75 to wifi_bar_1. Raising one device to −35 and advertising it again changes that row to
 * wifi_bar_4 without adding a third row. In the second test, tapping the scaleV3 row opens
 * OtaActivity for that device with type TYPE_FAT.
 */
package com.galvilio.fitupdate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppHost
import standin.AppHost.Row
import standin.ble.DeviceConfig

/** Jobs 1 to 3: the launcher lists the devices that advertise and opens the one tapped. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun device(kind: String, mac: String, name: String, rssi: Int, subType: Int = 1) = DeviceConfig().also {
        it.kind = kind
        it.mac = mac
        it.name = name
        it.rssi = rssi
        it.subType = subType
    }

    @Test
    fun eachDeviceFoundIsOneRowAndARepeatAdvertisementUpdatesIt() {
        val (main, devices) = AppHost.start(listOf(
            device("rope", "C8:B2:1E:00:10:01", "Rope", -45),
            device("ruler", "C8:B2:1E:00:10:02", "Height", -75, subType = 3)))
        val expected = listOf(
            Row("Rope", "C8:B2:1E:00:10:01", "wifi_bar_3", "icon_skip_connected"),
            Row("Height", "C8:B2:1E:00:10:02", "wifi_bar_1", "icon_heigt_ruler"))
        // Rows appear asynchronously, so the test waits for them. Row order is not fixed, so rows
        // are compared after sorting by mac.
        assertTrue(AppHost.waitUntil { AppHost.rows(main.get()).size == 2 })
        assertEquals(expected, AppHost.rows(main.get()).sortedBy { it.mac })

        devices[0].config.rssi = -35
        devices[0].advertise()
        // A second advertisement from the same mac has to update the existing row.
        assertTrue(AppHost.waitUntil { AppHost.rows(main.get()).any { it.bars == "wifi_bar_4" } })
        // The Height row must stay as it was.
        assertEquals(listOf(expected[0].copy(bars = "wifi_bar_4"), expected[1]), AppHost.rows(main.get()).sortedBy { it.mac })
        main.destroy()
    }

    @Test
    fun tappingARowOpensOtaActivityForThatDevice() {
        val (main, _) = AppHost.start(listOf(
            device("ruler", "C8:B2:1E:00:11:01", "Ruler", -50),
            device("scaleV3", "C8:B2:1E:00:11:02", "Scale", -50)))
        assertTrue(AppHost.waitUntil { AppHost.rows(main.get()).size == 2 })

        val ota = AppHost.tap(main.get(), "C8:B2:1E:00:11:02")
        // The tapped row's device is handed to OtaActivity as dev.
        val dev = ota.get().dev!!
        // A scaleV3 device is opened with its own mac and name and with the fat-scale type.
        assertEquals(listOf("C8:B2:1E:00:11:02", "Scale", com.galvilio.fitupdate.base.DeviceConstant.TYPE_FAT), listOf(dev.mac, dev.name, dev.device_type))
        ota.destroy()
        main.destroy()
    }
}
