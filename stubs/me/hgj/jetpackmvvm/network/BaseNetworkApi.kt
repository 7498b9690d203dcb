// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** Builds a Retrofit service; subclasses shape the OkHttp client and the Retrofit builder. */
abstract class BaseNetworkApi {

    fun <T> getApi(serviceClass: Class<T>, baseUrl: String): T {
        val client = setHttpClientBuilder(OkHttpClient.Builder()).build()
        return setRetrofitBuilder(Retrofit.Builder().baseUrl(baseUrl).client(client))
            .build()
            .create(serviceClass)
    }

    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    abstract fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder
}
