/*
 * Shows the user's notifications as a list loaded from the server ten at a time, and opens a
 * matching screen when one is tapped. onViewCreated builds the adapter and a scroll listener.
 * onResume empties the list, sets page to 1 and calls loadNotifications, and the listener calls it
 * again through loadNextPage when the last rows come into view. The fields page, loading and
 * pageFailed are shared by the listener and the request callbacks: the callbacks advance page, end
 * paging with -1 and clear loading. Views are found through findCachedView, whose cache
 * onDestroyView empties.
 */
package com.lorneza.ui.notification;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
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
import com.lorneza.retrofit.response.NotificationListResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.service.UpdateNotificationIntentService;
import com.lorneza.ui.BaseFragment;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.ui.profile.ProfileQuestionActivity;
import com.lorneza.util.DialogExtensionsKt;
import com.lorneza.util2.Const;
import com.lorneza.util2.PreferenceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NotificationFragment extends BaseFragment implements ItemClickListener<NotificationListResponse> {
    public static final Companion companion = new Companion();
    /**
     * Maps a view id to the view found for it; the map is created on the first lookup and emptied
     * when the view is destroyed.
     */
    private HashMap viewCache ;
    // -1 means there are no more pages to load
    private int page = 1;
    /**
     * Created in setupRecyclerView; reading it through getAdapter before then throws.
     */
    @NotNull
    public NotificationAdapter adapter;
    /**
     * Set when the scroll listener requests a page and reset when the page's answer arrives. While it is
     * set, further scrolling starts no new request.
     */
    private boolean loading;
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that removing
     * the loading row causes, asks for that page again.
     */
    private boolean pageFailed;

    /**
     * Builds the adapter with this fragment as the click listener, a vertical linear layout with
     * dividers, and the paging scroll listener. The list is reached through findCachedView, which
     * goes through getView, so this must run once the fragment's view exists, as it does from
     * onViewCreated.
     */
    private final void setupRecyclerView(View view) {

        this.adapter = new NotificationAdapter(this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        ((FilterRecyclerView) findCachedView(R.id.recyclerView))
                .setLayoutManager(layoutManager);
        ((FilterRecyclerView) findCachedView(R.id.recyclerView))
                .addItemDecoration(
                        new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            // Only passes the state change on; paging is driven by onScrolled alone.
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                // findLastVisibleItemPosition returns -1 when no row is visible, so the end test
                // then becomes totalItemCount <= 2.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                Log.v("NotificationFragment", "onScrolledonScrolled: totalItemCount : " + totalItemCount + ", lastVisibleItem " + lastVisibleItem);
                // This fires within 3 rows of the end. For example, with 20 items and row 17 last
                // visible, 20 <= 20 loads the next page. Page 1 comes from onResume, so scrolling
                // only fetches from page 2. Page -1 fails the page > 1 test and stops requests. A
                // layout pass reports dy 0, so after a failed page only a real scroll asks again.
                if (!NotificationFragment.this.isLoading() && totalItemCount <= lastVisibleItem + 3 && NotificationFragment.this.getPage() > 1
                        && (dy != 0 || !NotificationFragment.this.pageFailed)) {
                    Log.v("NotificationFragment", "onScrolled : loading");
                    // Adds a null item, which the adapter shows as the progress row until the
                    // page's answer removes it.
                    NotificationFragment.this.getAdapter().addLoadingItem();
                    if (NotificationFragment.this.getAdapter() != null) {
                        NotificationFragment.this.getAdapter().notifyDataSetChanged();
                    }
                    // Set before the request starts, so scroll events that arrive before its
                    // answer fail the isLoading test and add no second loading row.
                    NotificationFragment.this.setLoading(true);
                    // Cleared because a new attempt is under way; a failing callback sets it
                    // again.
                    NotificationFragment.this.pageFailed = false;
                    loadNextPage(NotificationFragment.this);
                }

            }
        };
        ((FilterRecyclerView) findCachedView(R.id.recyclerView))
                .setAdapter(this.adapter);
        ((FilterRecyclerView) findCachedView(R.id.recyclerView))
                .addOnScrollListener(onScrollListener);
    }

    /**
     * Lets the scroll listener start the request; it fetches whatever page the field holds, which
     * the listener has already checked is above 1.
     */
    public static final void loadNextPage(NotificationFragment fragment) {
        fragment.loadNotifications();
    }

    /**
     * Requests the notifications of the current page number; every change to the list, page and
     * flags happens in the callbacks below, none here.
     */
    private final void loadNotifications() {
        // -1 marks the end of paging, so no request is sent.
        if (this.page == -1) return;
        // Every callback hides the dialog opened in onResume; all but onUnauthorized, which logs
        // out, clear the progress row and the loading flag. Only onSuccess changes the list and
        // the page.
        WebAPIManager.Companion.newInstance().getNotificationList(this.page, new RemoteCallback() {
            // Handles a successful list. For example, on page 2 a response of 10 items appends
            // them and sets page 3, a response of 4 items appends them and sets -1, and 0 items
            // only set -1. The loading row is removed before any new rows are appended.
            public void handleNotifications(List response) {
                DialogExtensionsKt.hideLoading(NotificationFragment.this);
                NotificationFragment.this.getAdapter().removeLoadingItem();
                NotificationFragment.this.setLoading(false);
                NotificationFragment.this.pageFailed = false;
                if (response.size() > 0) {
                    // The cast needs the response to be an ArrayList at run time; any other List
                    // type throws ClassCastException.
                    NotificationFragment.this.getAdapter().addItems((ArrayList) response);
                    // a full page has 10 items, so more may follow
                    if (response.size() == 10) {
                        NotificationFragment.this.setPage(NotificationFragment.this.getPage() + 1);
                    } else {
                        NotificationFragment.this.setPage(-1);
                    }
                } else {
                    NotificationFragment.this.setPage(-1);
                }

                // This tests the whole list, not only this response, so an empty later page keeps
                // the earlier rows visible. A view left before the answer has no label to set.
                if (NotificationFragment.this.getView() == null) return;
                if (NotificationFragment.this.getAdapter().getItemList().size() == 0) {
                    ((AppCompatTextView)NotificationFragment.this.findCachedView(R.id.tvNoData))
                            .setText(NotificationFragment.this.getString(R.string.no_data_available));
                    AppCompatTextView tvNoData = (AppCompatTextView)NotificationFragment.this.findCachedView(R.id.tvNoData);
                    Intrinsics.checkExpressionValueIsNotNull(tvNoData, "tvNoData");
                    tvNoData.setVisibility(View.VISIBLE);
                } else {
                    AppCompatTextView tvNoData = (AppCompatTextView)NotificationFragment.this.findCachedView(R.id.tvNoData);
                    Intrinsics.checkExpressionValueIsNotNull(tvNoData, "tvNoData");
                    tvNoData.setVisibility(View.GONE);
                }

            }

            // An empty answer leaves page unchanged, so the next real scroll asks for the same
            // page again.
            public void onEmptyResponse() {
                DialogExtensionsKt.hideLoading(NotificationFragment.this);
                NotificationFragment.this.getAdapter().removeLoadingItem();
                NotificationFragment.this.setLoading(false);
                NotificationFragment.this.pageFailed = true;
                DialogExtensionsKt.showToast(NotificationFragment.this, R.string.no_data_available);
            }

            // Like onEmptyResponse, this keeps page for a retry on the next scroll; String.valueOf
            // shows "null" when the throwable has no message.
            public void onFailed(@NotNull Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(NotificationFragment.this);
                NotificationFragment.this.getAdapter().removeLoadingItem();
                NotificationFragment.this.setLoading(false);
                NotificationFragment.this.pageFailed = true;
                DialogExtensionsKt.showToast(NotificationFragment.this, String.valueOf(throwable.getMessage()));
            }

            // Casts the body to a List for handleNotifications; a body of any other type throws
            // ClassCastException.
            public void onSuccess(Object response) {
                this.handleNotifications((List)response);
            }

            // Keeps page for a retry as the other failure callbacks do, and shows the no-internet
            // message instead of a toast.
            public void onInternetFailed() {
                DialogExtensionsKt.hideLoading(NotificationFragment.this);
                NotificationFragment.this.getAdapter().removeLoadingItem();
                NotificationFragment.this.setLoading(false);
                NotificationFragment.this.pageFailed = true;
                DialogExtensionsKt.showNoInternetMessage(NotificationFragment.this);
            }

            // Shows the throwable's message, or "null" when it has none, before logoutAndRedirect.
            public void onUnauthorized(@NotNull Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(NotificationFragment.this);
                DialogExtensionsKt.showToast(NotificationFragment.this, String.valueOf(throwable.getMessage()));
                NotificationFragment.this.logoutAndRedirect();
            }
        });
    }

    /**
     * Throws UninitializedPropertyAccessException when called before setupRecyclerView has set the
     * adapter, so every callback and the scroll listener rely on the view having been set up
     * first.
     */
    @NotNull
    public final NotificationAdapter getAdapter() {
        if (this.adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }

        return this.adapter;
    }

    public void onIndexChanged(int index) {
    }

    /**
     * Runs two independent steps for a tapped item. First, an item whose status equals "2"
     * (compared case-sensitively) has its notification id queued with
     * UpdateNotificationIntentService; a null context or id throws NullPointerException. Then the
     * type chooses the screen: eight question and answer types open the question detail, FollowMe
     * opens the related user's profile, ConvertToExpert opens the user's own profile, and any
     * other type opens nothing.
     */
    public void onItemClick(@NotNull View view, int position, @Nullable NotificationListResponse item) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // StringsKt.equals with a null first value returns false, so a null item skips the update.
        if (StringsKt.equals(item!=null ? item.getStatus() : null, "2",false)) {

            UpdateNotificationIntentService.UpdateNotificationCompanion updateNotificationCompanion = UpdateNotificationIntentService.companion;
            Context context = this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(context, "this!!.context!!");
            String notificationId = item != null ? item.getNotification_id() : null;
            if (notificationId == null) {
                Intrinsics.throwNpe();
            }
            updateNotificationCompanion.enqueue(context, notificationId);
        }

        String notificationType = item!=null ? item.getNotification_type() : null;
        // True only when the type matches none of the eight types listed; all eight lead to the
        // else branch below.
        if (!Intrinsics.areEqual(notificationType, Const.NotificationType.QuestionUploadSuccess.getValue()) && !Intrinsics.areEqual(notificationType, Const.NotificationType.AnswerUploadSuccess.getValue()) && !Intrinsics.areEqual(notificationType, Const.NotificationType.QuestionApproved.getValue()) && !Intrinsics.areEqual(notificationType, Const.NotificationType.QuestionRejected.getValue()) && !Intrinsics.areEqual(notificationType, Const.NotificationType.FollowerPostedQuestion.getValue()) && !Intrinsics.areEqual(notificationType, Const.NotificationType.FollowerPostedAnswer.getValue()) && !Intrinsics.areEqual(notificationType, Const.NotificationType.AnswerToMyQuestion.getValue()) &&  !Intrinsics.areEqual(notificationType, Const.NotificationType.AskedQueToExpert.getValue())) {
            if(Intrinsics.areEqual(notificationType, Const.NotificationType.FollowMe.getValue())) {
                if (item == null) {
                    Intrinsics.throwNpe();
                }
                // Without a related user id, the tap opens nothing.
                if(item.getRelated_user_id() != null) {
                    Context context = this.getContext();
                    if (context == null) {
                        Intrinsics.throwNpe();
                    }
                    Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                    ProfileQuestionActivity.Companion.start(context, "PROFILE_TYPE_OTHER", item.getRelated_user_id());
                }
            } else if(Intrinsics.areEqual(notificationType, Const.NotificationType.ConvertToExpert.getValue())) {
                Context context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                PreferenceHelper preferenceHelper = PreferenceHelper.Companion.getInstance();
                ProfileResponse profile = preferenceHelper.getProfile();
                // The saved profile's id becomes its decimal text, so 42 gives "42"; with no saved
                // profile, String.valueOf turns the null Integer into "null".
                ProfileQuestionActivity.Companion.start(context, "PROFILE_TYPE_MY", String.valueOf(profile != null ? Integer.valueOf(profile.getId()) : null));
            }
        } else {
            // A null item here throws NullPointerException; a null question id opens nothing.
            if (item == null) {
                Intrinsics.throwNpe();
            }
            if (item.getQuestion_id() != null) {
                QuestionDetailActivity.Companion intentFactory = QuestionDetailActivity.Companion;
                FragmentActivity activity = this.requireActivity();
                Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
                this.startActivity(intentFactory.createIntent(activity, item.getQuestion_id().toString()));
            }
        }

    }

    /**
     * Returns the view for an id, searching under getView only on a cache miss. With no fragment
     * view it returns null and caches nothing. A search that finds no view stores null, which the
     * next call treats as a miss and searches again.
     */
    public View findCachedView(int id) {
        {

            if(this.viewCache ==null) this.viewCache=new HashMap();

            View view = (View) this.viewCache.get(id);
            if(view==null){
                view = this.getView();
                if(view==null) return null;
                view = view.findViewById(id);
                this.viewCache.put(id,view);

            }
            return view;
        }
    }

    /**
     * Empties the cache so that views of a destroyed layout are not returned for the next one; the
     * map itself is kept.
     */
    @Override
    public void clearViewCache() {
        if(this.viewCache!=null)

        {
            this.viewCache.clear();
        }
    }


    public final void setPage(int page) {
        this.page = page;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final int getPage() {
        return this.page;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Reloads from scratch on each resume: the list is emptied, page goes back to 1, and the
     * loading dialog is shown, which every callback hides. Resetting page before loadNotifications
     * matters, because a -1 left from an earlier visit would make it return without a request. The
     * adapter exists here because onViewCreated runs before onResume.
     */
    public void onResume() {
        super.onResume();
        this.adapter.clearItems();
        this.page = 1;
        DialogExtensionsKt.showLoading(this);
        this.loadNotifications();
    }

    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.setupRecyclerView(view);
    }

    /**
     * Holds newInstance, which returns a fragment with no arguments; the private constructor
     * leaves the static companion field as the only instance.
     */
    public static final class Companion {
        @NotNull
        public final NotificationFragment newInstance() {
          return new NotificationFragment();
        }

        private Companion() {
        }


    }
}
