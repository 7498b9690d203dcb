// The view accessors that the kotlin-android-extensions compiler plugin would generate for
// layout activity_ota; that plugin does not load under Maven, so they are written out here.
package kotlinx.android.synthetic.main.activity_ota

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galvilio.fitupdate.R
import com.galvilio.fitupdate.base.CircleProgressView

/**
 * Each getter calls findViewById on every read and caches nothing, so reading a view inside a loop
 * repeats the lookup.
 */
val Activity.back: View get() = findViewById(R.id.back)
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
/**
 * The id must name a CircleProgressView in the layout activity_ota, since the result is typed as
 * one.
 */
val Activity.upgrade_cbk: CircleProgressView get() = findViewById(R.id.upgrade_cbk)
val Activity.upgrade_text: TextView get() = findViewById(R.id.upgrade_text)
