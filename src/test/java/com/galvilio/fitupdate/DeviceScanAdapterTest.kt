/*
 * Binds every row of DeviceScanAdapter inside a Robolectric activity and checks its name, mac,
 * signal-bar drawable and type logo. The cases sit on both sides of each RSSI edge: −40 gives 4
 * bars, −41 and −60 give 3, −61 and −70 give 2, and −71 gives 1. Device type 10 shows the skip
 * icon, 4 the ruler, 7 the height ruler, and 2 and 9 the activity icon. resId() uses the
 * Robolectric shadow to read the resource id each drawable was created from.
 */
package com.galvilio.fitupdate

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvilio.fitupdate.sdk.WLDMDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScanAdapterTest {

    private fun device(rssi: Int, type: Int) = WLDMDevice().apply {
        name = "Dev$rssi"
        // The last mac byte is −rssi in hex (−40 gives 28), so each case has its own mac.
        mac = "C8:B2:1E:00:00:%02X".format(-rssi)
        this.rssi = rssi
        device_type = type
    }

    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun rowShowsNameMacBarsForRssiAndLogoForType() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val cases = listOf(
            Triple(device(-40, 10), R.drawable.wifi_bar_4, R.drawable.icon_skip_connected),
            Triple(device(-41, 4), R.drawable.wifi_bar_3, R.drawable.icon_ruler),
            Triple(device(-60, 7), R.drawable.wifi_bar_3, R.drawable.icon_heigt_ruler),
            Triple(device(-61, 2), R.drawable.wifi_bar_2, R.drawable.icon_my_device_activity),
            Triple(device(-70, 9), R.drawable.wifi_bar_2, R.drawable.icon_my_device_activity),
            Triple(device(-71, 10), R.drawable.wifi_bar_1, R.drawable.icon_skip_connected),
        )
        val adapter = DeviceScanAdapter(cases.map { it.first }.toMutableList())
        val parent = FrameLayout(activity)
        cases.forEachIndexed { position, (dev, bars, logo) ->
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            val row = holder.itemView
            assertEquals(dev.name, row.findViewById<TextView>(R.id.device_scan_name_tv).text.toString())
            assertEquals(dev.mac, row.findViewById<TextView>(R.id.device_scan_mac_tv).text.toString())
            // The message names the RSSI, so a failure shows which boundary was wrong.
            assertEquals("bars for ${dev.rssi}", bars, row.findViewById<ImageView>(R.id.device_rs).resId())
            assertEquals("logo for ${dev.device_type}", logo, row.findViewById<ImageView>(R.id.device_scan_logo_iv).resId())
        }
    }
}
