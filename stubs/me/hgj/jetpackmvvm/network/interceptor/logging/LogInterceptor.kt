// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.network.interceptor.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request's method and URL and its response's code and time; bodies are left unread. */
@Suppress("UNUSED_PARAMETER")
class LogInterceptor(level: Level) : Interceptor {

    /**
     * The level is ignored here, while the library's levels decide what is logged.
     */
    enum class Level { ALL }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d("LogInterceptor", "--> ${request.method()} ${request.url()}")
        val start = System.nanoTime()
        val response = chain.proceed(request)
        Log.d("LogInterceptor", "<-- ${response.code()} ${request.url()} (${(System.nanoTime() - start) / 1_000_000} ms)")
        return response
    }
}
