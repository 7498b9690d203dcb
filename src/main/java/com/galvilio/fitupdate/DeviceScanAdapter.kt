/*
 * Binds scanned WLDMDevice entries to item_device_scan rows: each row shows the device name and
 * MAC, a one-to-four bar signal icon derived from RSSI, and a logo picked by device type.
 */
package com.galvilio.fitupdate

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galvilio.fitupdate.base.DeviceConstant
import com.galvilio.fitupdate.sdk.WLDMDevice

/**
 * The given mutable list is handed to BaseQuickAdapter as its row data.
 */
class DeviceScanAdapter( data:MutableList<WLDMDevice>) :
        BaseQuickAdapter<WLDMDevice, BaseViewHolder>(R.layout.item_device_scan,data)  {

    /**
     * Runs for each bound row and sets every view each time, so a recycled row never keeps a
     * previous device's text or icons.
     */
    override fun convert(helper: BaseViewHolder, item: WLDMDevice) {
        helper.itemView.findViewById<AppCompatTextView>(R.id.device_scan_name_tv).text=item.name
        helper.itemView.findViewById<AppCompatTextView>(R.id.device_scan_mac_tv).text=item.mac

        // Thresholds are tested from strongest to weakest and the first match wins: -40 or above
        // gets four bars, -60 to -41 three, -70 to -61 two, below -70 one; an RSSI of -65 fails
        // the first two tests and shows two bars.
        if (item.rssi>=-40){
            helper.itemView.findViewById<AppCompatImageView>(R.id.device_rs).setImageResource(R.drawable.wifi_bar_4)}
        else if (item.rssi>=-60){
            helper.itemView.findViewById<AppCompatImageView>(R.id.device_rs).setImageResource(R.drawable.wifi_bar_3)
        }
        else if (item.rssi>=-70){
            helper.itemView.findViewById<AppCompatImageView>(R.id.device_rs).setImageResource(R.drawable.wifi_bar_2)
       }
        else{
            helper.itemView.findViewById<AppCompatImageView>(R.id.device_rs).setImageResource(R.drawable.wifi_bar_1)
        }
        // Skip, ruler and height types each get their own logo; every other type, including unknown ones,
        // falls back to the generic activity icon.
        when(item.device_type){
            DeviceConstant.TYPE_SKIP->helper.setImageResource(R.id.device_scan_logo_iv, R.drawable.icon_skip_connected)
            DeviceConstant.TYPE_RULER->helper.setImageResource(R.id.device_scan_logo_iv, R.drawable.icon_ruler)
            DeviceConstant.TYPE_HEIGHT->helper.setImageResource(R.id.device_scan_logo_iv, R.drawable.icon_heigt_ruler)
            else->helper.setImageResource(R.id.device_scan_logo_iv, R.drawable.icon_my_device_activity)
        }

    }

}
