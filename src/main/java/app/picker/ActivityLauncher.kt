/*
 * Turns an OpenTarget action into navigation. The picked entity goes into a "key_data" extra. If
 * the target is the picker itself, the entity is returned as that activity's result; otherwise
 * another activity is started. The host finishes in both cases.
 */
package app.picker

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.mimevan.videomerger.merge.HorizontalActivity
import com.mimevan.videomerger.merge.ParallelActivity
import com.mimevan.videomerger.merge.VerticalActivity
import com.mimevan.videomerger.picker.PickerActivity

fun PickerAction.OpenTarget.launch(target: String) {

    val intent = Intent().putExtra("key_data", entity)

    // Comparing against the picker's class name decides between handing the entity back and
    // opening an editor.
    if (target == PickerActivity::class.java.name) {
        host.setResult(Activity.RESULT_OK, intent)
    } else {
        host.startTarget(target, intent)
    }
    host.finish()
}

/** Starts the editor named by [target] with [intent]'s extras. */
fun Activity.startTarget(target: String, intent: Intent) {
        // Horizontal and vertical targets both open ParallelActivity, told apart only by key_type:
        // false for horizontal, true for vertical.
        if (target == HorizontalActivity::class.java.name) {
            intent.component = ComponentName(this, ParallelActivity::class.java.name)
            intent.putExtra("key_type", false)
        } else if (target == VerticalActivity::class.java.name) {
            intent.component = ComponentName(this, ParallelActivity::class.java.name)
            intent.putExtra("key_type", true)
        } else {
            intent.component = ComponentName(this, target)
        }
        startActivity(intent)
}
