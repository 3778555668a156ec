/*
 * Defines actions for the main screen; OpenActivity names a target class plus optional extras.
 */
package app.main

import android.os.Bundle
import kotlin.reflect.KClass


sealed interface MainAction {
    data class OpenActivity(
        val target: KClass<*>,
        val data: Bundle?,
    ) : MainAction
}
