/*
 * Lists the followers of the current user, or of another user when a "USER_ID" extra is given.
 * Each row can follow or unfollow that user, or open their profile. onCreate reads the extra, then
 * setupViews sets up the toolbar and list and starts loadFollowers. The Retrofit call for the list
 * is kept in a field so onDestroy can cancel it. Both requests report through RemoteCallback,
 * whose onSuccess passes the typed result to handleSuccess. An unauthorized reply shows its
 * message and logs out to login.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.adapter.FilterRecyclerView;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util.DialogUtils;
import com.lorneza.util2.PreferenceHelper;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.request.FollowUnFollowRequest;
import com.lorneza.retrofit.response.GeneralResponse;
import com.lorneza.retrofit.response.UserResponse;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public final class FollowerListActivity extends BaseActivity implements ItemClickListener<UserResponse> {
    /**
     * Shared launcher that passes the user id into the "USER_ID" extra.
     */
    public static final FollowerListActivity.FollowerListLauncher launcher = new FollowerListActivity.FollowerListLauncher();
    private UserFollowerAdapter followerAdapter;
    /**
     * Null or empty means the current user's own followers.
     */
    private String userId;
    /**
     * Kept so onDestroy can cancel a request that is still running.
     */
    private Call<List<UserResponse>> followerCall;
    private HashMap viewCache;

    /**
     * Static accessor the anonymous callbacks use to reach the adapter.
     */
    public static final UserFollowerAdapter getFollowerAdapter(FollowerListActivity activity) {
        return activity.followerAdapter;
    }

    /**
     * Must run after setContentView and after userId is read, because loadFollowers at the end
     * branches on userId.
     */
    private final void setupViews() {
        this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
        ActionBar supportActionBar = this.getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        supportActionBar = this.getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
        }

        supportActionBar = this.getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setTitle(this.getString(R.string.followers));
        }

        // Created before it is attached and before loading starts, so the load callback always
        // finds an adapter.
        this.followerAdapter = new UserFollowerAdapter(this);

        ((FilterRecyclerView)this.findCachedView(R.id.rvFollowerList)).setEmptyMsgHolder((TextView)this.findCachedView(R.id.tvNoData));
        RecyclerView recyclerView = (RecyclerView)this.findCachedView(R.id.rvFollowerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView)this.findCachedView(R.id.rvFollowerList)).addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView = (RecyclerView)this.findCachedView(R.id.rvFollowerList);
        recyclerView.setAdapter(this.followerAdapter);
        this.loadFollowers();
    }

    /**
     * user is the row's UserResponse, and its getUserId value is sent. position is the row index
     * at click time.
     */
    private final void toggleFollow(final UserResponse user, final int position) {
        // The progress dialog opens before the request. Every callback branch of this request
        // hides it again.
        DialogUtils.showProgress(this);
        // The numeric user id is sent as a string.
        FollowUnFollowRequest request = new FollowUnFollowRequest().withUserId(String.valueOf(user.getUserId()));
        // The current follow state, read before the request, decides the request type below.
        Boolean following = user.isFollowing();

        // Type 2 unfollows a followed user, type 1 follows.
        request = request.withType(following.booleanValue()?2:1);
        // A new WebAPIManager is created for each request.
        WebAPIManager webapi = WebAPIManager.Companion.newInstance();
        Call<GeneralResponse> call = webapi.followUnFollow(request);

        call.enqueue(new RemoteCallback() {
            public void handleSuccess(GeneralResponse response) {
                DialogUtils.hideProgress(FollowerListActivity.this);
                Boolean currentFollowing = null;
                if(user != null) {
                    currentFollowing = user.isFollowing();
                }

                // The local flag flips only after the server confirms. For example, a followed
                // user (true) becomes false, and the row at the captured position is redrawn
                // without reloading the list.
                user.setFollowing(Boolean.valueOf(!currentFollowing.booleanValue()));
                FollowerListActivity.getFollowerAdapter(FollowerListActivity.this).updateItem(position,user);
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.hideProgress(FollowerListActivity.this);
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.hideProgress(FollowerListActivity.this);
                DialogUtils.showNoInternet(FollowerListActivity.this);
            }

            @Override
            public void onSuccess(Object response) {
                handleSuccess((GeneralResponse) response);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.hideProgress(FollowerListActivity.this);
                DialogUtils.showMessage(FollowerListActivity.this, String.valueOf(throwable.getMessage()));
                // The message is shown first, then logoutToLogin sends the user back to the login
                // screen.
                FollowerListActivity.this.logoutToLogin();
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.hideProgress(FollowerListActivity.this);
                DialogUtils.showMessage(FollowerListActivity.this, String.valueOf(throwable.getMessage()));
            }
        });
    }

    private final void loadFollowers() {
        // TextUtils.isEmpty treats null and "" alike, so a missing extra also loads the current
        // user's own followers.
        if(!TextUtils.isEmpty(this.userId)) {
            WebAPIManager webapi = WebAPIManager.Companion.newInstance();

            this.followerCall = webapi.getOtherFollower(this.userId);
        } else {
            WebAPIManager webapi = WebAPIManager.Companion.newInstance();
            this.followerCall = webapi.getFollower();
        }

        Call<List<UserResponse>> call = this.followerCall;

        // Unlike the toggle, this load shows no progress dialog. An empty reply shows the no-data
        // message instead.
        call.enqueue(new RemoteCallback() {
            public void handleSuccess(List<UserResponse> response) {
                UserFollowerAdapter adapter = FollowerListActivity.getFollowerAdapter(FollowerListActivity.this);

                // setItems replaces the adapter's rows with the fetched list.
                adapter.setItems(response);
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.showMessage(FollowerListActivity.this, R.string.no_data_available);
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.showNoInternet(FollowerListActivity.this);
            }

            @Override
            public void onSuccess(Object response) {
                handleSuccess((List<UserResponse>) response);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.showMessage(FollowerListActivity.this, String.valueOf(throwable.getMessage()));
                FollowerListActivity.this.logoutToLogin();
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.showMessage(FollowerListActivity.this, String.valueOf(throwable.getMessage()));
            }
        });
    }

    @Override
    public void onIndexChanged(int resId) {
        FilterRecyclerView recyclerView = (FilterRecyclerView)this.findCachedView(R.id.rvFollowerList);
        String message = this.getString(resId);
        recyclerView.showEmptyMessage(message);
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
        this.setContentView(R.layout.activity_follower_list);
        if(this.getIntent() != null) {
            // getStringExtra gives null when the extra is absent, which selects the own-followers
            // request.
            this.userId = this.getIntent().getStringExtra("USER_ID");
        }

        this.setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a follower request that is still running once the screen is gone.
        if(this.followerCall != null) {
            this.followerCall.cancel();
        }

    }

    @Override
    public void onItemClick(View view, int position, UserResponse data) {
        // A click on the toggle view follows or unfollows. Any other click in the row opens that
        // user's profile.
        if(view.getId() == R.id.toggleFollowAndUnfollow) {
            this.toggleFollow(data, position);
        } else {
            PreferenceHelper preferenceHelper = PreferenceHelper.Companion.getInstance();
            // The stored profile id is compared with the row's user id. A match opens the profile
            // in own-profile mode.
            int myId = preferenceHelper.getProfile().getId();

            if(myId == data.getUserId()) {
                ProfileQuestionActivity.Companion.start(this, "PROFILE_TYPE_MY", String.valueOf(data.getUserId()));
            } else {
                ProfileQuestionActivity.Companion.start(this, "PROFILE_TYPE_OTHER", String.valueOf(data.getUserId()));
            }
        }

    }

    public static final class FollowerListLauncher {

        private FollowerListLauncher() {
        }

        /**
         * id may be null to list the current user's followers.
         */
        public final void start(Context context, String id) {
            Intent intent = new Intent(context, FollowerListActivity.class);
            intent.putExtra("USER_ID", id);
            context.startActivity(intent);
        }

    }
}
