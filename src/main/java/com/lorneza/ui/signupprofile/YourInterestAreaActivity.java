/*
 * Runs the signup step where the user picks interests: onCreate sets up a two-column grid backed
 * by InterestAdapter and fetches the list from the server. Each tap flips that interest's selected
 * flag and rebinds its cell. The Next button checks that at least three are chosen, then sends
 * their ids, stores the chosen interests in the saved profile and opens the profile picture
 * screen. Every network callback hides the progress dialog shown before its call, and an
 * unauthorized reply logs the user out.
 */
package com.lorneza.ui.signupprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.lorneza.R;
import com.lorneza.adapter.FilterRecyclerView;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.ui.BaseActivity;
import com.lorneza.util.DialogUtils;
import com.lorneza.util2.GridSpacingDecoration;
import com.lorneza.util2.PreferenceHelper;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.request.SetInterestRequest;
import com.lorneza.retrofit.response.GeneralResponse;
import com.lorneza.retrofit.response.Interest;
import com.lorneza.retrofit.response.ProfileResponse;

import java.util.ArrayList;
import java.util.HashMap;

public final class YourInterestAreaActivity extends BaseActivity implements View.OnClickListener,
        ItemClickListener<Interest> {
    /**
     * Single shared launcher whose private constructor keeps it the only instance; start opens
     * this screen from any context.
     */
    public static final Starter starter = new Starter();
    private static String TAG = YourInterestAreaActivity.class.getSimpleName();
    private InterestAdapter adapter;
    /**
     * Id-to-view map used by findCachedViewById and created on its first call.
     */
    private HashMap<Integer, View> viewCache;

    public static final class Starter {
        private Starter() {}

        public final void start(Context context) {
            context.startActivity(new Intent(context, YourInterestAreaActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_interest_area);
        initViews();
    }

    private final void initViews() {
        // The adapter is created before the recycler is configured, so setAdapter and the
        // callbacks in loadInterests find it non-null.
        adapter = new InterestAdapter(this);

        FilterRecyclerView rvInterest = (FilterRecyclerView) findCachedViewById(R.id.rvInterest);
        AppCompatTextView tvNoData = (AppCompatTextView) findCachedViewById(R.id.tvNoData);
        rvInterest.setEmptyMsgHolder(tvNoData);
        rvInterest.setLayoutManager(new GridLayoutManager(this, 2));
        // Passes the same column count, 2, as the layout manager, with the size_8dp dimension as a
        // pixel offset.
        rvInterest.addItemDecoration(
                new GridSpacingDecoration(
                        2,
                        getResources().getDimensionPixelOffset(R.dimen.size_8dp),
                        true
                )
        );
        rvInterest.setAdapter(adapter);

        ((AppCompatButton) findCachedViewById(R.id.btnNext)).setOnClickListener(this);

        loadInterests();
    }

    private final boolean validateSelection() {
        // Counts the adapter's selected ids; with only two selected, the error dialog shows and
        // onClick does not save.
        if (adapter.getSelectedIds().size() < 3) {
            DialogUtils.showError(this, getString(R.string.please_select_interest));
            return false;
        }

        return true;
    }

    private final void loadInterests() {
        DialogUtils.showProgress(this);
        // The list arrives in onSuccess as an untyped Object and is cast to a list of interests
        // before being handed to the adapter.
        WebAPIManager.Companion.newInstance().getInterestList(new RemoteCallback() {
            public void onInterestsLoaded(ArrayList<Interest> interests) {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                if (interests != null) {
                    // Replaces the adapter's items; a null list leaves the grid as it was.
                    getAdapter().setItems(interests);
                }
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                DialogUtils.showMessage(YourInterestAreaActivity.this, R.string.no_data_available);
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                String message = throwable.getMessage();
                if (message == null) {
                    throw new NullPointerException();
                }
                DialogUtils.showError(YourInterestAreaActivity.this, message);
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                DialogUtils.showNoInternet(YourInterestAreaActivity.this);
            }

            @Override
            public void onSuccess(Object response) {
                onInterestsLoaded((ArrayList<Interest>) response);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                String message = throwable.getMessage();
                if (message == null) {
                    throw new NullPointerException();
                }
                DialogUtils.showMessage(YourInterestAreaActivity.this, message);
                logoutToLogin();
            }
        });
    }

    private final void saveInterests() {
        // Joins the ids with commas and no spaces, so ids 4, 9 and 12 become "4,9,12".
        String interestIds = TextUtils.join(",", adapter.getSelectedIds());
        SetInterestRequest request = new SetInterestRequest()
                .withInterest(interestIds);
        DialogUtils.showProgress(this);
        WebAPIManager.Companion.newInstance().setInterest(request, new RemoteCallback() {
            public void onSaved(GeneralResponse generalResponse) {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                // A null reply leaves the user on this screen, with the progress dialog already
                // hidden.
                if (generalResponse != null) {
                    ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
                    if (profile != null) {
                        // Stores the selected Interest objects, not only their ids, in the saved
                        // profile; when no profile is saved this step is skipped, but the next
                        // screen still opens.
                        profile.setInterest(getAdapter().getSelectedInterests());
                        PreferenceHelper.Companion.getInstance().saveProfile(profile);
                    }
                    SetupProfilePicActivity.starter.start(YourInterestAreaActivity.this, "0");
                }
            }

            @Override
            public void onEmptyResponse() {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                DialogUtils.showMessage(YourInterestAreaActivity.this, R.string.no_data_available);
            }

            @Override
            public void onFailed(Throwable throwable) {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                String message = throwable.getMessage();
                if (message == null) {
                    throw new NullPointerException();
                }
                DialogUtils.showError(YourInterestAreaActivity.this, message);
            }

            @Override
            public void onInternetFailed() {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                DialogUtils.showNoInternet(YourInterestAreaActivity.this);
            }

            @Override
            public void onSuccess(Object response) {
                // The save reply is cast to GeneralResponse, and its contents are read no further
                // than the null check in onSaved.
                onSaved((GeneralResponse) response);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                DialogUtils.hideProgress(YourInterestAreaActivity.this);
                String message = throwable.getMessage();
                if (message == null) {
                    throw new NullPointerException();
                }
                DialogUtils.showMessage(YourInterestAreaActivity.this, message);
                logoutToLogin();
            }
        });
    }

    public final InterestAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onIndexChanged(int messageRes) {
        ((FilterRecyclerView) findCachedViewById(R.id.rvInterest)).showEmptyMessage(getString(messageRes));
    }

    @Override
    public void onItemClick(View view, int position, Interest interest) {
        // Either branch inverts the selected flag on the tapped item and rebinds that position, so
        // a tap on a selected interest clears it and a tap on an unselected one marks it.
        if (!interest.isSelected()) {
            interest.setSelected(!interest.isSelected());
            if (adapter == null) return;
            adapter.updateItem(position, interest);
        } else {
            interest.setSelected(!interest.isSelected());
            if (adapter == null) return;
            adapter.updateItem(position, interest);
        }
    }

    // Looks up views by id once and keeps them for later calls.
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A lookup that finds no view stores null, so later calls for that id try findViewById
        // again.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Saving runs only for the Next button and only after validateSelection passes; otherwise
        // validateSelection has already shown its own error.
        if (v != null && v.getId() == R.id.btnNext && validateSelection()) {
            saveInterests();
        }
    }
}
