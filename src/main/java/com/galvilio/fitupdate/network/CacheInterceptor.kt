/*
 * Makes requests use the HTTP cache while offline and rewrites each response's Cache-Control
 * header depending on connectivity.
 */
package com.galvilio.fitupdate.network

import com.galvilio.fitupdate.App
import com.galvilio.fitupdate.sdk.UiUtil
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class CacheInterceptor : Interceptor {
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		var request = chain.request()
		// FORCE_CACHE makes OkHttp answer from cache without touching the network.
		if (!UiUtil.isNetworkAvailable(App.CONTEXT)) {
			request = request.newBuilder()
				.cacheControl(CacheControl.FORCE_CACHE)
				.build()
		}
		val originalResponse = chain.proceed(request)
		// Connectivity is checked again after the call, so it can differ from the first check.
		return if (!UiUtil.isNetworkAvailable(App.CONTEXT)) {
			// 60 * 60 = 3600 seconds, one hour.
			val maxAge: Int = 60 * 60
			originalResponse.newBuilder()
				.removeHeader("Pragma")
				.header("Cache-Control", "public, max-age=$maxAge")
				.build()
		} else {
			// 60 * 60 * 24 * 28 = 2,419,200 seconds, 28 days.
			val maxStale: Int = 60 * 60 * 24 * 28
			originalResponse.newBuilder()
				.removeHeader("Pragma")
				.header(
					"Cache-Control",
					"public, only-if-cached, max-stale=$maxStale"
				)
				.build()
		}
	}
}
