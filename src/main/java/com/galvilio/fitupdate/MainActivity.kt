/*
 * Once every Bluetooth permission is granted, starts the SDK and a scan, and keeps one list row
 * per MAC address. A new address adds a row, and a known address has its row replaced by the
 * latest report. Missing permissions are requested first, and leaving the screen stops the scan.
 */
package com.galvilio.fitupdate

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvilio.fitupdate.sdk.WLDMDevice
import com.galvilio.fitupdate.sdk.WLDMScanDelegate
import com.galvilio.fitupdate.sdk.WLDeviceMgr

/**
 * The launcher: sets the device SDK going, scans, and lists each device found; a tap opens its
 * firmware update.
 */
class MainActivity : AppCompatActivity(), WLDMScanDelegate {

    private val devices = mutableListOf<WLDMDevice>()
    private val adapter = DeviceScanAdapter(devices)

    /**
     * API 31 and later use the Bluetooth scan and connect permissions, while older versions need
     * fine location for scanning.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initAdapter()
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode goes unchecked because 1 is the only request made. An empty result, as when
        // the request is cancelled, starts nothing, and so does any denial; neither is retried.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        }
    }

    private fun initAdapter() {
        // The device travels as an intent extra, so OtaActivity gets a copy rather than this
        // list's object.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity(Intent(this, OtaActivity::class.java).putExtra("dev", devices[position]))
        }
        findViewById<RecyclerView>(R.id.device_list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
        }
    }

    private fun startScan() {
        // WLDeviceMgr.init answers true at once, so the scan begins right after initMgr.
        WLDeviceMgr.shared().init(this) { isSuccess ->
            if (isSuccess) WLDeviceMgr.shared().scanDevice(this)
        }
    }

    override fun onScanResult(device: WLDMDevice) {
        val index = devices.indexOfFirst { it.mac == device.mac }
        if (index < 0) {
            adapter.addData(device)
        } else {
            adapter.setData(index, device)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopScan also drops this activity as the scan delegate, so no result reaches it after
        // destruction.
        WLDeviceMgr.shared().stopScan()
    }
}
