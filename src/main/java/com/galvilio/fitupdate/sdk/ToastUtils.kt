/*
 * Shows a short toast through the application-wide App.CONTEXT.
 */
package com.galvilio.fitupdate.sdk

import android.widget.Toast
import com.galvilio.fitupdate.App

object ToastUtils {
    fun showShort(msg: String) {
        Toast.makeText(App.CONTEXT, msg, Toast.LENGTH_SHORT).show()
    }

}
