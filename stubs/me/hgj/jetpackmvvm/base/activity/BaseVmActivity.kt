// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm), which no registry serves: the members the app calls.
package me.hgj.jetpackmvvm.base.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

/** Creates the view model named by the subclass's type argument, then shows layoutId(). */
abstract class BaseVmActivity<VM : BaseViewModel> : AppCompatActivity() {

    lateinit var mViewModel: VM

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun createObserver()

    abstract fun showLoading(message: String = "loading...")

    abstract fun dismissLoading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        mViewModel = createViewModel()
        // Unlike the library, no network-state observer is registered, and these plain LiveData
        // fields resend their last value to a recreated activity.
        mViewModel.showDialog.observe(this) { showLoading(it) }
        mViewModel.dismissDialog.observe(this) { dismissLoading() }
        initView(savedInstanceState)
        createObserver()
    }

    @Suppress("UNCHECKED_CAST")
    private fun createViewModel(): VM {
        val type = javaClass.genericSuperclass as ParameterizedType
        return ViewModelProvider(this).get(type.actualTypeArguments[0] as Class<VM>)
    }
}
