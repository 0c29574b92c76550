/*
 * Gathers UI helpers behind one lazily created instance: notification type codes, chip factories,
 * search highlighting, an OAuth authorization URL, date formatting and starting the SMS retriever.
 * The chip factories come in three styles (accent, plain and interest), and each has a plain-text
 * and a highlighted form. The two forms differ only in whether the text is passed through
 * highlightMatches. Every factory caps text at 20 characters, so longer text becomes its first 18
 * characters plus "...".
 */
package com.lorneza.util2

import android.content.Context
import android.graphics.Color
import android.support.design.chip.Chip
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup

import com.google.android.gms.tasks.Task
import com.lorneza.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class Const {

    /**
     * Each type carries a fixed string code exposed by getValue; the codes skip numbers, so code
     * and ordinal cannot be converted into each other.
     */
    enum class NotificationType(private val value: String) {

        QuestionUploadSuccess("1"),
        AnswerUploadSuccess("2"),
        QuestionApproved("3"),
        QuestionRejected("4"),
        FollowMe("5"),
        FollowerPostedQuestion("6"),
        FollowerPostedAnswer("7"),
        AnswerToMyQuestion("8"),
        AnswerQuestion("11"),
        ConvertToExpert("13"),
        AskedQueToExpert("14");

        fun getValue(): String {
            return value
        }
    }

    companion object {
        private var instance: Const? = null

        /**
         * Created on the first call and reused afterwards.
         */
        fun getInstance(): Const {
            if (instance == null) {
                instance = Const()
            }
            return instance as Const
        }
    }

    /**
     * Accent style: height from size_20sp converted to pixels, transparent background, an accent
     * stroke 2 pixels wide, clickable.
     */
    fun createAccentChip(text: String, mContext: Context): Chip {
        val padding = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp)

        val size = mContext.getResources().getDimensionPixelSize(R.dimen.size_20sp)
        val colorStateList = ContextCompat.getColorStateList(mContext, android.R.color.transparent)

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            size
        )
        //CREATING CHIP
        val chip = Chip(mContext)
        chip.layoutParams = layoutParams
        chip.chipBackgroundColor = colorStateList
        chip.buttonDrawable = ContextCompat.getDrawable(mContext, R.drawable.drawable_accent_rounded)
        chip.gravity = Gravity.LEFT
        chip.chipStrokeColor=ContextCompat.getColorStateList(mContext,R.color.colorAccent)
        chip.chipStrokeWidth=2f
        chip.isClickable = true
        chip.setTextAppearanceResource(R.style.feed_interest_chip_view)
        var chipText = text
        // Example: a 25-character label becomes 18 characters plus "...", 21 in all.
        if (chipText.length > 20) {
            chipText = chipText.substring(0, 18) + "..."
        }
        chip.text = chipText
        return chip
    }

    /**
     * Same chip as createAccentChip, but the query is highlighted in the already shortened text.
     */
    fun createAccentChipWithHighlight(searchText:String,text: String, mContext: Context): Chip {
        val padding = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp)

        val size = mContext.getResources().getDimensionPixelSize(R.dimen.size_20sp)
        val colorStateList = ContextCompat.getColorStateList(mContext, android.R.color.transparent)

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            size
        )
        //CREATING CHIP
        val chip = Chip(mContext)
        chip.layoutParams = layoutParams
        chip.chipBackgroundColor = colorStateList
        chip.buttonDrawable = ContextCompat.getDrawable(mContext, R.drawable.drawable_accent_rounded)
        chip.gravity = Gravity.LEFT
        chip.chipStrokeColor=ContextCompat.getColorStateList(mContext,R.color.colorAccent)
        chip.chipStrokeWidth=2f
        chip.isClickable = true
        chip.setTextAppearanceResource(R.style.feed_interest_chip_view)
        var chipText = text
        if (chipText.length > 20) {
            chipText = chipText.substring(0, 18) + "..."
        }
        // Highlighting runs after truncation, so a match in the cut-off tail is not marked, and
        // neither is one split by the cut.
        chip.chipText=highlightMatches(searchText,chipText)
        return chip
    }

    /**
     * Returns fullString with a yellow background over every case-insensitive, non-overlapping
     * occurrence of input; a blank input returns the text unmarked.
     */
    fun highlightMatches(
        input: String,
        fullString: String
    ): SpannableStringBuilder {

        val ssb = SpannableStringBuilder(fullString)

        if (input.isBlank()) {
            return ssb
        }

        // Remove foreground color spans
        for (ofcs in ssb.getSpans(
            0, ssb.length,
            ForegroundColorSpan::class.java
        )) {
            ssb.removeSpan(ofcs)
        }

        // Each search resumes just past the previous match. Example: "an" in "Banana" marks ranges
        // 1 to 3 and 3 to 5.
        var startChar = ssb.toString().indexOf(input, 0, ignoreCase = true)
        while (startChar >= 0) {

                ssb.setSpan(
                    BackgroundColorSpan(Color.YELLOW),
                    startChar,
                    startChar + input.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            // Advancing by input.length prevents overlapping matches and ends the loop once
            // indexOf returns -1.
            startChar =
                    ssb.toString().indexOf(input, startChar + input.length, ignoreCase = true)
        }

        return ssb
    }

    /**
     * The base comes from the system property when it is set and from the default otherwise; state
     * is appended without URL encoding, so the caller must pass URL-safe text.
     */
    fun getLinkedinAuthorizationUrl(state: String): String {
        val url =
            System.getProperty("lorneza.linkedin.url", "https://www.linkedin.com") + "/oauth/v2/authorization?response_type=code&client_id=YOUR_LINKEDIN_CLIENT_ID&scope=r_liteprofile,r_emailaddress&state=" + state + "&redirect_uri=" + "https://medium.com"
        Log.v("Const", "getLinkedinAuthorizationUrl : $url")
        return url
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss". The result is a 12-hour "hh:mm a" time when isTime is set and
     * a "dd/MM/yy" date otherwise, with English locale for both.
     */
    fun formatDateForUser(date: String, isTime: Boolean): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        try {
            val parsedDate = simpleDateFormat.parse(date)
            Log.v("Const", "changeServerDateToUser" + simpleDateFormat.format(parsedDate))
            return if (isTime)
                SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(parsedDate)
            else
                SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(parsedDate)

        } catch (e: ParseException) {
            // Text that fails to parse comes back unchanged, so callers always get a displayable
            // string.
            return date
        }

    }

    fun startSmsRetriever(context: Context) {
        // The returned task finishes asynchronously; this method returns before the retriever has
        // started.
        val task: Task<Void> = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(context).startSmsRetriever()

        // The retriever's start outcome is only logged and never reported to the caller.
        task.addOnSuccessListener { Log.v("Const", "onSuccess: ") }
        task.addOnFailureListener { Log.v("Const", "onFailure: ") }
    }

    /**
     * Plain style: height from size_18sp, no start or end padding, transparent background, and no
     * stroke or clickable flag.
     */
    fun createChip(text: String, mContext: Context): Chip {
        val padding = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp)

        val size = mContext.getResources().getDimensionPixelSize(R.dimen.size_18sp)
        val colorStateList = ContextCompat.getColorStateList(mContext, android.R.color.transparent)

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            size
        )
        //CREATING CHIP
        val chip = Chip(mContext)
        chip.layoutParams = layoutParams
        chip.setChipEndPadding(0.toFloat());
        chip.setChipStartPadding(0.toFloat());
        chip.chipBackgroundColor = colorStateList
        chip.buttonDrawable = ContextCompat.getDrawable(mContext, R.drawable.drawable_accent_rounded)
        chip.gravity = Gravity.LEFT
        chip.setTextAppearanceResource(R.style.chip_view)
        var chipText = text
        if (chipText.length > 20) {
            chipText = chipText.substring(0, 18) + "..."
        }
        chip.text = chipText
        return chip
    }

    /**
     * Same chip as createChip, with the shortened text highlighted.
     */
    fun createChipWithHighlight(searchText:String,text: String, mContext: Context): Chip {
        val padding = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp)

        val size = mContext.getResources().getDimensionPixelSize(R.dimen.size_18sp)
        val colorStateList = ContextCompat.getColorStateList(mContext, android.R.color.transparent)

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            size
        )
        //CREATING CHIP
        val chip = Chip(mContext)
        chip.layoutParams = layoutParams
        chip.setChipEndPadding(0.toFloat());
        chip.setChipStartPadding(0.toFloat());
        chip.chipBackgroundColor = colorStateList
        chip.buttonDrawable = ContextCompat.getDrawable(mContext, R.drawable.drawable_accent_rounded)
        chip.gravity = Gravity.LEFT
        chip.setTextAppearanceResource(R.style.chip_view)
        var chipText = text
        if (chipText.length > 20) {
            chipText = chipText.substring(0, 18) + "..."
        }
        chip.chipText=highlightMatches(searchText,chipText)
        return chip
    }

    /**
     * Interest style: height from size_30dp, rounded corners from size_6dp, and no button
     * drawable.
     */
    fun createInterestChip(text:String,mContext: Context):Chip{
        val cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp)

        val size = mContext.getResources().getDimensionPixelSize(R.dimen.size_30dp)
        // A state-list color, so the background follows the chip's state, such as checked or
        // pressed.
        val colorStateList = ContextCompat.getColorStateList(mContext, R.color.color_tag_selector)

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            size
        )

        val chip = Chip(mContext)
        chip.layoutParams = layoutParams
        chip.chipCornerRadius=cornerRadius.toFloat()
        chip.chipBackgroundColor = colorStateList
            chip.gravity = Gravity.LEFT
        chip.setTextAppearanceResource(R.style.chip_view_interest)
        var chipText = text
        if (chipText.length > 20) {
            chipText = chipText.substring(0, 18) + "..."
        }
        chip.text = chipText
        return chip
    }

    /**
     * Same chip as createInterestChip, with the shortened text highlighted.
     */
    fun createInterestChipWithHighlight(searchText:String,text:String,mContext: Context):Chip{
        val cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp)

        val size = mContext.getResources().getDimensionPixelSize(R.dimen.size_30dp)
        val colorStateList = ContextCompat.getColorStateList(mContext, R.color.color_tag_selector)

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            size
        )

        val chip = Chip(mContext)
        chip.layoutParams = layoutParams
        chip.chipCornerRadius=cornerRadius.toFloat()
        chip.chipBackgroundColor = colorStateList
        chip.gravity = Gravity.LEFT
        chip.setTextAppearanceResource(R.style.chip_view_interest)
        var chipText = text
        if (chipText.length > 20) {
            chipText = chipText.substring(0, 18) + "..."
        }
        chip.chipText=highlightMatches(searchText,chipText)
        return chip
    }

}
