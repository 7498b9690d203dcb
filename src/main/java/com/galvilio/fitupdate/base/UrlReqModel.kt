/*
 * Immutable value holder describing a device by name, MAC address, type and versions.
 */
package com.galvilio.fitupdate.base

data class UrlReqModel(
    val name: String,
    val mac: String,
    val device_type: Int,
    val hardware_ver: String,
    val firmware_ver: String,
    val software_ver: String,
    val model: String,
    val source: String = "2008"
)
