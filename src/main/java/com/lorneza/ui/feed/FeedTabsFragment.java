/*
 * Hosts a two-tab feed screen in which a child container shows one of two list fragments, swapped
 * by two selectable buttons, and a floating add button opens the question composer. The same
 * fragment receives image-picker results. It wraps each picked path in a MediaEntity, stores the
 * records through a background insert task while a loading dialog is shown, and starts the upload
 * service on success. Every view lookup goes through findCachedView, whose id-to-view map is
 * filled lazily and emptied in onDestroyView. Lookups therefore only succeed while a view exists,
 * which is why setupViews runs from onViewCreated.
 */
package com.lorneza.ui.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorneza.R;
import com.lorneza.listener.FabTouchListener;
import com.lorneza.media.ImagePickerDialog;
import com.lorneza.database.ResultCallback;
import com.lorneza.database.helper.MediaEntity;
import com.lorneza.database.tasks.InsertAllMediaTask;
import com.lorneza.database.tasks.InsertMediaTask;
import com.lorneza.service.MediaUploadService;
import com.lorneza.ui.BaseFragment;
import com.lorneza.ui.askquestion.AskQuestionActivity;
import com.lorneza.util.DialogExtensionsKt;
import com.lorneza.util2.AnimUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FeedTabsFragment extends BaseFragment implements View.OnClickListener, ImagePickerDialog.Callback2 {

    /**
     * Single shared companion instance, through which callers get a new fragment from
     * createInstance.
     */
    public static final FeedTabsFragment.Companion Companion = new FeedTabsFragment.Companion((DefaultConstructorMarker)null);
    /**
     * Set once in the static initializer and read by both error callbacks through getLogTag.
     */
    private static final String TAG;
    /**
     * Maps Integer view ids to views; stays null until the first lookup creates it.
     */
    private HashMap viewCache;
    // Switches between the feed tab and the my-questions tab; a tap on the already active tab does nothing.
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped button is selected before the early-return checks, so tapping the active
            // tab simply leaves it selected.
            if(view != null) {
                view.setSelected(true);
            }

            FeedTabsFragment host;
            BaseFragment fragment;
            // Every id other than btnFeed takes the else branch. Example: with feed active,
            // tapping my-questions finds btnFeed selected, deselects it and shows
            // FeedListFragment2; a later tap on feed finds btnMyQuestion selected and swaps back.
            if(view != null && view.getId() == R.id.btnFeed) {
                AppCompatButton btnMyQuestion = (AppCompatButton)findCachedView(R.id.btnMyQuestion);
                Intrinsics.checkExpressionValueIsNotNull(btnMyQuestion, "btnMyQuestion");
                // An unselected btnMyQuestion means the feed list is already showing, so returning
                // avoids replacing it with a fresh copy.
                if(!btnMyQuestion.isSelected()) {
                    return;
                }

                AppCompatButton previousTab = (AppCompatButton)findCachedView(R.id.btnMyQuestion);
                Intrinsics.checkExpressionValueIsNotNull(previousTab, "btnMyQuestion");
                previousTab.setSelected(false);
                host = FeedTabsFragment.this;
                fragment = FeedListFragment.Companion.newInstance();
            } else {
                AppCompatButton btnFeed = (AppCompatButton)findCachedView(R.id.btnFeed);
                Intrinsics.checkExpressionValueIsNotNull(btnFeed, "btnFeed");
                if(!btnFeed.isSelected()) {
                    return;
                }

                AppCompatButton previousTab = (AppCompatButton)findCachedView(R.id.btnFeed);
                Intrinsics.checkExpressionValueIsNotNull(previousTab, "btnFeed");
                previousTab.setSelected(false);
                host = FeedTabsFragment.this;
                fragment = FeedListFragment2.FACTORY.create();
            }

            // Both branches end here, so only one replace transaction runs per real tab change.
            openFragment(host, fragment);
        }
    };

    private final void showFragment(Fragment fragment) {
        // Uses the child fragment manager, so the lists follow this fragment's lifecycle; replace
        // drops whatever fragment feedContainer held, and commit runs the change asynchronously.
        this.getChildFragmentManager().beginTransaction().replace(R.id.feedContainer, fragment).commit();
    }

    private final void setupViews(View view) {
        AppCompatButton btnFeed = (AppCompatButton)this.findCachedView(R.id.btnFeed);
        Intrinsics.checkExpressionValueIsNotNull(btnFeed, "btnFeed");
        // Feed starts selected to match the FeedListFragment shown at the end of this method, so
        // the tab listener ignores a first tap on feed.
        btnFeed.setSelected(true);
        ((AppCompatButton)this.findCachedView(R.id.btnFeed)).setOnClickListener(this.tabClickListener);
        ((AppCompatButton)this.findCachedView(R.id.btnMyQuestion)).setOnClickListener(this.tabClickListener);
        ((ImageView)this.findCachedView(R.id.ivFabAdd)).setOnTouchListener(new FabTouchListener((ImageView)this.findCachedView(R.id.ivFabAdd), this));
        // Initial content; the FAB touch listener above is given this fragment as its click
        // listener, and onClick handles the ivFabAdd id.
        this.showFragment(FeedListFragment.Companion.newInstance());
    }

    /**
     * Static entry point the tab listener uses to reach the private showFragment.
     */
    public static final void openFragment(FeedTabsFragment host, Fragment fragment) {
        host.showFragment(fragment);
    }

    public static final String getLogTag() {
        return TAG;
    }

    /**
     * Nothing to undo on cancel, because the loading dialog is shown only after a pick.
     */
    @Override
    public void onPickerCancel() {
    }

    @Override
    public void onImageSelected(int requestCode, String path, String fileName) {
        // One picked image becomes one record with fixed file type, upload type and media id; the
        // fileName argument is not stored.
        final MediaEntity mediaEntity = new MediaEntity();
        mediaEntity.setFilePath(path);
        mediaEntity.setFileType(1);
        mediaEntity.setMediaId("9");
        mediaEntity.setUploadType(1);
        // Shown before the task starts and hidden in both callbacks, so every outcome closes it.
        DialogExtensionsKt.showLoading(this);
        Context context = this.getContext();
        // getContext is null once the fragment is detached, and throwNpe then throws a
        // NullPointerException before any task starts.
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        // On success the dialog closes, a literal toast appears and the upload service is started;
        // on error the dialog closes and the message is logged.
        final ResultCallback<MediaEntity> insertCallback = new ResultCallback<MediaEntity>() {
            @Override
            public void onSuccess(MediaEntity mediaEntity) {
                DialogExtensionsKt.hideLoading(FeedTabsFragment.this);
                DialogExtensionsKt.showToast(FeedTabsFragment.this, "Insert Successfully");
                MediaUploadService.Companion launcher = MediaUploadService.Companion;
                Context context = FeedTabsFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                launcher.startMediaUpload(context);
            }

            @Override
            public void onError(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(FeedTabsFragment.this);
                Log.e(FeedTabsFragment.getLogTag(), throwable.getMessage());
            }
        };
        (new InsertMediaTask(context, mediaEntity, insertCallback)).execute(new Void[0]);
    }

    @Override
    public void onImagesSelected(int type, ArrayList<String> imagePaths) {
        // Every path gets the same file type, media id and upload type as onImageSelected, so both
        // routes store identical records apart from the path.
        List mediaList = new ArrayList();
        // A null list throws before the loading dialog appears; an empty list still reaches the
        // insert task, with no records.
        if (imagePaths == null) {
            Intrinsics.throwNpe();
        }

        Iterator<String> iterator = imagePaths.iterator();
        Intrinsics.checkExpressionValueIsNotNull(iterator, "imagePathList!!.iterator()");
        while (iterator.hasNext()) {
            String imagePath = iterator.next();
            MediaEntity mediaEntity = new MediaEntity();
            mediaEntity.setFilePath(imagePath);
            mediaEntity.setFileType(1);
            mediaEntity.setMediaId("9");
            mediaEntity.setUploadType(1);
            mediaList.add(mediaEntity);
        }

        // Shown only after the whole list is built, so a failure while building leaves no dialog
        // open.
        DialogExtensionsKt.showLoading(this);
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        // Mirrors the single-image callback, except that the toast text comes from a string
        // resource.
        final ResultCallback<MediaEntity> insertAllCallback = new ResultCallback<MediaEntity>() {
            @Override
            public void onSuccess(MediaEntity mediaEntity) {
                DialogExtensionsKt.hideLoading(FeedTabsFragment.this);
                FeedTabsFragment fragment = FeedTabsFragment.this;
                String message = FeedTabsFragment.this.getString(R.string.insert_successfully);
                Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.insert_successfully)");
                DialogExtensionsKt.showToast(fragment, message);
                MediaUploadService.Companion launcher = MediaUploadService.Companion;
                Context context = FeedTabsFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                launcher.startMediaUpload(context);
            }

            @Override
            public void onError(Throwable throwable) {
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                DialogExtensionsKt.hideLoading(FeedTabsFragment.this);
                Log.e(FeedTabsFragment.getLogTag(), throwable.getMessage());
            }
        };
        (new InsertAllMediaTask(context, mediaList, insertAllCallback)).execute(new Void[0]);
    }

    /**
     * Empties the map but keeps the instance, so later lookups refill it from the current view.
     */
    public void clearViewCache() {
        if(this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    // Looks up a view of this fragment by id, caching the result until the view is destroyed.
    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cachedView = (View)this.viewCache.get(Integer.valueOf(id));
        // A null entry covers both an id never looked up and one whose findViewById returned null;
        // both are looked up again.
        if(cachedView == null) {
            View rootView = this.getView();
            // With no view yet, or after it is destroyed, the method returns null without caching,
            // so a later call can still succeed.
            if(rootView == null) {
                return null;
            }

            cachedView = rootView.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), cachedView);
        }

        return cachedView;
    }

    @Override
    public void onClick(View view) {
        // Only the add button reacts; other views and null are ignored.
        if (view != null && view.getId() == R.id.ivFabAdd) {
            AnimUtils animUtils = AnimUtils.Companion.getInstance();
            ImageView ivFabAdd = (ImageView)this.findCachedView(R.id.ivFabAdd);
            Intrinsics.checkExpressionValueIsNotNull(ivFabAdd, "ivFabAdd");
            // The 400 ms bounce starts before the composer activity is launched.
            animUtils.animateBounceScale(ivFabAdd, 400L);
            AskQuestionActivity.Companion launcher = AskQuestionActivity.Companion;
            // requireContext throws IllegalStateException when not attached, instead of returning
            // null.
            Context context = this.requireContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");
            this.startActivity(launcher.createAddIntent(context));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after super prevents views of the destroyed hierarchy from being returned for
        // the next one.
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // getView already returns the inflated view at this point, so the cached lookups in
        // setupViews resolve.
        this.setupViews(view);
    }

    static {
        // Resolves to the simple class name, used as the log tag.
        TAG = FeedTabsFragment.class.getSimpleName();
    }


    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns a new fragment with no arguments bundle.
         */
        public final FeedTabsFragment createInstance() {
            return new FeedTabsFragment();
        }
    }
}
