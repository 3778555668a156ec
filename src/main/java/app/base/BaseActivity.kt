package app.base

import androidx.appcompat.app.AppCompatActivity

/** The app's screens; an excluded screen shows no app-open ad. */
open class BaseActivity : AppCompatActivity() {
    /**
     * Screens return true here to keep the app-open ad off.
     */
    open fun isAdExcluded() = false
}
