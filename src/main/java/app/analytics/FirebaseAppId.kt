package app.analytics

import app.util.PreferenceDelegate
import app.util.createLocaleContext
import java.util.Locale

/**
 * Backed by PreferenceDelegate; EventLogger sets it after a successful instance-id fetch.
 */
var firebaseAppId: String
        by PreferenceDelegate("")

private val localeContext by lazy {
    Locale.ROOT.createLocaleContext()
}
