/*
 * Exercises the profile screens under Robolectric against the test server. Users are created, made
 * to follow, ask and answer through TestApp.api, and one of them is stored on the device with
 * signInHere. ProfileQuestionActivity and the screens it starts are then driven by clicks and
 * checked against both the views and the server. A screen started by a click is only recorded by
 * Robolectric, so the tests take the recorded intent and build that activity from it. A static
 * counter gives every created user a new mobile number for the whole run.
 */
package com.lorneza.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.retrofit.response.SendOtpResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.expert.NonAnsweredActivity;
import com.lorneza.ui.favorite.FavouritesTest;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.signupprofile.CropProfilePicActivity;
import com.lorneza.ui.signupprofile.SetupProfilePicActivity;
import com.lorneza.util2.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles, follows, editing the profile, the mobile number, interests and the expert inbox. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Static, so it keeps counting across the separate test instances JUnit creates for each
     * method.
     */
    private static int numbers;
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        prefs = TestApp.start();
    }

    private static String number() {
        // Pads the incremented counter to seven digits after the 814 prefix: the first call yields
        // 814 followed by 0000001, and no number repeats within a run.
        return String.format("814%07d", ++numbers);
    }

    private static JsonObject profile(String token) throws Exception {
        return TestApp.api("GET", "profile/manage/", token, null).getAsJsonObject();
    }

    /** A signed-up user with a name, a bio and three interests; returns its token. */
    private static String user(String mobile, String first, String last) throws Exception {
        // Signs in, then sets name and bio, then selects interests 1, 2 and 3. Because of this the
        // own profile later shows three chips, and the interest screen starts with three selected.
        String token = TestApp.server().signIn(mobile);
        TestApp.api("PUT", "profile/manage/", token, "{\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\",\"bio\":\"About " + first + "\"}");
        TestApp.api("POST", "interest/set/", token, "{\"interest\":\"1,2,3\"}");
        return token;
    }

    private static int id(String token) throws Exception {
        return profile(token).get("id").getAsInt();
    }

    private static int ask(String token, String text, String askedTo, String experts) throws Exception {
        // asked_to is inserted without quotes, so callers pass a JSON number literal; text must
        // not contain quotes.
        return TestApp.api("POST", "question/create/", token, "{\"type\":\"1\",\"question\":\"" + text + "\",\"tags\":\"t\",\"interest\":\"1\",\"asked_to\":"
                + askedTo + ",\"experts\":\"" + experts + "\"}").getAsJsonObject().get("id").getAsInt();
    }

    private static void answer(String token, int questionId) throws Exception {
        // Answers with fixed text; the type and answer_as values are the same ones the other tests
        // use.
        TestApp.api("POST", "answer/create/", token, "{\"id\":" + questionId + ",\"answer\":\"An answer\",\"type\":4,\"answer_as\":2,\"deleted_media\":\"\"}");
    }

    /** Stores the user on the device as the OTP screen leaves it. */
    private void signInHere(String token) throws Exception {
        // Stores the token and the server's current profile, so screens built afterwards treat
        // this user as signed in.
        prefs.saveAuthToken(token);
        prefs.saveProfile(new Gson().fromJson(profile(token), ProfileResponse.class));
    }

    private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        // Waits for the activity that from started and checks its class. It then builds the new
        // screen from that exact intent, so its extras arrive as the app set them.
        Intent next = TestApp.await(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return opened(from, type).get();
    }

    private static ActivityController<ProfileQuestionActivity> profileScreen(String type, int userId) {
        return Robolectric.buildActivity(ProfileQuestionActivity.class, new Intent()
                .putExtra("PROFILE_TYPE", type).putExtra("USER_ID", String.valueOf(userId))).setup();
    }

    private static View row(RecyclerView list, int position) {
        // measure(0, 0) passes UNSPECIFIED specs. Laying out at 1080 by 4000 binds the rows in
        // view, without which findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ToggleButton toggle(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.toggleFollowAndUnfollow);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean following(String token, int userId) throws Exception {
        // Asks the server, as the token's user, for another user's profile and reads is_following.
        // Follow state is thus checked at the source, not only in a toggle.
        return TestApp.api("POST", "profile/other/", token, "{\"user_id\":\"" + userId + "\"}").getAsJsonObject()
                .getAsJsonObject("profile").get("is_following").getAsBoolean();
    }

    private static <T> T fragment(ProfileQuestionActivity activity, Class<T> type) {
        // Returns the first attached fragment of the type, or null while none is attached yet, so
        // TestApp.await can keep polling.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static boolean await(Check check) {
        // Adapts a check that may throw to TestApp.await by wrapping any exception in
        // IllegalStateException.
        return TestApp.await(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    @Test
    public void ownProfileFromTheDrawerAndAnotherUsersWithFollowAndTabs() throws Exception {
        String me = user(number(), "Ann", "Own");
        String other = user(number(), "Bob", "Other");
        String asker = user(number(), "Cy", "Asker");
        // other asks one question and answers asker's question, so each of other's two tabs later
        // holds exactly one row.
        ask(other, "Bob asks", "1", "");
        answer(other, ask(asker, "Cy asks", "1", ""));
        signInHere(me);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.llHeader).performClick();
        // The click on the drawer header started ProfileQuestionActivity; it is built here from
        // that intent.
        ProfileQuestionActivity own = open(main, ProfileQuestionActivity.class);
        // The name arrives from the server, so it is awaited; the other fields are read once it
        // has appeared.
        await(() -> text(own, R.id.tvName).equals("Ann Own"));
        assertEquals("About Ann", text(own, R.id.tvBio));
        assertEquals(3, ((ViewGroup) own.findViewById(R.id.chipGroup)).getChildCount());
        // On the own profile the edit link shows, while the follow toggle and the
        // unanswered-questions box are hidden for this non-expert user.
        assertEquals(View.VISIBLE, own.findViewById(R.id.tvEditProfile).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.toggleFollowAndUnfollow).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.rlUnanswerd).getVisibility());

        // Starts another user's profile through the static start helper; the recorded intent is
        // then opened like any other.
        ProfileQuestionActivity.start(own, "PROFILE_TYPE_OTHER", String.valueOf(id(other)));
        ProfileQuestionActivity profile = open(own, ProfileQuestionActivity.class);
        await(() -> text(profile, R.id.tvName).equals("Bob Other"));
        assertEquals(View.GONE, profile.findViewById(R.id.tvEditProfile).getVisibility());
        assertEquals("0", text(profile, R.id.tvFollowers));
        ToggleButton follow = profile.findViewById(R.id.toggleFollowAndUnfollow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        // Each click follows or unfollows on the server. The follower count and the toggle's
        // checked state change after the response, hence the waits; the server is asked directly
        // in between.
        follow.performClick();
        await(() -> text(profile, R.id.tvFollowers).equals("1") && follow.isChecked());
        assertTrue(following(me, id(other)));
        follow.performClick();
        await(() -> text(profile, R.id.tvFollowers).equals("0") && !follow.isChecked());

        TabLayout tabs = profile.findViewById(R.id.tabLayout);
        assertEquals(profile.getString(R.string.questions_made), tabs.getTabAt(0).getText().toString());
        assertEquals(profile.getString(R.string.questions_answered), tabs.getTabAt(1).getText().toString());
        RecyclerView made = profile.findViewById(R.id.rvQuestionsMade);
        // Tab 0 lists the one question other made. Switching the pager to tab 1 loads the answered
        // list, whose only row is asker's question.
        await(() -> made.getAdapter().getItemCount() == 1);
        ((ViewPager) profile.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView answered = profile.findViewById(R.id.rvQuestionsAnswered);
        await(() -> answered.getAdapter().getItemCount() == 1);
        assertEquals("Cy asks", ((TextView) row(answered, 0).findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void followerAndFollowingListsToggleFollows() throws Exception {
        String me = user(number(), "Dee", "Me");
        String star = user(number(), "Eve", "Star");
        String fan = user(number(), "Fay", "Fan");
        int starId = id(star);
        int fanId = id(fan);
        // Both me and fan follow star, so star's follower list has two rows.
        TestApp.api("POST", "profile/follow/", me, "{\"user_id\":\"" + starId + "\",\"type\":1}");
        TestApp.api("POST", "profile/follow/", fan, "{\"user_id\":\"" + starId + "\",\"type\":1}");
        signInHere(me);

        ProfileQuestionActivity profile = profileScreen("PROFILE_TYPE_OTHER", starId).get();
        await(() -> text(profile, R.id.tvFollowers).equals("2"));
        profile.findViewById(R.id.llFollower).performClick();
        FollowerListActivity followers = open(profile, FollowerListActivity.class);
        RecyclerView list = followers.findViewById(R.id.rvFollowerList);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Row 0 has its toggle hidden. Row 1 is fan, whom me does not follow yet, as the server
        // check after the click confirms.
        assertEquals(View.GONE, toggle(list, 0).getVisibility());
        assertFalse(toggle(list, 1).isChecked());
        toggle(list, 1).performClick();
        await(() -> toggle(list, 1).isChecked() && following(me, fanId));
        // Tapping a row opens that user's profile as another user's, with the id as a string
        // extra.
        row(list, 1).performClick();
        Intent fanProfile = shadowOf(followers).getNextStartedActivity();
        assertEquals("PROFILE_TYPE_OTHER", fanProfile.getStringExtra("PROFILE_TYPE"));
        assertEquals(String.valueOf(fanId), fanProfile.getStringExtra("USER_ID"));

        ProfileQuestionActivity own = profileScreen("PROFILE_TYPE_MY", id(me)).get();
        // me now follows star and fan, so the own following count is two.
        await(() -> text(own, R.id.tvFollowing).equals("2"));
        own.findViewById(R.id.llFollowing).performClick();
        FollowingListActivity following = open(own, FollowingListActivity.class);
        RecyclerView mine = following.findViewById(R.id.rvFollowingList);
        await(() -> mine.getAdapter().getItemCount() == 2);
        // Row 0 is star and its toggle starts checked; unchecking it must unfollow star on the
        // server.
        assertEquals("Eve Star", ((TextView) row(mine, 0).findViewById(R.id.tvName)).getText().toString());
        assertTrue(toggle(mine, 0).isChecked());
        toggle(mine, 0).performClick();
        await(() -> !following(me, starId));

        // fan follows only star, so fan's following list has a single row, and its toggle is
        // hidden on this list.
        FollowingListActivity.launcher.start(own, "PROFILE_TYPE_OTHER", String.valueOf(fanId));
        FollowingListActivity theirs = open(own, FollowingListActivity.class);
        RecyclerView fans = theirs.findViewById(R.id.rvFollowingList);
        await(() -> fans.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, toggle(fans, 0).getVisibility());
    }

    @Test
    public void editProfileChecksEachFieldTheExpertsDegreeAndChangesThePhoto() throws Exception {
        String me = user(number(), "Gus", "Old");
        signInHere(me);
        ProfileQuestionActivity own = profileScreen("PROFILE_TYPE_MY", id(me)).get();
        await(() -> text(own, R.id.tvName).equals("Gus Old"));
        own.findViewById(R.id.tvEditProfile).performClick();
        EditProfileActivity edit = open(own, EditProfileActivity.class);
        // For a non-expert the degree field is hidden, and the mobile change row shows.
        assertEquals(View.GONE, edit.findViewById(R.id.etDegreeOfEducation).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llChangeMobile).getVisibility());
        type(edit, R.id.etFirstName, "");
        // An empty first name is refused with a toast, and the screen stays open.
        edit.findViewById(R.id.btnUpdate).performClick();
        assertEquals(edit.getString(R.string.please_enter_first_name), toast());
        type(edit, R.id.etFirstName, "Gus");
        type(edit, R.id.etLastName, "New");
        edit.findViewById(R.id.btnUpdate).performClick();
        // A valid update closes the screen and saves the new last name both in preferences and on
        // the server; the own profile then shows the new name without being rebuilt.
        await(edit::isFinishing);
        assertEquals("New", prefs.getProfile().getLastName());
        assertEquals("New", profile(me).get("last_name").getAsString());
        await(() -> text(own, R.id.tvName).equals("Gus New"));

        // A real 40 by 40 PNG is written to a temp file, so the selected path points at data that
        // can be decoded.
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        own.findViewById(R.id.frameProfile).performClick();
        SetupProfilePicActivity photo = open(own, SetupProfilePicActivity.class);
        // Opened from the profile, the photo screen hides its skip button.
        assertEquals(View.GONE, photo.findViewById(R.id.btnSkip).getVisibility());
        // onImageSelected is called directly rather than through a picker, and the photo screen
        // then starts the crop screen.
        photo.onImageSelected(1, picked.getPath(), picked.getName());
        Intent toCrop = TestApp.await(() -> shadowOf(photo).getNextStartedActivity());
        // The crop screen is built from the recorded intent. Skipping the crop sets its result,
        // which receiveResult feeds back to the photo screen, because activities built by hand do
        // not exchange results.
        CropProfilePicActivity crop = Robolectric.buildActivity(CropProfilePicActivity.class, toCrop).setup().get();
        crop.findViewById(R.id.btnSkipCrop).performClick();
        shadowOf(photo).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Finishing uploads the photo and closes the screen without starting another. The stored
        // image becomes an http URL equal to the server's.
        photo.findViewById(R.id.btnFinish).performClick();
        await(photo::isFinishing);
        assertNull(shadowOf(photo).getNextStartedActivity());
        assertTrue(prefs.getProfile().getImage().startsWith("http"));
        assertEquals(prefs.getProfile().getImage(), profile(me).get("image").getAsString());

        // This user from the server's starting data gets the expert form, as the visible degree
        // field shows.
        String expert = TestApp.server().signIn("9000000003");
        signInHere(expert);
        EditProfileActivity expertEdit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(View.VISIBLE, expertEdit.findViewById(R.id.etDegreeOfEducation).getVisibility());
        type(expertEdit, R.id.etFirstName, "Xena");
        type(expertEdit, R.id.etLastName, "Expert");
        type(expertEdit, R.id.etBio, "Knows things");
        // Expert-only fields are checked in turn: an empty degree gives one toast, then an empty
        // field of study gives another, and only with both filled does the update go through.
        type(expertEdit, R.id.etDegreeOfEducation, "");
        expertEdit.findViewById(R.id.btnUpdate).performClick();
        assertEquals(expertEdit.getString(R.string.err_degree_of_education), toast());
        type(expertEdit, R.id.etDegreeOfEducation, "PhD");
        type(expertEdit, R.id.etFieldOfStudy, "");
        expertEdit.findViewById(R.id.btnUpdate).performClick();
        assertEquals(expertEdit.getString(R.string.err_field_of_study), toast());
        type(expertEdit, R.id.etFieldOfStudy, "Physics");
        expertEdit.findViewById(R.id.btnUpdate).performClick();
        await(expertEdit::isFinishing);
        assertEquals("Physics", profile(expert).get("field_of_study").getAsString());

        ProfileResponse social = prefs.getProfile();
        // With login type "2" stored, the edit screen hides the mobile change row.
        social.setLoginType("2");
        prefs.saveProfile(social);
        EditProfileActivity socialEdit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(View.GONE, socialEdit.findViewById(R.id.llChangeMobile).getVisibility());
    }

    @Test
    public void changesTheMobileNumberByOtpAndUpdatesInterests() throws Exception {
        String taken = number();
        // taken belongs to another user, so sending an OTP to it must be refused as already in
        // use.
        user(taken, "Hal", "Taken");
        String old = number();
        String me = user(old, "Ida", "Mobile");
        signInHere(me);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(old, text(edit, R.id.tvPhoneNumber));
        edit.findViewById(R.id.tvChangePhoneNumber).performClick();
        UpdateMobileNumberActivity mobile = open(edit, UpdateMobileNumberActivity.class);
        type(mobile, R.id.etMobileNumber, taken);
        mobile.findViewById(R.id.btnSendOtp).performClick();
        await(() -> "This mobile number is already in use.".equals(toast()));
        String fresh = number();
        type(mobile, R.id.etMobileNumber, fresh);
        mobile.findViewById(R.id.btnSendOtp).performClick();
        await(() -> mobile.findViewById(R.id.etOtp).getVisibility() == View.VISIBLE);
        // The activity keeps the server's reply in a private sendOtpResponse field; reflection
        // reads the real OTP from it.
        Field sentField = UpdateMobileNumberActivity.class.getDeclaredField("sendOtpResponse");
        sentField.setAccessible(true);
        String otp = ((SendOtpResponse) sentField.get(mobile)).getOtp();
        // Any code that differs from the real OTP takes the wrong-code path. Of two fixed
        // candidates at least one always differs from it.
        type(mobile, R.id.etOtp, otp.equals("000000") ? "111111" : "000000");
        mobile.findViewById(R.id.btnSendOtp).performClick();
        await(() -> "The OTP is incorrect.".equals(toast()));
        type(mobile, R.id.etOtp, otp);
        mobile.findViewById(R.id.btnSendOtp).performClick();
        // The correct OTP closes the screen and changes the username both in preferences and on
        // the server.
        await(mobile::isFinishing);
        assertEquals(mobile.getString(R.string.mobile_update_message), toast());
        assertEquals(fresh, prefs.getProfile().getUsername());
        assertEquals(fresh, profile(me).get("username").getAsString());

        edit.findViewById(R.id.tvUpdateInterest).performClick();
        // The interest screen was started for result with request code 103, and it is built from
        // that intent.
        ShadowActivity.IntentForResult forResult = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(103, forResult.requestCode);
        UpdateInterestActivity interests = Robolectric.buildActivity(UpdateInterestActivity.class, forResult.intent).setup().get();
        RecyclerView grid = interests.findViewById(R.id.rvInterest);
        await(() -> grid.getAdapter().getItemCount() == 12);
        // The user starts with three interests. Tapping row 0 deselects one and leaves two, which
        // Done refuses with a dialog; tapping rows 5 and 6 then brings the total to four.
        row(grid, 0).performClick();
        interests.findViewById(R.id.btnDone).performClick();
        assertEquals(interests.getString(R.string.please_select_interest),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        row(grid, 5).performClick();
        row(grid, 6).performClick();
        interests.findViewById(R.id.btnDone).performClick();
        await(interests::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(interests).getResultCode());
        assertEquals(4, prefs.getProfile().getInterest().size());
        assertEquals(4, profile(me).getAsJsonArray("interest").size());
        // The result is fed back to the edit screen by hand, after which the edit screen's
        // interest list shows the four saved interests.
        shadowOf(edit).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals(4, ((RecyclerView) edit.findViewById(R.id.rvInterest)).getAdapter().getItemCount());
    }

    @Test
    public void anExpertSeesTheQuestionsAskedAndAnsweringOneRemovesIt() throws Exception {
        String expert = TestApp.server().signIn("9000000003");
        int expertId = id(expert);
        String asker = user(number(), "Jo", "Asker");
        // This expert comes from the server's starting data and may already have unanswered
        // questions. The expected counts are therefore offsets from this starting figure.
        int before = TestApp.api("GET", "answer/total_not_answers/" + expertId, expert, null).getAsJsonObject().get("total_not_answers").getAsInt();
        List<Integer> asked = new ArrayList<>();
        // The finally block deletes every question created here, even when an assertion fails, so
        // the expert's counts return to where they were.
        try {
            asked.add(ask(asker, "First to the expert", "2", String.valueOf(expertId)));
            asked.add(ask(asker, "Second to the expert", "2", String.valueOf(expertId)));
            signInHere(expert);
            ActivityController<ProfileQuestionActivity> ownScreen = profileScreen("PROFILE_TYPE_MY", expertId);
            ProfileQuestionActivity own = ownScreen.get();
            await(() -> text(own, R.id.tvNonAnsweredCount).equals(String.valueOf(before + 2)));
            assertEquals(View.VISIBLE, own.findViewById(R.id.rlUnanswerd).getVisibility());
            assertEquals(View.VISIBLE, own.findViewById(R.id.ivExpertTag).getVisibility());

            own.findViewById(R.id.rlUnanswerd).performClick();
            ActivityController<NonAnsweredActivity> inboxScreen = opened(own, NonAnsweredActivity.class);
            NonAnsweredActivity inbox = inboxScreen.get();
            RecyclerView list = inbox.findViewById(R.id.rvNonQuestionsAnswered);
            await(() -> text(inbox, R.id.tvNonAnswerCountText).equals(inbox.getString(R.string.unansered_questions, String.valueOf(before + 2)))
                    && listed(list, asked.get(1)));
            // Answering through the API and then pausing and resuming makes the inbox reload. The
            // count drops by one, and only the answered question leaves the list.
            answer(expert, asked.get(1));
            inboxScreen.pause().resume();
            await(() -> text(inbox, R.id.tvNonAnswerCountText).equals(inbox.getString(R.string.unansered_questions, String.valueOf(before + 1)))
                    && listed(list, asked.get(0)) && !listed(list, asked.get(1)));

            // Tops up to 100 created questions, one of them answered, so at least 99 stay
            // unanswered and the badge is expected to read "99+" after a resume.
            while (asked.size() < 100) {
                asked.add(ask(asker, "More", "2", String.valueOf(expertId)));
            }
            ownScreen.pause().resume();
            await(() -> text(own, R.id.tvNonAnsweredCount).equals("99+"));

            signInHere(asker);
            // Seen by another user, the expert's profile shows the follow toggle but hides the
            // unanswered-questions box.
            ProfileQuestionActivity seen = profileScreen("PROFILE_TYPE_OTHER", expertId).get();
            await(() -> seen.findViewById(R.id.toggleFollowAndUnfollow).getVisibility() == View.VISIBLE && !text(seen, R.id.tvName).isEmpty());
            assertEquals(View.GONE, seen.findViewById(R.id.rlUnanswerd).getVisibility());
        } finally {
            for (int question : asked) {
                TestApp.api("DELETE", "question/delete/" + question + "/", asker, null);
            }
        }
    }

    @Test
    public void aFollowingRowShowsItsOwnUsersStateWhenItsViewIsReused() throws Exception {
        String me = user(number(), "Lou", "Fan");
        List<Integer> stars = new ArrayList<>();
        // Eight followed users make the list longer than the one-row viewport used below, so row
        // views must be recycled.
        for (int i = 0; i < 8; i++) {
            stars.add(id(user(number(), "Star" + i, "Row")));
            TestApp.api("POST", "profile/follow/", me, "{\"user_id\":\"" + stars.get(i) + "\",\"type\":1}");
        }
        signInHere(me);
        FollowingListActivity following = Robolectric.buildActivity(FollowingListActivity.class, new Intent()
                .putExtra("PROFILE_TYPE", "PROFILE_TYPE_MY").putExtra("user_id", String.valueOf(id(me)))).setup().get();
        RecyclerView list = following.findViewById(R.id.rvFollowingList);
        await(() -> list.getAdapter().getItemCount() == 8);
        // Unfollows row 0, then checks every later row through a one-row viewport that reuses
        // views. Each must still show its own checked state, and row 0 must stay unchecked when
        // revisited.
        onAShortScreen(list, 0).performClick();
        await(() -> !following(me, stars.get(0)));
        for (int position = 1; position < 8; position++) {
            assertTrue(onAShortScreen(list, position).isChecked());
        }
        assertFalse(onAShortScreen(list, 0).isChecked());
        assertTrue(following(me, stars.get(7)));
    }

    /** The row's follow toggle, scrolled to on a screen one row high, so that scrolling reuses row views. */
    private static ToggleButton onAShortScreen(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // EXACTLY specs fix the size at 1080 by 1, so only the row at the scrolled position is
        // laid out and other rows' views are recycled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.toggleFollowAndUnfollow);
    }

    @Test
    public void pagesOfTheProfileListsThatFailOfflineAreAskedForAgain() throws Exception {
        String me = user(number(), "Max", "Pages");
        String asker = user(number(), "Ned", "Asks");
        // Eleven made and eleven answered questions leave one row beyond the first ten in each
        // tab.
        for (int i = 0; i < 11; i++) {
            ask(me, "Max asks " + i, "1", "");
            answer(me, ask(asker, "Ned asks " + i, "1", ""));
        }
        signInHere(me);
        ProfileQuestionActivity own = profileScreen("PROFILE_TYPE_MY", id(me)).get();
        MyQuestionListFragment made = TestApp.await(() -> fragment(own, MyQuestionListFragment.class));
        RecyclerView madeList = own.findViewById(R.id.rvQuestionsMade);
        // Ten rows with page number 2 mean the first page is in and the next request would be page
        // 2.
        await(() -> madeList.getAdapter().getItemCount() == 10 && made.getPageNo() == 2);
        // The same offline retry helper runs for each tab, each with its own loading getter and an
        // eleven-row target.
        FeedTest.nextPageAfterOfflineTry(madeList, made::getLoading, () -> madeList.getAdapter().getItemCount() == 11);

        ((ViewPager) own.findViewById(R.id.viewPager)).setCurrentItem(1);
        QuestionsAnsweredFragment answered = fragment(own, QuestionsAnsweredFragment.class);
        RecyclerView answeredList = own.findViewById(R.id.rvQuestionsAnswered);
        await(() -> answeredList.getAdapter().getItemCount() == 10 && answered.getPage() == 2);
        FeedTest.nextPageAfterOfflineTry(answeredList, answered::getLoading, () -> answeredList.getAdapter().getItemCount() == 11);
    }

    @Test
    public void eachTabReloadsWhenShownAgainWithoutStaleMessageOrRepeatedRows() throws Exception {
        String me = user(number(), "Oda", "Later");
        answer(me, ask(user(number(), "Pat", "Asks"), "Pat asks", "1", ""));
        signInHere(me);
        ProfileQuestionActivity own = profileScreen("PROFILE_TYPE_MY", id(me)).get();
        MyQuestionListFragment made = TestApp.await(() -> fragment(own, MyQuestionListFragment.class));
        TextView noQuestions = made.getView().findViewById(R.id.tvNoData);
        // With no questions yet, the made tab is awaited until its page number is -1 and its
        // no-data text shows.
        await(() -> made.getPageNo() == -1 && noQuestions.getVisibility() == View.VISIBLE);
        // This question is added after the empty load, so only a reload can show it.
        ask(me, "Oda asks at last", "1", "");

        ViewPager pager = own.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        QuestionsAnsweredFragment answered = fragment(own, QuestionsAnsweredFragment.class);
        RecyclerView answeredList = own.findViewById(R.id.rvQuestionsAnswered);
        await(() -> answeredList.getAdapter().getItemCount() == 1 && answered.getPage() == -1);
        pager.setCurrentItem(0);
        // Showing the tab again resets its page to 1 at once, before the reload has answered.
        assertEquals(1, made.getPageNo());
        RecyclerView madeList = own.findViewById(R.id.rvQuestionsMade);
        await(() -> madeList.getAdapter().getItemCount() == 1);
        // After the reload the stale no-data text is hidden.
        assertEquals(View.GONE, noQuestions.getVisibility());
        pager.setCurrentItem(1);
        // The answered tab also restarts at page 1 and reloads, and it still holds one row, not a
        // repeated one.
        assertEquals(1, answered.getPage());
        await(() -> answered.getPage() == -1);
        assertEquals(1, answeredList.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheOwnProfileBeforeOrJustAfterItsQuestionsArriveKeepsTheAppRunning() throws Exception {
        String me = user(number(), "Rae", "Leaves");
        signInHere(me);
        ActivityController<ProfileQuestionActivity> screen = profileScreen("PROFILE_TYPE_MY", id(me));
        MyQuestionListFragment made = TestApp.await(() -> fragment(screen.get(), MyQuestionListFragment.class));
        await(() -> made.getPageNo() == -1);
        // the tab shows again and reloads, and the user leaves before the answer
        ViewPager pager = screen.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertEquals(1, made.getPageNo());
        // The screen is destroyed while the reload is pending; page -1 afterwards shows that the
        // late response was still handled.
        screen.pause().stop().destroy();
        await(() -> made.getPageNo() == -1);

        // the user leaves just after a question arrives, before its row would start playing
        ask(me, "Rae asks", "1", "");
        ActivityController<ProfileQuestionActivity> again = profileScreen("PROFILE_TYPE_MY", id(me));
        TestApp.await(() -> fragment(again.get(), MyQuestionListFragment.class));
        RecyclerView list = again.get().findViewById(R.id.rvQuestionsMade);
        await(() -> list.getAdapter().getItemCount() == 1);
        again.pause().stop().destroy();
        // Idling a second lets delayed main-looper work run after destruction; the activity must
        // end up destroyed with nothing thrown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(again.get().isDestroyed());
    }

    private static boolean listed(RecyclerView list, int questionId) {
        // Null entries in the adapter's list are skipped, and a question is found by its id.
        for (AllQuestionResponse item : ((AnsweredQuestionAdapter) list.getAdapter()).getItemList()) {
            if (item != null && item.getId() == questionId) {
                return true;
            }
        }
        return false;
    }
}
