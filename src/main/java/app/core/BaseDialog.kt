package app.core

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface

/** A dialog over an activity whose subclasses decide whether it may be shown, cancelled or dismissed. */
open class BaseDialog(host: Activity) : Dialog(host), DialogInterface.OnDismissListener {
    init {
        // The dialog listens to its own dismissals. Setting another dismiss listener replaces this
        // one, and then onDismiss is no longer called.
        setOnDismissListener(this)
    }

    /** False keeps the dialog up on Back and on outside touches. */
    open fun isDismissible() = true

    /** True stops the show. */
    protected open fun onBeforeShow() = false

    /** True keeps the dialog up when dismiss is asked for. */
    protected open fun shouldBlockDismiss() = false

    override fun onDismiss(dialog: DialogInterface) {}

    override fun show() {
        if (onBeforeShow()) return
        // Read on every show, so a subclass can change whether the dialog is dismissible between
        // shows.
        setCancelable(isDismissible())
        setCanceledOnTouchOutside(isDismissible())
        super.show()
    }

    override fun dismiss() {
        if (shouldBlockDismiss()) return
        super.dismiss()
    }
}
