package app.core

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.picker.MediaEntity
import app.util.dpToPxRounded
import com.mimevan.videomerger.R

/**
 * Asks for a new name for [entity]'s file, starting from its current one. [onRename] gets the new
 * name; an empty or unchanged name changes nothing.
 */
class RenameDialog(
    private val host: Activity,
    private val entity: MediaEntity,
    private val onRename: (String) -> Unit,
) {
    fun show(): AlertDialog {
        val input = EditText(host).apply {
            setSingleLine()
            setText(entity.name)
            // Puts the cursor after the current name.
            setSelection(text.length)
        }
        // 20dp on the sides and half of that on top. At density 3 that is 60px on the sides and
        // 30px on top.
        val padding = 20.dpToPxRounded()
        val container = FrameLayout(host).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(input)
        }
        return AlertDialog.Builder(host)
            .setTitle(R.string.rename)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty() && newName != entity.name) {
                    onRename(newName)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
