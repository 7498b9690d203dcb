// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.base

import android.app.Application

/**
 * An empty Application here, while the library's BaseApp is also a ViewModelStoreOwner holding
 * view models shared across the app.
 */
open class BaseApp : Application()
