/*
 * Shows one ValbeFen ad's icon, cover, title, body and action button in a dialog that is not
 * dismissible. Building it in onCreate reports the display to the listener and records the package
 * with AlraNor, which counts toward the cap and blocks repeats. The action button passes the
 * package and a "self_"-prefixed flag tag to openApp and calls onAction. The close icon calls
 * onCancel, both paths then dismiss, and onDismiss forwards the dialog to the caller's callback.
 */
package app.alranor

import android.app.Activity
import app.core.AppContext
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.core.BaseDialog
import valbefen.ValbeFen
import app.util.openApp
import com.mimevan.videomerger.R.drawable as AdDrawables
import com.mimevan.videomerger.R.id as AdIds
import com.mimevan.videomerger.R.layout as AdLayouts

internal class AlraNorDialog(
  host: Activity,
  private val listener: AlraNor.AlraNorListener?, private val ad: ValbeFen,
  private val onDismissCallback: ((Dialog) -> Unit)?,
) : BaseDialog(host), View.OnClickListener
{
  override fun isDismissible() = false

  override fun onClick(v: View?) {
    // Only the close icon and the action button have this listener, so the else branch means the
    // close icon was tapped.
    if (v?.id == AdIds.actionButton) {
      v.context?.let {
        openApp(it, ad.packageName, "self_" + ValbeFen.currentFlag())
      }
      listener?.onAction()
    } else {
      listener?.onCancel()
    }
    dismiss()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setContentView(AdLayouts.alraNorDialog)
    try {
      // A failure to set the close icon is rethrown only in debug builds; in release builds it is
      // ignored and the dialog still builds.
      findViewById<ImageView>(AdIds.close).setImageResource(AdDrawables.closeIcon)
    } catch (e: Exception) {
      if (AppContext.isDebug()) {
        throw e
      }
    }
    findViewById<ImageView>(AdIds.icon).setImageDrawable(ad.icon)
    findViewById<ImageView>(AdIds.image).setImageDrawable(ad.cover)
    findViewById<ImageView>(AdIds.close).setOnClickListener(this)
    findViewById<TextView>(AdIds.title).text = ad.title
    findViewById<TextView>(AdIds.description).text = ad.body
    findViewById<Button>(AdIds.actionButton).let {
      it.text = ad.action
      it.setOnClickListener(this)
      val color = ad.actionColor
      // The color is applied only when the button background is a GradientDrawable; otherwise the
      // default background stays.
      if (color != null) {
        it.background?.let { background ->
          if (background is GradientDrawable) {
            // 修改背景颜色
            background.setColor(color)
          }
        }
      }
    }
    listener?.onDisplayed()
    // The package is recorded when the dialog is built, whether or not the user then taps the
    // action.
    AlraNor.recordShownPackage(ad.packageName)
  }

  override fun onDismiss(dialog: DialogInterface) {
    onDismissCallback?.invoke(this)
  }

}
