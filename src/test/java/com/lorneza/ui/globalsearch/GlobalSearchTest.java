/*
 * Tests the search screen opened from the main screen's icon, which has three pager tabs: all,
 * questions and users. setUp makes an author whose last name is a word unique to the test, has
 * that author ask twelve questions containing it, then signs the app in as another user with a
 * locally stored profile. The tests submit that word through the SearchView, wait on the tabs'
 * lists and open tapped rows through the intents they start. They check highlighting, paging,
 * empty results, stale replies and replies that arrive after the screen is gone.
 */
package com.lorneza.ui.globalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.ui.interest.InterestWiseQuestionListActivity;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util2.PreferenceHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's search finds questions and users, pages through them and opens what is tapped. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    /**
     * A fresh word per test, "zq" plus nanoTime in base 36, so searches match only this test's
     * author and questions.
     */
    private String word;
    /**
     * The author's profile as the PUT reply returns it; its id is what the user row must open.
     */
    private JsonObject author;
    private String authorToken;
    /**
     * Ends as the id of the last of the twelve questions, the one expected first in the results.
     */
    private String newestQuestion;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        word = "zq" + Long.toString(System.nanoTime(), 36);
        // The author signs in with 8 plus nine digits of nanoTime, a number apart from the
        // viewer's 7-prefixed one below.
        String token = TestApp.server().signIn("8" + String.valueOf(System.nanoTime()).substring(0, 9));
        authorToken = token;
        author = call("PUT", "profile/manage/", token, "{\"first_name\":\"Ida\",\"last_name\":\"" + word + "\",\"bio\":\"Asks\"}");
        // Interest 2 goes on the author and on every question, so the chips tapped later must lead
        // to 2.
        call("POST", "interest/set/", token, "{\"interest\":\"2\"}");
        // Twelve questions fill a first page of ten and leave two for a second page.
        for (int i = 0; i < 12; i++) {
            newestQuestion = call("POST", "question/create/", token, "{\"type\":\"1\",\"question\":\"Why " + word + " " + i
                    + "?\",\"tags\":\"t" + i + "\",\"interest\":\"2\",\"asked_to\":\"1\"}").get("id").getAsString();
        }
        PreferenceHelper prefs = PreferenceHelper.Companion.getInstance();
        // The viewer is a different user with interest 3 stored locally, so a 2 on a chip comes
        // from the search result and not from the viewer's own profile.
        prefs.saveAuthToken(TestApp.server().signIn("7" + String.valueOf(System.nanoTime()).substring(0, 9)));
        prefs.saveProfile(new Gson().fromJson("{\"id\":0,\"first_name\":\"Me\",\"interest\":[{\"id\":3,\"value\":\"Health\"}]}",
                ProfileResponse.class));
    }

    /**
     * Always writes json as the body, so json must not be null. A status other than 200 fails the
     * test, and the reply is parsed as a JSON object.
     */
    private static JsonObject call(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Opens search as the user does: the main screen's search icon. */
    private static GlobalSearchActivity openSearch() {
        return searchScreen().get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive its lifecycle, as the
     * last test does.
     */
    private static ActivityController<GlobalSearchActivity> searchScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivSearch).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), search.getComponent().getClassName());
        return Robolectric.buildActivity(GlobalSearchActivity.class, search).setup();
    }

    /**
     * setQuery with submit true acts as pressing search on the keyboard.
     */
    private static void submit(GlobalSearchActivity search, String text) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(text, true);
    }

    /** Waits until the list holds this many rows, with them laid out as the screen shows them. */
    private static RecyclerView list(View page, int id, int rows) {
        RecyclerView list = page.findViewById(id);
        // Both conditions are needed: the count shows the reply arrived, and the child count shows
        // the rows are laid out, so getChildAt(0) has a view.
        TestApp.await(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static Intent tap(GlobalSearchActivity search, View view) {
        view.performClick();
        // The intent is read from the search activity, since that is where the tapped rows start
        // their screens.
        return shadowOf(search).getNextStartedActivity();
    }

    /**
     * True when a BackgroundColorSpan covers exactly the first occurrence of part. The view's text
     * must be Spanned, and a part that is not found gives -1, where no span starts.
     */
    private static boolean highlighted(TextView view, String part) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(part);
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            if (text.getSpanStart(span) == at && text.getSpanEnd(span) == at + part.length()) return true;
        }
        return false;
    }

    @Test
    public void findsQuestionsAndUsersAndOpensThem() {
        GlobalSearchActivity search = openSearch();
        View all = search.getAllFragment().getView();
        // The All tab first loads results with no query; waiting for them keeps that load from
        // being taken for the searched one.
        TestApp.await(() -> ((RecyclerView) all.findViewById(R.id.rvUser)).getAdapter().getItemCount() > 0);
        submit(search, word);
        // Only the author has word in a name, so there is exactly one user row.
        RecyclerView users = list(all, R.id.rvUser, 1);
        TestApp.await(() -> highlighted(users.getChildAt(0).findViewById(R.id.tvName), word));
        // Of the twelve matching questions, the All tab shows ten.
        View question = list(all, R.id.rvQuestion, 10).getChildAt(0);
        assertTrue(highlighted(question.findViewById(R.id.tvContent), word));
        Intent detail = tap(search, question.findViewById(R.id.ivProfilePic));
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first row is the newest question, so results run newest first.
        assertEquals(newestQuestion, detail.getStringExtra("QUESTION_ID"));
        Intent interest = tap(search, ((ViewGroup) question.findViewById(R.id.chipGroupInterest)).getChildAt(0));
        assertEquals(InterestWiseQuestionListActivity.class.getName(), interest.getComponent().getClassName());
        assertEquals("2", interest.getStringExtra("INTEREST_ID"));

        Intent profile = tap(search, users.getChildAt(0).findViewById(R.id.ivProfilePic));
        assertEquals(ProfileQuestionActivity.class.getName(), profile.getComponent().getClassName());
        // The viewer is not the author, so the profile opens as another user's.
        assertEquals("PROFILE_TYPE_OTHER", profile.getStringExtra("PROFILE_TYPE"));
        assertEquals(author.get("id").getAsString(), profile.getStringExtra("USER_ID"));
        Intent userInterest = tap(search, ((ViewGroup) users.getChildAt(0).findViewById(R.id.chipGroup)).getChildAt(0));
        assertEquals(InterestWiseQuestionListActivity.class.getName(), userInterest.getComponent().getClassName());
        assertEquals("2", userInterest.getStringExtra("INTEREST_ID"));

        // The view-all links switch the pager: the questions link to tab 1, the users link to tab
        // 2.
        all.findViewById(R.id.llViewAllQuestion).performClick();
        assertEquals(1, ((ViewPager) search.findViewById(R.id.viewPager)).getCurrentItem());
        search.getAllFragment().getView().findViewById(R.id.llViewAllUser).performClick();
        assertEquals(2, ((ViewPager) search.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aTabOpenedAfterATypedSearchLoadsItsFirstPageOnce() {
        GlobalSearchActivity search = openSearch();
        View all = search.getAllFragment().getView();
        submit(search, word);
        list(all, R.id.rvQuestion, 10);
        all.findViewById(R.id.llViewAllQuestion).performClick();
        QuestionListFragment tab = search.getQuestionsFragment();
        RecyclerView questions = tab.getView().findViewById(R.id.rvQuestion);
        // The questions tab loads by itself after the switch.
        TestApp.await(() -> questions.getAdapter().getItemCount() >= 10);
        // A fixed second lets any second, unwanted load arrive before the count is checked.
        long settled = System.currentTimeMillis() + 1000;
        TestApp.await(() -> System.currentTimeMillis() > settled);
        // The search box is empty after the switch, yet the tab holds exactly one page of ten and
        // will ask for page 2 next.
        assertEquals("", search.getSearchView().getQuery().toString());
        assertEquals(10, questions.getAdapter().getItemCount());
        assertEquals(2, tab.getPage());
    }

    @Test
    public void pagesThroughQuestionsAndSaysWhenNothingMatches() {
        GlobalSearchActivity search = openSearch();
        ViewPager pager = search.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        QuestionListFragment tab = search.getQuestionsFragment();
        View page = tab.getView();
        // Waiting for the default list to finish keeps its reply from mixing with the searched
        // one.
        TestApp.await(() -> !tab.getLoading() && ((RecyclerView) page.findViewById(R.id.rvQuestion)).getAdapter().getItemCount() == 10);
        submit(search, word);
        RecyclerView questions = list(page, R.id.rvQuestion, 10);
        TestApp.await(() -> highlighted(questions.getChildAt(0).findViewById(R.id.tvContent), word));
        // After the first searched page, the tab's next page is 2.
        assertEquals(2, tab.getPage());
        // a page asked for offline is asked for again on the user's next scroll
        FeedTest.nextPageAfterOfflineTry(questions, tab::getLoading, () -> questions.getAdapter().getItemCount() == 12);
        // With all twelve questions in, -1 marks that no page is left.
        assertEquals(-1, tab.getPage());
        // Submitting the same word again and waiting a settled second must keep both pages, so the
        // count stays 12.
        submit(search, word);
        long settled = System.currentTimeMillis() + 1000;
        TestApp.await(() -> System.currentTimeMillis() > settled);
        assertEquals(12, questions.getAdapter().getItemCount());

        // A word that nothing matches clears the list and shows the questions tab's empty text.
        submit(search, word + "none");
        TextView noQuestion = page.findViewById(R.id.tvNoData);
        TestApp.await(() -> noQuestion.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.no_search_question_found), noQuestion.getText().toString());
        assertEquals(0, questions.getAdapter().getItemCount());

        pager.setCurrentItem(2);
        View users = search.getUsersFragment().getView();
        // The users tab likewise waits for its default list before searching.
        TestApp.await(() -> ((RecyclerView) users.findViewById(R.id.rvUser)).getAdapter().getItemCount() > 0);
        submit(search, word + "none");
        TextView noUser = users.findViewById(R.id.tvNoData);
        TestApp.await(() -> noUser.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.no_search_user_found), noUser.getText().toString());
    }

    @Test
    public void aChangedQueryShowsOnlyItsOwnAnswer() throws Exception {
        GlobalSearchActivity search = openSearch();
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(1);
        QuestionListFragment tab = search.getQuestionsFragment();
        View page = tab.getView();
        RecyclerView questions = page.findViewById(R.id.rvQuestion);
        TestApp.await(() -> !tab.getLoading() && questions.getAdapter().getItemCount() == 10);
        submit(search, word);
        // the first query's answer comes in while the user types the next one
        Thread.sleep(2000);
        submit(search, word + "none");
        TextView noQuestion = page.findViewById(R.id.tvNoData);
        // Both conditions together show that the first query's late reply did not refill the list
        // after the second query emptied it.
        TestApp.await(() -> noQuestion.getVisibility() == View.VISIBLE && questions.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aRepeatedUserSearchShowsItsFirstPageAgain() throws Exception {
        // Ten more users take word as their last name, each signing in with 6, eight digits of
        // nanoTime and its index, so eleven users match.
        String numbers = String.valueOf(System.nanoTime()).substring(0, 8);
        for (int i = 0; i < 10; i++) {
            call("PUT", "profile/manage/", TestApp.server().signIn("6" + numbers + i), "{\"first_name\":\"Max\",\"last_name\":\"" + word + "\",\"bio\":\"Answers\"}");
        }
        GlobalSearchActivity search = openSearch();
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(2);
        View page = search.getUsersFragment().getView();
        TestApp.await(() -> ((RecyclerView) page.findViewById(R.id.rvUser)).getAdapter().getItemCount() > 0);
        submit(search, word);
        RecyclerView users = list(page, R.id.rvUser, 10);
        // The author's bio changes on the server between two identical searches.
        call("PUT", "profile/manage/", authorToken, "{\"bio\":\"Asks again\"}");
        submit(search, word);
        // The list still holds ten rows and its first row shows the new bio, so the repeated
        // search fetched the first page again instead of keeping the earlier rows.
        TestApp.await(() -> users.getAdapter().getItemCount() == 10 && users.getChildCount() > 0
                && ((TextView) users.getChildAt(0).findViewById(R.id.tvContent)).getText().toString().equals("Asks again"));
    }

    @Test
    public void answersArrivingAfterTheUserLeftAreTakenQuietly() {
        ActivityController<GlobalSearchActivity> screen = searchScreen();
        GlobalSearchActivity search = screen.get();
        ViewPager pager = search.findViewById(R.id.viewPager);
        // Visiting tabs 1 and 2 creates all three fragments, so each one starts its load.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        // The adapters are captured before destruction, because the views and fragments go with
        // the activity.
        RecyclerView.Adapter<?> all = ((RecyclerView) search.getAllFragment().getView().findViewById(R.id.rvQuestion)).getAdapter();
        RecyclerView.Adapter<?> questions = ((RecyclerView) search.getQuestionsFragment().getView().findViewById(R.id.rvQuestion)).getAdapter();
        RecyclerView.Adapter<?> users = ((RecyclerView) search.getUsersFragment().getView().findViewById(R.id.rvUser)).getAdapter();
        // The activity is destroyed at once, so the replies land after the screen is gone.
        screen.pause().stop().destroy();
        // The adapters still fill, and the test ending without a crash shows that late replies are
        // handled.
        TestApp.await(() -> all.getItemCount() > 0 && questions.getItemCount() > 0 && users.getItemCount() > 0);
    }
}
