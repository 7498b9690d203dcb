/*
 * Rebuilds each outgoing URL through buildCommonParams, sends the request, then logs the
 * successful response body unless the URL contains "Android.zip".
 */
package com.galvilio.fitupdate.network

import android.util.Log
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import java.io.IOException
import java.nio.charset.Charset

class BasicAuthInterceptor : Interceptor {

	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		val builder =
			chain.request().url().newBuilder()
		val url = buildCommonParams(builder)
		val request = chain.request().newBuilder().url(url).build()
		val proceed = chain.proceed(request)
		// Logging reads the whole body into memory, so matching archive downloads skip it.
		if (!request.url().toString().contains("Android.zip"))
			Log.e(this.javaClass.name, "请求结果 ${getResponseInfo(proceed)}")
		return proceed
	}

	// No common query parameters are added; the URL is passed through unchanged.
	private fun buildCommonParams(builder: HttpUrl.Builder): HttpUrl {
		return builder.build()
	}

	private fun getResponseInfo(response: Response?): String {
		var resText = ""
		response?.run {
			if (isSuccessful) {
				val responseBody: ResponseBody = body()!!
				val responseBodyContentLength: Long = responseBody.contentLength()
				val source: BufferedSource = responseBody.source()
				try {
					// Buffers the entire body; an IOException is only printed, so a partial buffer
					// may still be logged.
					source.request(Long.MAX_VALUE)
				} catch (e: IOException) {
					e.printStackTrace()
				}
				val buffer: Buffer = source.buffer()
				val charset: Charset = Charset.forName("utf-8")
				// A length of 0 leaves the text empty, but an unknown length of -1 still reads the
				// buffer.
				if (responseBodyContentLength != 0L)
					// Reading a clone leaves the original buffer unconsumed for whoever reads the
					// body downstream.
					resText = buffer.clone().readString(charset)
				Log.e(this@BasicAuthInterceptor.javaClass.name, "请求结果 ${resText}")
			}
		}
		return resText
	}
}
