// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.network

/** A server answer that says itself whether it succeeded; request() checks isSucces(). */
abstract class BaseResponse<T> {
    abstract fun isSucces(): Boolean

    abstract fun getResponseCode(): Int

    abstract fun getResponseData(): T?

    abstract fun getResponseMsg(): String?
}
