/*
 * Lists the users followed by the current user or by another user, and opens a tapped user's
 * profile. The launcher passes "PROFILE_TYPE" and "user_id" extras. onCreate reads both, then
 * setupViews builds the toolbar and list and picks a loader from the profile type. Both loaders
 * hand a RemoteCallback to WebAPIManager. The callback fills the adapter on success and logs out
 * on an unauthorized reply. Empty, failed and no-internet outcomes are ignored, so the list stays
 * empty with no message.
 */
package com.lorneza.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.adapter.FilterRecyclerView;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util2.PreferenceHelper;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.response.FollowingResponse;
import com.lorneza.retrofit.response.ProfileResponse;

import java.util.HashMap;
import java.util.List;

public final class FollowingListActivity extends BaseActivity implements ItemClickListener<FollowingResponse> {
    public static final FollowingListActivity.FollowingListLauncher launcher = new FollowingListActivity.FollowingListLauncher();
    private FollowingAdapter followingAdapter;
    /**
     * Starts as "". It is replaced by the "user_id" extra whenever "PROFILE_TYPE" is present, and
     * becomes null if that extra is absent.
     */
    private String userId = "";
    /**
     * Stays null without the "PROFILE_TYPE" extra.
     */
    private String profileType;
    private HashMap viewCache;

    /**
     * Static accessor the anonymous callbacks use to reach the adapter.
     */
    public static final FollowingAdapter getFollowingAdapter(FollowingListActivity activity) {
        return activity.followingAdapter;
    }

    private final void setupViews() {
        this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(this.getString(R.string.following));
        }

        // The adapter also receives the profile type.
        this.followingAdapter = new FollowingAdapter(this, this.profileType);
        FilterRecyclerView filterRecyclerView = (FilterRecyclerView)this.findCachedView(R.id.rvFollowingList);
        TextView noDataView = (TextView)this.findCachedView(R.id.tvNoData);
        filterRecyclerView.setEmptyMsgHolder(noDataView);
        RecyclerView recyclerView = (RecyclerView)this.findCachedView(R.id.rvFollowingList);
        Context context = this;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ((RecyclerView)this.findCachedView(R.id.rvFollowingList)).addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView = (RecyclerView)this.findCachedView(R.id.rvFollowingList);
        recyclerView.setAdapter(this.followingAdapter);
        // The own profile loads the current user's list, any other profile loads by user id.
        if(kotlin.text.StringsKt.equals(this.profileType, "PROFILE_TYPE_MY", false)) {
            this.loadFollowing();
        } else {
            this.loadOtherFollowing(this.userId);
        }

    }

    /**
     * Fetches the list for the given user id. The manager method takes the callback directly
     * instead of returning a Call.
     */
    private final void loadOtherFollowing(String userId) {
        WebAPIManager manager = WebAPIManager.Companion.newInstance();
        RemoteCallback callback = new RemoteCallback() {

            public void handleSuccess(List<FollowingResponse> response) {
                FollowingAdapter adapter = FollowingListActivity.getFollowingAdapter(FollowingListActivity.this);

                adapter.setItems(response);
            }

            // This handler and the two below do nothing, so no message or retry follows.
            @Override
            public void onEmptyResponse() {
            }

            @Override
            public void onFailed(Throwable throwable) {
            }

            @Override
            public void onInternetFailed() {
            }

            @Override
            public void onSuccess(Object response) {
                handleSuccess((List<FollowingResponse>) response);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                FollowingListActivity.this.logoutToLogin();
            }
        };
        // No handle to the request is kept, so nothing here can cancel it.
        manager.getFollowingOther(userId,callback);
    }

    /**
     * Fetches the list for the current user through the same callback shape as loadOtherFollowing.
     */
    private final void loadFollowing() {
        WebAPIManager manager = WebAPIManager.Companion.newInstance();
        RemoteCallback callback = new RemoteCallback() {

            public void handleSuccess(List<FollowingResponse> response) {
                FollowingAdapter adapter = FollowingListActivity.getFollowingAdapter(FollowingListActivity.this);

                adapter.setItems(response);
            }

            @Override
            public void onEmptyResponse() {
            }

            @Override
            public void onFailed(Throwable throwable) {
            }

            @Override
            public void onInternetFailed() {
            }

            @Override
            public void onSuccess(Object response) {
                handleSuccess((List<FollowingResponse>) response);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                FollowingListActivity.this.logoutToLogin();
            }
        };
        manager.getFollowing(callback);
    }

    @Override
    public void onIndexChanged(int resId) {
    }

    @Override
    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_following_list);
        // Both extras are read only when "PROFILE_TYPE" is present. Otherwise the field defaults
        // stay.
        if(this.getIntent() != null && this.getIntent().hasExtra("PROFILE_TYPE")) {
            this.profileType = this.getIntent().getStringExtra("PROFILE_TYPE");
            this.userId = this.getIntent().getStringExtra("user_id");
        }

        this.setupViews();
    }

    @Override
    public void onItemClick(View view, int position, FollowingResponse data) {
        ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();

        // Reads the id from the stored profile to tell the current user apart from others.
        int myId = profile.getId();

        // user_id arrives as a string and is parsed for the comparison. For example, "42" matching
        // stored id 42 opens the profile in own-profile mode.
        if(myId == Integer.parseInt(data.getUser_id())) {
            ProfileQuestionActivity.Companion.start(this, "PROFILE_TYPE_MY", data.getUser_id());
        } else {
            ProfileQuestionActivity.Companion.start(this, "PROFILE_TYPE_OTHER", data.getUser_id());
        }

    }

    public static final class FollowingListLauncher {

        /**
         * profileType decides which loader setupViews uses. userId is only used for the other-user
         * branch.
         */
        public final void start(Context context, String profileType, String userId) {
            Intent intent = new Intent(context, FollowingListActivity.class);
            intent.putExtra("PROFILE_TYPE", profileType);
            intent.putExtra("user_id", userId);
            context.startActivity(intent);
        }

        private FollowingListLauncher() {
        }

    }
}
