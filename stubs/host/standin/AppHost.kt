// Stand-in for the Android host's part (no phone here): it plays what the system and the user do
// around the app under Robolectric, for a run and for the tests. The app itself runs unchanged.
package standin

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.galvilio.fitupdate.MainActivity
import com.galvilio.fitupdate.OtaActivity
import com.galvilio.fitupdate.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.ble.Bluetooth
import standin.ble.DeviceConfig
import standin.ble.StandInDevice
import standin.server.UpdateServer
import java.io.File

object AppHost {
    /** One update server per run: the app builds its HTTP client once, on first use. */
    val server: UpdateServer by lazy {
        UpdateServer(File(".")).also { System.setProperty("fitupdate.baseUrl", it.start()) }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** One row of the device list as it shows. */
    data class Row(val name: String, val mac: String, val bars: String, val logo: String)

    /**
     * The phone as the user finds it: permissions granted, Bluetooth on, the update server up with
     * the given firmware folder; then the launcher starts MainActivity and the devices power on.
     */
    fun start(devices: List<DeviceConfig>, firmware: File = File(".")): Pair<ActivityController<MainActivity>, List<StandInDevice>> {
        server.folder = firmware
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        Bluetooth.setEnabled(context, true)
        idle()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val standIns = devices.map { StandInDevice.create(it).apply { powerOn() } }
        return main to standIns
    }

    /** Lets the main thread run what the app's other threads posted to it. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until done() holds, for at most timeoutMs. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    fun rows(main: MainActivity): List<Row> {
        // A layout pass, as the next frame would make, so that the rows of new items exist.
        val root = main.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(root.left, root.top, root.right, root.bottom)
        val list = main.findViewById<RecyclerView>(R.id.device_list)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            Row(row.findViewById<TextView>(R.id.device_scan_name_tv).text.toString(),
                row.findViewById<TextView>(R.id.device_scan_mac_tv).text.toString(),
                drawableName(row.findViewById(R.id.device_rs)),
                drawableName(row.findViewById(R.id.device_scan_logo_iv)))
        }
    }

    private fun drawableName(view: ImageView): String {
        val id = view.drawable?.let { shadowOf(it).createdFromResId } ?: 0
        return if (id == 0) "" else view.resources.getResourceEntryName(id)
    }

    /** Taps the row of mac, as the user does; returns the OtaActivity it opens, started. */
    fun tap(main: MainActivity, mac: String): ActivityController<OtaActivity> {
        val list = main.findViewById<RecyclerView>(R.id.device_list)
        rows(main)
        val index = (0 until list.childCount).first {
            list.getChildAt(it).findViewById<TextView>(R.id.device_scan_mac_tv).text.toString() == mac
        }
        list.getChildAt(index).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Under Robolectric the click only records the intent; unlike on a phone, building
        // OtaActivity here leaves MainActivity resumed, not paused or stopped.
        return Robolectric.buildActivity(OtaActivity::class.java, intent).setup()
    }

    /** The latest message dialog still showing (the loading dialog has no message). */
    fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing && dialogMessage(it).isNotEmpty() }

    fun dialogMessage(dialog: MaterialDialog): String =
        dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text?.toString() ?: ""

    /** Presses the dialog's button: positive (confirm) or negative (cancel). */
    fun press(dialog: MaterialDialog, positive: Boolean) {
        dialog.findViewById<View>(if (positive) com.afollestad.materialdialogs.R.id.md_button_positive
            else com.afollestad.materialdialogs.R.id.md_button_negative).performClick()
        idle()
    }
}
