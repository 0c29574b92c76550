/*
 * Shows a user's profile screen: a header with name, photo, follow counts, bio and interest chips,
 * above two tabs of question lists. The intent extras PROFILE_TYPE and USER_ID pick the mode.
 * "PROFILE_TYPE_OTHER" fetches another user's profile as raw JSON and shows a follow toggle, while
 * any other non-empty type fetches the signed-in profile and shows the edit controls. Either
 * successful load stores the result in the profile field, which feeds the pager fragments and the
 * unanswered-count refresh in onResume. An observer on "UPDATE_PROFILE" is registered in onCreate
 * and removed in onDestroy. onDestroy also cancels any stored in-flight calls.
 */
package com.lorneza.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.chip.ChipGroup;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorneza.R;
import com.lorneza.custom.CircleImageView;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.model.ModelFragment;
import com.lorneza.retrofit.request.FollowUnFollowRequest;
import com.lorneza.retrofit.request.GeneralRequest;
import com.lorneza.retrofit.response.GeneralResponse;
import com.lorneza.retrofit.response.NotAnswerCountResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.service.UpdateNotificationIntentService;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.BaseActivity;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.expert.NonAnsweredActivity;
import com.lorneza.ui.signupprofile.SetupProfilePicActivity;
import com.lorneza.util.DialogUtils;
import com.lorneza.util.ImageLoader;
import com.lorneza.util2.Const;
import com.lorneza.util2.NotificationCenter;
import com.lorneza.util2.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;

/**
 * Handles clicks for the follow lists, the unanswered row, edit profile, the profile photo frame
 * and the follow toggle through a single onClick.
 */
public final class ProfileQuestionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the intent builders; the static start method below forwards to it.
     */
    public static final Companion Companion = new Companion();
    private static String TAG = ProfileQuestionActivity.class.getSimpleName();
    /**
     * Read once from the intent in onCreate. "PROFILE_TYPE_OTHER" selects the other-user mode;
     * "PROFILE_TYPE_MY" also enables photo changes and observer-driven reloads.
     */
    private String profileType;
    private String userId;
    /**
     * The three stored calls are kept only so onDestroy can cancel them.
     */
    private Call<ProfileResponse> profileCall;
    private Call<JsonObject> otherProfileCall;
    /**
     * Stays null until a profile load succeeds. onResume and the pager fragments read it.
     */
    private ProfileResponse profile;
    private Call<GeneralResponse> followCall;
    /**
     * Set when the launch intent merely contains IS_FROM_NOTIFICATION, whatever its boolean value.
     * onBackPressed reads it.
     */
    private boolean fromNotification;
    /**
     * Non-null exactly while registered with NotificationCenter, which lets register and
     * unregister check it as a guard.
     */
    private Observer profileObserver;
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The observer is registered before any request is sent, so an "UPDATE_PROFILE" posted
        // during the first load still triggers a refetch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_question);
        registerObserver();
        if (getIntent() != null) {
            profileType = getIntent().getStringExtra("PROFILE_TYPE");
            userId = getIntent().getStringExtra("USER_ID");
            if (getIntent().hasExtra("IS_FROM_NOTIFICATION")) {
                UpdateNotificationIntentService.companion.enqueue(this,
                        getIntent().getStringExtra("NOTIFICATION_ID"));
                fromNotification = true;
            }
        }
        // Must run after the extras are read, because choosing the mode and sending the request
        // both depend on profileType and userId.
        setupViews();
    }

    private void setupViews() {
        setSupportActionBar((Toolbar) findCachedView(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        ((LinearLayout) findCachedView(R.id.llFollowing)).setOnClickListener(this);
        ((LinearLayout) findCachedView(R.id.llFollower)).setOnClickListener(this);
        ((FrameLayout) findCachedView(R.id.frameProfile)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tvEditProfile)).setOnClickListener(this);
        ((RelativeLayout) findCachedView(R.id.rlUnanswerd)).setOnClickListener(this);
        // Starts the network load, so every click listener above is already attached when data
        // arrives.
        updateViewsForProfileType();
    }

    /**
     * When profileType is null or empty, neither branch runs. The layout keeps its default
     * visibility and no request is sent.
     */
    private void updateViewsForProfileType() {
        if (!TextUtils.isEmpty(profileType)) {
            if (TextUtils.equals(profileType, "PROFILE_TYPE_OTHER")) {
                ((ImageView) findCachedView(R.id.ivAddProfilePic)).setVisibility(View.GONE);
                ((TextView) findCachedView(R.id.tvEditProfile)).setVisibility(View.GONE);
                ((ChipGroup) findCachedView(R.id.chipGroup)).setVisibility(View.GONE);
                ((ToggleButton) findCachedView(R.id.toggleFollowAndUnfollow)).setVisibility(View.VISIBLE);
                loadOtherProfile();
            } else {
                ((ImageView) findCachedView(R.id.ivAddProfilePic)).setVisibility(View.VISIBLE);
                ((TextView) findCachedView(R.id.tvEditProfile)).setVisibility(View.VISIBLE);
                ((ChipGroup) findCachedView(R.id.chipGroup)).setVisibility(View.VISIBLE);
                ((ToggleButton) findCachedView(R.id.toggleFollowAndUnfollow)).setVisibility(View.GONE);
                ((RelativeLayout) findCachedView(R.id.rlUnanswerd)).setVisibility(View.GONE);
                requestProfile();
            }
        }
    }

    /**
     * ToggleButton flips its checked state before the click listener runs, so isChecked is already
     * the new state. A checked toggle sends type 1 and an unchecked one sends type 2.
     */
    private void toggleFollow() {
        ToggleButton toggleFollowAndUnfollow = (ToggleButton) findCachedView(R.id.toggleFollowAndUnfollow);
        FollowUnFollowRequest request = new FollowUnFollowRequest().withUserId(userId)
                .withType(toggleFollowAndUnfollow.isChecked() ? 1 : 2);
        followCall = WebAPIManager.Companion.newInstance().followUnFollow(request);
        followCall.enqueue(new RemoteCallback<GeneralResponse>() {
            @Override
            public void onEmptyResponse() {
            }

            @Override
            public void onSuccess(GeneralResponse generalResponse) {
                // After a successful follow change, the other profile is reloaded so the follower
                // count and toggle state match the server.
                if (TextUtils.equals(profileType, "PROFILE_TYPE_OTHER")) {
                    loadOtherProfile();
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // passing null to the dialog.
                DialogUtils.showMessage(ProfileQuestionActivity.this, String.valueOf(throwable.getMessage()));
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.showMessage(ProfileQuestionActivity.this, String.valueOf(throwable.getMessage()));
                // An unauthorized response shows the message, then leaves through BaseActivity's
                // logoutToLogin.
                ProfileQuestionActivity.this.logoutToLogin();
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.showNoInternet(ProfileQuestionActivity.this);
            }
        });
    }

    /**
     * Fetches the signed-in user's profile with no progress dialog. The observer also calls it, so
     * it may run several times over the activity's life.
     */
    private void requestProfile() {
        profileCall = WebAPIManager.Companion.newInstance().getProfile();
        profileCall.enqueue(new RemoteCallback<ProfileResponse>() {

            @Override
            public void onSuccess(ProfileResponse profileResponse) {
                profile = profileResponse;
                ProfileResponse savedProfile = PreferenceHelper.Companion.getInstance().getProfile();
                // Saves the response only when a stored profile exists and its id matches. A
                // first-time or different profile is shown but not persisted.
                boolean isSame = savedProfile != null && savedProfile.getId() == profileResponse.getId();
                // Keep the stored profile in sync when this is the signed-in user's own profile
                if (isSame) {
                    PreferenceHelper.Companion.getInstance().saveProfile(profileResponse);
                }
                // The header is bound before the tabs are built. The pager fragments receive the
                // profile field that was just assigned.
                bindProfile(profile);
                setupViewPager();
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.showMessage(ProfileQuestionActivity.this, R.string.no_data_available);
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.showMessage(ProfileQuestionActivity.this, String.valueOf(throwable.getMessage()));
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.showMessage(ProfileQuestionActivity.this, String.valueOf(throwable.getMessage()));
                ProfileQuestionActivity.this.logoutToLogin();
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.showNoInternet(ProfileQuestionActivity.this);
            }
        });
    }

    /**
     * Shows a progress dialog, and each of the five callbacks hides it before doing anything else.
     */
    private void loadOtherProfile() {
        DialogUtils.showProgress(this);
        GeneralRequest generalRequest = new GeneralRequest().withUserId(userId);
        otherProfileCall = WebAPIManager.Companion.newInstance().getOtherProfile(generalRequest);
        otherProfileCall.enqueue(new RemoteCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject response) {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
                Gson gson = new Gson();
                // The server wraps the profile under a "profile" key, so only that member is
                // mapped to ProfileResponse with Gson.
                ProfileResponse profileResponse = gson.fromJson(response.getAsJsonObject().get("profile"),
                        ProfileResponse.class);
                profile = profileResponse;
                // The pager is built before the header is filled, but both use the same parsed
                // object.
                setupViewPager();
                showProfile(profileResponse);
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
                DialogUtils.showMessage(ProfileQuestionActivity.this, R.string.no_data_available);
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
                DialogUtils.showMessage(ProfileQuestionActivity.this, String.valueOf(throwable.getMessage()));
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
                DialogUtils.showMessage(ProfileQuestionActivity.this, String.valueOf(throwable.getMessage()));
                ProfileQuestionActivity.this.logoutToLogin();
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
                DialogUtils.showNoInternet(ProfileQuestionActivity.this);
            }
        });
    }

    /**
     * Builds a new adapter with two tabs, questions made and questions answered. Each tab gets
     * profileType, userId and the current profile. It runs after every successful load, including
     * reloads after a follow change.
     */
    private void setupViewPager() {
        ArrayList<ModelFragment> fragmentTitleList = new ArrayList<>();

        Fragment madeQuestionFragment = MyQuestionListFragment.Companion.newFragment(profileType, userId, profile);
        fragmentTitleList.add(new ModelFragment(getString(R.string.questions_made), madeQuestionFragment));

        Fragment answeredQuestionFragment = QuestionsAnsweredFragment.Companion.newInstance(profileType, userId, profile);
        fragmentTitleList.add(new ModelFragment(getString(R.string.questions_answered), answeredQuestionFragment));

        ProfilePagerAdapter adapter = new ProfilePagerAdapter(getSupportFragmentManager(), fragmentTitleList);
        ViewPager viewPager = (ViewPager) findCachedView(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 1 keeps the tab that is not showing alive.
        viewPager.setOffscreenPageLimit(1);
        ((TabLayout) findCachedView(R.id.tabLayout)).setupWithViewPager(viewPager);
        ((ToggleButton) findCachedView(R.id.toggleFollowAndUnfollow)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Returns early for a null view before getId is called.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.llFollower) {
            FollowerListActivity.launcher.start(ProfileQuestionActivity.this, userId);
        } else if (id == R.id.llFollowing) {
            FollowingListActivity.launcher.start(ProfileQuestionActivity.this, profileType, userId);
        } else if (id == R.id.rlUnanswerd) {
            // Passes the current profile, which may still be null if tapped before loading
            // finishes.
            NonAnsweredActivity.Companion.start(ProfileQuestionActivity.this, profileType, userId, profile);
        } else if (id == R.id.tvEditProfile) {
            EditProfileActivity.Companion.start(ProfileQuestionActivity.this);
        } else if (id == R.id.frameProfile) {
            // The photo frame does nothing unless the type is exactly "PROFILE_TYPE_MY".
            if (TextUtils.equals(profileType, "PROFILE_TYPE_MY")) {
                SetupProfilePicActivity.starter.start(ProfileQuestionActivity.this, "1");
            }
        } else if (id == R.id.toggleFollowAndUnfollow) {
            toggleFollow();
        }
    }

    /**
     * Fills the header for another user's profile. It sets the follow toggle from isFollowing and
     * always hides the expert tag and the unanswered row.
     */
    public void showProfile(ProfileResponse profileResponse) {
        profile = profileResponse;
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findCachedView(R.id.collapsingToolbar);
        collapsingToolbar.setTitle(profileResponse.getFirstName() + " " + profileResponse.getLastName());
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        // The expanded title is transparent, so the name shows in the toolbar only once it
        // collapses. tvName carries it in the expanded header.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        // String concatenation turns a null image value into the text "null" rather than passing
        // null to ImageLoader.
        ImageLoader.load((CircleImageView) findCachedView(R.id.ivUserImage), "" + profileResponse.getImage());
        ((TextView) findCachedView(R.id.tvFollowing)).setText(String.valueOf(profileResponse.getFollowing()));
        ((TextView) findCachedView(R.id.tvFollowers)).setText(String.valueOf(profileResponse.getFollower()));
        ((TextView) findCachedView(R.id.tvName)).setText(
                String.format("%s %s", profileResponse.getFirstName(), profileResponse.getLastName()));
        ((TextView) findCachedView(R.id.tvBio)).setText(profileResponse.getBio());
        ((ToggleButton) findCachedView(R.id.toggleFollowAndUnfollow)).setChecked(profileResponse.isFollowing());
        ((ImageView) findCachedView(R.id.ivExpertTag)).setVisibility(View.GONE);
        ((RelativeLayout) findCachedView(R.id.rlUnanswerd)).setVisibility(View.GONE);
        ChipGroup chipGroup = (ChipGroup) findCachedView(R.id.chipGroup);
        // Existing chips are cleared first, so a reload replaces the interest chips instead of
        // adding more.
        chipGroup.removeAllViews();
        // Adds one chip per interest in list order, using each entry's value as the label.
        for (int i = 0; i < profileResponse.getInterest().size(); i++) {
            String interest = profileResponse.getInterest().get(i).getValue();
            chipGroup.addView(Const.Companion.getInstance().createInterestChip(interest, ProfileQuestionActivity.this));
        }
    }

    // Looks up views by id once and caches them
    @Override
    public View findCachedView(int id) {
        // For example, the first call for R.id.toolbar runs findViewById and stores the result.
        // Later calls return the stored view. A null result is stored too, and the next call looks
        // it up again.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onDestroy() {
        // Each stored call is cancelled only if it was created. In the own-profile mode,
        // otherProfileCall and followCall stay null.
        super.onDestroy();
        if (profileCall != null) {
            profileCall.cancel();
        }
        if (otherProfileCall != null) {
            otherProfileCall.cancel();
        }
        if (followCall != null) {
            followCall.cancel();
        }
        // Removing the observer here matches the registration in onCreate, so NotificationCenter
        // keeps no reference to this activity after it is destroyed.
        unregisterObserver();
    }

    @Override
    public void onBackPressed() {
        // When opened from a notification and this is the only activity in its task (count 1),
        // Back opens MainActivity and finishes, instead of leaving the app.
        if (fromNotification && AppClass.Companion.getInstance().getTopTaskActivityCount() == 1) {
            startActivity(MainActivity.companion.createIntent(this));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume, profile is still null and nothing runs. Later resumes, such as
        // returning from NonAnsweredActivity, refresh the count for expert profiles.
        if (profile != null) {
            if (profile.isExpert()) {
                loadNonAnsweredCount();
            }
        }
    }

    /**
     * The call is not stored in a field. Every non-success callback only calls hideProgress, and
     * unauthorized also logs out.
     */
    private void loadNonAnsweredCount() {
        WebAPIManager.Companion.newInstance().getNonAnsweredQuestionCount(userId, new RemoteCallback<NotAnswerCountResponse>() {
            @Override
            public void onSuccess(NotAnswerCountResponse notAnswerCountResponse) {
                Integer total = notAnswerCountResponse != null ? notAnswerCountResponse.getTotal_not_answers() : null;
                AppCompatTextView tvNonAnsweredCount = (AppCompatTextView) findCachedView(R.id.tvNonAnsweredCount);
                // Counts of 99 and above are shown as "99+"
                if (total < 99) {
                    tvNonAnsweredCount.setText(String.valueOf(notAnswerCountResponse.getTotal_not_answers()));
                } else {
                    tvNonAnsweredCount.setText("99+");
                }
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
                ProfileQuestionActivity.this.logoutToLogin();
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.hideProgress(ProfileQuestionActivity.this);
            }
        });
    }

    /**
     * The null check stops a second call from adding a duplicate observer under "UPDATE_PROFILE".
     */
    private void registerObserver() {
        if (profileObserver == null) {
            profileObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Notifications reload the profile only in the "PROFILE_TYPE_MY" mode. In the
                    // other-user mode they are ignored.
                    if (TextUtils.equals(profileType, "PROFILE_TYPE_MY")) {
                        requestProfile();
                    }
                }
            };
            NotificationCenter.Companion.getInstance().addObserver("UPDATE_PROFILE", profileObserver);
        }
    }

    private void unregisterObserver() {
        if (profileObserver != null) {
            NotificationCenter.Companion.getInstance().removeObserver("UPDATE_PROFILE", profileObserver);
            // Clearing the field allows registerObserver to register again later.
            profileObserver = null;
        }
    }

    /**
     * Fills the header for the signed-in profile. Unlike showProfile, it leaves the follow toggle
     * untouched and sets the expert tag and unanswered row from isExpert.
     */
    private void bindProfile(ProfileResponse profileResponse) {
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findCachedView(R.id.collapsingToolbar);
        collapsingToolbar.setTitle(profileResponse.getFirstName() + " " + profileResponse.getLastName());
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        ImageLoader.load((CircleImageView) findCachedView(R.id.ivUserImage), "" + profileResponse.getImage());
        ((TextView) findCachedView(R.id.tvFollowing)).setText(String.valueOf(profileResponse.getFollowing()));
        ((TextView) findCachedView(R.id.tvFollowers)).setText(String.valueOf(profileResponse.getFollower()));
        ((TextView) findCachedView(R.id.tvName)).setText(
                String.format("%s %s", profileResponse.getFirstName(), profileResponse.getLastName()));
        ((TextView) findCachedView(R.id.tvBio)).setText(profileResponse.getBio());
        ChipGroup chipGroup = (ChipGroup) findCachedView(R.id.chipGroup);
        chipGroup.removeAllViews();
        for (int i = 0; i < profileResponse.getInterest().size(); i++) {
            String interest = profileResponse.getInterest().get(i).getValue();
            chipGroup.addView(Const.Companion.getInstance().createInterestChip(interest, ProfileQuestionActivity.this));
        }
        ImageView ivExpertTag = (ImageView) findCachedView(R.id.ivExpertTag);
        RelativeLayout rlUnanswerd = (RelativeLayout) findCachedView(R.id.rlUnanswerd);
        if (profileResponse.isExpert()) {
            ivExpertTag.setVisibility(View.VISIBLE);
            rlUnanswerd.setVisibility(View.VISIBLE);
            // This is the first count fetch for an expert. onResume repeats it on later resumes.
            loadNonAnsweredCount();
        } else {
            ivExpertTag.setVisibility(View.GONE);
            rlUnanswerd.setVisibility(View.GONE);
        }
    }

    /** Kotlin reaches the Companion field only through this: the nested class shares its name. */
    public static void start(Context context, String profileType, String userId) {
        // Forwards to Companion.start, which adds only the type and user id extras.
        Companion.start(context, profileType, userId);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Always puts IS_FROM_NOTIFICATION, even when it is false. onCreate checks presence only,
         * so an activity opened with this intent sends the notification id to the service and
         * treats Back as coming from a notification.
         */
        public final Intent newIntent(Context context,
                                      String profileType,
                                      String userId,
                                      String notificationId,
                                      boolean isFromNotification) {
            Intent intent = new Intent(context, ProfileQuestionActivity.class);
            intent.putExtra("PROFILE_TYPE", profileType);
            intent.putExtra("USER_ID", userId);
            intent.putExtra("IS_FROM_NOTIFICATION", isFromNotification);
            intent.putExtra("NOTIFICATION_ID", notificationId);
            return intent;
        }

        /**
         * Leaves out the notification extras, so fromNotification stays false and Back behaves
         * normally. It starts the activity from the given context directly.
         */
        public final void start(Context context,
                                String profileType,
                                String userId) {
            Intent intent = new Intent(context, ProfileQuestionActivity.class);
            intent.putExtra("PROFILE_TYPE", profileType);
            intent.putExtra("USER_ID", userId);
            context.startActivity(intent);
        }
    }

    /**
     * Serves fragments that were created before the adapter. The list order sets both the tab
     * order and the tab titles.
     */
    public static final class ProfilePagerAdapter extends FragmentPagerAdapter {
        /**
         * The constructor replaces this empty list with the caller's list, which is then shared
         * rather than copied.
         */
        private ArrayList<ModelFragment> fragmentArrayList = new ArrayList<>();

        public ProfilePagerAdapter(FragmentManager fragmentManager,
                                   ArrayList<ModelFragment> fragmentArrayList) {
            super(fragmentManager);
            this.fragmentArrayList = fragmentArrayList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment at that position instead of creating a new one.
            return fragmentArrayList.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return fragmentArrayList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentArrayList.get(position).getTitle();
        }
    }
}
