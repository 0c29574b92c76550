/*
 * Shows a paged feed of questions fetched from the web API for the stored profile, with
 * pull-to-refresh, scroll-driven loading of later pages and playback of the visible row through
 * FeedAdapter. onViewCreated builds the list and scroll listener in initViews, resets to page 1
 * and starts the first loadQuestions call; after that, refreshes and scrolls near the end trigger
 * further calls. The fields pageNo, hasMore, loading and pageFailed are shared between the scroll
 * listener and the request callbacks, which update them and then refresh the empty-text view. Row
 * clicks open profile, detail, interest or edit screens, or delete a question after a confirmation
 * dialog and a second API call. Views found by id are kept in a map that is emptied when the view
 * hierarchy is destroyed.
 */
package com.lorneza.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorneza.R;
import com.lorneza.adapter.FilterRecyclerView;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.ui.BaseFragment;
import com.lorneza.ui.askquestion.AskQuestionActivity;
import com.lorneza.ui.interest.InterestWiseQuestionListActivity;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util.DialogCallback;
import com.lorneza.util.DialogExtensionsKt;
import com.lorneza.util2.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FeedListFragment2 extends BaseFragment implements ItemClickListener<AllQuestionResponse> {
    /**
     * Shared entry point whose create() returns a new fragment with the default field values, so
     * each instance starts at page 1 with hasMore true.
     */
    public static final Factory FACTORY = new Factory(null);
    private AppCompatTextView noDataView;
    private FilterRecyclerView recyclerView;
    /**
     * Created in initViews; the scroll listener, every request callback and onPause read it
     * through getAdapter, so they depend on initViews having run first.
     */
    public FeedAdapter adapter;
    /**
     * True while a page request is in flight; the scroll listener checks it so only one next-page
     * request runs at a time.
     */
    private boolean loading;
    // Set when a next-page request fails: only the user's next scroll, not the layout that
    // removing the loading row causes, asks for that page again.
    private boolean pageFailed;
    private final String tag = "FeedListFragment";
    /**
     * Cleared when a page comes back with fewer than ten items or the server answers with an empty
     * response; while false, scrolling requests nothing.
     */
    private boolean hasMore = true;
    /**
     * The next page to request. It starts at 1, is reset to 1 by a refresh or a new view, and
     * advances only after a full page of ten items.
     */
    private int pageNo = 1;
    /**
     * Maps a view id to the View found under the current root view; filled lazily by
     * findCachedView and emptied in onDestroyView.
     */
    private HashMap viewCache;

    /**
     * Wires the list to a vertical layout manager and the adapter, then attaches pull-to-refresh
     * and the scroll listener that drives playback and paging.
     */
    private final void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        noDataView = view.findViewById(R.id.tvNoData);
        adapter = new FeedAdapter(this, getContext(), getChildFragmentManager());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        if (recyclerView != null) recyclerView.setLayoutManager(layoutManager);
        if (recyclerView != null) recyclerView.setAdapter(adapter);
        if (recyclerView != null) {
            // Posted so the scroll to the top happens after the list has been attached and laid
            // out, not before.
            recyclerView.post(new Runnable() {
                @Override
                public final void run() {
                    FilterRecyclerView view = FeedListFragment2.this.getRecyclerView();
                    if (view != null) {
                        view.scrollToPosition(0);
                    }

                }
            });
        }

        // Looked up through the view cache, which needs getView(); this works because initViews
        // runs from onViewCreated. A layout without this view ends in a NullPointerException.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.findCachedView(com.lorneza.R.id.pullToRefresh);
        if (refreshLayout == null) {
            Intrinsics.throwNpe();
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page is reset and the list emptied before fetching, so the answer for page 1
                // replaces the feed instead of being appended to it.
                setPageNo(1);
                getAdapter().clearItems();
                fetchQuestions(FeedListFragment2.this);
            }
        });
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
                super.onScrollStateChanged(recyclerView, newState);
                // Playback is chosen only when scrolling settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int firstItemVisible = layoutManager.findFirstVisibleItemPosition();

                    // A fully visible row takes priority for playback.
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                        Log.v(getTagName(), "scrollListener: onScrollStateChanged findLastVisibleItemPosition 2 " + layoutManager.findFirstCompletelyVisibleItemPosition());
                        getAdapter().playVisibleItem(recyclerView, layoutManager.findFirstCompletelyVisibleItemPosition());
                    } else {
                        // With no row fully on screen, a row plays only if it is the single
                        // visible one; if rows 4 and 5 are both partly visible, nothing starts.
                        if (firstItemVisible == lastVisibleItem) {
                            getAdapter().playVisibleItem(recyclerView, firstItemVisible);
                        }
                        Log.v(getTagName(), "scrollListener: onScrollStateChanged: totalItemCount : " + totalItemCount + ", lastVisibleItem " + lastVisibleItem + ", firstVisibleItem " + firstItemVisible);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Playback stops as soon as the playing row is no longer the first visible row, so
                // a row that scrolls away does not keep playing.
                if (getAdapter().getPlayingPosition() != layoutManager.findFirstVisibleItemPosition()) {
                    getAdapter().stopCurrentPlaying();
                }

                // A layout pass reports dy == 0, a user's scroll does not.
                if (getHasMore() && !getLoading() && (dy != 0 || !pageFailed)) {
                    // Fires once the last visible row is within three of the end: with 20 items
                    // and row 17 the last visible, 20 <= 17 + 3 holds and the next page is
                    // requested.
                    if (totalItemCount <= lastVisibleItem + 3) {
                        // Page 1 is loaded by onViewCreated or a refresh, so scrolling only
                        // fetches later pages; pageNo passes 1 only after a full first page.
                        if (getPageNo() > 1) {
                            getAdapter().addLoadingItem();
                            if (getAdapter() != null) {
                                getAdapter().notifyDataSetChanged();
                            }
                            // The flag is set before the request so later onScrolled calls do not
                            // start duplicate fetches. Each answer but an unauthorized one clears it.
                            setLoading(true);
                            pageFailed = false;
                            fetchQuestions(FeedListFragment2.this);
                        }
                    }
                }
            }
        };
        if (recyclerView != null) recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Requests page pageNo for the stored profile id and routes each outcome to one of the
     * callbacks below; every outcome hides the loading dialog and stops the refresh spinner.
     */
    private final void loadQuestions() {
        Log.v("MyQuestionListFragment", "getQuestions - pageNo :" + this.pageNo);
        WebAPIManager.Companion.newInstance().getQuestionList(String.valueOf(PreferenceHelper.Companion.getInstance().getProfile().getId()), this.pageNo, new RemoteCallback() {
            // Stops the spinner and removes the loading row before appending, so the new rows
            // follow the old ones directly.
            public void handleQuestions(List data) {
                if (findCachedView(com.lorneza.R.id.pullToRefresh) != null)
                    ((SwipeRefreshLayout) findCachedView(com.lorneza.R.id.pullToRefresh)).setRefreshing(false);
                getAdapter().removeLoadingItem();
                setLoading(false);
                pageFailed = false;
                if (data == null) {
                    Intrinsics.throwNpe();
                }
                if (!data.isEmpty()) {
                    getAdapter().addItems((ArrayList) data);
                }

                // Checked before pageNo advances, so it means the page just loaded was the first;
                // the 500 ms delay gives the new rows time to be laid out before row 0 plays.
                if (getPageNo() == 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FilterRecyclerView recyclerView = getRecyclerView();
                            if (recyclerView != null) {
                                getAdapter().playVisibleItem(recyclerView, 0);
                            }
                        }
                    }, 500);
                }

                // Ten items is taken as a full page: 10 items moves from page 2 to page 3 with
                // hasMore kept true, while 7 items marks the end. A last page of exactly ten leads
                // to one more request, whose empty response then clears hasMore.
                if (data.size() == 10) {
                    setHasMore(true);
                    setPageNo(getPageNo() + 1);
                } else {
                    setHasMore(false);
                }

                refreshEmptyView(FeedListFragment2.this);
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
            }


            @Override
            public void onSuccess(Object data) {
                handleQuestions((List) data);
            }

            @Override
            public void onFailed(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                if (findCachedView(com.lorneza.R.id.pullToRefresh) != null) {
                    ((SwipeRefreshLayout) findCachedView(com.lorneza.R.id.pullToRefresh)).setRefreshing(false);
                }
                String message = throwable.getMessage();
                if (message == null) {
                    Intrinsics.throwNpe();
                }
                getAdapter().removeLoadingItem();
                setLoading(false);
                // pageNo is not advanced on failure, so the retry that the next user scroll
                // triggers asks for the same page again.
                pageFailed = true;
                DialogExtensionsKt.showToast(FeedListFragment2.this, message);
                refreshEmptyView(FeedListFragment2.this);
            }

            @Override
            public void onEmptyResponse() {
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                if (findCachedView(com.lorneza.R.id.pullToRefresh) != null) {
                    ((SwipeRefreshLayout) findCachedView(com.lorneza.R.id.pullToRefresh)).setRefreshing(false);
                }

                DialogExtensionsKt.showToast(FeedListFragment2.this, R.string.no_data_available);
                getAdapter().removeLoadingItem();
                setLoading(false);
                // An empty answer for page 1 empties the list; on later pages the rows already
                // shown are kept and only paging stops.
                if (getPageNo() == 1) {
                    getAdapter().setItems(new ArrayList());
                }

                setHasMore(false);
                refreshEmptyView(FeedListFragment2.this);
            }

            @Override
            public void onInternetFailed() {
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                if (findCachedView(com.lorneza.R.id.pullToRefresh) != null) {
                    ((SwipeRefreshLayout) findCachedView(com.lorneza.R.id.pullToRefresh)).setRefreshing(false);
                }

                getAdapter().removeLoadingItem();
                setLoading(false);
                pageFailed = true;
                DialogExtensionsKt.showNoInternetMessage(FeedListFragment2.this);
                refreshEmptyView(FeedListFragment2.this);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                if (findCachedView(com.lorneza.R.id.pullToRefresh) != null) {
                    ((SwipeRefreshLayout) findCachedView(com.lorneza.R.id.pullToRefresh)).setRefreshing(false);
                }

                String message = throwable.getMessage();
                if (message == null) {
                    Intrinsics.throwNpe();
                }
                DialogExtensionsKt.showToast(FeedListFragment2.this, message);
                refreshEmptyView(FeedListFragment2.this);
                logoutAndRedirect();
            }
        });
    }

    /**
     * Shows the no-data text in white when the adapter holds no items and hides it otherwise; the
     * text is set only while the fragment is attached to a context.
     */
    private final void updateEmptyView() {
        if (this.adapter.getItemList().size() == 0) {
            AppCompatTextView emptyView = this.noDataView;
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }

            if (this.getContext() != null && this.isAdded()) {
                emptyView = this.noDataView;
                if (emptyView != null) {
                    Context context = this.getContext();
                    emptyView.setText(context != null ? context.getString(R.string.no_data_available) : null);
                }
            }

            emptyView = this.noDataView;
            Context context = this.getContext();
            if (emptyView != null && context != null) {
                emptyView.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else {
            AppCompatTextView emptyView = this.noDataView;
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }

    }

    public final void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * Asks the user to confirm an edit; on yes it opens AskQuestionActivity with an edit intent
     * built from the question, and on no it only closes the dialog.
     */
    private final void showEditDialog(final int position, final AllQuestionResponse question) {
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "this!!.context!!");
        String message = this.getString(R.string.want_to_edit_info);
        Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.want_to_edit_info)");
        String positiveText = this.getString(R.string.yes);
        Intrinsics.checkExpressionValueIsNotNull(positiveText, "getString(R.string.yes)");
        String negativeText = this.getString(R.string.no);
        Intrinsics.checkExpressionValueIsNotNull(negativeText, "getString(R.string.no)");
        DialogCallback callback = new DialogCallback() {

            @Override
            public void onPositiveClick() {
                DialogExtensionsKt.dismissConfirmationDialog(FeedListFragment2.this);
                FeedListFragment2 fragment = FeedListFragment2.this;
                Intent intent;
                if (question != null) {
                    AskQuestionActivity.Companion launcher = AskQuestionActivity.Companion;
                    Context requiredContext = FeedListFragment2.this.requireContext();
                    Intrinsics.checkExpressionValueIsNotNull(requiredContext, "requireContext()");
                    intent = launcher.createEditIntent(requiredContext, question);
                } else {
                    intent = null;
                }

                fragment.startActivity(intent);
            }

            @Override
            public void onNegativeClick() {
                DialogExtensionsKt.dismissConfirmationDialog(FeedListFragment2.this);
            }
        };
        DialogExtensionsKt.showConfirmationDialog(this, context, message, positiveText, negativeText, callback);
    }

    /**
     * Asks the user to confirm a deletion; on yes it passes the same row position and question to
     * deleteQuestion, and on no it only closes the dialog.
     */
    private final void confirmDelete(final int position, final AllQuestionResponse question) {
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "this!!.context!!");
        String message = this.getString(R.string.delete_question_message);
        Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.delete_question_message)");
        String positiveText = this.getString(R.string.yes);
        Intrinsics.checkExpressionValueIsNotNull(positiveText, "getString(R.string.yes)");
        String negativeText = this.getString(R.string.no);
        Intrinsics.checkExpressionValueIsNotNull(negativeText, "getString(R.string.no)");
        DialogCallback callback = new DialogCallback() {

            @Override
            public void onPositiveClick() {
                DialogExtensionsKt.dismissConfirmationDialog(FeedListFragment2.this);
                deleteQuestion(position, question);
            }

            @Override
            public void onNegativeClick() {
                DialogExtensionsKt.dismissConfirmationDialog(FeedListFragment2.this);
            }
        };
        DialogExtensionsKt.showConfirmationDialog(this, context, message, positiveText, negativeText, callback);
    }

    /**
     * Sends a delete request for the question's id behind a loading dialog. Only a successful
     * answer changes the list, by removing the row at the position given here; the other outcomes
     * hide the dialog and at most show a message.
     */
    public final void deleteQuestion(final int position, AllQuestionResponse question) {
        DialogExtensionsKt.showLoading(this);
        WebAPIManager.Companion.newInstance().deleteQuestion(String.valueOf(question.getId()), new RemoteCallback() {


            public void handleDeleteResponse(com.google.gson.JsonObject object) {
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                getAdapter().removeItem(position);
            }


            @Override
            public void onSuccess(Object data) {
                handleDeleteResponse((com.google.gson.JsonObject) data);
            }

            @Override
            public void onFailed(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                DialogExtensionsKt.showToast(FeedListFragment2.this, String.valueOf(throwable.getMessage()));
            }

            @Override
            public void onEmptyResponse() {
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
            }

            @Override
            public void onInternetFailed() {
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                DialogExtensionsKt.showNoInternetMessage(FeedListFragment2.this);
            }

            @Override
            public void onUnauthorized(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(FeedListFragment2.this);
                DialogExtensionsKt.showToast(FeedListFragment2.this, String.valueOf(throwable.getMessage()));
                logoutAndRedirect();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position, AllQuestionResponse data) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intent intent;
        Context context;
        ProfileQuestionActivity.Companion profileLauncher;
        if (view.getId() == R.id.ivProfilePic || view.getId() == R.id.tvUserName) {
            // A question owned by the stored profile opens the profile as PROFILE_TYPE_MY; any
            // other owner opens it as PROFILE_TYPE_OTHER, both with the owner's id as a string.
            if (PreferenceHelper.Companion.getInstance().getProfile().getId() == data.getUserId()) {
                profileLauncher = ProfileQuestionActivity.Companion;
                context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                profileLauncher.start(context, "PROFILE_TYPE_MY", String.valueOf(data.getUserId()));
            } else {
                profileLauncher = ProfileQuestionActivity.Companion;
                context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                profileLauncher.start(context, "PROFILE_TYPE_OTHER", String.valueOf(data.getUserId()));
            }
        } else if (view.getId() == R.id.llAnswer) {
            QuestionDetailActivity.Companion detailFactory = QuestionDetailActivity.Companion;
            FragmentActivity activity = this.requireActivity();
            Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
            Context activityContext = activity;
            if (data == null) {
                Intrinsics.throwNpe();
            }

            intent = detailFactory.createIntent(activityContext, String.valueOf(data.getId()));
            this.startActivity(intent);
        } else if (view.getId() == R.id.ivEdit) {
            this.showEditDialog(position, data);
        } else if (view.getId() == R.id.ivDelete) {
            this.confirmDelete(position, data);
        } else if (view.getId() == R.id.chipGroupInterest) {
            // Passes the question's selected interest id, or null when the clicked row has no
            // question attached.
            InterestWiseQuestionListActivity.Companion interestFactory = InterestWiseQuestionListActivity.Companion;
            Context requiredContext = this.requireContext();
            Intrinsics.checkExpressionValueIsNotNull(requiredContext, "requireContext()");
            intent = interestFactory.createIntent(requiredContext, data != null ? data.getSelectedInterestId() : null);
            this.startActivity(intent);
        }

    }

    @Override
    public void onIndexChanged(int position) {
        // Not need to handle
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_feed_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    /**
     * Stopping, pausing and releasing the current player when the fragment leaves the foreground
     * keeps playback from running off screen and frees the player.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Memory Management
        getAdapter().stopCurrentPlaying();
        getAdapter().pauseCurrent();
        getAdapter().releaseCurrent();


    }

    /**
     * The adapter must exist before clearItems, so initViews runs first; then the list is emptied,
     * the loading dialog shown and page 1 requested.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.initViews(view);
        // The fragment object can outlive its view, so the page counter is reset here rather than
        // only at construction.
        this.pageNo = 1;
        this.adapter.clearItems();
        DialogExtensionsKt.showLoading(this);
        this.loadQuestions();
    }

    /**
     * Returns null when there is no root view. A null lookup result is stored in the map but still
     * counts as a miss, so the id is searched again on the next call.
     */
    @Override
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cachedView = (View) this.viewCache.get(viewId);
        if (cachedView == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            cachedView = rootView.findViewById(viewId);
            this.viewCache.put(viewId, cachedView);
        }

        return cachedView;
    }

    @Override
    public void clearViewCache() {
        // Emptied when the view is destroyed so a later view hierarchy never gets Views from the
        // old one.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public final FeedAdapter getAdapter() {
        return this.adapter;
    }

    public final boolean getLoading() {
        return this.loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final String getTagName() {
        return tag;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public final int getPageNo() {
        return this.pageNo;
    }

    public final FilterRecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Lets the anonymous listeners start a request through the fragment instance they were given,
     * which calls the private loadQuestions.
     */
    public static final void fetchQuestions(FeedListFragment2 fragment) {
        fragment.loadQuestions();
    }

    /**
     * Same pattern as fetchQuestions, giving the listeners and callbacks a way to reach the
     * private updateEmptyView.
     */
    public static final void refreshEmptyView(FeedListFragment2 fragment) {
        fragment.updateEmptyView();
    }


    /**
     * Holds only the create() call; the constructor taking a marker just delegates to the private
     * one.
     */
    public static final class Factory {

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final FeedListFragment2 create() {
            return new FeedListFragment2();
        }
    }
}
