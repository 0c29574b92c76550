/*
 * Exercises reporting from both screens. On the feed, a card's options dialog leads to the reasons
 * sheet; on the detail, the report link or an answer row's report icon does. pickReason finds the
 * sheet among the screen's fragments and taps a reason by its text. reported reads the abuse flag
 * back from the server as the signed-in user. The last test saves the main screen's state while
 * the sheet is up and builds a new activity from it, as the system does when restoring a killed
 * process.
 */
package com.lorneza.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.custom.singleChoiceBottomSheet.SingleChoiceBottomSheet;
import com.lorneza.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reporting a question or an answer with a reason from the sheet, or "Other" with a text. */
@RunWith(RobolectricTestRunner.class)
public class ReportAbuseTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /**
     * Searches depth first: each fragment is checked, then the child fragments of those that are
     * added. It returns the first SingleChoiceBottomSheet found, or null when the tree holds none,
     * and never asks for the child manager of a fragment that is not added.
     */
    private static SingleChoiceBottomSheet<?> sheetIn(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof SingleChoiceBottomSheet) return (SingleChoiceBottomSheet<?>) f;
            SingleChoiceBottomSheet<?> inner = f.isAdded() ? sheetIn(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Waits for the reasons sheet and taps the reason shown as text. */
    private static void pickReason(FragmentManager manager, String text) {
        // Here await hands back the sheet once sheetIn stops returning null.
        SingleChoiceBottomSheet<?> sheet = TestApp.await(() -> sheetIn(manager));
        RecyclerView reasons = sheet.getView().findViewById(R.id.recyclerView);
        // The reasons arrive after the sheet shows, so rows are read only once the adapter has
        // some.
        TestApp.await(() -> reasons.getAdapter().getItemCount() > 0);
        // The loop has no upper bound: rows are scanned from 0 until one whose tv_name equals
        // text, and that row is clicked.
        for (int i = 0; ; i++) {
            if (FeedTest.text(FeedTest.row(reasons, i), R.id.tv_name).equals(text)) {
                FeedTest.row(reasons, i).performClick();
                return;
            }
        }
    }

    /**
     * Lists path as me and returns the abuse flag of the item with this id. An id missing from the
     * list throws AssertionError, so a wrong path fails instead of reading as not reported.
     */
    private static boolean reported(Seed me, String path, int id) {
        for (com.google.gson.JsonElement e : me.call("GET", path, null).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("abuse").getAsBoolean();
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void aFeedQuestionIsReportedWithAListedReason() {
        Seed bob = Seed.user("Bob", "Vale");
        int spam = bob.question(1, "Buy cheap watches", "deals", "5");
        Seed me = Seed.user("Ann", "Rye").signInApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(feed, "Buy cheap watches") >= 0);
        FeedTest.row(feed, "Buy cheap watches").findViewById(R.id.ivOptions).performClick();
        // The options dialog is an AlertDialog list whose first entry must be the report_as_abuse
        // string; clicking position 0 opens the reasons sheet.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(main.getString(R.string.report_as_abuse), options.getAdapter().getItem(0));
        options.performItemClick(null, 0, 0);

        pickReason(main.getSupportFragmentManager(), "Spam or advertising");
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you. Your report has been sent.", ShadowToast.getTextOfLatestToast());
        // The server's flag is read through the viewer's listing of Bob's questions.
        assertTrue(reported(me, "question/list/" + bob.id + "/", spam));
        // Once reported, the card hides its options icon.
        assertEquals(android.view.View.GONE, FeedTest.row(feed, "Buy cheap watches").findViewById(R.id.ivOptions).getVisibility());
    }

    @Test
    public void otherNeedsATextAndAnswersAreReportedToo() {
        Seed bob = Seed.user("Bob", "Wynn");
        int asked = bob.question(1, "Rude question", "x", "12");
        int rude = Seed.user("Cy", "Amb").answer(asked, "Rude answer");
        Seed me = Seed.user("Ann", "Sol").signInApp();

        QuestionDetailActivity detail = QuestionDetailTest.openFromFeed("Rude question");
        TestApp.await(() -> QuestionDetailTest.answerAt(detail, "Rude answer") >= 0);
        detail.findViewById(R.id.llAbuse).performClick();
        pickReason(detail.getSupportFragmentManager(), detail.getString(R.string.other));
        // Await returns the latest dialog only once it holds etReason, which makes it the text
        // dialog that "Other" opens.
        android.app.Dialog other = TestApp.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etReason) != null
                ? ShadowDialog.getLatestDialog() : null);
        other.findViewById(R.id.btnOk).performClick();
        // OK with an empty reason only shows a toast: the dialog stays open and nothing reaches
        // the server.
        assertEquals(detail.getString(R.string.please_enter_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(other.isShowing());
        assertFalse(reported(me, "question/list/" + bob.id + "/", asked));
        ((EditText) other.findViewById(R.id.etReason)).setText("  Insults people  ");
        // A reason with surrounding spaces counts as given, and this OK sends the report.
        other.findViewById(R.id.btnOk).performClick();
        // The report link's text turns to the reported string once the report with the typed
        // reason is accepted.
        TestApp.await(() -> detail.getString(R.string.reported).equals(((TextView) detail.findViewById(R.id.tvAbuse)).getText().toString()));
        assertTrue(reported(me, "question/list/" + bob.id + "/", asked));

        RecyclerView answers = detail.findViewById(R.id.recyclerViewQuestionDetail);
        FeedTest.row(answers, QuestionDetailTest.answerAt(detail, "Rude answer")).findViewById(R.id.ivAbuse).performClick();
        pickReason(detail.getSupportFragmentManager(), "Hate speech or harassment");
        // The answer's own item in the adapter gets its abuse flag set, and the server's answer
        // list is checked to agree below.
        TestApp.await(() -> detail.adapter.getItemList().get(QuestionDetailTest.answerAt(detail, "Rude answer")).getAbuse());
        assertTrue(reported(me, "question/answer_list/" + asked + "/", rude));
    }

    /** The reasons sheet, when the system recreates it after the process was killed. */
    @Test
    public void aSheetRecreatedAfterTheProcessWasKilledCloses() {
        Seed.user("Bob", "Quill").question(1, "Which pen lasts?", "pens", "5");
        Seed.user("Ann", "Quill").signInApp();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView feed = main.get().findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(feed, "Which pen lasts?") >= 0);
        FeedTest.row(feed, "Which pen lasts?").findViewById(R.id.ivOptions).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApp.await(() -> sheetIn(main.get().getSupportFragmentManager()) != null);

        // saveInstanceState captures the fragment state with the sheet in it, and building a fresh
        // MainActivity from that bundle restores the fragments as after process death.
        Bundle state = new Bundle();
        main.pause().saveInstanceState(state).stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // The restored sheet must go away by itself rather than stay on screen.
        TestApp.await(() -> sheetIn(again.getSupportFragmentManager()) == null);
    }
}
