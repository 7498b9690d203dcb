// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.state

/** Outcome of a request, posted to the LiveData the caller gave it. */
sealed class ResultState<out T> {
    data class Success<out T>(val data: T) : ResultState<T>()
    /**
     * There is no Loading state here, unlike the library, whose Error holds an AppException.
     */
    data class Error(val error: Throwable) : ResultState<Nothing>()
}
