/*
 * Runs the firmware flows of OtaActivity end to end: lookup, download, upgrade, failure dialogs
 * and leaving the screen. The firmware folder holds images named after a device model and a
 * version. AppHost.start is given that folder, and each test's files decide what the lookup can
 * offer. open() starts MainActivity and taps the device's row. The main and ota controllers are
 * kept in fields, so tearDown destroys whatever a test leaves open. Success means the dialog and
 * the text both show upgrade_successful_key, and the progress view reads 100.
 */
package com.galvilio.fitupdate

import android.widget.TextView
import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.other.ICConstant
import com.galvilio.fitupdate.base.CircleProgressView
import com.galvilio.fitupdate.sdk.SPUtils
import com.galvilio.fitupdate.sdk.WLDeviceMgr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.AppHost
import standin.ble.Bluetooth
import standin.ble.DeviceConfig
import java.io.File
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 5 to 9: firmware lookup, download and upgrade from OtaActivity, and leaving the screen. */
@RunWith(RobolectricTestRunner::class)
class OtaActivityUpgradeTest {

    @get:Rule
    val firmware = TemporaryFolder()

    /**
     * The field is set by open() or directly in a test, and it is cleared where a test already
     * destroyed the screen itself.
     */
    private var main: ActivityController<MainActivity>? = null
    private var ota: ActivityController<OtaActivity>? = null

    @After
    fun tearDown() {
        ota?.destroy()
        main?.destroy()
    }

    private fun device(kind: String, mac: String, name: String, model: String) = DeviceConfig().also {
        it.kind = kind
        it.mac = mac
        it.name = name
        it.subType = 1
        it.model = model
        // Every device reports firmware 1.0.0, and the files offered are version 1.1.0 or an
        // unversioned name.
        it.firmwareVer = "1.0.0"
    }

    /**
     * The fixed seed 7 gives the same bytes on every run. The size sets how many bytes the upgrade
     * has to send.
     */
    private fun image(name: String, size: Int) = File(firmware.root, name).apply { writeBytes(ByteArray(size).also { Random(7).nextBytes(it) }) }

    /** Starts the app with the device, and opens its OtaActivity. */
    private fun open(config: DeviceConfig): OtaActivity {
        val (main, _) = AppHost.start(listOf(config), firmware.root)
        this.main = main
        assertTrue(AppHost.waitUntil { AppHost.rows(main.get()).size == 1 })
        // The OtaActivity controller is stored for tearDown before the activity is returned.
        return AppHost.tap(main.get(), config.mac).also { ota = it }.get()
    }

    private fun OtaActivity.text() = findViewById<TextView>(R.id.upgrade_text).text.toString()

    /** Waits for the message dialog, and returns its text. */
    private fun awaitDialog(timeoutMs: Long = 60_000): String {
        // The wait defaults to 60 s and fails with "no dialog" when it runs out.
        assertTrue("no dialog", AppHost.waitUntil(timeoutMs) { AppHost.dialog() != null })
        return AppHost.dialogMessage(AppHost.dialog()!!)
    }

    private fun assertSucceeds(activity: OtaActivity) {
        assertEquals(activity.getString(R.string.upgrade_successful_key), awaitDialog())
        assertEquals(activity.getString(R.string.upgrade_successful_key), activity.text())
        assertEquals(100f, activity.findViewById<CircleProgressView>(R.id.upgrade_cbk).progress)
    }

    /** The download of file was kept as cacheDir/ota/name, and its path under "otaPath". */
    private fun assertSavedAs(activity: OtaActivity, file: File, name: String) {
        // The path is read from the "otaPath" preference.
        val saved = File(SPUtils.getStringValue("otaPath"))
        assertEquals(File(activity.cacheDir, "ota/$name"), saved)
        // The saved file must match the served image byte for byte.
        assertTrue(file.readBytes().contentEquals(saved.readBytes()))
    }

    /** Base stations report no device info: the call OtaActivity makes after a download. */
    private fun upgradeThroughTheManager(activity: OtaActivity, file: File) {
        // The ICDevice is built with only its mac, and the file path is passed with auto OTA mode.
        val dev = ICDevice().apply { macAddr = activity.dev!!.mac }
        WLDeviceMgr.shared().getIcDeviceManager().upgradeDevice(dev, file.path, ICConstant.ICOTAMode.ICOTAModeAuto)
    }

    @Test
    fun aV3ScaleIsLookedUpDownloadedAndUpgradedToSuccess() {
        val file = image("V3-100_1.1.0.bin", 5000)
        val activity = open(device("scaleV3", "C8:B2:1E:00:30:01", "Scale", "V3-100"))
        assertSucceeds(activity)
        // A .bin download is kept as ota.bin.
        assertSavedAs(activity, file, "ota.bin")
    }

    @Test
    fun aRopeIsUpgradedThroughItsOtaService() {
        image("R1_1.1.0.bin", 3000)
        assertSucceeds(open(device("rope", "C8:B2:1E:00:31:01", "Rope", "R1")))
    }

    @Test
    fun aBaseStationIsUpgradedThroughUpgradeDeviceAsOtaActivityCallsIt() {
        val file = image("ST_1.1.0.bin", 9000)
        // The base station is named ST_1A with model ST, and it has an ST_ image of 9000 bytes.
        val activity = open(device("baseStation", "C8:B2:1E:00:32:01", "ST_1A", "ST"))
        upgradeThroughTheManager(activity, file)
        assertSucceeds(activity)
    }

    @Test
    fun aFileServedAtAUrlWithoutAnExtensionIsSavedAsAZipAndUpgraded() {
        val file = image("R1_2", 3000)
        val activity = open(device("rope", "C8:B2:1E:00:37:01", "Rope", "R1"))
        assertSucceeds(activity)
        // A file without an extension is kept as ota.zip, and the upgrade still succeeds.
        assertSavedAs(activity, file, "ota.zip")
    }

    @Test
    fun anImageTheDeviceRefusesAfterProgressShowsTheFailureDialogAndText() {
        val file = image("ST_1.1.0.bin", 9000)
        // refusesImage makes the device reject the image after the transfer has started.
        val activity = open(device("baseStation", "C8:B2:1E:00:38:01", "ST_1A", "ST").also { it.refusesImage = true })
        upgradeThroughTheManager(activity, file)
        // The test waits until the text shows a percentage other than 0%, so the failure comes
        // after real progress.
        assertTrue(AppHost.waitUntil(60_000) { activity.text().endsWith("%") && activity.text() != "0%" })
        assertEquals(activity.getString(R.string.upgrade_failed_key), awaitDialog())
        assertEquals(activity.getString(R.string.upgrade_failed_key), activity.text())
    }

    @Test
    fun aLookupTheServerRefusesOrADownloadThatFailsShowsTheResourceError() {
        // The lookup answers a file it then cannot serve (a folder of that name): the download fails.
        File(firmware.root, "R2_1.1.0.bin").mkdir()
        // The NOFW model has no file, so its lookup is refused. R2 gets the folder named in the
        // comment above, so its download fails.
        val (main, _) = AppHost.start(listOf(device("ruler", "C8:B2:1E:00:33:01", "Ruler", "NOFW"),
            device("ruler", "C8:B2:1E:00:33:02", "Ruler 2", "R2")), firmware.root)
        this.main = main
        assertTrue(AppHost.waitUntil { AppHost.rows(main.get()).size == 2 })
        for (mac in listOf("C8:B2:1E:00:33:01", "C8:B2:1E:00:33:02")) {
            val ota = AppHost.tap(main.get(), mac).also { this.ota = it }
            // Both devices must show the resource_key dialog within 20 s.
            assertEquals(mac, ota.get().getString(R.string.resource_key), awaitDialog(20_000))
            // Pressing the positive button must finish OtaActivity.
            AppHost.press(AppHost.dialog()!!, positive = true)
            assertTrue(ota.get().isFinishing)
            ota.destroy()
        }
        // Each screen was already destroyed in the loop, so the field is cleared to keep tearDown
        // from destroying it again.
        ota = null
    }

    @Test
    fun aZipWithoutItsManifestShowsTheInvalidFileDialogAndText() {
        // The zip holds only app.bin and no manifest, and it must be rejected with
        // upgrade_failed__file_key.
        ZipOutputStream(File(firmware.root, "V3-100_1.1.0.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("app.bin"))
            it.write(ByteArray(100))
        }
        val activity = open(device("scaleV3", "C8:B2:1E:00:34:01", "Scale", "V3-100"))
        assertEquals(activity.getString(R.string.upgrade_failed__file_key), awaitDialog())
        assertEquals(activity.getString(R.string.upgrade_failed__file_key), activity.text())
    }

    @Test
    fun bluetoothSwitchedOffDuringTheUpgradeShowsTheFailureAndClosesTheScreen() {
        image("V3-100_1.1.0.bin", 20000)
        val activity = open(device("scaleV3", "C8:B2:1E:00:35:01", "Scale", "V3-100"))
        // Bluetooth is switched off only after a percentage shows, so the failure happens during
        // the upgrade.
        assertTrue(AppHost.waitUntil(60_000) { activity.text().endsWith("%") })
        Bluetooth.setEnabled(activity, false)
        assertEquals(activity.getString(R.string.upgrade_failed_key), awaitDialog(10_000))
        assertEquals(activity.getString(R.string.upgrade_failed_key), activity.text())
        // Confirming the failure dialog must close the screen.
        AppHost.press(AppHost.dialog()!!, positive = true)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backBeforeTheEndAsksToConfirmAndAfterItCloses() {
        image("R1_1.1.0.bin", 3000)
        val activity = open(device("rope", "C8:B2:1E:00:36:01", "Rope", "R1"))
        // A back press during the upgrade shows the upgrading_tip confirmation, and the negative
        // button keeps the screen open.
        activity.findViewById<TextView>(R.id.back).performClick()
        val confirm = AppHost.dialog()!!
        assertEquals(activity.getString(R.string.upgrading_tip), AppHost.dialogMessage(confirm))
        AppHost.press(confirm, positive = false)
        assertFalse(activity.isFinishing)

        assertSucceeds(activity)
        // After success the dialog is dismissed, and a back press then closes the screen without
        // asking again.
        AppHost.press(AppHost.dialog()!!, positive = true)
        assertNull(AppHost.dialog())
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(AppHost.dialog())
    }
}
