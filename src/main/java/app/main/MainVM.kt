/*
 * Carries one-shot MainAction events from dispatch to a consumer through a channel in
 * viewModelScope.
 */
package app.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

class MainVM : ViewModel() {
    /**
     * A conflated channel keeps only the latest unread action, so send never suspends and older
     * unread actions are dropped.
     */
    private val actionChannel = Channel<MainAction>(Channel.CONFLATED)

    fun dispatch(action: MainAction) {
        viewModelScope.launch {
            actionChannel.send(action)
        }
    }

    /**
     * Each call starts another collector, and each action reaches only one collector.
     */
    fun consumeAction(onAction: suspend (MainAction) -> Unit) {
        viewModelScope.launch {
            actionChannel.receiveAsFlow().collect { action ->
                onAction(action)
            }
        }
    }
}
