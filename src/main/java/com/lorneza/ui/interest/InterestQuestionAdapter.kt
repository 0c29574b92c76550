/*
 * Binds question items into a RecyclerView list: a null item becomes a loading row, and each
 * question row shows its author, tags, interest chips, favourite count and one media block chosen
 * by its type (Video, Image, Image-Audio or Audio). Taps on most controls go to the
 * ItemClickListener with the row position and model. Favourite taps instead update the row locally
 * and send the change through WebAPIManager. Only one row plays at a time: each row holder owns a
 * PlayerManager, and playVideo or startItemPlayback first stop whatever the adapter started last,
 * then record the new position and manager. The host calls onItemVisible as rows scroll into view
 * to start playback, and calls stopPlayback or pausePlayback to halt it, while the player
 * listeners compare against scrollPosition to decide whether a stalled row restarts or resets.
 */
package com.lorneza.ui.interest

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
import com.lorneza.ui.feed.FeedViewHolder
import com.lorneza.util.ImageLoader
import com.lorneza.util2.Const
import com.lorneza.util2.NetworkUtils
import com.lorneza.util2.PreferenceHelper

import okhttp3.ResponseBody

/**
 * Every real item uses its position as its view type, so a recycled QuestionViewHolder, together
 * with the PlayerManager it owns, is only reused for a row at that same position.
 */
class InterestQuestionAdapter(listener: ItemClickListener<AllQuestionResponse>) : FilterableRecyclerAdapter<AllQuestionResponse, ItemClickListener<AllQuestionResponse>>(listener) {
    private var autoPlayEnabled = false
    val logTag = "FeedFragmentAdapter"
    /**
     * Manager of the row last started by playVideo or startItemPlayback. stopPlayback,
     * pausePlayback and the volume toggle act on it. It is not cleared when playback stops.
     */
    var playerManager: PlayerManager? = null
        private set
    /**
     * Adapter position of the row now playing, or -1 when none is. stopPlayback only acts when
     * this is not -1.
     */
    var playingPosition = -1
        private set
    /**
     * Filled from the stored profile id by the secondary constructor. Each item's userId is
     * compared against it as text to decide ownership.
     */
    private var currentUserId = ""
    /**
     * Last position handled by onItemVisible. The player listeners only prepare or replay a row
     * whose position equals it, and stopPlayback resets it to -1.
     */
    var scrollPosition = -1
        private set

    /**
     * Both lateinit fields are set only by the secondary constructor, and bindItem reads context,
     * so the adapter has to be built through that constructor before any row is bound.
     */
    private lateinit var fragmentManager: FragmentManager
    lateinit var context: Context

    /**
     * A null context throws at the !!, and the stored profile must already exist because its id is
     * read here.
     */
    constructor(listener: ItemClickListener<AllQuestionResponse>, context: Context?, fragmentManager: FragmentManager) : this(listener){
        this.context = context!!
        this.fragmentManager = fragmentManager
        currentUserId = PreferenceHelper.getInstance().profile!!.id.toString()
    }

    /**
     * View type -1 (a null item, see getItemViewType) inflates the progress row wrapped in a
     * FeedViewHolder. Every other type inflates the question layout.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            -1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.progress_layout, parent, false)
                viewHolder = FeedViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_feed_raw_item, parent, false)
                viewHolder = QuestionViewHolder(view)
            }
        }
        return viewHolder

    }

    /**
     * Adds nothing from the model, so the list passed in is returned unchanged.
     */
    override fun getSearchableValues(model: AllQuestionResponse?, searchItemList: java.util.ArrayList<String>): java.util.ArrayList<String> {
        return searchItemList
    }

    /**
     * Null entries are loading placeholders and get type -1. Every real item gets its own position
     * as its type: for example, the item at 5 has type 5, which keeps holders from being shared
     * between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return when (itemList[position]) {
            null -> -1
            else -> position
        }
    }

    /**
     * Only question rows are bound; the progress row needs no data. The response is asserted
     * non-null, which holds for rows created from non-null items.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, response: AllQuestionResponse?) {
        if (holder is QuestionViewHolder) {
            Log.v(logTag, "onBindData 2 " + holder.adapterPosition)
            // The container height can only be set after the first layout, when its measured width
            // is known. The listener removes itself so it runs once per bind.
            holder.mainVideoContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    holder.mainVideoContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val width = holder.mainVideoContainer.measuredWidth
                    val height = holder.mainVideoContainer.measuredHeight
                    // A fallback ratio of 600 by 400 is used when the item carries no usable size.
                    var videoWidth = 600.toLong()
                    var videoHeight = 400.toLong()
                        // Video items use their own width and height when both are non-zero. Image
                        // and audio items use the size of their first media entry under the same
                        // rule. Any other case keeps the fallback.
                        when {
                            response!!.type == "Video" && ((response.width ?: 0) != 0 && (response.height ?: 0) != 0) -> {
                                videoWidth = response.width!!.toLong()
                                videoHeight = response.height!!.toLong()
                            }
                            response.type == "Image-Audio" || response.type == "Audio" ||
                                    response.type =="Image"-> {
                                if(response.media.size>0){
                                    if ((response.media[0].width ?: 0) != 0 && (response.media[0].height ?: 0) != 0) {
                                        videoWidth = response.media[0].width?.toLong()!!
                                        videoHeight = response.media[0].height?.toLong()!!
                                    }
                                }
                            }
                        }
                        Log.v("QuestionDetailActivity", "onGlobalLayout 1 width - " + width + " height -" + height)
                        val layoutParams = holder.mainVideoContainer.layoutParams
                        // The height follows the media aspect ratio at the container's width. A
                        // 1080 wide container showing 1920 by 1080 video gives 1080 * (1080 /
                        // 1920) = 607.5, stored as 607; the fallback ratio gives 720.
                        val newHeight = width * (videoHeight / videoWidth.toFloat())
                        layoutParams.height = newHeight.toInt()
                        holder.mainVideoContainer.setLayoutParams(layoutParams)
                        Log.v("QuestionDetailActivity", "onGlobalLayout 2 width - " + width + " height -" + newHeight)
                    }
            })

            // The icon reflects the global voice preference at bind time, and isVoiceEnabled must
            // be non-null.
            val voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled!!
            val image = if (voiceEnabled) R.drawable.ic_volume_up_white else R.drawable.ic_volume_off_white
            holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, image))
            // Toggles the global preference, applies it to whichever manager is playing, updates
            // this icon, then rebinds the other rows so their icons match.
            holder.volumeIcon.setOnClickListener {
                val voiceEnabled = PreferenceHelper.getInstance().isVoiceEnabled!!
                PreferenceHelper.getInstance().isVoiceEnabled = !voiceEnabled
                playerManager?.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                Log.v(logTag, "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled)
                val newImage = if (PreferenceHelper.getInstance().isVoiceEnabled!!) R.drawable.ic_volume_up_white else R.drawable.ic_volume_off_white
                holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, newImage))
                // Refreshes the rows before this one. Position 1 refreshes only row 0, while a
                // later position refreshes row 0 up to, but not including, itself. Position 0 has
                // no rows before it.
                if (holder.adapterPosition == 1) {
                    notifyItemChanged(0)
                }
                if (holder.adapterPosition > 1) {
                    notifyItemRangeChanged(0, holder.adapterPosition)
                }
                // Rows after this one are refreshed. This row's holder is left alone because it
                // was updated directly above.
                notifyItemRangeChanged(holder.adapterPosition + 1, itemList.size)
            }

            // The chip groups are cleared first because a rebind of the same holder would
            // otherwise append duplicate chips. Tags must be non-null, and each is shown with a #
            // prefix.
            holder.tagGroup.removeAllViews()

            response!!.tags!!.forEach {
                holder.tagGroup.addView(Const.getInstance().createChip("#" + it, context))
            }

            holder.interestGroup.removeAllViews()
            // Each interest chip carries its interestId as its tag. A tap writes that id into the
            // model's selectedInterestId before forwarding with interestGroup as the clicked view,
            // so the listener can tell which interest was chosen.
            for (i in 0..response.interests.size - 1) {
                val chip = Const.getInstance().createAccentChip(response.interests[i].interest, context)
                chip.tag = response.interests[i].interestId
                chip.setOnClickListener {
                    response.selectedInterestId = chip.tag.toString()
                    listener.onItemClick(holder.interestGroup, holder.adapterPosition, response)
                    Log.v(logTag, "onBindData chipclick : " + chip.tag)
                }
                holder.interestGroup.addView(chip)
            }
            holder.answerText.text = context.getString(R.string.answer_) + " (" + response.totalAnswered + ")"
            // Ownership compares the profile id with userId as strings. Owners get edit and
            // delete; everyone else gets the options menu.
            if (currentUserId == "" + response.userId) {
                holder.deleteIcon.visibility = View.VISIBLE
                holder.editIcon.visibility = View.VISIBLE
                holder.optionsIcon.visibility = View.GONE
            } else {
                holder.deleteIcon.visibility = View.GONE
                holder.editIcon.visibility = View.GONE
                holder.optionsIcon.visibility = View.VISIBLE
            }
            // This second check overrides the options visibility set above: options are also
            // hidden for items already flagged as abuse.
            if (response.abuse == true || currentUserId == "" + response.userId) {
                holder.optionsIcon.visibility = View.GONE
            } else {
                holder.optionsIcon.visibility = View.VISIBLE
            }
            holder.description.text = response.question

            // Options, profile picture, user name, answer, edit and delete all forward to the same
            // listener, which tells them apart by the View passed in. The position check skips
            // taps on a row that has left the adapter, where adapterPosition is -1.
            holder.optionsIcon.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    listener.onItemClick(it, holder.adapterPosition, response)
                }
            }
            holder.profileImage.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    listener.onItemClick(it, holder.adapterPosition, response)
                }
            }
            holder.userNameText.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    listener.onItemClick(it, holder.adapterPosition, response)
                }
            }
            ImageLoader.load(holder.profileImage, "" + response.image)
            holder.userNameText.text = response.createdBy
            // Interest names are joined with commas; for example, Art and Music give Art,Music.
            var interests = ""
            for (i in 0..response.interests.size - 1) {
                interests = if (interests.isBlank()) {
                    response.interests[i].interest
                } else {
                    interests + "," + response.interests[i].interest
                }
            }
            holder.questionText.text = interests
            // The same createdTs is formatted twice, with false for the date text and true for the
            // time text. It must be non-null.
            holder.dateText.text = Const.getInstance().formatDateForUser(response.createdTs!!, false)
            holder.timeText.text = Const.getInstance().formatDateForUser(response.createdTs!!, true)
            // The favourite label and heart icon follow the model's flag. The count is passed as a
            // format argument to the string resource.
            if (response.favorite) {
                holder.favouriteText.text = context.getString(R.string.unfavorite, response.totalFavourite)
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
            } else {
                holder.favouriteText.text = context.getString(R.string.favorite, response.totalFavourite)
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)
            }
            // Works only when the network is available, and updates the row before the request is
            // sent. The flag flips and the count moves by one (for example, 4 becomes 3 on
            // unfavourite), then the new state is sent as 0 or 1. totalFavourite must parse as an
            // integer, or toInt throws.
            holder.favouriteLayout.setOnClickListener {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    if (response.favorite) {
                        response.favorite = false
                        response.totalFavourite = "" + (response.totalFavourite.toInt() - 1)
                        // The payload form of notifyItemChanged still rebinds the row. The
                        // holder's text and icon are also set directly below.
                        notifyItemChanged(holder.adapterPosition, response)
                        holder.favouriteText.text = context.getString(R.string.favorite, response.totalFavourite)
                        holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)
                        sendFavourite("" + response.id, 0)
                    } else {
                        response.favorite = true
                        response.totalFavourite = "" + (response.totalFavourite.toInt() + 1)
                        notifyItemChanged(holder.adapterPosition, response)
                        holder.favouriteText.text = context.getString(R.string.unfavorite, response.totalFavourite)
                        holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
                        sendFavourite("" + response.id, 1)
                    }
                }
            }
            holder.answerLayout.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    listener.onItemClick(it, holder.adapterPosition, response)
                }
            }
            holder.editIcon.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    listener.onItemClick(it, holder.adapterPosition, response)
                }
            }
            holder.deleteIcon.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    listener.onItemClick(it, holder.adapterPosition, response)
                }
            }

            // One media block is configured per known type. An item of any other type keeps
            // whatever visibilities the layout or an earlier bind left.
            when (response.type) {
                "Video" -> {
                    // Video rows start with the thumbnail placeholder shown and the player view
                    // hidden. The listener in playVideo swaps them once playback is ready.
                    holder.imageAudioContainer.visibility = View.GONE
                    holder.videoContainer.visibility = View.VISIBLE
                    holder.playerPlaceholder.visibility = View.VISIBLE
                    holder.videoPlayerView.visibility = View.GONE
                    holder.volumeIcon.visibility = View.VISIBLE
                    // The placeholder drawable is used both while the thumbnail loads and when it
                    // fails to load.
                    Glide.with(context).load(response.video_thumb_url).apply(RequestOptions().placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video)).into(holder.playerPlaceholder)
                    // The controller's play button and the overlay icon both start this row
                    // through playVideo, which stops any other row first.
                    holder.playButton.setOnClickListener {
                        Log.v(logTag, "onPlayerStateChanged: exo_play " + holder.adapterPosition)
                        playVideo(holder, "" + response.video)
                    }
                    holder.playIcon.setOnClickListener {
                        Log.v(logTag, "onPlayerStateChanged: icPlay " + holder.adapterPosition)
                        playVideo(holder, "" + response.video)
                    }
                }
                "Image" -> {
                    // Image rows hide every player control and show only the pager.
                    holder.imageAudioContainer.visibility = View.VISIBLE
                    holder.videoContainer.visibility = View.GONE
                    holder.videoPlayerView.visibility = View.GONE
                    holder.audioPlayerView.visibility = View.GONE
                    holder.playIcon.visibility = View.GONE
                    holder.imageAudioProgress.visibility = View.GONE
                    holder.volumeIcon.visibility = View.GONE
                    holder.imagePager.visibility = View.VISIBLE
                    // Every media URL goes to the pager, and each entry's media must be non-null.
                    val mediaList = ArrayList<String>()
                    response.media!!.forEach {
                        mediaList.add("" + it.media!!)
                    }
                    // Arrows appear only when there is more than one page to step through.
                    if(mediaList.size<=1){
                        holder.leftArrow.visibility = View.GONE
                        holder.rightArrow.visibility = View.GONE
                    }else{
                        holder.leftArrow.visibility = View.VISIBLE
                        holder.rightArrow.visibility = View.VISIBLE
                    }
                    val mediaPagerAdapter = MediaPagerAdapter(context, mediaList)
                    // Keeps up to 3 pages on each side of the current one alive.
                    holder.imagePager.offscreenPageLimit=3
                    holder.imagePager.setAdapter(mediaPagerAdapter)


                    // Each arrow steps one page. ViewPager clamps the index, so stepping past
                    // either end stays on the first or last page.
                    holder.leftArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() - 1)
                        }
                    })

                    holder.rightArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() + 1)
                        }
                    })


                }
                "Image-Audio","Audio" -> {
                    // Audio rows show the image pager with the audio controller over it, and the
                    // controller's video surface is hidden. With hide-on-touch off and a 0 ms
                    // timeout, the controller stays shown until the tap handler below toggles it.
                    holder.imageAudioContainer.visibility = View.VISIBLE
                    holder.videoContainer.visibility = View.GONE
                    holder.playIcon.visibility = View.VISIBLE
                    holder.videoPlayerView.visibility = View.GONE
                    holder.audioPlayerView.videoSurfaceView?.visibility = View.GONE
                    holder.audioPlayerView.setControllerHideOnTouch(false)
                    holder.audioPlayerView.setControllerShowTimeoutMs(0)
                    holder.imageAudioProgress.visibility = View.GONE
                    holder.volumeIcon.visibility = View.VISIBLE
                    holder.imagePager.visibility = View.VISIBLE
                    val mediaList = ArrayList<String>()
                    response.media!!.forEach {
                        mediaList.add("" + it.media!!)
                    }
                    // Arrows are hidden for a single page; otherwise they keep their current
                    // visibility.
                    if(mediaList.size<=1){
                        holder.leftArrow.visibility = View.GONE
                        holder.rightArrow.visibility = View.GONE
                    }
                    val mediaPagerAdapter = MediaPagerAdapter(context, mediaList)
                    holder.imagePager.offscreenPageLimit=3
                    holder.imagePager.setAdapter(mediaPagerAdapter)

                    // A short tap on the pager toggles the audio controller once a player exists.
                    holder.imagePager.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View?, event: MotionEvent?): Boolean {

                            // Acts only once this row's player exists. The down and up times go
                            // into adapter-wide fields shared by all rows, and an up within 85 ms
                            // of the down counts as a tap. Returning false leaves the event to the
                            // pager, so swipes still work.
                            if (holder.playerManager.player != null) {
                                if (event!!.getAction() == MotionEvent.ACTION_DOWN) {
                                    touchDownTime = System.currentTimeMillis()
                                }
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    touchUpTime = System.currentTimeMillis()
                                    if (touchUpTime - touchDownTime < 85) {
                                        if (holder.audioPlayerView.visibility == View.VISIBLE) {
                                            holder.audioPlayerView.visibility = View.GONE
                                        } else {
                                            holder.audioPlayerView.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                            return false
                        }
                    })
                    // Both play controls go through startItemPlayback, which stops the previously
                    // playing row.
                    holder.playButton.setOnClickListener {
                        startItemPlayback(holder, response)
                    }

                    holder.playIcon.setOnClickListener {
                        Log.v(logTag, "onPlayerStateChanged: icPlay " + holder.adapterPosition)
                        startItemPlayback(holder, response)
                    }

                    holder.leftArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() - 1)
                        }
                    })

                    holder.rightArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.setCurrentItem(holder.imagePager.getCurrentItem() + 1)
                        }
                    })

                }


            }
        }
    }


    /**
     * Called by the host with the position of a row that became visible. It returns at once when
     * that position is already playing or was the last one handled, so repeated scroll callbacks
     * don't restart playback. Otherwise it records the position and starts playback by type; image
     * rows and unknown types start nothing. The row must be laid out, because a null holder fails
     * the cast.
     */
    fun onItemVisible(recyclerView: RecyclerView, position: Int) {
        autoPlayEnabled = true

        if (playingPosition == position || scrollPosition == position) {
            return
        }
        scrollPosition = position
        // The type must be non-null, and the item at this position must not be a loading
        // placeholder.
        when (itemList[position]!!.type!!) {
            "Video" -> {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as QuestionViewHolder
                playVideo(holder, "" + itemList[position]!!.video)
            }
            "Image-Audio","Audio" -> {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as QuestionViewHolder
                startItemPlayback(holder, itemList[position]!!)
            }
        }
    }

    /**
     * Starts video in this holder after stopping any row started before. The player and its state
     * listener are created only on the holder's first play, so the listener captured here stays
     * tied to this holder. The row then becomes playingPosition and playerManager, and replay is
     * called on it.
     */
    fun playVideo(holder: QuestionViewHolder, url: String) {
        Log.v(logTag, "onPlayerStateChanged: playNew " + holder.adapterPosition)
        stopPlayback()
        holder.playIcon.visibility = View.GONE
        if (holder.playerManager.player == null) {
            holder.playerManager.initializePlayer(context, holder.videoPlayerView, url)
            holder.playerManager.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(logTag, "onPlayerError:" + holder.adapterPosition)
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Log.v(logTag, "onPlayerStateChanged:state " +
                            "" + playbackState + " Pos :" + playWhenReady + holder.adapterPosition)
                    // The voice preference is reapplied on every state change, so a toggle made
                    // while another row played also reaches this one.
                    holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    // Ready and playing shows the video surface over the thumbnail. Buffering is
                    // handled further below. Every other state shows the play icon again.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.playIcon.visibility = View.GONE
                        holder.playerPlaceholder.visibility = View.GONE
                        holder.videoPlayerView.visibility = View.VISIBLE
                        val player = holder.videoPlayerView.player

                        Log.v(logTag, "onPlayerStateChanged" + player?.playbackState)
                    } else if (playbackState == Player.STATE_BUFFERING) { // Still buffering.

                    } else {
                        holder.playIcon.visibility = View.VISIBLE

                    }
                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.resetPlayback()
                    }
                    // Buffering shows the progress spinner in place of the play icon. Any other
                    // state hides the spinner at the end of the else branch.
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.videoProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE

                    } else {
                        val player = holder.playerManager.player
                        // Nothing has been played yet: stop the current playback, then restart or reset this item.
                        if (playbackState != Player.STATE_READY && player != null && player.currentPosition <= 0) {
                            // A non-idle state with the position still at zero stops tracking and
                            // resets this row. Idle with nothing played stops tracking, then
                            // prepares the player again only if this row is still scrollPosition,
                            // and otherwise resets it.
                            if (playbackState != Player.STATE_IDLE && playbackState != 0) {
                                stopPlayback()
                                Log.v(logTag, " stopCurentPlaying IDEL 7 - " + playbackState + " - pos - " + holder.adapterPosition)
                                holder.playerManager.resetPlayback()
                            } else {
                                stopPlayback()
                                if (holder.adapterPosition == scrollPosition) {
                                    Log.v(logTag, "stopCurentPlaying IDEL 6 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    holder.playerManager.player!!.prepare()
                                } else {
                                    holder.playerManager.resetPlayback()
                                }
                            }
                        } else {
                            // An idle state after some progress replays only when this row is
                            // still scrollPosition.
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v(logTag, "stopCurentPlaying IDEL 9 - " + playbackState + " - pos - " + holder.adapterPosition)
                                player?.let {
                                    Log.v(logTag, " stopCurentPlaying IDEL 10 - " + playbackState + " - pos - " + holder.adapterPosition + " time " + it.currentPosition)
                                    if (scrollPosition == holder.adapterPosition) {
                                        holder.playerManager.replay()
                                    }
                                }
                            }
                            Log.v(logTag, "IDEL 8 - " + playbackState + " - pos - " + holder.adapterPosition)
                        }
                        holder.videoProgress.visibility = View.GONE
                    }
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }
        // Recorded after setup, so the next start's stopPlayback acts on this row.
        playingPosition = holder.adapterPosition
        playerManager = holder.playerManager
        playerManager?.replay()
    }

    /**
     * Audio counterpart of playVideo, with the same order: stop the previous row, create the
     * player once on audioPlayerView with the item's audio URL, then record the row and replay.
     * Its listener differs in hiding the audio controller when playback ends and in using the
     * image-audio spinner.
     */
    private fun startItemPlayback(holder: QuestionViewHolder, response: AllQuestionResponse) {
        stopPlayback()
        holder.playIcon.visibility = View.GONE
        if (holder.playerManager.player == null) {
            holder.playerManager.initializePlayer(context, holder.audioPlayerView, "" + response.audio)
            holder.playerManager.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(logTag, "onPlayerError:")
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Log.v(logTag, "onPlayerStateChanged:state " +
                            "" + playbackState + " playWhenReady :" + playWhenReady)
                    holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        // Active playback.
                        holder.playIcon.visibility = View.GONE
                        holder.audioPlayerView.visibility = View.VISIBLE
                    } else if (playbackState == Player.STATE_BUFFERING) { // Still buffering.
                    } else {
                        holder.playIcon.visibility = View.VISIBLE

                    }
                    // When playback ends, the player is reset and the audio controller hidden.
                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.resetPlayback()
                        holder.audioPlayerView.visibility = View.GONE
                    }
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.imageAudioProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE

                    } else {
                        val player = holder.playerManager.player
                        // Nothing has been played yet: stop the current playback, then restart or reset this item.
                        if (playbackState != Player.STATE_READY && player != null && player.currentPosition <= 0) {
                            // Same recovery as in playVideo: a non-idle state with nothing played
                            // resets, while idle prepares again only for the scrollPosition row.
                            if (playbackState != Player.STATE_IDLE && playbackState != 0) {
                                stopPlayback()
                                Log.v(logTag, "IDEL 7 - " + playbackState + " - pos - " + holder.adapterPosition)
                                holder.playerManager.resetPlayback()
                            } else {
                                stopPlayback()
                                if (holder.adapterPosition == scrollPosition) {
                                    Log.v(logTag, "IDEL 6 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    holder.playerManager.player!!.prepare()
                                } else {
                                    holder.playerManager.resetPlayback()
                                }
                            }
                        } else {
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v(logTag, "IDEL 9 - " + playbackState + " - pos - " + holder.adapterPosition)
                                player?.let {
                                    Log.v(logTag, "IDEL 10 - " + playbackState + " - pos - " + holder.adapterPosition + " time " + it.currentPosition)
                                    if (scrollPosition == holder.adapterPosition) {
                                        holder.playerManager.replay()
                                    }
                                }
                            }
                            Log.v(logTag, "IDEL 8 - " + playbackState + " - pos - " + holder.adapterPosition)
                        }
                        holder.imageAudioProgress.visibility = View.GONE
                    }
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })

        }
        playingPosition = holder.adapterPosition
        playerManager = holder.playerManager
        playerManager?.replay()
    }

    /**
     * Stops the last started manager and clears both positions, but only when a row is recorded as
     * playing; the manager reference itself is kept. Because scrollPosition is cleared too, a
     * start from onItemVisible that stops another row leaves scrollPosition at -1.
     */
    fun stopPlayback() {
        if (playerManager != null && playingPosition != -1) {
            Log.v(logTag, "stopCurentPlaying" + playingPosition)
            playingPosition = -1
            scrollPosition = -1
            playerManager?.stop()
        }
    }

    /**
     * Pauses without clearing playingPosition, so onItemVisible for the same position returns
     * early afterwards. Does nothing before any row has played.
     */
    fun pausePlayback() {
            Log.v(logTag, "stopCurentPlaying" + playingPosition)
            if (playerManager != null){
                playerManager?.pausePlayer()
            }
    }

    /**
     * Sends the new flag, 1 to favourite and 0 to unfavourite, with a fresh callback per request.
     * The caller has already updated the row.
     */
    private fun sendFavourite(questionId: String, favouriteFlag: Int) {
        WebAPIManager.newInstance().setFavourite(questionId, favouriteFlag, FavouriteCallback())
    }

    /**
     * Looks up every view of the question layout once. Each holder also owns a PlayerManager built
     * from the item view's context, and that manager is reused across binds of the same holder.
     */
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: ImageView = itemView.findViewById(R.id.ivProfilePic)
        val description = itemView.findViewById<TextView>(R.id.tv_description)
        val tagGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        val answerText: TextView = itemView.findViewById(R.id.tvAnswerText)
        val userNameText: TextView = itemView.findViewById(R.id.tvUserName)
        val dateText: TextView = itemView.findViewById(R.id.tvDate)
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val questionText: TextView = itemView.findViewById(R.id.tvQuestion)
        val videoContainer: RelativeLayout = itemView.findViewById(R.id.rlVideoContent)
        val imageAudioContainer: RelativeLayout = itemView.findViewById(R.id.rlImageAudioContent)
        val mainVideoContainer: RelativeLayout = itemView.findViewById(R.id.rlMainVideo)
        val playerPlaceholder: ImageView = itemView.findViewById(R.id.ivPlayerPlaceholder)
        val playButton: ImageButton = itemView.findViewById(R.id.exo_play)
        val videoPlayerView: PlayerView = itemView.findViewById(R.id.player_view)
        val imagePager: ViewPager = itemView.findViewById(R.id.imageViewPager)
        val leftArrow: ImageView = itemView.findViewById(R.id.ivLeftArrow)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val audioPlayerView: PlayerView = itemView.findViewById(R.id.player_view_audio)
        val imageAudioProgress: ProgressBar = itemView.findViewById(R.id.imageAudioProgressbar)
        val videoProgress: ProgressBar = itemView.findViewById(R.id.videoProgressbar)
        val interestGroup: ChipGroup = itemView.findViewById(R.id.chipGroupInterest)
        val favouriteText: TextView = itemView.findViewById(R.id.tvFavourite)
        val favouriteLayout: LinearLayout = itemView.findViewById(R.id.llFavourite)
        val answerLayout: LinearLayout = itemView.findViewById(R.id.llAnswer)
        val playIcon: ImageView = itemView.findViewById(R.id.icPlay)
        val optionsIcon = itemView.findViewById<ImageView>(R.id.ivOptions)
        val editIcon = itemView.findViewById<ImageView>(R.id.ivEdit)
        val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        val favouriteIcon: ImageView = itemView.findViewById(R.id.ivFavourite)
        val volumeIcon: ImageView = itemView.findViewById(R.id.icVolume)
        private val context: Context = itemView.context
        val playerManager: PlayerManager = PlayerManager(context)
    }

    /**
     * Press timestamps for the audio pager tap check, in milliseconds, shared by all rows.
     */
    var touchDownTime = 0L
    var touchUpTime = 0L


    /**
     * Receives the result of the favourite request. No handler changes the model or the list, so
     * the row keeps the state set before sending.
     */
    class FavouriteCallback : RemoteCallback<ResponseBody>() {

        override fun onEmptyResponse() {

        }

        override fun onSuccess(body: ResponseBody?) {
            onRawResponse(body)
        }

        override fun onUnauthorized(throwable: Throwable) {

        }

        override fun onFailed(throwable: Throwable) {

        }

        override fun onInternetFailed() {

        }

        fun onRawResponse(body: ResponseBody?) {

        }
    }
}
