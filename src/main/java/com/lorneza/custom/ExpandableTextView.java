/*
 * Shows long text cut to a set number of characters plus a coloured read-more label, and on each
 * click switches between that short form and the full text plus a show-less label. setText builds
 * and stores both forms up front. The click listener only flips a flag and hands the stored form
 * to the base setText, so nothing is rebuilt on a click. Text no longer than the trim length shows
 * unchanged in both states. The trim length and both labels can come from layout attributes, and
 * the labels are shared by every instance.
 */
package com.lorneza.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.lorneza.R;

/**
 * A TextView that shows its text trimmed to a given length and toggles between the trimmed and the full text on click.
 */

public class ExpandableTextView extends AppCompatTextView {
    /**
     * While true, getDisplayableText returns the trimmed form. It starts true, so the view first
     * shows trimmed text.
     */
    private boolean expanded = true;
    /**
     * Static, so a label read from attributes on any instance is used by every instance built or
     * re-texted afterwards.
     */
    private static String readMoreText = "... READ MORE";
    private static String showLessText = "... SHOW LESS";
    private int trimLength = 150;

    /**
     * The raw text from the last setText call, kept so that setTrimLength and readAttributes can
     * rebuild both forms.
     */
    private CharSequence text;
    private CharSequence expandedText;
    private CharSequence collapsedText;
    private BufferType bufferType;

    public ExpandableTextView(Context context) {
        super(context);
        this.readAttributes(null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(attrs);
    }

    /**
     * Ignores its parameter and reads expandedText, so setText must build expandedText first.
     * Worked example: with a trim length of 150, a 200-character text keeps indexes 0 to 150 (151
     * characters) plus the 13-character label, 164 in all.
     */
    private final CharSequence truncate(CharSequence inputText) {
        CharSequence result;
        if (this.expandedText != null && this.expandedText.length() > this.trimLength) {
            CharSequence spannableText = new SpannableStringBuilder(this.expandedText, 0, this.trimLength + 1);
            ForegroundColorSpan primaryColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
            ((SpannableStringBuilder) spannableText).append(readMoreText);
            CharSequence traversalFrom = spannableText;
            ((SpannableStringBuilder) traversalFrom).setSpan(primaryColorSpan, ((SpannableStringBuilder) traversalFrom).length() - readMoreText.length(), ((SpannableStringBuilder) traversalFrom).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = spannableText;
        } else {
            result = this.expandedText;
        }

        return result;
    }

    private final void updateText() {
        // Calls the base setText directly, because the override would rebuild both stored forms
        // from the displayed text.
        super.setText(this.getDisplayableText(), this.bufferType);
    }

    private final void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
            // Falls back to 150 when the attribute is absent; empty label attributes leave the
            // current labels in place.
            this.trimLength = typedArray.getInt(R.styleable.ExpandableTextView_trimLength, 150);
            String readMore = typedArray.getString(R.styleable.ExpandableTextView_readMoreText);
            String showLess = typedArray.getString(R.styleable.ExpandableTextView_showLessText);
            if (!TextUtils.isEmpty(readMore)) {
                readMoreText = readMore;
            }

            if (!TextUtils.isEmpty(showLess)) {
                showLessText = showLess;
            }

            typedArray.recycle();
        }
        // A view holds one click listener, so a listener set later by a caller replaces this
        // toggle.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                expanded = !expanded;
                updateText();
            }
        });
        // The base constructor sets the layout's text before the fields above are initialised,
        // so the stored texts are built again with this view's trim length and labels.
        this.setText(this.text, this.bufferType);
    }

    /**
     * Returns null, empty or short enough input unchanged. Longer input gets a space and the
     * show-less label, and only the label is coloured: a 200-character text becomes 214
     * characters.
     */
    private final CharSequence appendShowLess(CharSequence inputText) {
        CharSequence spannableString = null;
                if (TextUtils.isEmpty(inputText)) {
                    spannableString = inputText;
                } else {
                    if (inputText.length() <= this.trimLength) {
                        spannableString = inputText;
                    } else {
                        CharSequence updatedText = inputText + " " + showLessText;
                        SpannableStringBuilder spannableText = new SpannableStringBuilder(updatedText);
                        ForegroundColorSpan primaryColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                        spannableText.setSpan(primaryColorSpan, updatedText.length() - showLessText.length(), updatedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString = spannableText;
                    }
                }

        return spannableString;
    }

    private final CharSequence getDisplayableText() {
        return this.expanded ? this.collapsedText : this.expandedText;
    }

    /**
     * This is the stored expanded form, which ends with the show-less label when the text exceeds
     * the trim length.
     */
    public CharSequence getOriginalText() {
        return this.expandedText;
    }

    public int getTrimLength() {
        return this.trimLength;
    }

    /**
     * The order matters, because truncate reads the expandedText assigned just before it. The
     * current toggle state is kept.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        this.expandedText = this.appendShowLess(text);
        this.collapsedText = this.truncate(text);
        this.bufferType = type;
        this.updateText();
    }

    /**
     * Rebuilds both forms from the stored raw text and type so the new length takes effect
     * immediately.
     */
    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        this.setText(this.text, this.bufferType);
    }

}
