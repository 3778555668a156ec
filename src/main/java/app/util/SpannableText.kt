/*
 * Builds styled text on a SpannableStringBuilder. of wraps a starting string, span styles the
 * first match of a substring, append adds a new line and styles it, and into sets the result on a
 * TextView. Each call returns the same instance, so calls chain. Styling goes through SpanRange,
 * which places spans on one fixed range.
 */
package app.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import kotlin.math.roundToInt

class SpannableText private constructor(originString: CharSequence) {
    companion object {
        fun of(originString: CharSequence): SpannableText {
            return SpannableText(originString)
        }
    }

    private val text: SpannableStringBuilder = SpannableStringBuilder(originString)

    fun into(textView: TextView) {
        textView.text = text
    }

    fun append(part: String, decor: (SpanRange) -> Unit): SpannableText {
        // Every appended part starts on a new line, and the appended text itself is styled even if
        // part already occurs earlier.
        val start = text.length + 1
        text.append("\n").append(part)
        decor(SpanRange(text, start, text.length))
        return this
    }

    fun span(part: String, span: ((SpanRange) -> Unit)?): SpannableText {
        // Only the first occurrence is styled; a missing part or null callback leaves the text
        // unchanged. For "Total 12" and part "12", start is 6 and end 8.
        val start = text.indexOf(part)
        if (start >= 0) {
            val end = start + part.length
            SpanRange(text, start, end).let {
                span?.invoke(it)
            }
        }
        return this
    }

    /**
     * The range is half-open: start included, end excluded.
     */
    class SpanRange(
        private val ssb: SpannableStringBuilder,
        private val start: Int,
        private val end: Int
    ) {

        fun setColor(color: Int) {
            // INCLUSIVE_EXCLUSIVE makes text inserted at start take the span, but not text
            // inserted at end.
            ssb.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        fun setTextSize(sp: Float) {
            // The sp value is converted by spToPixel and rounded, since this AbsoluteSizeSpan
            // constructor takes whole pixels.
            ssb.setSpan(AbsoluteSizeSpan(sp.spToPixel.roundToInt()), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
}
