/*
 * Defines the one picker action: open a target with the host activity and the chosen entity.
 */
package app.picker

import com.mimevan.videomerger.picker.PickerActivity

sealed interface PickerAction {
    data class OpenTarget(val host: PickerActivity, val entity: MediaEntity): PickerAction
}
