// Stand-in for the phone that runs the app (none here): starts the app under Robolectric with the
// stand-in devices of a file, prints what its screens show, and saves a screenshot of each. It
// plays the host's part only, through AppHost; the app runs as it is.
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.galvilio.fitupdate.R
import com.galvilio.fitupdate.base.CircleProgressView
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.ble.DeviceConfig
import java.io.File

/**
 * mvn -q test -Dtest=Launcher [-Ddevices=FILE] [-Dtap=MAC] [-Dfirmware=DIR] [-Dscreens=DIR]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun run() {
        val file = File(System.getProperty("devices") ?: "stubs/host/devices.json")
        val devices = Gson().fromJson(file.readText(), Array<DeviceConfig>::class.java).toList()
        val screens = File(System.getProperty("screens") ?: "target/screens").apply { mkdirs() }
        val (main, _) = AppHost.start(devices, File(System.getProperty("firmware") ?: "."))
        AppHost.waitUntil(5_000) { AppHost.rows(main.get()).size >= devices.size }

        println("MainActivity (${file.path}):")
        for (row in AppHost.rows(main.get())) {
            println("  %-16s %s  %-10s %s".format(row.name, row.mac, row.bars, row.logo))
        }
        screenshot(main.get(), File(screens, "main.png"))

        val mac = System.getProperty("tap") ?: return
        val ota = AppHost.tap(main.get(), mac).get()
        println("OtaActivity (${ota.dev!!.name}, $mac): ${ota.findViewById<TextView>(R.id.toolbar_title).text}")
        var shown = ""
        AppHost.waitUntil(180_000) {
            val text = ota.findViewById<TextView>(R.id.upgrade_text).text.toString()
            val progress = ota.findViewById<CircleProgressView>(R.id.upgrade_cbk).progress.toInt()
            if (text != shown) {
                shown = text
                println("  upgrade_text: $text   progress: $progress%")
            }
            AppHost.dialog() != null
        }
        AppHost.dialog()?.let { println("  dialog: ${AppHost.dialogMessage(it)}") }
        screenshot(ota, File(screens, "ota.png"))
    }

    private fun screenshot(activity: Activity, file: File) {
        try {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screenshot: ${file.path}")
        } catch (e: Throwable) {
            println("  no screenshot (native graphics unavailable here): $e")
        }
    }
}
