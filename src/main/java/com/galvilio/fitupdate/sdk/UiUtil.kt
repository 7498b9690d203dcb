/*
 * Groups device helpers: dp conversion, network and location-setting queries, a version check for
 * whether GPS must be on, and a readable device name built from Build fields with word
 * capitalization.
 */
package com.galvilio.fitupdate.sdk

import android.content.Context
import android.content.res.Resources
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

object UiUtil {
    fun dp2px(dpValue: Float): Int {
        // Uses system density and adds 0.5 before truncating, so 10dp at density 2.75 gives 28,
        // where SizeUtils.dp2px gives 27.
        val scale = Resources.getSystem().displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivity.activeNetworkInfo
        // A null active network counts as unavailable.
        return info != null && info.isAvailable
    }
    fun isLocationOpen(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No allowed providers listed: fall back to asking the LocationManager about GPS
            val locationProviders = Settings.System.getString(
                context.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            if (TextUtils.isEmpty(locationProviders)) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }

            return true

        }
        // Below Android M, location is always reported open.
        return true
    }

    fun needOpenGps():Boolean{
        // True on Android Q and later, or on P and later when Build.BRAND contains the given text,
        // matched case-sensitively.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q||(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&Build.BRAND.contains("OnePlus"))
    }

    //获取设备名称
    fun getDeviceName():String{
        var manufacturer = Build.MANUFACTURER
        var model = Build.MODEL
        // startsWith is case-sensitive, so manufacturer "google" with model "Pixel 5" gives
        // "Google Pixel 5", with the model text left as is.
        return if (model.startsWith(manufacturer)) capitalize(model) else capitalize(manufacturer) + " " + model
    }
    private fun capitalize(s:String):String{
        if (TextUtils.isEmpty(s)) return s
        val arr = s.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c:Char in arr){
            // Uppercases the first letter at the start or after whitespace. Non-letters keep the
            // flag set, so "3rd" becomes "3Rd".
            if (capitalizeNext&&Character.isLetter(c)){
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            }else if (Character.isWhitespace(c)){
                capitalizeNext =true
            }
            phrase.append(c)
        }
        return phrase.toString()
    }
}
