package app.util

import androidx.collection.ArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object LifecycleCoroutineScopes {
    /**
     * Created lazily on first use; all access goes through the synchronized scopeFor.
     */
    private var scopes: ArrayMap<String, CoroutineScope>? = null

    @Synchronized
    fun scopeFor(lifecycleOwner: LifecycleOwner): CoroutineScope {
        if (scopes == null) {
            scopes = ArrayMap()
        }
        // The key is class name plus hashCode; a destroyed owner's entry is removed, so a new
        // owner with an equal key gets a fresh scope.
        val key = lifecycleOwner.objectKey()
        val scope = scopes!![key]
        return if (scope != null) {
            scope

        } else {
            // A fresh job per owner, cancelled on ON_DESTROY below.
            val job = SupervisorJob()
            val newScope = CoroutineScope(job)
            //生命周期销毁时取消该作用域的job
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    job.cancel()
                    synchronized(this) { scopes?.remove(key) }
                }
            })
            scopes!!.put(key, newScope)
            newScope
        }
    }

}
