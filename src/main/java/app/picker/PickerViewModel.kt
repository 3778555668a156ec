/*
 * Loads media of the saved "key_type" and shows it through pageState, first as Loading and then as
 * ShowData. Actions go into a channel and are handled in order of arrival. OpenTarget is launched
 * with the saved "key_data" string as its target.
 */
package app.picker

import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class PickerViewModel(savedStateHandle: SavedStateHandle): ViewModel() {

    /**
     * Both saved keys must be present; !! throws when one is missing.
     */
    private val dataKey = savedStateHandle.get<String>("key_data")!!

    val type = savedStateHandle.get<Int>("key_type")!!

    /**
     * The loading block runs once pageState has an active observer.
     */
    val pageState: LiveData<PickerState> = liveData {
        emit(PickerState.Loading)
        val items = MediaLoader.loadAll(type)
        emit(PickerState.ShowData(items))
    }

    /**
     * CONFLATED keeps only the newest action not yet received, and collectLatest cancels any
     * handling still running when a new action arrives.
     */
    private val actions = Channel<PickerAction>(Channel.CONFLATED)

    init {
        viewModelScope.launch {
            actions.receiveAsFlow().collectLatest {
                when (it) {
                    is PickerAction.OpenTarget -> it.launch(dataKey)
                }
            }
        }
    }

    fun setActive(active: Boolean) {
    }

    fun dispatch(action: PickerAction) {
        viewModelScope.launch {
            actions.send(action)
        }
    }
}
