package com.galvilio.fitupdate.sdk

import android.content.Context
import android.util.TypedValue
import com.galvilio.fitupdate.App

object SizeUtils {
    fun dp2px(dp: Float): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            App.CONTEXT.resources.displayMetrics
        ).toInt()
        return px
    }

    /**
     * Uses the given context's display metrics instead of App.CONTEXT's.
     */
    fun dp2px(dp: Float, content: Context): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            content.resources.displayMetrics
        ).toInt()
        return px
    }

    fun getDisplayWidth(): Int {
        return App.CONTEXT.resources.displayMetrics.widthPixels
    }

    fun getDisplayHeight(): Int {
        return App.CONTEXT.resources.displayMetrics.heightPixels
    }
}
