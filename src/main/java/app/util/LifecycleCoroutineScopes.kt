package app.util

import androidx.collection.g_2
import androidx.lifecycle.n_2
import androidx.lifecycle.r_2
import androidx.lifecycle.u_2
import jb.m2_2
import jb.n0_2
import jb.o0_2
import jb.s1_2

object LifecycleCoroutineScopes {
    /**
     * Created lazily on first use; all access goes through the synchronized scopeFor.
     */
    private var scopes: g_2<String, n0_2>? = null

    @Synchronized
    fun scopeFor(lifecycleOwner: u_2): n0_2 {
        if (scopes == null) {
            scopes = g_2()
        }
        // The key is class name plus hashCode, so a new owner with an equal key reuses an old
        // scope.
        val key = lifecycleOwner.objectKey()
        val scope = scopes!![key]
        return if (scope != null) {
            scope

        } else {
            // A fresh job per owner, cancelled on ON_DESTROY below.
            val job = m2_2.b(null, 1, null)
            val newScope = o0_2.a(job)
            //生命周期销毁时取消该作用域的job
            lifecycleOwner.lifecycle.a(r_2 { _, event ->
                if (event == n_2.b_2.ON_DESTROY) {
                    s1_2.a_2.a(job, null, 1, null)
                }
            })
            // The entry is never removed, so after destroy the key maps to a cancelled scope.
            scopes!!.put(key, newScope)
            newScope
        }
    }

}
