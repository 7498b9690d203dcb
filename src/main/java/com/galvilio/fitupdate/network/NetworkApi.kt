/*
 * Singleton that fills in BaseNetworkApi's OkHttp and Retrofit builder hooks and lazily creates
 * the NetApiService. The client gets persistent cookies, a disk cache and three interceptors, and
 * Retrofit gets Gson conversion and a coroutine call adapter.
 */
package com.galvilio.fitupdate.network

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import com.galvilio.fitupdate.App
import me.hgj.jetpackmvvm.network.BaseNetworkApi
import me.hgj.jetpackmvvm.network.CoroutineCallAdapterFactory
import me.hgj.jetpackmvvm.network.interceptor.logging.LogInterceptor
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

object NetworkApi : BaseNetworkApi() {

	val service: NetApiService by lazy {
		// A "fitupdate.baseUrl" system property, when set, overrides the built-in base URL.
		getApi(NetApiService::class.java, System.getProperty("fitupdate.baseUrl", NetApiService.BaseUrl))
	}

	val cookieJar by lazy {
		PersistentCookieJar(
			SetCookieCache(),
			SharedPrefsCookiePersistor(App.CONTEXT)
		)
	}

	/**
	 * Lazy, so App.CONTEXT must be set before the first client is built.
	 */
	private val cache by lazy {
		val cacheFile = File(App.CONTEXT.getCacheDir(), "http_response")
		// 1024 * 1024 * 10 = 10,485,760 bytes.
		Cache(cacheFile, (1024 * 1024 * 10).toLong())
	}

	override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
		builder.apply {
			cache(cache)
			cookieJar(cookieJar)
			// The first interceptor added is outermost, so BasicAuthInterceptor sees responses
			// after CacheInterceptor has rewritten their headers.
			addInterceptor(BasicAuthInterceptor())
			addInterceptor(CacheInterceptor())
			addInterceptor(
				LogInterceptor(
					LogInterceptor.Level.ALL
				)
			)
			// Connect, read and write each time out after 45 seconds.
			connectTimeout(45, TimeUnit.SECONDS)
			readTimeout(45, TimeUnit.SECONDS)
			writeTimeout(45, TimeUnit.SECONDS)
		}
		return builder
	}

	override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
		builder.run {
			addConverterFactory(
				GsonConverterFactory.create(
					GsonBuilder().create()
				)
			)
			addCallAdapterFactory(CoroutineCallAdapterFactory.create())
		}
		return builder
	}

	/**
	 * Wraps a JSON string with the UTF-8 JSON media type, suitable as getOtaFileUrl's body.
	 */
	fun buildReqBody(json: String): RequestBody {
		val ApiContentType = "application/json;charset=UTF-8"
		return RequestBody.create(
			MediaType.parse(ApiContentType),
			json
		)
	}
}
