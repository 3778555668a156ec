package peldetor

import org.json.JSONObject

/** One entry of a remote ad waterfall: which network ("am", "al", "vg"), which kind, which unit. */
class AdConfig(obj: JSONObject) {
    /**
     * optString and optInt give "" and 0 for a missing key, so such entries fail isValid.
     */
    val source: String = obj.optString("source")
    val type: String = obj.optString("type")
    val id: String = obj.optString("unitId")
    val priority: Int = obj.optInt("priority")

    /** An entry without a network, kind or unit cannot be requested. */
    val isValid: Boolean get() = source.isNotBlank() && type.isNotBlank() && id.isNotBlank()
}
