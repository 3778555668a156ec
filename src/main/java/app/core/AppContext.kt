package app.core

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import app.base.BaseApp
import app.util.logError

/**
 * The application, set by [app.base.BaseApp] when the process starts; every helper reads its
 * context from here.
 */
object AppContext {
    /**
     * Reading this before BaseApp.onCreate throws. isReady() checks for that.
     */
    lateinit var application: Application

    val context: Context get() = application
    val appContext: Context get() = application

    /** Times the app was launched, counted by [app.base.BaseApp] (1 on the first launch). */
    internal var launches = 0

    fun get(): Context = application
    fun getApp(): Application = application
    fun requireContext(): ContextWrapper = application
    fun isReady() = this::application.isInitialized
    fun contentResolver(): ContentResolver = application.contentResolver
    fun isDebug() = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    fun getLaunchCount() = launches

    /** Logs through the application's own [BaseApp.logEvent]. */
    fun logEvent(event: String) = (application as BaseApp).logEvent(event)

    /**
     * Frame 0 is this function, so frame 1 is its caller. Through reportError, that caller is
     * reportError itself.
     */
    fun reportException() = logError("AppContext", Throwable().stackTrace.getOrNull(1)?.toString() ?: "exception")

    fun reportError() = reportException()
}

val appContext: Context get() = AppContext.appContext
val isDebug: Boolean get() = AppContext.isDebug()
