/*
 * Starts coroutines in the owner's scope from LifecycleCoroutineScopes, whose job is cancelled
 * when the owner reaches ON_DESTROY.
 */
package app.util

import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun LifecycleOwner.launchInScope(
    context: CoroutineContext = Dispatchers.Default,
    block: suspend CoroutineScope.() -> Unit
): Job = LifecycleCoroutineScopes.scopeFor(this).launch(context, block = block)

/**
 * This one-argument form runs on the main dispatcher, while the other defaults to
 * Dispatchers.Default.
 */
fun LifecycleOwner.launchInScope(block: suspend CoroutineScope.() -> Unit): Job =
    launchInScope(Dispatchers.Main, block)
