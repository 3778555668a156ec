/*
 * States of the screen: loading, then showing the loaded media list.
 */
package app.picker

sealed interface PickerState {
    object Loading: PickerState
    data class ShowData(val data: List<MediaEntity>): PickerState
}
