/*
 * Converts dp to pixels and reads the screen size, using App.CONTEXT display metrics unless a
 * Context is passed.
 */
package com.galvilio.fitupdate.sdk

import android.content.Context
import android.util.TypedValue
import com.galvilio.fitupdate.App

object SizeUtils {
    /**
     * Truncates rather than rounds: 10dp at density 2.75 gives 27.5, returned as 27.
     */
    fun dp2px(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            App.CONTEXT.resources.displayMetrics
        ).toInt()
    }

    fun dp2px(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

    fun getDisplayWidth(): Int {
        return App.CONTEXT.resources.displayMetrics.widthPixels
    }

    fun getDisplayHeight(): Int {
        return App.CONTEXT.resources.displayMetrics.heightPixels
    }
}
