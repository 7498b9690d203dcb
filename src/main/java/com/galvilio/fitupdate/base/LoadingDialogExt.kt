/*
 * Keeps one shared loading dialog in a file-level variable, so any activity or fragment can show
 * it and any screen can close it. The show functions build the dialog only when none exists and
 * then show it. The dismiss functions close it and clear the variable. The dialog's own dismiss
 * callback also clears the variable, but only if it still holds that same dialog. showMessage is
 * separate: it builds a new non-cancelable alert on each call and does not touch the shared
 * dialog.
 */
package com.galvilio.fitupdate.base

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.galvilio.fitupdate.NoAction
import com.galvilio.fitupdate.R

//定义一个全局的，方便在各个界面进行显示与隐藏
private var loadingDialog: MaterialDialog? = null

/**
 * 显示loading，可在任意地方使用
 */
fun AppCompatActivity.showLoadingExt(message: String = "请求网络中") {
    // Nothing is shown while the activity is finishing, so no dialog is attached to a window that
    // is going away.
    if (!this.isFinishing) {
        // The dialog is built only once, so the message is set only on the first call. Later calls
        // reuse the old text until the dialog is dismissed (by the dismiss functions, by back or by
        // its screen ending), which clears it.
        if (loadingDialog == null) {
            // The dismiss callback compares by identity, so a late dismiss of an older dialog
            // cannot clear a newer one stored in the variable.
            loadingDialog = MaterialDialog(this)
                .cancelable(true)
                .cancelOnTouchOutside(false)
                .cornerRadius(literalDp = 12f)
                .customView(R.layout.layout_custom_progress_dialog_view)
                .lifecycleOwner(this)
                .onDismiss { if (loadingDialog === it) loadingDialog = null }
            // Text and tint are set once, at build time, on the inflated custom layout.
            val customView = loadingDialog?.getCustomView()
            if (customView != null) {
                val tv = customView.findViewById<TextView>(R.id.loading_tips)
                tv.text = message
                val pbar = customView.findViewById<ProgressBar>(R.id.progressBar)
                pbar.indeterminateTintList = getOneColorStateList(this)
            }
        }
        // Runs on every call, so calling it again while a dialog exists re-shows that same dialog.
        loadingDialog?.show()
    }
}

/**
 * Uses the host activity as the window context but the fragment as lifecycle owner, so the dialog
 * follows the fragment's lifecycle.
 */
fun Fragment.showLoadingExt(message: String = "请求网络中") {
    // A fragment not attached to an activity shows nothing.
    if (this.activity != null && !this.activity!!.isFinishing) {
        if (loadingDialog == null) {
            loadingDialog = MaterialDialog(this.activity!!)
                .cancelable(true)
                .cancelOnTouchOutside(false)
                .cornerRadius(literalDp = 12f).customView(R.layout.layout_custom_progress_dialog_view)
                .lifecycleOwner(this)
                .onDismiss { if (loadingDialog === it) loadingDialog = null }
            val customView = loadingDialog?.getCustomView()
            if (customView != null) {
                val tv = customView.findViewById<TextView>(R.id.loading_tips)
                tv.text = message
                val pbar = customView.findViewById<ProgressBar>(R.id.progressBar)
                pbar.indeterminateTintList = getOneColorStateList(this.activity!!)
            }
        }
        loadingDialog?.show()
    }
}


/**
 * 关闭对话框
 */
fun Activity.dismissLoadingExt() {
    // The variable is shared, so this closes whichever loading dialog is open, even one opened by
    // another screen; on no dialog it only sets null.
    loadingDialog?.dismiss()
    loadingDialog = null
}

/**
 * 关闭对话框
 */
fun Fragment.dismissLoadingExt() {
    loadingDialog?.dismiss()
    loadingDialog = null
}


/**
 * The one empty state set matches every view state, so the progress bar is always tinted with
 * colorPrimary.
 */
fun getOneColorStateList(context: Context): ColorStateList {
    val colors = intArrayOf(ContextCompat.getColor(context, R.color.colorPrimary))
    val states = arrayOfNulls<IntArray>(1)
    states[0] = intArrayOf()
    return ColorStateList(states, colors)
}



/**
 * 温馨提示
 */
fun AppCompatActivity.showMessage(
    message: String,
    title: String = "温馨提示",
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = NoAction,
    negativeButtonText: String = "",
    negativeAction: () -> Unit = NoAction,
    ) {
    // Not cancelable, so only an action button closes it; the lifecycle owner ties it to this
    // activity.
    val dialog = MaterialDialog(this)
        .cancelable(cancelable = false)
        .lifecycleOwner(this)
    dialog.title(text = title)
    dialog.message(text = message)
    dialog.positiveButton(text = positiveButtonText) {
        positiveAction.invoke()
    }
    // The default empty text means no negative button is added.
    if (negativeButtonText.isNotEmpty()) {
        dialog.negativeButton(text = negativeButtonText) {
            negativeAction.invoke()
        }
    }
    dialog.getActionButton(WhichButton.POSITIVE).updateTextColor(Color.parseColor("#8392ff"))
    dialog.getActionButton(WhichButton.NEGATIVE).updateTextColor(Color.parseColor("#8392ff"))
    dialog.show()
}
