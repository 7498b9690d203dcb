// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.ext

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.network.BaseResponse
import me.hgj.jetpackmvvm.state.ResultState

/** Runs block off the main thread and posts its data, or an Error when the server says it failed. */
fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    resultState: MutableLiveData<ResultState<T>>,
    isShowDialog: Boolean = false,
    loadingMessage: String = "loading..."
): Job = requestNoCheck({
    val response = block()
    if (!response.isSucces()) {
        throw IllegalStateException("code ${response.getResponseCode()}: ${response.getResponseMsg()}")
    }
    @Suppress("UNCHECKED_CAST")
    response.getResponseData() as T
}, resultState, isShowDialog, loadingMessage)

/** Runs block off the main thread and posts what it returns, or the Error it throws. */
fun <T> BaseViewModel.requestNoCheck(
    block: suspend () -> T,
    resultState: MutableLiveData<ResultState<T>>,
    isShowDialog: Boolean = false,
    loadingMessage: String = "loading..."
): Job {
    if (isShowDialog) showDialog.value = loadingMessage
    // Unlike the library, which also posts a Loading state to resultState and wraps failures in an
    // AppException, only Success or the raw exception is posted here.
    return viewModelScope.launch {
        val result = try {
            ResultState.Success(withContext(Dispatchers.IO) { block() })
        } catch (e: Exception) {
            ResultState.Error(e)
        }
        if (isShowDialog) dismissDialog.value = true
        resultState.value = result
    }
}

fun <T> AppCompatActivity.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((Throwable) -> Unit)? = null
) {
    when (resultState) {
        is ResultState.Success -> onSuccess(resultState.data)
        is ResultState.Error -> onError?.invoke(resultState.error)
    }
}
