/*
 * Shows a preview of an answer draft held by the application object and, once the user confirms,
 * sends it to the server and queues its local media for upload. onCreate reads the draft into
 * answerUpload and sets up the toolbar. configureMediaContent then picks an image, video or
 * audio-with-images preview by media type and sizes the video container from the media's
 * dimensions. Playback goes through the single PlayerManager in mediaPlayer, which each play tap
 * replaces and onDestroy releases. Confirming the comment button runs sendAnswerRequest, and its
 * success calls saveAnswerRecords to store pending media rows, start the upload service and return
 * to the question screen.
 */
package com.lorneza.ui.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;
import com.lorneza.R;
import com.lorneza.adapter.MediaPagerAdapter;
import com.lorneza.database.ResultCallback;
import com.lorneza.database.helper.MediaEntity;
import com.lorneza.database.tasks.InsertAllMediaTask;
import com.lorneza.player.PlayerManager;
import com.lorneza.retrofit.AnswerUpload;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.model.DataImage;
import com.lorneza.retrofit.request.CreateAnswerRequest;
import com.lorneza.retrofit.response.CreateAnswerResponse;
import com.lorneza.service.MediaUploadService;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.BaseActivity;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.util.ConfirmListener;
import com.lorneza.util.DialogUtils;
import com.lorneza.util2.NotificationCenter;
import com.lorneza.util2.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class NewAnswerSubmitActivity extends BaseActivity implements View.OnClickListener, Player.EventListener {
    /**
     * Maps view ids to views so each id is looked up once through findCachedView; the map is
     * created on the first lookup.
     */
    private HashMap viewCache;
    /**
     * Current playback manager, shared by the play buttons, the player listeners, the volume
     * toggle and onDestroy; it is replaced on every play tap.
     */
    private PlayerManager mediaPlayer;
    public static final Companion companion = new Companion(null);
    /**
     * Draft read from AppClass in onCreate; most methods throw NullPointerException through
     * Intrinsics.throwNpe when it, or a field they need from it, is null.
     */
    private AnswerUpload answerUpload;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Launches with no extras: the screen takes all its data from the draft already stored in
         * AppClass, so that draft must be set before this is called.
         */
        public final void start(Context context) {
            Intent intent = new Intent(context, NewAnswerSubmitActivity.class);
            context.startActivity(intent);
        }

        /**
         * Constructor taking the Kotlin marker, through which the static companion field is built;
         * the marker itself is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Ids are boxed to Integer keys. A null from findViewById is stored as well, but a stored
        // null still falls through to a fresh findViewById on the next call, so a view that
        // appears later is found.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final PlayerManager getMediaPlayer() {
        return this.mediaPlayer;
    }

    /**
     * Shows the post message for duration milliseconds. The Handler binds to the calling thread's
     * looper, so this has to run on a thread that has one, such as the UI thread.
     */
    public final void showTimedSnackbar(View view, long duration) {
        // LENGTH_INDEFINITE keeps the bar up until DismissSnackbarRunnable closes it.
        Snackbar snackbar = Snackbar.make(view, R.string.post_message, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        Handler handler = new Handler();
        handler.postDelayed(new DismissSnackbarRunnable(snackbar), duration);
    }

    @Override
    public void onClick(final View view) {
        // A null view gives a null id, which matches neither branch, so the click is ignored.
        Integer id = view != null ? view.getId() : null;
        if (id != null && id == R.id.tvComment) {
            Context context = this;
            String message = this.getString(R.string.post_answer_conformation_mesaage);
            String yes = this.getString(R.string.yes);
            String no = this.getString(R.string.no);
            DialogUtils.showConfirmDialog(this, context, message, yes, no, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    DialogUtils.dismissConfirmDialog(NewAnswerSubmitActivity.this);
                    // Only media type 3 shows the three-second snackbar; any other type submits
                    // with no message. A null draft or null type throws NullPointerException here,
                    // after the dialog is closed but before the request is built.
                    AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                    Integer mediaType;
                    Boolean isVideo;
                    if (upload != null && (mediaType = upload.getMediaType()) != null) {
                        isVideo = mediaType.equals(3);
                    } else {
                        isVideo = null;
                    }

                    if (isVideo == null) {
                        Intrinsics.throwNpe();
                    }

                    if (isVideo) {
                        NewAnswerSubmitActivity.this.showTimedSnackbar(view, 3000L);
                    }

                    // The request goes out right after the snackbar is shown; the snackbar does
                    // not delay or gate it.
                    submitAnswer(NewAnswerSubmitActivity.this);
                }

                @Override
                public void onCancel() {
                    DialogUtils.dismissConfirmDialog(NewAnswerSubmitActivity.this);
                }
            });
        } else if (id != null && id == R.id.icVolume) {
            PreferenceHelper preferences = PreferenceHelper.Companion.getInstance();
            // The stored voice flag is flipped, then read back for the player and for the icon, so
            // all three follow the preference; a null stored flag throws NullPointerException
            // before anything changes.
            Boolean voiceEnabled = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
            if (voiceEnabled == null) {
                Intrinsics.throwNpe();
            }

            preferences.setVoiceEnabled(Boolean.valueOf(!voiceEnabled.booleanValue()));
            // With no manager yet, only the preference and the icon change; a running player's
            // next state change reapplies the flag from preferences anyway.
            PlayerManager player = this.mediaPlayer;
            if (player != null) {
                Boolean enabled = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
                if (enabled == null) {
                    Intrinsics.throwNpe();
                }

                player.setVoiceEnabled(enabled.booleanValue());
            }

            Log.v("FeedFragmentAdapter", "onBindData : " + PreferenceHelper.Companion.getInstance().isVoiceEnabled());
            Boolean current = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
            if (current == null) {
                Intrinsics.throwNpe();
            }

            // The icon reflects the state just stored: volume up when voice is now enabled, volume
            // off when it is disabled.
            if (current) {
                ((ImageView) this.findCachedView(R.id.icVolume)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up_white));
            } else {
                ((ImageView) this.findCachedView(R.id.icVolume)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_white));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findCachedView call, and answerUpload must be read
        // before setupToolbar and configureMediaContent, which both use it.
        this.setContentView(R.layout.activity_new_answer_submit);
        this.answerUpload = AppClass.Companion.getInstance().getAnswerUpload();
        this.setupToolbar();
        ((ImageView) this.findCachedView(R.id.ivToolbarSymbol)).setVisibility(View.VISIBLE);
        Integer answerAs = this.answerUpload != null ? this.answerUpload.getAnswerAs() : null;
        // answerAs 1 selects the expert symbol; any other value, a null answerAs or a missing
        // draft gives the non-expert one.
        if (answerAs != null && answerAs == 1) {
            ((ImageView) this.findCachedView(R.id.ivToolbarSymbol)).setImageResource(R.drawable.ic_expert_symbol);
        } else {
            ((ImageView) this.findCachedView(R.id.ivToolbarSymbol)).setImageResource(R.drawable.ic_non_expert_symbol);
        }

        this.configureMediaContent();
    }

    private final void setupToolbar() {
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ((AppCompatTextView) this.findCachedView(R.id.tvToolbarTitle)).setText(this.getString(R.string.new_answer));
        // Picks the two arguments for the steps string by media type: 3 gives ("3","3"), 2 gives
        // ("4","4"), and any other type, null included, falls back to ("3","3").
        Integer mediaType = this.answerUpload != null ? this.answerUpload.getMediaType() : null;
        Object[] steps;
        if (mediaType != null && mediaType.equals(3)) {
            steps = new Object[]{"3", "3"};
        } else if (mediaType != null && mediaType.equals(2)) {
            steps = new Object[]{"4", "4"};
        } else {
            steps = new Object[]{"3", "3"};
        }

        AppCompatTextView stepView = (AppCompatTextView) this.findCachedView(R.id.tvToolbarStep);
        // Html.fromHtml renders any markup in the formatted steps resource into styled text.
        stepView.setText(Html.fromHtml(this.getString(R.string.steps, steps)));
        ((AppCompatTextView) this.findCachedView(R.id.tvComment)).setOnClickListener(this);
        // The volume icon starts in the stored voice state; a null stored flag throws
        // NullPointerException here, during onCreate.
        Boolean voiceEnabled = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
        if (voiceEnabled == null) {
            Intrinsics.throwNpe();
        }

        if (voiceEnabled) {
            ((ImageView) this.findCachedView(R.id.icVolume)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up_white));
        } else {
            ((ImageView) this.findCachedView(R.id.icVolume)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_white));
        }

        ((ImageView) this.findCachedView(R.id.icVolume)).setOnClickListener(this);
    }

    /**
     * Sets up the preview for the draft's media type, collects the media's width, height and
     * rotation, and defers resizing rlMainVideo until layout has measured it.
     */
    private final void configureMediaContent() {
        // These stay 0 whenever a branch cannot read sizes, which later selects the 600 by 400
        // fallback ratio.
        int vedioWidth = 0;
        int vedioHeight = 0;
        int rotate = 0;

        // Created for every media type but given a data source only on the video path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (this.answerUpload == null) {
            Intrinsics.throwNpe();
        }

        Integer mediaType = this.answerUpload.getMediaType();
        // Type 1 previews images only, so the volume icon is hidden.
        if (mediaType != null && mediaType == 1) {
            ((ImageView) this.findCachedView(R.id.icVolume)).setVisibility(View.GONE);
            this.showImageContent();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth
                // and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                if (this.answerUpload == null) {
                    Intrinsics.throwNpe();
                }

                ArrayList<DataImage> images = this.answerUpload.getImages();
                // Only the first image sets the container's ratio. A null list, an empty list or a
                // null first image throws inside the try, so the error is logged and the sizes
                // stay 0.
                DataImage image = images != null ? images.get(0) : null;
                if (image == null) {
                    Intrinsics.throwNpe();
                }

                BitmapFactory.decodeFile(image.getImagePath(), options);
                vedioWidth = options.outWidth;
                vedioHeight = options.outHeight;
            } catch (Exception e) {
                Log.v("AskQuestionSubmit", "setData " + e);
            }
        } else if (mediaType != null && mediaType == 3) {
            ((ImageView) this.findCachedView(R.id.icVolume)).setVisibility(View.VISIBLE);
            this.showVideoContent();
            // The same local path feeds both the metadata read here and the thumbnail in
            // showVideoContent; a null URL throws NullPointerException.
            String videoUrl = this.answerUpload.getVideoUrl();
            if (videoUrl == null) {
                Intrinsics.throwNpe();
            }

            // Width, height and rotation are read in that order. A key with no numeric
            // value stops the reading there, and what was not read stays 0.
            retriever.setDataSource(videoUrl);
            try {
                // extractMetadata returns null for a missing key, and Integer.valueOf(null) throws
                // NumberFormatException, so a missing key is handled by the catch below like a
                // non-numeric one.
                vedioWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                vedioHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                rotate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (NumberFormatException e) {
                Log.v("AskQuestionSubmit", "setData " + e);
            }
            // The retriever is released only on this path. (API 29 on declares an IOException.)
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        } else if (mediaType != null && mediaType == 2) {
            ((ImageView) this.findCachedView(R.id.icVolume)).setVisibility(View.VISIBLE);
            // Type 2 shows the audio preview over the draft's images; as for type 1, the first
            // image's size sets the ratio and the volume icon stays visible.
            this.showAudioContent();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                if (this.answerUpload == null) {
                    Intrinsics.throwNpe();
                }

                ArrayList<DataImage> images = this.answerUpload.getImages();
                DataImage image = images != null ? images.get(0) : null;
                if (image == null) {
                    Intrinsics.throwNpe();
                }

                BitmapFactory.decodeFile(image.getImagePath(), options);
                vedioWidth = options.outWidth;
                vedioHeight = options.outHeight;
            } catch (Exception e) {
                Log.v("AskQuestionSubmit", "setData " + e);
            }
        } else if (mediaType != null && mediaType == 4) {
            ((ImageView) this.findCachedView(R.id.icVolume)).setVisibility(View.GONE);
            ((CardView) this.findCachedView(R.id.VideoCardView)).setVisibility(View.GONE);
        }

        AppCompatTextView answerView = (AppCompatTextView) this.findCachedView(R.id.tvAnswer);
        // A missing draft sets null text rather than throwing.
        answerView.setText(this.answerUpload != null ? this.answerUpload.getAnswer() : null);
        final int displayHeight;
        final int displayWidth;
        // a video rotated by 90 degrees swaps its width and height
        if (rotate == 90) {
            // Only exactly 90 swaps; other rotations keep the stored order. A 1920 by 1080 video
            // with rotation 90 is laid out 1080 wide and 1920 high.
            displayWidth = vedioHeight;
            displayHeight = vedioWidth;
        } else {
            displayWidth = vedioWidth;
            displayHeight = vedioHeight;
        }

        Log.v("NewAnswerSubmit", "setVedio - " + displayWidth + "height - " + displayHeight + " rotation - " + rotate);
        RelativeLayout mainVideo = (RelativeLayout) this.findCachedView(R.id.rlMainVideo);
        // Waits for the first layout pass so the container has a measured width, then removes the
        // listener so the resize runs only once.
        mainVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((RelativeLayout) NewAnswerSubmitActivity.this.findCachedView(R.id.rlMainVideo)).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // measuredHeight is only logged; the new height depends on the measured width
                // alone.
                int measuredWidth = ((RelativeLayout) NewAnswerSubmitActivity.this.findCachedView(R.id.rlMainVideo)).getMeasuredWidth();
                int measuredHeight = ((RelativeLayout) NewAnswerSubmitActivity.this.findCachedView(R.id.rlMainVideo)).getMeasuredHeight();
                long width = 600;
                long height = 400;
                // If either dimension is 0 the 600 by 400 fallback is used, a height-to-width
                // ratio of two thirds.
                if (displayWidth != 0 && displayHeight != 0) {
                    width = displayWidth;
                    height = displayHeight;
                }

                Log.v("NewAnswerSubmit", "onGlobalLayout 1 width - " + measuredWidth + " height -" + measuredHeight);
                ViewGroup.LayoutParams param = ((RelativeLayout) NewAnswerSubmitActivity.this.findCachedView(R.id.rlMainVideo)).getLayoutParams();
                // Height follows the width at the media's ratio: for 1080 wide by 1920 high in a
                // 720-pixel container, 720 × 1920 / 1080 = 1280; with the fallback, 720 × 400 /
                // 600 = 480. The float division keeps the fraction until the cast truncates.
                float newHeight = measuredWidth * ((float) height / width);
                // Only the height is changed; the container keeps its width.
                param.height = (int) newHeight;
                ((RelativeLayout) NewAnswerSubmitActivity.this.findCachedView(R.id.rlMainVideo)).setLayoutParams(param);
                Log.v("NewAnswerSubmit", "onGlobalLayout 2 width - " + measuredWidth + " height -" + newHeight);
            }
        });
    }

    /**
     * Shows the image pager with every draft image and hides both player views, the play icon and
     * the spinner, since nothing plays in this mode.
     */
    private final void showImageContent() {
        ((RelativeLayout) this.findCachedView(R.id.rlImageAudioContent)).setVisibility(View.VISIBLE);
        ((RelativeLayout) this.findCachedView(R.id.rlVideoContent)).setVisibility(View.GONE);
        ((PlayerView) this.findCachedView(R.id.player_view)).setVisibility(View.GONE);
        ((PlayerView) this.findCachedView(R.id.player_view_audio)).setVisibility(View.GONE);
        ((ImageView) this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
        ((ProgressBar) this.findCachedView(R.id.imageAudioProgressbar)).setVisibility(View.GONE);
        ((ViewPager) this.findCachedView(R.id.imageViewPager)).setVisibility(View.VISIBLE);
        ArrayList<String> paths = new ArrayList<>();
        if (this.answerUpload == null) {
            Intrinsics.throwNpe();
        }

        ArrayList<DataImage> images = this.answerUpload.getImages();
        if (images == null) {
            Intrinsics.throwNpe();
        }

        // Image paths are collected in draft order; a null entry throws NullPointerException.
        for (DataImage image : images) {
            if (image == null) {
                Intrinsics.throwNpe();
            }

            paths.add(image.getImagePath());
        }

        // The arrows show only for two or more images; an empty list leaves them as the layout had
        // them.
        if (paths.size() == 1) {
            ((ImageView) this.findCachedView(R.id.ivLeftArrow)).setVisibility(View.GONE);
            ((ImageView) this.findCachedView(R.id.ivRightArrow)).setVisibility(View.GONE);
        } else if (paths.size() > 1) {
            ((ImageView) this.findCachedView(R.id.ivLeftArrow)).setVisibility(View.VISIBLE);
            ((ImageView) this.findCachedView(R.id.ivRightArrow)).setVisibility(View.VISIBLE);
        }

        // The adapter gets the paths in draft order, so pager page n shows the nth image.
        MediaPagerAdapter adapter = new MediaPagerAdapter(this, paths);
        ViewPager pager = (ViewPager) this.findCachedView(R.id.imageViewPager);
        // Keeps up to three pages on each side of the current one alive, so nearby images are not
        // rebuilt on every swipe.
        pager.setOffscreenPageLimit(3);
        pager = (ViewPager) this.findCachedView(R.id.imageViewPager);
        pager.setAdapter(adapter);
        ((ImageView) this.findCachedView(R.id.ivLeftArrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ViewPager imagePager = (ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager);
                // Moves one page back from the current page; ViewPager clamps the index, so this
                // does nothing on the first page.
                imagePager.setCurrentItem(((ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager)).getCurrentItem() - 1);
            }
        });
        ((ImageView) this.findCachedView(R.id.ivRightArrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ViewPager imagePager = (ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager);
                // Moves one page forward; on the last page the clamped index leaves the pager
                // where it is.
                imagePager.setCurrentItem(((ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager)).getCurrentItem() + 1);
            }
        });
    }

    /**
     * Builds a new PlayerManager on player_view for url, attaches a state listener, then prepares
     * it. Each play tap releases the previous manager's player and replaces the manager.
     */
    private final void setupVideoPlayer(String url) {
        ((ImageView) this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
        Context context = this;
        // The old manager is released before it is replaced, since only the newest one stays
        // reachable through mediaPlayer for later release.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.releasePlayer();
        }
        this.mediaPlayer = new PlayerManager(context);
        PlayerManager manager = this.mediaPlayer;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        // The state listener is attached only when the fresh manager has no player and
        // initializePlayer then produces one.
        if (manager.getPlayer() == null) {
            manager = this.mediaPlayer;
            if (manager == null) {
                Intrinsics.throwNpe();
            }

            manager.initializePlayer(context, (PlayerView) this.findCachedView(R.id.player_view), url);
            manager = this.mediaPlayer;
            if (manager == null) {
                Intrinsics.throwNpe();
            }

            SimpleExoPlayer player = manager.getPlayer();
            if (player != null) {
                player.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // Each state change reapplies the stored voice flag to the current
                        // manager, so a toggle made while no player existed still takes effect.
                        PlayerManager current = NewAnswerSubmitActivity.this.getMediaPlayer();
                        if (current == null) {
                            Intrinsics.throwNpe();
                        }

                        Boolean voiceEnabled = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
                        if (voiceEnabled == null) {
                            Intrinsics.throwNpe();
                        }

                        current.setVoiceEnabled(voiceEnabled.booleanValue());
                        // The ready state with playWhenReady swaps the thumbnail for the player. Any
                        // other state except buffering shows the play icon again.
                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.ivPlayerPlaceholder)).setVisibility(View.GONE);
                            ((PlayerView) NewAnswerSubmitActivity.this.findCachedView(R.id.player_view)).setVisibility(View.VISIBLE);
                        } else if (playbackState != Player.STATE_BUFFERING) {
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.icPlay)).setVisibility(View.VISIBLE);
                        }

                        // The ended state stops the manager. The play icon was already restored
                        // above, so the user can start again.
                        if (playbackState == Player.STATE_ENDED) {
                            // The manager is read again through getMediaPlayer, so a newer manager
                            // from a later tap is the one stopped.
                            PlayerManager ended = NewAnswerSubmitActivity.this.getMediaPlayer();
                            if (ended == null) {
                                Intrinsics.throwNpe();
                            }

                            ended.stop();
                        }

                        // Buffering shows the spinner and hides the play icon; every other state
                        // hides the spinner.
                        if (playbackState == Player.STATE_BUFFERING) {
                            ((ProgressBar) NewAnswerSubmitActivity.this.findCachedView(R.id.videoProgressbar)).setVisibility(View.VISIBLE);
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
                        } else {
                            ((ProgressBar) NewAnswerSubmitActivity.this.findCachedView(R.id.videoProgressbar)).setVisibility(View.GONE);
                        }

                        // Passes the event on to the interface's default method after this
                        // screen's handling.
                        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
                    }
                });
            }
        }

        manager = this.mediaPlayer;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        // startPlayer runs whether or not the branch above initialized a player.
        manager.startPlayer();
    }

    /**
     * Static accessor that the anonymous listeners use to read the draft.
     */
    public static final AnswerUpload getAnswerUpload(NewAnswerSubmitActivity activity) {
        return activity.answerUpload;
    }

    /**
     * Builds the request from the draft's answer text, question id, media type and answerAs; any
     * of them null throws NullPointerException before a progress dialog appears.
     */
    private final void sendAnswerRequest() {
        CreateAnswerRequest request = new CreateAnswerRequest();
        String answer = this.answerUpload != null ? this.answerUpload.getAnswer() : null;
        if (answer == null) {
            Intrinsics.throwNpe();
        }

        request = request.withAnswer(answer);
        String questionId = this.answerUpload != null ? this.answerUpload.getQuestionId() : null;
        if (questionId == null) {
            Intrinsics.throwNpe();
        }

        request = request.withId(questionId);
        Integer mediaType = this.answerUpload != null ? this.answerUpload.getMediaType() : null;
        if (mediaType == null) {
            Intrinsics.throwNpe();
        }

        request = request.withType(mediaType);
        Integer answerAs = this.answerUpload != null ? this.answerUpload.getAnswerAs() : null;
        if (answerAs == null) {
            Intrinsics.throwNpe();
        }

        request = request.withAnswerAs(answerAs);
        if (this.answerUpload == null) {
            Intrinsics.throwNpe();
        }

        // An action type of exactly EDIT (case-sensitive) updates the existing answer by answerId
        // and sends the ids of removed media; any other value, null included, creates a new
        // answer.
        if (StringsKt.equals(this.answerUpload.getActionType(), "EDIT", false)) {
            DialogUtils.showProgress(this);
            if (this.answerUpload == null) {
                Intrinsics.throwNpe();
            }

            String deleteMediaIds = this.answerUpload.getDeleteMediaIds();
            if (deleteMediaIds == null) {
                Intrinsics.throwNpe();
            }

            request.withDeletedMedia(deleteMediaIds);
            WebAPIManager manager = WebAPIManager.Companion.newInstance();
            if (this.answerUpload == null) {
                Intrinsics.throwNpe();
            }

            // Every callback hides the progress dialog first, so it does not stay up after the
            // request ends, whatever the outcome.
            manager.updateAnswer(String.valueOf(this.answerUpload.getAnswerId()), request, new RemoteCallback() {
                @Override
                public void onSuccess(Object response) {
                    this.handleResponse((CreateAnswerResponse) response);
                }

                public void handleResponse(CreateAnswerResponse response) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                    AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                    if (upload == null) {
                        Intrinsics.throwNpe();
                    }

                    // For an edit the local records are keyed by the draft's answerId, not by
                    // anything in the response.
                    saveAnswerRecordsFor(activity, String.valueOf(upload.getAnswerId()));
                }

                @Override
                public void onUnauthorized(Throwable throwable) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, String.valueOf(throwable.getMessage()));
                    // An unauthorized reply shows the server's message and then sends the user to
                    // login.
                    NewAnswerSubmitActivity.this.logoutToLogin();
                }

                @Override
                public void onEmptyResponse() {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    // An empty reply keeps the user on this screen with the draft intact, so they
                    // can retry.
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, R.string.no_data_available);
                }

                @Override
                public void onFailed(Throwable throwable) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, String.valueOf(throwable.getMessage()));
                }

                @Override
                public void onInternetFailed() {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showNoInternet(NewAnswerSubmitActivity.this);
                }
            });
        } else {
            DialogUtils.showProgress(this);
            // Creating and updating differ only in the call made and in where the answer id comes
            // from; the error handling is the same.
            WebAPIManager.Companion.newInstance().createAnswer(request, new RemoteCallback() {
                @Override
                public void onSuccess(Object response) {
                    this.handleResponse((CreateAnswerResponse) response);
                }

                public void handleResponse(CreateAnswerResponse response) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                    if (response == null) {
                        Intrinsics.throwNpe();
                    }

                    // For a new answer the server's id keys the local media records; a null
                    // response throws NullPointerException after the dialog is hidden.
                    saveAnswerRecordsFor(activity, String.valueOf(response.getId()));
                }

                @Override
                public void onUnauthorized(Throwable throwable) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, String.valueOf(throwable.getMessage()));
                    NewAnswerSubmitActivity.this.logoutToLogin();
                }

                @Override
                public void onEmptyResponse() {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, R.string.no_data_available);
                }

                @Override
                public void onFailed(Throwable throwable) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, String.valueOf(throwable.getMessage()));
                }

                @Override
                public void onInternetFailed() {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showNoInternet(NewAnswerSubmitActivity.this);
                }
            });
        }

    }

    /**
     * Follows the same flow as setupVideoPlayer but binds to player_view_audio and the image-audio
     * spinner; here the ended state also hides the audio controls.
     */
    private final void setupAudioPlayer(String url) {
        ((ImageView) this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
        Context context = this;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.releasePlayer();
        }
        this.mediaPlayer = new PlayerManager(context);
        PlayerManager manager = this.mediaPlayer;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        if (manager.getPlayer() == null) {
            manager = this.mediaPlayer;
            if (manager == null) {
                Intrinsics.throwNpe();
            }

            manager.initializePlayer(context, (PlayerView) this.findCachedView(R.id.player_view_audio), url);
            manager = this.mediaPlayer;
            if (manager == null) {
                Intrinsics.throwNpe();
            }

            SimpleExoPlayer player = manager.getPlayer();
            if (player != null) {
                player.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        PlayerManager current = NewAnswerSubmitActivity.this.getMediaPlayer();
                        if (current == null) {
                            Intrinsics.throwNpe();
                        }

                        Boolean voiceEnabled = PreferenceHelper.Companion.getInstance().isVoiceEnabled();
                        if (voiceEnabled == null) {
                            Intrinsics.throwNpe();
                        }

                        current.setVoiceEnabled(voiceEnabled.booleanValue());
                        // Audio has no thumbnail placeholder, so being ready and playing only
                        // reveals the audio controls.
                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
                            ((PlayerView) NewAnswerSubmitActivity.this.findCachedView(R.id.player_view_audio)).setVisibility(View.VISIBLE);
                        } else if (playbackState != Player.STATE_BUFFERING) {
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.icPlay)).setVisibility(View.VISIBLE);
                        }

                        if (playbackState == Player.STATE_ENDED) {
                            PlayerManager ended = NewAnswerSubmitActivity.this.getMediaPlayer();
                            if (ended == null) {
                                Intrinsics.throwNpe();
                            }

                            // Stopping and hiding the controls returns the screen to the pager
                            // with the play icon showing, ready for another tap.
                            ended.stop();
                            ((PlayerView) NewAnswerSubmitActivity.this.findCachedView(R.id.player_view_audio)).setVisibility(View.GONE);
                        }

                        if (playbackState == Player.STATE_BUFFERING) {
                            ((ProgressBar) NewAnswerSubmitActivity.this.findCachedView(R.id.imageAudioProgressbar)).setVisibility(View.VISIBLE);
                            ((ImageView) NewAnswerSubmitActivity.this.findCachedView(R.id.icPlay)).setVisibility(View.GONE);
                        } else {
                            ((ProgressBar) NewAnswerSubmitActivity.this.findCachedView(R.id.imageAudioProgressbar)).setVisibility(View.GONE);
                        }

                        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
                    }
                });
            }
        }

        manager = this.mediaPlayer;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        manager.startPlayer();
    }

    /**
     * Builds one pending upload row for the answer mediaId, with uploadType 2 and the given file
     * type; saveAnswerRecords passes 1 for images, 2 for video and 3 for audio.
     */
    private final MediaEntity createRecord(String mediaId, String filePath, int mediaType) {
        MediaEntity record = new MediaEntity();
        record.setMediaId(mediaId);
        record.setUploadType(2);
        record.setFilePath(filePath);
        record.setFileType(mediaType);
        String actionType = this.answerUpload != null ? this.answerUpload.getActionType() : null;
        // The action type is "1" only for an exact ADD; EDIT, other values and null all give "2".
        record.setActionType(StringsKt.equals(actionType, "ADD", false) ? "1" : "2");
        return record;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the current player, if there is one, when the screen is destroyed.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.releasePlayer();
        }
    }

    public static final void submitAnswer(NewAnswerSubmitActivity activity) {
        activity.sendAnswerRequest();
    }

    private final void showAudioContent() {
        // A manager is created here, before any play tap, so the pager touch listener finds a
        // non-null mediaPlayer; it acts only once that manager has a player.
        this.mediaPlayer = new PlayerManager(this);
        ((RelativeLayout) this.findCachedView(R.id.rlImageAudioContent)).setVisibility(View.VISIBLE);
        ((RelativeLayout) this.findCachedView(R.id.rlVideoContent)).setVisibility(View.GONE);
        ((ImageView) this.findCachedView(R.id.icPlay)).setVisibility(View.VISIBLE);
        ((PlayerView) this.findCachedView(R.id.player_view)).setVisibility(View.GONE);
        PlayerView audioView = (PlayerView) this.findCachedView(R.id.player_view_audio);
        View surfaceView = audioView.getVideoSurfaceView();
        // Only the audio controller is used, so the video surface inside the audio view is hidden.
        surfaceView.setVisibility(View.GONE);
        audioView = (PlayerView) this.findCachedView(R.id.player_view_audio);
        audioView.setControllerHideOnTouch(false);
        audioView = (PlayerView) this.findCachedView(R.id.player_view_audio);
        // A timeout of 0 turns off auto-hide, and touch does not hide the controller either, so
        // the code here and in the player listener controls its visibility.
        audioView.setControllerShowTimeoutMs(0);
        ((ProgressBar) this.findCachedView(R.id.imageAudioProgressbar)).setVisibility(View.GONE);
        // Ref.LongRef boxes the timestamps so the anonymous touch listener can keep them between
        // the down and up events.
        final Ref.LongRef startTime = new Ref.LongRef();
        startTime.element = 0L;
        final Ref.LongRef endTime = new Ref.LongRef();
        ((ViewPager) this.findCachedView(R.id.imageViewPager)).setVisibility(View.VISIBLE);
        ArrayList<String> paths = new ArrayList<>();
        if (this.answerUpload == null) {
            Intrinsics.throwNpe();
        }

        ArrayList<DataImage> images = this.answerUpload.getImages();
        if (images == null) {
            Intrinsics.throwNpe();
        }

        for (DataImage image : images) {
            if (image == null) {
                Intrinsics.throwNpe();
            }

            paths.add(image.getImagePath());
        }

        if (paths.size() == 1) {
            ((ImageView) this.findCachedView(R.id.ivLeftArrow)).setVisibility(View.GONE);
            ((ImageView) this.findCachedView(R.id.ivRightArrow)).setVisibility(View.GONE);
        } else if (paths.size() > 1) {
            ((ImageView) this.findCachedView(R.id.ivLeftArrow)).setVisibility(View.VISIBLE);
            ((ImageView) this.findCachedView(R.id.ivRightArrow)).setVisibility(View.VISIBLE);
        }

        MediaPagerAdapter adapter = new MediaPagerAdapter(this, paths);
        ViewPager pager = (ViewPager) this.findCachedView(R.id.imageViewPager);
        pager.setOffscreenPageLimit(3);
        pager = (ViewPager) this.findCachedView(R.id.imageViewPager);
        pager.setAdapter(adapter);
        ((ViewPager) this.findCachedView(R.id.imageViewPager)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // A null manager throws NullPointerException; the manager built above keeps this
                // from happening on this screen's normal path.
                PlayerManager manager = NewAnswerSubmitActivity.this.getMediaPlayer();
                if (manager == null) {
                    Intrinsics.throwNpe();
                }

                // Until a play tap has built a player, touches go straight to the pager without
                // being timed.
                if (manager.getPlayer() != null) {
                    if (event == null) {
                        Intrinsics.throwNpe();
                    }

                    // Down-to-up time is measured in wall-clock milliseconds.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startTime.element = System.currentTimeMillis();
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        endTime.element = System.currentTimeMillis();
                        // a short tap toggles the audio controls
                        if (endTime.element - startTime.element < 85) {
                            // Pressing at 1000 ms and lifting at 1060 ms gives 60, under 85, so
                            // the controls toggle; a 200 ms swipe leaves them as they are.
                            PlayerView playerView = (PlayerView) NewAnswerSubmitActivity.this.findCachedView(R.id.player_view_audio);
                            if (playerView.getVisibility() == View.VISIBLE) {
                                ((PlayerView) NewAnswerSubmitActivity.this.findCachedView(R.id.player_view_audio)).setVisibility(View.GONE);
                            } else {
                                ((PlayerView) NewAnswerSubmitActivity.this.findCachedView(R.id.player_view_audio)).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // Returning false lets the pager still handle the gesture, so swipes keep working
                // while taps are timed.
                return false;
            }
        });
        ((ImageButton) this.findCachedView(R.id.exo_play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                if (upload == null) {
                    Intrinsics.throwNpe();
                }

                // The controller's exo_play button and the large play icon both start audio from
                // the draft's audio URL, each tap building a new player.
                startAudioPlayback(activity, upload.getAudioUrl());
            }
        });
        ((ImageView) this.findCachedView(R.id.icPlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                if (upload == null) {
                    Intrinsics.throwNpe();
                }

                startAudioPlayback(activity, upload.getAudioUrl());
            }
        });
        ((ImageView) this.findCachedView(R.id.ivLeftArrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ViewPager imagePager = (ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager);
                imagePager.setCurrentItem(((ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager)).getCurrentItem() - 1);
            }
        });
        ((ImageView) this.findCachedView(R.id.ivRightArrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ViewPager imagePager = (ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager);
                imagePager.setCurrentItem(((ViewPager) NewAnswerSubmitActivity.this.findCachedView(R.id.imageViewPager)).getCurrentItem() + 1);
            }
        });
    }

    /**
     * Builds the video preview: a thumbnail covers the hidden player until playback reports ready
     * with playWhenReady set.
     */
    private final void showVideoContent() {
        ((RelativeLayout) this.findCachedView(R.id.rlImageAudioContent)).setVisibility(View.GONE);
        ((RelativeLayout) this.findCachedView(R.id.rlVideoContent)).setVisibility(View.VISIBLE);
        ((ImageView) this.findCachedView(R.id.ivPlayerPlaceholder)).setVisibility(View.VISIBLE);
        ((PlayerView) this.findCachedView(R.id.player_view)).setVisibility(View.GONE);
        if (this.answerUpload == null) {
            Intrinsics.throwNpe();
        }

        String videoUrl = this.answerUpload.getVideoUrl();
        if (videoUrl == null) {
            Intrinsics.throwNpe();
        }

        // The thumbnail is decoded from the local video path on the calling thread before Glide
        // shows the bitmap.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.MINI_KIND);
        Glide.with(this).load(bm).into((ImageView) this.findCachedView(R.id.ivPlayerPlaceholder));
        ((ImageButton) this.findCachedView(R.id.exo_play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                if (upload == null) {
                    Intrinsics.throwNpe();
                }

                // Both play controls start the video from the draft's URL, so each tap builds a
                // new player through setupVideoPlayer.
                startVideoPlayback(activity, upload.getVideoUrl());
            }
        });
        ((ImageView) this.findCachedView(R.id.icPlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                if (upload == null) {
                    Intrinsics.throwNpe();
                }

                startVideoPlayback(activity, upload.getVideoUrl());
            }
        });
    }

    /**
     * Static bridge that the anonymous click listeners use to reach the private setupVideoPlayer.
     */
    public static final void startVideoPlayback(NewAnswerSubmitActivity activity, String url) {
        activity.setupVideoPlayer(url);
    }

    /**
     * Static bridge to the private setupAudioPlayer for the audio play listeners.
     */
    public static final void startAudioPlayback(NewAnswerSubmitActivity activity, String url) {
        activity.setupAudioPlayer(url);
    }

    /**
     * Static bridge from the request callbacks to the private saveAnswerRecords.
     */
    public static final void saveAnswerRecordsFor(NewAnswerSubmitActivity activity, String mediaId) {
        activity.saveAnswerRecords(mediaId);
    }

    /**
     * Collects the media rows still to be uploaded for the answer, stores them, then leaves for
     * the question screen; mediaId is the answer id from the request step.
     */
    private final void saveAnswerRecords(String mediaId) {
        List<MediaEntity> records = new ArrayList<>();
        Integer mediaType = this.answerUpload != null ? this.answerUpload.getMediaType() : null;
        if (mediaType == null) {
            Intrinsics.throwNpe();
        }

        // Type 1: an image whose media id is null or "0" is new and gets an image row, while other
        // ids mark media already on the server. For three images with ids "12", "0" and null, two
        // rows are added.
        if (mediaType == 1) {
            ArrayList<DataImage> images = this.answerUpload != null ? this.answerUpload.getImages() : null;
            if (images == null) {
                Intrinsics.throwNpe();
            }

            for (DataImage image : images) {
                String imageMediaId = image != null ? image.getMediaId() : null;
                // only images without a server media id are stored for upload
                if (imageMediaId != null && !imageMediaId.equals("0")) {
                    continue;
                }

                records.add(this.createRecord(mediaId, image != null ? image.getImagePath() : null, 1));
            }
        } else {
            Integer secondType = this.answerUpload != null ? this.answerUpload.getMediaType() : null;
            if (secondType == null) {
                Intrinsics.throwNpe();
            }

            if (secondType == 3) {
                if (this.answerUpload == null) {
                    Intrinsics.throwNpe();
                }

                // Type 3: one video row is added when the video media id is null or 0; any other
                // id adds nothing.
                if (this.answerUpload.getVideoMediaId() != null) {
                    if (this.answerUpload == null) {
                        Intrinsics.throwNpe();
                    }

                    Integer videoMediaId = this.answerUpload.getVideoMediaId();
                    if (videoMediaId != null && videoMediaId == 0) {
                        records.add(this.createRecord(mediaId, this.answerUpload != null ? this.answerUpload.getVideoUrl() : null, 2));
                    }
                } else {
                    records.add(this.createRecord(mediaId, this.answerUpload != null ? this.answerUpload.getVideoUrl() : null, 2));
                }
            } else {
                Integer thirdType = this.answerUpload != null ? this.answerUpload.getMediaType() : null;
                if (thirdType == null) {
                    Intrinsics.throwNpe();
                }

                // Type 2: new images are handled as in type 1, plus one audio row when the audio
                // media id is null or 0.
                if (thirdType == 2) {
                    ArrayList<DataImage> images = this.answerUpload != null ? this.answerUpload.getImages() : null;
                    if (images == null) {
                        Intrinsics.throwNpe();
                    }

                    for (DataImage file : images) {
                        String imageMediaId = file != null ? file.getMediaId() : null;
                        if (imageMediaId != null && !imageMediaId.equals("0")) {
                            continue;
                        }

                        records.add(this.createRecord(mediaId, file != null ? file.getImagePath() : null, 1));
                    }

                    if (this.answerUpload == null) {
                        Intrinsics.throwNpe();
                    }

                    if (this.answerUpload.getAudioMediaId() != null) {
                        if (this.answerUpload == null) {
                            Intrinsics.throwNpe();
                        }

                        Integer audioMediaId = this.answerUpload.getAudioMediaId();
                        if (audioMediaId != null && audioMediaId == 0) {
                            records.add(this.createRecord(mediaId, this.answerUpload != null ? this.answerUpload.getAudioUrl() : null, 3));
                        }
                    } else {
                        records.add(this.createRecord(mediaId, this.answerUpload != null ? this.answerUpload.getAudioUrl() : null, 3));
                    }
                }
            }
        }

        // The rows go to the local database first, and the upload service starts only after that
        // insert succeeds.
        if (records.size() > 0) {
            DialogUtils.showProgress(this);
            InsertAllMediaTask task = new InsertAllMediaTask(this, records, new ResultCallback<MediaEntity>() {
                @Override
                public void onError(Throwable throwable) {
                    // On a database error the draft is not cleared and the activity stays open
                    // with the message.
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, String.valueOf(throwable.getMessage()));
                }

                @Override
                public void onSuccess(MediaEntity success) {
                    DialogUtils.hideProgress(NewAnswerSubmitActivity.this);
                    String message = NewAnswerSubmitActivity.this.getString(R.string.insert_successfully);
                    DialogUtils.showMessage(NewAnswerSubmitActivity.this, message);
                    // The draft is cleared before the upload service starts and the notification
                    // is posted, then the question screen opens with a clear-task intent and this
                    // activity finishes.
                    AppClass.Companion.getInstance().clearAnswerUpload();
                    MediaUploadService.Companion.startMediaUpload(NewAnswerSubmitActivity.this);
                    NotificationCenter.Companion.getInstance().postNotification("ANSWER_POST_SUCCESSFULLY");
                    NewAnswerSubmitActivity activity = NewAnswerSubmitActivity.this;
                    QuestionDetailActivity.Companion factory = QuestionDetailActivity.Companion;
                    Context context = NewAnswerSubmitActivity.this;
                    AnswerUpload upload = getAnswerUpload(NewAnswerSubmitActivity.this);
                    if (upload == null) {
                        Intrinsics.throwNpe();
                    }

                    activity.startActivity(factory.createClearTaskIntent(context, String.valueOf(upload.getQuestionId())));
                    NewAnswerSubmitActivity.this.finish();
                }
            });
            task.execute(new Void[0]);
        } else {
            // With nothing to upload, navigation happens at once: no progress dialog, no success
            // message, no upload service start and no notification.
            QuestionDetailActivity.Companion factory = QuestionDetailActivity.Companion;
            Context context = this;
            if (this.answerUpload == null) {
                Intrinsics.throwNpe();
            }

            this.startActivity(factory.createClearTaskIntent(context, String.valueOf(this.answerUpload.getQuestionId())));
            // The question id is read for the intent before the draft is cleared from AppClass.
            AppClass.Companion.getInstance().clearAnswerUpload();
            this.finish();
        }

    }
}
