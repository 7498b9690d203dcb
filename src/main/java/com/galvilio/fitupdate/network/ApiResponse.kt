/*
 * Adapts a server reply of data, code and message to BaseResponse, exposing each field through its
 * getter override.
 */
package com.galvilio.fitupdate.network

import me.hgj.jetpackmvvm.network.BaseResponse

open class ApiResponse<T>(
  var data: T,
  var code: Int,
  var msg: String
) : BaseResponse<T>() {

  override fun isSucces(): Boolean {
    // Only a code of exactly 0 counts as success.
    return code == 0
  }

  override fun getResponseCode(): Int {
    return code
  }

  override fun getResponseData(): T? {
    return data
  }

  override fun getResponseMsg(): String? {
    return msg
  }
}
