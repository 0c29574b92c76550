/*
 * Shows a welcome screen with two styled headings and sends the user to profile setup when Next or
 * Skip is tapped. A static launcher starts it from any context. onCreate builds each heading with
 * appendStyledText, which enlarges chosen letters and tints them in the accent colour. Views are
 * looked up through a lazily filled cache that maps view ids to views.
 */
package com.lorneza.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.lorneza.R;
import com.lorneza.ui.signupprofile.SetupProfileActivity;

import java.util.HashMap;

public final class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Maps view ids to views found by findCachedView. It is created on first use.
     */
    private HashMap viewCache;

    public static final class WelcomeLauncher {

        private WelcomeLauncher() {
        }

        public final void start(Context context) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            // NEW_TASK lets start be called from a non-activity context. CLEAR_TOP closes any
            // activities above an existing WelcomeActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

    }

    /**
     * Single shared launcher. Its constructor is private, so this is the only instance.
     */
    public static final WelcomeActivity.WelcomeLauncher launcher = new WelcomeActivity.WelcomeLauncher();

    // Appends text and applies every given span to the appended range.
    public final SpannableStringBuilder appendStyledText(SpannableStringBuilder builder, CharSequence text, int spanFlags, Object... spans) {
        // The start is taken before appending, so spans cover only the new text. For example,
        // after "Welcome to " (11 chars), appending "LorneZa" styles the range 11 to 18. With no
        // spans, the text is appended unstyled.
        int start = builder.length();
        builder.append(text);

        for (Object span : spans) {
            builder.setSpan(span, start, builder.length(), spanFlags);
        }

        return builder;
    }

    /**
     * Each id hits findViewById once and later calls reuse the stored view. A null result reads
     * the same as a miss, so an id missing from the layout is looked up again on every call.
     */
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View)viewCache.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // A null view gives a null id. The null checks stop auto-unboxing from throwing before the
        // id comparison.
        Integer id = v != null?v.getId():null;
        // Next and Skip lead to the same place, so both ids share one branch.
        if(id != null && id == R.id.tvNext || id != null && id == R.id.tvSkip){
            SetupProfileActivity.starter.start(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_welcome);

        ((AppCompatTextView)this.findCachedView(R.id.tvNext)).setOnClickListener(this);
        ((AppCompatTextView)this.findCachedView(R.id.tvSkip)).setOnClickListener(this);
        SpannableStringBuilder headerText = new SpannableStringBuilder();
        headerText.append("Welcome to ");
        // RelativeSizeSpan 1.1F draws "LorneZa" 10% larger than "Welcome to ". EXCLUSIVE_EXCLUSIVE
        // keeps the style from spreading to any text appended later.
        this.appendStyledText(headerText, "LorneZa", Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,new Object[]{new RelativeSizeSpan(1.1F),new ForegroundColorSpan(ContextCompat.getColor( this, R.color.colorAccent))});
        ((AppCompatTextView)this.findCachedView(R.id.tvWelcomeHeader)).setText(headerText);
        SpannableStringBuilder subHeaderText = new SpannableStringBuilder();
        // Each sub-header line starts with its first letters styled: "In", "Vi" and "Q". The rest
        // of each word is appended plain, so the style ends where the styled letters end.
        this.appendStyledText(subHeaderText, "In", Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,new Object[]{new RelativeSizeSpan(1.1F),new ForegroundColorSpan(ContextCompat.getColor( this, R.color.colorAccent))});
        subHeaderText.append("formation through \n");
        this.appendStyledText(subHeaderText, "Vi", Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,new Object[]{new RelativeSizeSpan(1.1F),new ForegroundColorSpan(ContextCompat.getColor( this, R.color.colorAccent))});
        subHeaderText.append("suals & \n ");
        this.appendStyledText(subHeaderText, "Q", Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,new Object[]{new RelativeSizeSpan(1.1F),new ForegroundColorSpan(ContextCompat.getColor( this, R.color.colorAccent))});
        subHeaderText.append("uestions");
        ((AppCompatTextView)this.findCachedView(R.id.tvWelcomeSubHeader)).setText(subHeaderText);
    }
}
