/*
 * Binds favourite questions into a RecyclerView and fills each row with tags, interest chips,
 * author, dates, a favourite count, and media chosen by the item's type string: a video player, an
 * image pager, or an image pager with an audio player. Each view holder owns a PlayerManager. The
 * adapter remembers the last one it started in playerManager and playingPosition, and every start
 * first calls stopPlaying so the previous row is released. Play buttons and playAtPosition lead to
 * playUrl for video or preparePlayer for audio, and the player listeners compare the holder's
 * position with lastRequestedPosition to decide between preparing again and stopping. Clicks are
 * passed to the listener; favourite toggles change the item in place and send the change through
 * WebAPIManager.
 */
package com.lorneza.ui.favorite

import android.content.Context
import android.support.design.chip.ChipGroup
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.lorneza.R
import com.lorneza.adapter.FilterableRecyclerAdapter
import com.lorneza.adapter.MediaPagerAdapter
import com.lorneza.listener.ItemClickListener
import com.lorneza.player.PlayerManager
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.retrofit.response.MediaResposne
import com.lorneza.ui.feed.FeedViewHolder
import com.lorneza.util.ImageLoader
import com.lorneza.util2.Const
import com.lorneza.util2.NetworkUtils
import com.lorneza.util2.PreferenceHelper
import okhttp3.ResponseBody

/**
 * A null entry in itemList stands for the loading row; every other entry is a question shown with
 * the favourite row layout.
 */
class FavouriteAdapter : FilterableRecyclerAdapter<AllQuestionResponse, ItemClickListener<AllQuestionResponse>> {
    val logTag: String = FavouriteAdapter::class.java.simpleName
    /**
     * The manager of the row last started by playUrl or preparePlayer, which stopPlaying releases;
     * the volume toggle applies the voice setting to it.
     */
    var playerManager: PlayerManager? = null
        private set
    /**
     * Adapter position of the row that is playing, or -1 when none is; stopPlaying resets it.
     */
    var playingPosition: Int = -1
        private set
    /**
     * Position last asked for by playAtPosition; the player listeners use it to decide whether an
     * idle player at that row is prepared again or restarted.
     */
    var lastRequestedPosition: Int = -1
        private set
    /**
     * Millisecond timestamps from the audio pager's touch listener; their difference separates a
     * tap from a longer press or a swipe.
     */
    var touchDownTime: Long = 0
    var touchUpTime: Long = 0
    private var scrolled: Boolean = false
    /**
     * Set by a click on the answer layout; the next idle state seen by a player listener hides
     * that row's player view and clears the flag.
     */
    var autoPlayPending: Boolean = false
    /**
     * Set by the three-argument constructor; reading a lateinit property before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    private lateinit var fragmentManager: FragmentManager

    /**
     * Adds no values, so the list passed in is returned unchanged.
     */
    override fun getSearchableValues(response: AllQuestionResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }

    /**
     * context!! throws NullPointerException if a null context is passed.
     */
    constructor(listener: ItemClickListener<AllQuestionResponse>, context: Context?, fragmentManager: FragmentManager) : this(listener) {
        this.context = context!!
        this.fragmentManager = fragmentManager
    }

    /**
     * Passes only the listener to the base adapter; context stays unset with this constructor.
     */
    constructor(listener: ItemClickListener<AllQuestionResponse>) : super(listener)


    /**
     * viewType -1 comes from getItemViewType for a null item and gets the progress layout in a
     * FeedViewHolder; any other value is a question row.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == -1) {
            var view = LayoutInflater.from(parent.context).inflate(R.layout.progress_layout, parent, false)
            FeedViewHolder(view)
        } else {
            var view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_favourite_raw_item, parent, false)
            FavouriteViewHolder(view)
        }
    }

    /**
     * Looks up all child views once per holder. Its PlayerManager is created with the row's
     * context, and its player is built on first play by playUrl or preparePlayer.
     */
    class FavouriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val context: Context = itemView.context
        val descriptionText = itemView.findViewById<TextView>(R.id.tv_description)

        val chipGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        val profileImage: ImageView = itemView.findViewById(R.id.ivProfilePic)
        val optionsImage: ImageView = itemView.findViewById(R.id.ivOptions)
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val dateText: TextView = itemView.findViewById(R.id.tvDate)
        val userNameText: TextView = itemView.findViewById(R.id.tvUserName)
        val questionText: TextView = itemView.findViewById(R.id.tvQuestion)
        val answerText: TextView = itemView.findViewById(R.id.tvAnswerText)
        val imageAudioContainer: RelativeLayout = itemView.findViewById(R.id.rlImageAudioContent)
        val videoContainer: RelativeLayout = itemView.findViewById(R.id.rlVideoContent)
        val favouriteText: TextView = itemView.findViewById(R.id.tvFavourite)
        val favouriteLayout: LinearLayout = itemView.findViewById(R.id.llFavourite)
        val answerLayout: LinearLayout = itemView.findViewById(R.id.llAnswer)
        val imagePager: ViewPager = itemView.findViewById(R.id.imageViewPager)
        val exoPlayButton: ImageButton = itemView.findViewById(R.id.exo_play)
        val playIcon: ImageView = itemView.findViewById(R.id.icPlay)
        val playerPlaceholder: ImageView = itemView.findViewById(R.id.ivPlayerPlaceholder)
        val videoPlayerView: PlayerView = itemView.findViewById(R.id.player_view)
        val audioPlayerView: PlayerView = itemView.findViewById(R.id.player_view_audio)
        val leftArrow: ImageView = itemView.findViewById(R.id.ivLeftArrow)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val imageAudioProgress: ProgressBar = itemView.findViewById(R.id.imageAudioProgressbar)
        val videoProgress: ProgressBar = itemView.findViewById(R.id.videoProgressbar)
        val favouriteIcon: ImageView = itemView.findViewById(R.id.ivFavourite)
        val interestChipGroup: ChipGroup = itemView.findViewById(R.id.chipGroupInterest)
        val mainVideoContainer: RelativeLayout = itemView.findViewById(R.id.rlMainVideo)
        val volumeIcon: ImageView = itemView.findViewById(R.id.icVolume)
        val playerManager: PlayerManager = PlayerManager(context)

    }

    /**
     * Holders that are not FavouriteViewHolder, such as the loading row, are left as they are. For
     * question rows response must be non-null, since it is dereferenced with !!.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, response: AllQuestionResponse?) {
        if (holder is FavouriteViewHolder) {
            // Waits for layout so the container's measured width is known, then sets its height to
            // keep the media's aspect ratio.
            holder.mainVideoContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    // Removed first thing so the resize runs once per bind and not on every later
                    // layout pass.
                    holder.mainVideoContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    var width = holder.mainVideoContainer.measuredWidth
                    var height = holder.mainVideoContainer.measuredHeight
                    // 600 by 400 is the fallback ratio used when the item gives no usable size.
                    var videoWidth = 600L
                    var videoHeight = 400L
                    // Video rows use the item's own width and height; the image and audio types
                    // use the first media entry, and in both cases only when neither value is
                    // zero.
                    if (response!!.type == "Video" && response.width != 0 && response.height != 0) {
                        videoWidth = response.width.toLong()
                        videoHeight = response.height.toLong()
                    } else if (response.type == "Image-Audio" || response.type == "Audio" || response.type == "Image") {
                        if (response.media.size > 0) {
                            if (response.media[0].width != 0 && response.media[0].height != 0) {
                                videoWidth = response.media[0].width!!.toLong()
                                videoHeight = response.media[0].height!!.toLong()
                            }
                        }
                    }
                    Log.v("QuestionDetailActivity", "onGlobalLayout 1 width - $width height -$height")
                    // Height is width times the height-to-width ratio. Example: a 1080-pixel-wide
                    // container with the 600 by 400 fallback gets 1080 * 400 / 600 = 720 pixels.
                    val newHeight: Float = width * (videoHeight.toFloat() / videoWidth.toFloat())
                    val layoutParams = holder.mainVideoContainer.layoutParams
                    layoutParams.height = newHeight.toInt()
                    holder.mainVideoContainer.layoutParams = layoutParams
                    Log.v("QuestionDetailActivity", "onGlobalLayout 2 width - $width height -$newHeight")
                }
            })
            // isVoiceEnabled is nullable; !! throws if the preference returns null.
            var voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled
            holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, if (voiceEnabled!!) R.drawable.ic_volume_up_white else R.drawable.ic_volume_off_white))

            // Flips the stored preference, applies the new value to the adapter's current player,
            // and redraws this row's icon.
            holder.volumeIcon.setOnClickListener { view ->
                var voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled
                PreferenceHelper.getInstance().isVoiceEnabled = !voiceEnabled!!
                playerManager?.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                Log.v("FeedFragmentAdapter", "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled)
                voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled
                holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, if (voiceEnabled!!) R.drawable.ic_volume_up_white else R.drawable.ic_volume_off_white))
                // Refreshes the other rows so their volume icons match. Position 1 refreshes row
                // 0, a larger position refreshes rows 0 up to the one before it, and rows after
                // this one are refreshed from the next position on. Position 0 skips both of the
                // first two calls.
                if (holder.adapterPosition == 1) {
                    notifyItemChanged(0)
                }
                if (holder.adapterPosition > 1) {
                    notifyItemRangeChanged(0, holder.adapterPosition)
                }
                notifyItemRangeChanged(holder.adapterPosition + 1, itemList.size)
            }

            // Cleared before adding so chips from an earlier bind of this holder don't remain;
            // tags must be non-null and each is shown with a '#' prefix.
            holder.chipGroup.removeAllViews()
            response!!.tags!!.forEach {
                holder.chipGroup.addView(Const.getInstance().createChip("#$it", context))
            }

            holder.interestChipGroup.removeAllViews()
            // Each chip stores its interestId in its tag. A click copies that id into
            // selectedInterestId and passes the interest chip group as the clicked view, so the
            // listener can tell this click apart and read the id from the item.
            for (i in 0..(response.interests.size - 1)) {
                var chip = Const.getInstance().createAccentChip(response.interests[i].interest, context)
                chip.tag = response.interests[i].interestId
                chip.setOnClickListener {
                    response.selectedInterestId = chip.tag.toString()
                    listener.onItemClick(holder.interestChipGroup, holder.adapterPosition, response)
                    Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.tag)
                }
                holder.interestChipGroup.addView(chip)
            }
            // Appends the answered count in brackets to the answer_ string.
            holder.answerText.setText(context.getString(R.string.answer_) + " (" + response.totalAnswered + ")")
            holder.descriptionText.setText(response.question)
            // adapterPosition is -1 (NO_POSITION) once the holder no longer stands for an item, so
            // clicks then go nowhere.
            holder.profileImage.setOnClickListener { view ->
                if (holder.adapterPosition >= 0)
                    listener.onItemClick(view, holder.adapterPosition, response)
            }
            holder.userNameText.setOnClickListener { view ->
                if (holder.adapterPosition >= 0)
                    listener.onItemClick(view, holder.adapterPosition, response)
            }
            // String concatenation turns a null image into the text "null" instead of passing
            // null.
            ImageLoader.load(holder.profileImage, "" + response.image)
            holder.userNameText.setText(response.createdBy)
            holder.interestChipGroup.removeAllViews()
            for (i in 0..(response.interests.size - 1)) {
                var chip = Const.getInstance().createAccentChip(response.interests[i].interest, context)
                chip.tag = response.interests[i].interestId
                chip.setOnClickListener {
                    response.selectedInterestId = chip.tag.toString()
                    listener.onItemClick(holder.interestChipGroup, holder.adapterPosition, response)
                    Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.tag)
                }
                holder.interestChipGroup.addView(chip)
            }
            // createdTs must be non-null; the same timestamp is formatted with false for the date
            // text and with true for the time text.
            holder.dateText.setText(Const.getInstance().formatDateForUser(response.createdTs!!, false))
            holder.timeText.setText(Const.getInstance().formatDateForUser(response.createdTs!!, true))
            // Both strings take totalFavourite as a format argument; the red icon marks an item
            // that is a favourite.
            if (response.favorite) {
                holder.favouriteText.setText(context.getString(R.string.unfavorite, response.totalFavourite))
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
            } else if (!response.favorite) {
                holder.favouriteText.setText(context.getString(R.string.favorite, response.totalFavourite))
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)
            }
            // The options icon is hidden for questions flagged as abuse and for questions whose
            // userId matches the stored profile; with no stored profile it is shown.
            if (!response.abuse) {
                val userId = response.userId
                val profile = PreferenceHelper.getInstance().profile
                if (profile == null || userId != profile.id) {

                    holder.optionsImage.visibility = View.VISIBLE
                } else {
                    holder.optionsImage.visibility = View.GONE
                }
            } else {
                holder.optionsImage.visibility = View.GONE

            }

            holder.optionsImage.setOnClickListener { view ->
                if (holder.adapterPosition >= 0)
                    listener.onItemClick(view, holder.adapterPosition, response)
            }
            // Does nothing when NetworkUtils reports no network. The count is held as a string, so
            // it is parsed, changed by one and stored back; "5" becomes "4" on unfavourite, and a
            // non-numeric count throws NumberFormatException.
            holder.favouriteLayout.setOnClickListener {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    if (response.favorite) {
                        response.favorite = false
                        response.totalFavourite = (response.totalFavourite.toInt() - 1).toString()
                        holder.favouriteText.setText(context.getString(R.string.favorite, response.totalFavourite))
                        holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)

                        // Status 0 is sent and the row is removed from the list right away,
                        // without waiting for the request.
                        setFavourite(response.id.toString(), 0)
                        removeItem(holder.adapterPosition)
                        notifyDataSetChanged()
                    } else if (!response.favorite) {

                        response.favorite = true
                        response.totalFavourite = (response.totalFavourite.toInt() + 1).toString()
                        holder.favouriteText.setText(context.getString(R.string.unfavorite, response.totalFavourite))
                        holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
                        // Status 1 is sent and the row stays in the list.
                        setFavourite(response.id.toString(), 1)

                    }
                }
            }

            // The flag is set before the listener runs, so a player that goes idle afterwards has
            // its view hidden.
            holder.answerLayout.setOnClickListener { view ->
                if (holder.adapterPosition >= 0) {
                    autoPlayPending = true
                    listener.onItemClick(view, holder.adapterPosition, response)
                }
            }

            // Video rows show the thumbnail placeholder until the player is ready; Glide shows
            // placeholder_video while loading and on error.
            if (response.type == "Video") {
                holder.imageAudioContainer.visibility = View.GONE
                holder.videoContainer.visibility = View.VISIBLE
                holder.playerPlaceholder.visibility = View.VISIBLE
                holder.videoPlayerView.visibility = View.GONE
                holder.volumeIcon.visibility = View.VISIBLE
                var requestOptions = RequestOptions().placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video)
                Glide.with(context).load(response.video_thumb_url).apply(requestOptions).into(holder.playerPlaceholder)

                // Both controls start the video through playUrl with the item's video url.
                holder.exoPlayButton.setOnClickListener {
                    Log.v(logTag, "onPlayerStateChanged: exo_play " + holder.adapterPosition);
                    playUrl(holder, "" + response.video)
                }
                holder.playIcon.setOnClickListener {

                    Log.v(logTag, "onPlayerStateChanged: icPlay " + holder.adapterPosition);
                    playUrl(holder, "" + response.video)
                }

            } else if (response.type == "Image") {
                // Image rows show only the pager; the player views, play icon, progress bar and
                // volume icon are hidden.
                holder.imageAudioContainer.visibility = View.VISIBLE
                holder.videoContainer.visibility = View.GONE
                holder.videoPlayerView.visibility = View.GONE
                holder.audioPlayerView.visibility = View.GONE
                holder.playIcon.visibility = View.GONE
                holder.imageAudioProgress.visibility = View.GONE
                holder.volumeIcon.visibility = View.GONE
                holder.imagePager.visibility = View.VISIBLE


                // Each media entry's media value must be non-null.
                var mediaList: ArrayList<String> = ArrayList<String>()
                response.media!!.forEach {
                    mediaList.add("" + it.media!!)
                }
                // The arrows are hidden when there is at most one picture.
                if (mediaList.size <= 1) {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                }
                val adapter = MediaPagerAdapter(context, mediaList)
                // ViewPager keeps three pages on each side of the current one alive, so nearby
                // pictures aren't reloaded when paging back and forth.
                holder.imagePager.setOffscreenPageLimit(3)
                holder.imagePager.setAdapter(adapter)
                // ViewPager clamps the index, so pressing left on the first page or right on the
                // last one has no effect.
                holder.leftArrow.setOnClickListener {
                    holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() - 1)
                }
                holder.rightArrow.setOnClickListener {
                    holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() + 1)
                }
            } else if (response.type == "Image-Audio" || response.type == "Audio") {
                // Audio rows show the pager under the audio PlayerView. Its video surface is
                // hidden because only sound is played, and the controller neither hides on touch
                // nor times out, so only the pager tap below hides it.
                holder.imageAudioContainer.visibility = View.VISIBLE
                holder.videoContainer.visibility = View.GONE
                holder.playIcon.visibility = View.VISIBLE
                holder.videoPlayerView.visibility = View.GONE
                var videoView = holder.audioPlayerView.getVideoSurfaceView()
                videoView?.visibility = View.GONE
                holder.audioPlayerView.setControllerHideOnTouch(false);
                holder.audioPlayerView.setControllerShowTimeoutMs(0);
                holder.imageAudioProgress.visibility = View.GONE
                holder.volumeIcon.visibility = View.VISIBLE
                holder.imagePager.visibility = View.VISIBLE

                var mediaList: ArrayList<String> = ArrayList<String>()
                response.media!!.forEach {
                    mediaList.add("" + it.media!!)
                }
                if (mediaList.size <= 1) {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                }
                val adapter = MediaPagerAdapter(context, mediaList)
                holder.imagePager.setOffscreenPageLimit(3)
                holder.imagePager.setAdapter(adapter)
                // Taps are measured only once this holder's player exists. Example: down at 1000
                // ms and up at 1060 ms is 60 ms, under 85, so the controls toggle; a 200 ms press
                // doesn't. Returning false leaves the event to ViewPager, so swipes still work.
                holder.imagePager.setOnTouchListener { _, event ->
                    if (holder.playerManager.player != null) {
                        if (event!!.action == MotionEvent.ACTION_DOWN) {
                            touchDownTime = System.currentTimeMillis()
                        }

                        if (event.action == MotionEvent.ACTION_UP) {
                            touchUpTime = System.currentTimeMillis()
                            // a short tap toggles the audio controls
                            if ((touchUpTime - touchDownTime) < 85) {
                                if (holder.audioPlayerView.visibility == View.VISIBLE) {
                                    holder.audioPlayerView.visibility = View.GONE
                                } else {
                                    holder.audioPlayerView.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                    false
                }

                // Audio rows play response.audio through preparePlayer; the pager's pictures keep
                // showing.
                holder.exoPlayButton.setOnClickListener { preparePlayer(holder, response) }
                holder.playIcon.setOnClickListener {

                    Log.v(logTag, "onPlayerStateChanged: icPlay " + holder.adapterPosition);
                    preparePlayer(holder, response)
                }
                holder.leftArrow.setOnClickListener {
                    holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() - 1)
                }
                holder.rightArrow.setOnClickListener {
                    holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() + 1)
                }
            }
        }

    }

    /**
     * Releases the row that was playing, creates this holder's player on first use with the audio
     * url bound to audioPlayerView, then records the holder as playing and starts it. The listener
     * is added only when the player is created, so one player gets one listener.
     */
    private fun preparePlayer(holder: FavouriteViewHolder, response: AllQuestionResponse) {
        stopPlaying()
        holder.playIcon.visibility = View.GONE
        if (holder.playerManager.player == null) {

            var view = holder.audioPlayerView
            holder.playerManager.initializePlayer(context, view, "" + response.audio)
            holder.playerManager.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(logTag, "onPlayerError:")
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                    Log.v(logTag, "onPlayerStateChanged:state " + playbackState + " playWhenReady :" + playWhenReady)
                    // Applies the stored voice setting on each state change, so a toggle made on
                    // another row reaches this player too.
                    val voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled
                    holder.playerManager.setVoiceEnabled(voiceEnabled!!)
                    // Ready while playing hides the play icon and shows the controls; any other
                    // state except buffering shows the play icon again.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.playIcon.visibility = View.GONE
                        holder.audioPlayerView.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        holder.playIcon.visibility = View.VISIBLE
                    }
                    if (autoPlayPending && playbackState == Player.STATE_IDLE) {
                        holder.audioPlayerView.visibility = View.GONE
                        autoPlayPending = false
                    }
                    // At the end the player is stopped and the controls hidden; the play icon
                    // shown by the branch above lets the user start again.
                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.stop()
                        holder.audioPlayerView.visibility = View.GONE

                    }

                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.imageAudioProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE

                    } else {
                        // Handles a player that isn't ready and hasn't played anything yet. For
                        // states other than idle it is stopped. For idle, stopPlaying runs first,
                        // and if it releases a player it also resets lastRequestedPosition to -1,
                        // so the row is prepared again only when stopPlaying finds nothing playing
                        // and this row is still the requested one.
                        if (playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player!!.currentPosition <= 0) {
                            if (playbackState != Player.STATE_IDLE && playbackState != 0) {
                                stopPlaying()
                                Log.v("FeedFragmentAdapter", "IDEL 7 - " + playbackState + " - pos - " + holder.adapterPosition)
                                holder.playerManager.stop()
                            } else {
                                stopPlaying()
                                if (holder.adapterPosition == lastRequestedPosition) {
                                    Log.v("FeedFragmentAdapter", "IDEL 6 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    holder.playerManager.player!!.prepare()
                                } else {
                                    holder.playerManager.stop()
                                }
                            }
                        } else {
                            // Otherwise an idle player is restarted only if this row is the one
                            // last requested by playAtPosition.
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v("FeedFragmentAdapter", "IDEL 9 - " + playbackState + " - pos - " + holder.adapterPosition)

                                if (holder.playerManager.player != null) {
                                    Log.v("FeedFragmentAdapter", "IDEL 10 - " + playbackState + " - pos - " + holder.adapterPosition + " time " + holder.playerManager.player!!.currentPosition)
                                    if (lastRequestedPosition == holder.adapterPosition)
                                        holder.playerManager.startPlayer()
                                }
                            }
                            Log.v("FeedFragmentAdapter", "IDEL 8 - " + playbackState + " - pos - " + holder.adapterPosition)
                        }
                        // Every state other than buffering hides the progress bar.
                        holder.imageAudioProgress.visibility = View.GONE
                        holder.imageAudioProgress.visibility = View.GONE

                    }

                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }
        // Recorded after setup so the next stopPlaying call releases this holder's player.
        playingPosition = holder.adapterPosition
        playerManager = holder.playerManager
        holder.playerManager.startPlayer()

    }

    /**
     * Null items get -1 for the loading row; every question gets its own position as its type, so
     * createItemViewHolder only checks for -1. Example: items [A, B, null] give types 0, 1 and -1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position] == null) -1 else position
    }

    /**
     * status is 1 to add a favourite and 0 to remove one. Every outcome of the call is ignored.
     */
    private fun setFavourite(questionId: String, status: Int) {
        WebAPIManager.newInstance().setFavourite(questionId, status, object : RemoteCallback<ResponseBody>() {
            override fun onSuccess(response: ResponseBody) {
            }

            override fun onUnauthorized(throwable: Throwable) {

            }

            override fun onEmptyResponse() {

            }

            override fun onFailed(throwable: Throwable) {

            }

            override fun onInternetFailed() {

            }
        })
    }

    /**
     * Called with the row that should autoplay. The call does nothing if that position is already
     * playing or already requested, or is the loading row. Its holder must be attached; a null
     * holder makes the cast throw. Image rows and other types are only recorded, not played.
     */
    fun playAtPosition(recyclerView: RecyclerView, position: Int) {
        scrolled = true
        if (playingPosition != position && lastRequestedPosition != position && itemList[position] != null) {
            // Recorded before playback starts so the player listeners can match this row against
            // it.
            lastRequestedPosition = position
            var type = itemList[position]!!.type!!
            if (type == "Video") {
                var viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as FavouriteViewHolder
                playUrl(viewHolder, "" + itemList[position]!!.video)
            } else if (type == "Image-Audio" || type == "Audio") {
                var viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as FavouriteViewHolder
                preparePlayer(viewHolder, itemList[position]!!)
            }
        }
    }

    /**
     * Does for video what preparePlayer does for audio. It releases the current row and creates
     * this holder's player on first use, bound to videoPlayerView. url is read only when the
     * player is created, so later calls reuse the player built with the first url.
     */
    private fun playUrl(holder: FavouriteViewHolder, url: String) {


        Log.v(logTag, "onPlayerStateChanged: playNew " + holder.adapterPosition);
        stopPlaying()
        holder.playIcon.visibility = View.GONE
        if (holder.playerManager.player == null) {
            holder.playerManager.initializePlayer(context, holder.videoPlayerView, url)
            holder.playerManager.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(logTag, "onPlayerError:")
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                    Log.v(logTag, "onPlayerStateChanged:state " + playbackState + " playWhenReady :" + playWhenReady)
                    val voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled
                    holder.playerManager.setVoiceEnabled(voiceEnabled!!)
                    // Once ready and playing, the player view replaces the thumbnail placeholder.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.playIcon.visibility = View.GONE
                        holder.playerPlaceholder.visibility = View.GONE
                        holder.videoPlayerView.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        holder.playIcon.visibility = View.VISIBLE
                    }
                    // A pending answer click that is followed by idle puts the thumbnail back and
                    // clears the flag.
                    if (autoPlayPending && playbackState == Player.STATE_IDLE) {
                        holder.playerPlaceholder.visibility = View.VISIBLE
                        holder.videoPlayerView.visibility = View.GONE
                        autoPlayPending = false
                    }
                    // At the end the player is stopped and the thumbnail placeholder shown in
                    // place of the video.
                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.stop()
                        holder.videoPlayerView.visibility = View.GONE
                        holder.playerPlaceholder.visibility = View.VISIBLE

                    }

                    // Buffering shows videoProgress; any other state hides both progress bars
                    // further down.
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.videoProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE

                    } else {
                        // The same recovery rules as in preparePlayer's listener, applied to the
                        // video player.
                        if (playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player!!.currentPosition <= 0) {
                            if (playbackState != Player.STATE_IDLE && playbackState != 0) {
                                stopPlaying()
                                Log.v("FeedFragmentAdapter", "IDEL 7 - " + playbackState + " - pos - " + holder.adapterPosition)
                                holder.playerManager.stop()
                            } else {
                                stopPlaying()
                                if (holder.adapterPosition == lastRequestedPosition) {
                                    Log.v("FeedFragmentAdapter", "IDEL 6 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    holder.playerManager.player!!.prepare()
                                } else {
                                    holder.playerManager.stop()
                                }
                            }
                        } else {
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v("FeedFragmentAdapter", "IDEL 9 - " + playbackState + " - pos - " + holder.adapterPosition)

                                if (holder.playerManager.player != null) {
                                    Log.v("FeedFragmentAdapter", "IDEL 10 - " + playbackState + " - pos - " + holder.adapterPosition + " time " + holder.playerManager.player!!.currentPosition)
                                    if (lastRequestedPosition == holder.adapterPosition)
                                        holder.playerManager.startPlayer()
                                }
                            }
                            Log.v("FeedFragmentAdapter", "IDEL 8 - " + playbackState + " - pos - " + holder.adapterPosition)
                        }
                        holder.imageAudioProgress.visibility = View.GONE
                        holder.videoProgress.visibility = View.GONE

                    }

                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }

        // Recorded after setup so the next stopPlaying call releases this holder's player.
        playingPosition = holder.adapterPosition
        playerManager = holder.playerManager
        holder.playerManager.startPlayer()

    }

    /**
     * Does nothing unless a row is recorded as playing. Otherwise it clears both positions and
     * releases the last started player. playerManager keeps its reference, so the next release
     * waits until playingPosition is set again.
     */
    fun stopPlaying() {
        if (playerManager != null && playingPosition != -1) {
            Log.v("FeedFragmentAdapter", "stopCurentPlaying" + playingPosition)
            playingPosition = -1
            lastRequestedPosition = -1
            playerManager?.releasePlayer()
        }
    }
}
