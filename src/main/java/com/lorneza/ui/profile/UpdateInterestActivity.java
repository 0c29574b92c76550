/*
 * Lets a signed-in user change the interests stored on their profile. onCreate builds the toolbar,
 * a two-column grid and its adapter, then fetches the full interest list. When the list arrives,
 * interests whose ids match those in the locally stored profile are pre-selected and handed to the
 * adapter. Taps on grid items flip each item's selected flag, and the done button sends the chosen
 * ids to the server only when at least three are chosen. After a successful save the stored
 * profile gets the adapter's selection and the activity finishes with RESULT_OK; failure paths
 * hide the progress dialog, and an unauthorized reply also logs out.
 */
package com.lorneza.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lorneza.R;
import com.lorneza.adapter.FilterRecyclerView;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.ui.BaseActivity;
import com.lorneza.ui.signupprofile.InterestAdapter;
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
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateInterestActivity extends BaseActivity implements View.OnClickListener,
		ItemClickListener<Interest> {

	/**
	 * Set in setupViews before loadInterests runs; reads through getInterestAdapter throw an
	 * uninitialized-property exception until then.
	 */
	private InterestAdapter interestAdapter;

	public static final Companion Companion = new Companion(null);

	/**
	 * Lazily created map from view id to the View found for it, filled by findCachedView.
	 */
	private HashMap viewCache;

	/**
	 * Static accessor the anonymous network callbacks use to reach the adapter; it throws rather
	 * than returning null when setupViews has not yet run.
	 */
	public static final InterestAdapter getInterestAdapter(UpdateInterestActivity activity) {
		InterestAdapter adapter = activity.interestAdapter;
		if (adapter == null) {
			Intrinsics.throwUninitializedPropertyAccessException("interestAdapter");
		}

		return adapter;
	}

	private final void setupViews() {
		setSupportActionBar((Toolbar) this.findCachedView(R.id.toolbar));

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
		}

		actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(this.getString(R.string.update_interest));
		}

		((AppCompatButton) this.findCachedView(R.id.btnDone)).setOnClickListener(this);
		// Created before the recycler view is configured, because the load started at the end of
		// this method, the click handlers and the save path all read it.
		this.interestAdapter = new InterestAdapter(this);
		FilterRecyclerView recyclerView = (FilterRecyclerView) findCachedView(R.id.rvInterest);
		Intrinsics.checkExpressionValueIsNotNull(recyclerView, "rvInterest");
		// Two columns; the spacing decoration below is also given a span count of 2, so the two
		// values go together.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		((FilterRecyclerView) findCachedView(R.id.rvInterest)).addItemDecoration(new GridSpacingDecoration(2, this.getResources().getDimensionPixelOffset(R.dimen.size_12dp), true));
		recyclerView = (FilterRecyclerView) findCachedView(R.id.rvInterest);
		Intrinsics.checkExpressionValueIsNotNull(recyclerView, "rvInterest");
		InterestAdapter adapter = this.interestAdapter;
		if (adapter == null) {
			Intrinsics.throwUninitializedPropertyAccessException("interestAdapter");
		}

		recyclerView.setAdapter(adapter);
		// Loading starts only after the adapter is attached, so handleInterests can hand it items
		// straight away.
		this.loadInterests();
	}

	private final void loadInterests() {
		DialogUtils.showProgress(this);
		// A fresh WebAPIManager per call; the progress dialog shown above is hidden in every
		// callback, including success through handleInterests.
		WebAPIManager.Companion.newInstance().getInterestList(new RemoteCallback<ArrayList<Interest>>() {
			@Override
			public void onSuccess(ArrayList<Interest> interests) {
				this.handleInterests(interests);
			}

			@Override
			public void onFailed(Throwable throwable) {
				Intrinsics.checkParameterIsNotNull(throwable, "throwable");
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				String message = throwable.getMessage();
				if (message == null) {
					Intrinsics.throwNpe();
				}

				DialogUtils.showError(UpdateInterestActivity.this, message);
			}

			@Override
			public void onInternetFailed() {
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				DialogUtils.showNoInternet(UpdateInterestActivity.this);
			}

			@Override
			public void onEmptyResponse() {
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				DialogUtils.showMessage(UpdateInterestActivity.this, R.string.no_data_available);
			}

			@Override
			public void onUnauthorized(Throwable throwable) {
				Intrinsics.checkParameterIsNotNull(throwable, "throwable");
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				String message = throwable.getMessage();
				if (message == null) {
					Intrinsics.throwNpe();
				}

				DialogUtils.showError(UpdateInterestActivity.this, message);
				// Shows the server message first, then sends the user back to login.
				UpdateInterestActivity.this.logoutToLogin();
			}

			// Marks the interests already saved on the profile as selected.
			private final void handleInterests(ArrayList<Interest> interests) {
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				if (interests != null) {
					// The profile is read once. Each fetched interest is compared by id with every
					// saved interest; a missing profile or interest list marks none. A null fetched
					// entry or a null id throws here.
					ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
					// Example: fetched ids 1, 2, 3 and saved ids 2, 3 leave items 2 and 3 selected
					// and item 1 as it came, since the loop only ever sets true and never clears.
					// An empty fetched list skips both loops and goes straight to setItems.
					int lastIndex = interests.size() - 1;
					if (lastIndex >= 0) {
						int i = 0;

						while (true) {
							// Re-read for every fetched item; a profile with no interest list
							// behaves as an empty one, so nothing is marked.
							List<Interest> profileInterests = profile != null ? profile.getInterest() : null;
							if (profileInterests == null) {
								profileInterests = new ArrayList<>();
							}

							int lastProfileIndex = profileInterests.size() - 1;
							if (lastProfileIndex >= 0) {
								int j = 0;

								while (true) {
									Interest interest = interests.get(i);
									Integer id;
									Boolean matches;
									if (interest != null && (id = interest.getId()) != null) {
										matches = id.equals((profile != null ? profile.getInterest() : null).get(j).getId());
									} else {
										matches = null;
									}

									if (matches == null) {
										Intrinsics.throwNpe();
									}

									if (matches) {
										Interest selected = interests.get(i);
										if (selected == null) {
											Intrinsics.throwNpe();
										}

										selected.setSelected(true);
									}

									if (j == lastProfileIndex) {
										break;
									}

									++j;
								}
							}

							if (i == lastIndex) {
								break;
							}

							++i;
						}
					}

					// Runs even when nothing matched; a null list from the server skips this and
					// leaves the adapter unchanged.
					UpdateInterestActivity.getInterestAdapter(UpdateInterestActivity.this).setItems(interests);
				}
			}
		});
	}

	/**
	 * The selected ids are joined with commas, e.g. 4, 7 and 9 become "4,7,9", and that string is
	 * passed to withInterest as the request body.
	 */
	private final void saveInterests() {
		String interestIds = TextUtils.join(",", this.interestAdapter.getSelectedIds());
		SetInterestRequest request = (new SetInterestRequest()).withInterest(interestIds);
		DialogUtils.showProgress(this);
		WebAPIManager.Companion.newInstance().setInterest(request, new RemoteCallback<GeneralResponse>() {
			@Override
			public void onSuccess(GeneralResponse response) {
				this.handleResponse(response);
			}

			@Override
			public void onFailed(Throwable throwable) {
				Intrinsics.checkParameterIsNotNull(throwable, "throwable");
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				String message = throwable.getMessage();
				if (message == null) {
					Intrinsics.throwNpe();
				}

				DialogUtils.showError(UpdateInterestActivity.this, message);
			}

			@Override
			public void onInternetFailed() {
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				DialogUtils.showNoInternet(UpdateInterestActivity.this);
			}

			@Override
			public void onEmptyResponse() {
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				DialogUtils.showMessage(UpdateInterestActivity.this, R.string.no_data_available);
			}

			@Override
			public void onUnauthorized(Throwable throwable) {
				Intrinsics.checkParameterIsNotNull(throwable, "throwable");
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				String message = throwable.getMessage();
				if (message == null) {
					Intrinsics.throwNpe();
				}

				DialogUtils.showError(UpdateInterestActivity.this, message);
				UpdateInterestActivity.this.logoutToLogin();
			}

			// A null response only hides the progress and keeps the screen open; otherwise the
			// stored profile, when present, takes the adapter's current selection before the
			// activity returns and closes.
			private final void handleResponse(GeneralResponse response) {
				DialogUtils.hideProgress(UpdateInterestActivity.this);
				if (response != null) {
					ProfileResponse profile = PreferenceHelper.Companion.getInstance().getProfile();
					if (profile != null) {
						profile.setInterest(UpdateInterestActivity.getInterestAdapter(UpdateInterestActivity.this).getSelectedInterests());
						PreferenceHelper.Companion.getInstance().saveProfile(profile);
					}

					// RESULT_OK is set even when no stored profile existed to update.
					UpdateInterestActivity.this.setResult(RESULT_OK);
					UpdateInterestActivity.this.finish();
				}
			}
		});
	}

	@Override
	public void onIndexChanged(int index) {
	}

	/**
	 * Both branches flip the flag and redraw the whole list, so a tap toggles selected to
	 * unselected and back. A null item throws before any change.
	 */
	@Override
	public void onItemClick(View view, int position, Interest item) {
		Intrinsics.checkParameterIsNotNull(view, "view");
		if (null == item) {
			Intrinsics.throwNpe();
		}

		InterestAdapter adapter;
		if (!item.isSelected()) {
			item.setSelected(!item.isSelected());
			adapter = this.interestAdapter;
			if (adapter == null) {
				Intrinsics.throwUninitializedPropertyAccessException("interestAdapter");
			}

			adapter.notifyDataSetChanged();
		} else {
			item.setSelected(!item.isSelected());
			adapter = this.interestAdapter;
			if (adapter == null) {
				Intrinsics.throwUninitializedPropertyAccessException("interestAdapter");
			}

			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Returns the cached View for an id, calling findViewById only on a miss. A null lookup is
	 * stored but still counts as a miss next time, since get returns null for it.
	 */
	@Override
	public View findCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap();
		}

		View result = (View) viewCache.get(id);
		if (result == null) {
			result = this.findViewById(id);
			viewCache.put(id, result);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		// A null view gives a null id, and nothing happens.
		Integer viewId = v != null ? v.getId() : null;

		if (viewId != null && viewId == R.id.btnDone) {
			List selectedIds = this.interestAdapter.getSelectedIds();
			// The minimum is three: with two selected the error string is shown and nothing is
			// sent; with three the save starts.
			if (selectedIds.size() >= 3) {
				this.saveInterests();
			} else {
				String message = this.getString(R.string.please_select_interest);
				Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.please_select_interest)");
				DialogUtils.showError(this, message);
			}
		}

	}

	/**
	 * The layout must be set before setupViews, because findViewById returns null until a content
	 * view exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_update_interest);
		this.setupViews();
	}

	/** Kotlin reaches the Companion field only through this: the nested class shares its name. */
	public static Intent start(Context context) {
		return Companion.createIntent(context);
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Builds an explicit intent for this activity with no extras; the RESULT_OK set after
		 * saving reaches a caller only when it starts the activity for a result.
		 */
		public final Intent createIntent(Context context) {
			Intrinsics.checkParameterIsNotNull(context, "context");
			return new Intent(context, UpdateInterestActivity.class);
		}
	}
}
