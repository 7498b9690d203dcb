/*
 * Payload type of getOtaFileUrl's reply, where only name is reassignable.
 */
package com.galvilio.fitupdate.network

data class UrlResp(
  var name: String,
  val device_type: Int,
  val firmware_ver: String,
  val hardware_ver: String,
  val ota_path: String
)
