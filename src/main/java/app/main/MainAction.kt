package app.main

import android.os.Bundle
import app.core.value.Destination

sealed interface MainAction {
    /**
     * Asks the screen to open a destination, with optional extras.
     */
    data class OpenActivity(
        val target: Destination<*>,
        val data: Bundle?,
    ) : MainAction
}
