/*
 * Retrofit interface whose suspend calls post JSON to api/ota/update and fetch a file by absolute
 * URL.
 */
package com.galvilio.fitupdate.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface NetApiService {

  companion object {
    const val BaseUrl = "https://api.device-update.example/"
    const val AppSource = "0"
  }

  @Headers("Content-type:application/json;charset=UTF-8")
  @POST("api/ota/update")
  suspend fun getOtaFileUrl(
    @Body route: RequestBody
  ): ApiResponse<UrlResp>

  @Streaming
  @GET
  suspend fun downLoadFile(
    @Url fileUrl: String
  ): ResponseBody
}
