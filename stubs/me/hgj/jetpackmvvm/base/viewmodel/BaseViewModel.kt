// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The library keeps these two inside a loadingChange holder instead.
 */
open class BaseViewModel : ViewModel() {
    /** Message of the loading dialog a request asks for; BaseVmActivity shows it. */
    val showDialog = MutableLiveData<String>()

    /** Set when that request ends; BaseVmActivity dismisses the dialog. */
    val dismissDialog = MutableLiveData<Boolean>()
}
