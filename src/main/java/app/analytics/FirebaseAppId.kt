/*
 * Firebase app instance id, persisted through PreferenceDelegate, defaulting to an empty string.
 */
package app.analytics

import app.util.PreferenceDelegate

var firebaseAppId: String
        by PreferenceDelegate("")
