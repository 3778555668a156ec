package app.util

import androidx.lifecycle.u_2
import jb.b1_2
import jb.n0_2
import jb.s1_2
import sa.g_2

/**
 * The job is launched in the scope kept for this owner, so it is cancelled on its destroy event.
 */
fun u_2.launchInScope(
    context: g_2 = b1_2.a(),
    block: suspend n0_2.() -> Unit
): s1_2 = jb.g_2.b(LifecycleCoroutineScopes.scopeFor(this), context, null, block, 2, null)

fun u_2.launchInScope(block: suspend n0_2.() -> Unit): s1_2 =
    launchInScope(b1_2.c(), block)
