/*
 * Binds feed questions into RecyclerView rows that show video, an image pager, or images with
 * audio, and forwards row clicks to the ItemClickListener. Playback tries to keep one row active.
 * Both playVisibleItem and the play buttons go through playStream (video) or setupPlayer (audio).
 * Each of these resets the previously started player, creates the row's player on first use,
 * records playingPosition and currentPlayerManager, then starts it. A state listener attached at
 * creation swaps placeholder, player view, spinner and play icon, and stops or restarts the
 * player. Favourite clicks update the row locally before the request is sent.
 */
package com.lorneza.ui.feed

import android.content.Context
import android.support.design.chip.Chip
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
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.util.ImageLoader
import com.lorneza.util2.Const
import com.lorneza.util2.NetworkUtils
import com.lorneza.util2.PreferenceHelper

class FeedAdapter(listener: ItemClickListener<AllQuestionResponse>) : FilterableRecyclerAdapter<AllQuestionResponse, ItemClickListener<AllQuestionResponse>>(listener) {

    val logTag = "FeedFragmentAdapter"

    /**
     * The PlayerManager of the row started last. The volume toggle, stopCurrentPlaying,
     * pauseCurrent and releaseCurrent all act on it.
     */
    var currentPlayerManager: PlayerManager? = null

    /**
     * Adapter position of the row started last, or -1 when none. stopCurrentPlaying acts only
     * while it is not -1.
     */
    var playingPosition = -1


    /**
     * Shared by every row's pager touch listener to time a tap from press to release.
     */
    var touchStartTime: Long = 0
    var touchEndTime: Long = 0

    lateinit var context: Context

    /**
     * Compared with each response's userId to decide whether the edit and delete buttons show.
     */
    private var currentUserId = "";

    private lateinit var fragmentManager: FragmentManager

    private var scrolling = false

    /**
     * Set when a row's answer area is clicked. The next STATE_IDLE seen by a player listener hides
     * that row's player and clears it.
     */
    var restartPending = false

    /**
     * Position last requested through playVisibleItem, or -1. It blocks repeated requests, and an
     * idle player restarts only when its row matches it.
     */
    var lastPlayPosition = -1

    /**
     * This constructor is the one to use for binding, since bindItem reads context, which the
     * primary constructor leaves unset. A null context or missing saved profile throws here.
     */
    constructor(listener: ItemClickListener<AllQuestionResponse>, context: Context?, fragmentManager: FragmentManager) : this(listener) {
        this.context = context!!
        this.fragmentManager = fragmentManager
        currentUserId = PreferenceHelper.getInstance().profile!!.id.toString()
    }


    /**
     * Returns the list unchanged, adding nothing from the response.
     */
    override fun getSearchableValues(response: AllQuestionResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // getItemViewType maps a null list entry to -1, which gets the progress row. Every other
        // type gets the question row.
        if (viewType == -1) {
            val view = inflater.inflate(R.layout.progress_layout, parent, false)
            return FeedViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.fragment_feed_raw_item, parent, false)
            return FeedItemViewHolder(view)
        }

    }

    override fun bindItem(holder: RecyclerView.ViewHolder, response: AllQuestionResponse?) {


        if (holder is FeedItemViewHolder) {


            Log.v(logTag, "onBindData 2 " + holder.adapterPosition)
            // A new listener is added on every bind. It removes itself after one layout pass, so
            // the media height is recomputed for each bound response.
            holder.mainVideoLayout.viewTreeObserver.addOnGlobalLayoutListener(AspectRatioListener(holder, response))


            // Reads the shared voice preference, which must be non-null. The same preference
            // drives every row's icon and the players' volume.
            var volumeStatus = PreferenceHelper.getInstance().isVoiceEnabled!!

            holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, if (volumeStatus) R.drawable.ic_volume_up_white else R.drawable.ic_volume_off_white))

            holder.volumeIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    PreferenceHelper.getInstance().isVoiceEnabled = !PreferenceHelper.getInstance().isVoiceEnabled!!

                    currentPlayerManager?.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)

                    Log.v(logTag, "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled)

                    var volumeStatus = PreferenceHelper.getInstance().isVoiceEnabled!!
                    holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, if (volumeStatus) R.drawable.ic_volume_up_white else R.drawable.ic_volume_off_white))

                    // refresh the other rows so their volume icons follow the new setting
                    if (holder.adapterPosition == 1) {
                        // The clicked row's icon was already set above, so only the other rows are
                        // notified. For example, a click at position 3 refreshes rows 0 to 2 and
                        // then the rows from 4 on.
                        notifyItemChanged(0)
                    }
                    if (holder.adapterPosition > 1) {
                        notifyItemRangeChanged(0, holder.adapterPosition)
                    }
                    notifyItemRangeChanged(holder.adapterPosition + 1, itemList.size)

                }
            })
            // Chips are cleared before adding, because a reused holder still carries the chips of
            // its previous bind. tags must be non-null.
            holder.tagGroup.removeAllViews()
            for (tag: String in response!!.tags!!) {
                holder.tagGroup.addView(Const.getInstance().createChip("#" + tag, context))
            }
            holder.interestGroup.removeAllViews()
            // Each chip's tag holds the interest id. A click copies that id into
            // selectedInterestId before calling the listener with interestGroup as the view, so
            // the listener can tell chip clicks apart.
            for (i in 0..(response.interests.size - 1)) {
                val chip: Chip = Const.getInstance().createAccentChip(response.interests[i].interest, context)
                chip.tag = response.interests[i].interestId
                chip.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        response.selectedInterestId = chip.tag.toString()
                        listener.onItemClick(holder.interestGroup, holder.adapterPosition, response)
                        Log.v(logTag, "onBindData chipclick : " + chip.tag)
                    }
                })
                holder.interestGroup.addView(chip)

            }
            holder.answerText.text = context.getString(R.string.answer_) + " (" + response.totalAnswered + ")"
            // The owner of the question sees delete and edit instead of options. The options
            // visibility set in this block is decided again right after.
            if (currentUserId == response.userId.toString()) {
                holder.deleteButton.visibility = View.VISIBLE
                holder.editButton.visibility = View.VISIBLE
                holder.optionsButton.visibility = View.GONE
            } else {
                holder.deleteButton.visibility = View.GONE
                holder.editButton.visibility = View.GONE
                holder.optionsButton.visibility = View.VISIBLE
            }
            // Options also stay hidden when abuse is set on the response.
            if (response.abuse || currentUserId == response.userId.toString()) {
                holder.optionsButton.visibility = View.GONE
            } else {
                holder.optionsButton.visibility = View.VISIBLE
            }
            holder.descriptionText.text = response.question
            holder.optionsButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A click on a holder that has no adapter position (-1) is ignored.
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })
            holder.profilePic.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })
            holder.userNameText.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })
            ImageLoader.load(holder.profilePic, "" + response.image)
            holder.userNameText.text = response.createdBy
            // Joins the interest names with commas. For example, Art and Music give "Art,Music". A
            // blank first name is replaced by the next one rather than joined.
            var interestToShow = ""
            val lastIndex = response.interests.size - 1

            if (lastIndex >= 0) {

                for (i: Int in 0..lastIndex) {
                    if (interestToShow.isBlank()) {
                        interestToShow = response.interests[i].interest
                    } else {
                        interestToShow += "," + response.interests[i].interest
                    }
                }
            }
            holder.questionText.text = interestToShow

            // createdTs must be non-null. The same timestamp is formatted with the flag off for
            // dateText and on for timeText.
            holder.dateText.text = Const.getInstance().formatDateForUser(response.createdTs!!, false)
            holder.timeText.text = Const.getInstance().formatDateForUser(response.createdTs!!, true)

            if (response.favorite) {
                holder.favouriteText.text = context.getString(R.string.unfavorite, response.totalFavourite)
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
            } else if (!response.favorite) {
                holder.favouriteText.text = context.getString(R.string.favorite, response.totalFavourite)
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)
            }

            holder.favouriteLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // Offline clicks change nothing. Online clicks flip the flag, adjust the count
                    // and icon at once, then send the request.
                    if (NetworkUtils.getInstance().isNetworkAvailable()) {

                        if (response.favorite) {

                            response.favorite = false
                            // The count is stored as a string and parsed to Int. For example, "5"
                            // becomes "4" when unfavouriting. A non-numeric count throws here.
                            response.totalFavourite = (response.totalFavourite.toInt() - 1).toString()
                            holder.favouriteText.text = context.getString(R.string.favorite, response.totalFavourite)
                            holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)

                            setFavourite(response.id.toString(), 0);
                        } else if (!response.favorite) {

                            response.favorite = true
                            response.totalFavourite = (response.totalFavourite.toInt() + 1).toString()
                            holder.favouriteText.text = context.getString(R.string.unfavorite, response.totalFavourite)
                            holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)

                            setFavourite(response.id.toString(), 1);
                        }
                    }

                }
            })
            holder.answerLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    if (holder.adapterPosition >= 0) {
                        // Set before forwarding, so this row's player is put back to its idle look
                        // the next time it reports STATE_IDLE.
                        restartPending = true
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })
            holder.editButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })
            holder.deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })

            // The video row starts with the thumbnail showing and the player view hidden. The
            // player listener swaps them once playback is ready.
            if (response.type == "Video") {
                holder.imageAudioLayout.visibility = View.GONE
                holder.videoLayout.visibility = View.VISIBLE
                holder.playerPlaceholder.visibility = View.VISIBLE
                holder.playerView.visibility = View.GONE

                holder.volumeIcon.visibility = View.VISIBLE

                val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video)

                // The same placeholder drawable shows while the thumbnail loads and when it fails.
                Glide.with(context).load(response.video_thumb_url)
                        .apply(requestOptions)
                        .into(holder.playerPlaceholder)

                holder.playButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Log.v(logTag, "onPlayerStateChanged: " + "exo_play" + " " + holder.adapterPosition)
                        // The video URL goes through string concatenation so playStream receives a
                        // String.
                        playStream(holder, "" + response.video)

                    }
                })
                holder.playIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Log.v(logTag, "onPlayerStateChanged: " + "icPlay" + " " + holder.adapterPosition)
                        playStream(holder, "" + response.video)

                    }
                })

            } else if (response.type == "Image") {
                // Image rows have no player. Only the pager and, for more than one image, the
                // arrows are shown.
                holder.imageAudioLayout.visibility = View.VISIBLE
                holder.videoLayout.visibility = View.GONE
                holder.playerView.visibility = View.GONE
                holder.audioPlayerView.visibility = View.GONE
                holder.playIcon.visibility = View.GONE
                holder.imageAudioProgress.visibility = View.GONE
                holder.volumeIcon.visibility = View.GONE

                holder.imagePager.visibility = View.VISIBLE
                val imageList = ArrayList<String>()


                // media and each media entry's media value must be non-null.
                for (media in response.media!!) {
                    imageList.add("" + media.media!!)
                }

                if (imageList.size <= 1) {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                }

                val pagerAdapter = MediaPagerAdapter(context, imageList)
                // Keeps up to three pages on each side of the current one alive in the pager.
                holder.imagePager.offscreenPageLimit = 3
                holder.imagePager.adapter = pagerAdapter

                holder.leftArrow.setOnClickListener(LeftArrowListener(holder))
                holder.rightArrow.setOnClickListener(RightArrowListener(holder))


            } else if (response.type == "Image-Audio" || response.type == "Audio") {


                holder.imageAudioLayout.visibility = View.VISIBLE
                holder.videoLayout.visibility = View.GONE
                holder.playIcon.visibility = View.VISIBLE
                holder.playerView.visibility = View.GONE
                // The audio row reuses a PlayerView but hides its video surface. The controller
                // does not hide on touch or after a timeout, so its visibility is toggled only by
                // the pager tap below.
                holder.audioPlayerView.videoSurfaceView?.visibility = View.GONE
                holder.audioPlayerView.controllerHideOnTouch = false
                holder.audioPlayerView.controllerShowTimeoutMs = 0
                holder.imageAudioProgress.visibility = View.GONE
                holder.volumeIcon.visibility = View.VISIBLE

                holder.imagePager.visibility = View.VISIBLE
                val imageList = ArrayList<String>()


                for (media in response.media!!) {
                    imageList.add("" + media.media!!)
                }

                if (imageList.size <= 1) {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                }

                val pagerAdapter = MediaPagerAdapter(context, imageList)
                holder.imagePager.offscreenPageLimit = 3
                holder.imagePager.adapter = pagerAdapter

                holder.imagePager.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {

                        // a short tap on the pager toggles the audio controls
                        if (holder.playerManager.player != null) {
                            // For example, a press at 1000 ms and a release at 1060 ms last 60 ms,
                            // which is below 85 and toggles the controls. A release at 1100 ms
                            // does not.
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                touchStartTime = System.currentTimeMillis()
                            }
                            if (event.action == MotionEvent.ACTION_UP) {
                                touchEndTime = System.currentTimeMillis()
                                if (touchEndTime - touchStartTime < 85) {
                                    if (holder.audioPlayerView.visibility == View.VISIBLE) {
                                        holder.audioPlayerView.visibility = View.GONE
                                    } else {
                                        holder.audioPlayerView.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                        // Returning false leaves the event to the pager, so swipes still change
                        // pages.
                        return false
                    }
                })

                holder.playButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        setupPlayer(holder, response)
                    }
                })
                holder.playIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Log.v(logTag, "onPlayerStateChanged: " + "icPlay" + " " + holder.adapterPosition)
                        setupPlayer(holder, response)
                    }
                })
                // Audio rows step the pager through these listeners instead of the ones used by
                // Image rows.
                holder.leftArrow.setOnClickListener(PreviousPageListener(holder))
                holder.rightArrow.setOnClickListener(NextPageListener(holder))

            }

        }


    }

    /**
     * Starts the row at position. It does nothing if that row is already playing or was the last
     * one requested. A failure, such as no bound holder at that position, starts nothing.
     */
    fun playVisibleItem(recyclerView: RecyclerView, position: Int) {
        try {

            scrolling = true

            // Skips the request when this row is already playing or was the last one requested.
            // The position is recorded before starting, so a repeated call during setup returns
            // here.
            if (playingPosition != position && lastPlayPosition != position) {
                lastPlayPosition = position


                // Rows of any other type only record lastPlayPosition. itemList entries and their
                // type must be non-null here, and a null throws into the catch below.
                if ((itemList[position])!!.type!! == "Video") {
                    // The cast throws when no holder is bound at this position, which lands in the
                    // catch.
                    val holder = recyclerView?.findViewHolderForAdapterPosition(position) as FeedItemViewHolder
                    playStream(holder, "" + itemList[position]!!.video)
                } else if ((itemList[position])!!.type!! == "Image-Audio" || (itemList[position])!!.type!! == "Audio") {
                    val holder = recyclerView?.findViewHolderForAdapterPosition(position) as FeedItemViewHolder
                    setupPlayer(holder, itemList[position]!!)
                }

            }

        } catch (e: Exception) {
            // nothing started, so a later call for this position tries again
            lastPlayPosition = -1
        }
    }

    /**
     * Starts video for a row. The listener is attached only when the row's player is first
     * created, and later calls reuse that player and its listener.
     */
    fun playStream(holder: FeedItemViewHolder, url: String?) {

        Log.v(logTag, "onPlayerStateChanged: " + "playNew" + " " + holder.adapterPosition)
        Log.v(logTag, "onPlayerStateChanged: " + "playNew " + " stream" + "" + url)

        // Resets the previously started row before this one takes over playingPosition and
        // currentPlayerManager.
        stopCurrentPlaying()

        holder.playIcon.visibility = View.GONE


        if (holder.playerManager.player == null) {
            holder.playerManager.initializePlayer(context, holder.playerView, url)
            holder.playerManager.player?.addListener(object : Player.EventListener {

                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(logTag, "onPlayerError:" + holder.adapterPosition)
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                    Log.v(logTag, "onPlayerStateChanged:" + "state " + playbackState + " Pos :" + playWhenReady + holder.adapterPosition)

                    // The voice preference is applied again on each state change, so a toggle made
                    // on any row carries over to this player.
                    if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                        holder.playerManager.setVoiceEnabled(true)
                    } else {
                        holder.playerManager.setVoiceEnabled(false)
                    }

                    // Only a ready and playing player hides the placeholder and shows the player
                    // view. Any other state except buffering brings back the play icon.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.playIcon.visibility = View.GONE
                        holder.playerPlaceholder.visibility = View.GONE
                        holder.playerView.visibility = View.VISIBLE
                        Log.v("FeedFragmentAdapter", "onPlayerStateChanged" + holder.playerView.player?.playbackState)

                    } else if (playbackState != Player.STATE_BUFFERING) {
                        holder.playIcon.visibility = View.VISIBLE
                    }

                    // The first STATE_IDLE after an answer click puts the thumbnail back and
                    // clears the flag for every row.
                    if (restartPending) {
                        if (playbackState == Player.STATE_IDLE) {
                            holder.playerPlaceholder.visibility = View.VISIBLE
                            holder.playerView.visibility = View.GONE
                            restartPending = false
                        }
                    }


                    // A finished video is stopped and the thumbnail is shown again.
                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.stop()
                        holder.playerView.visibility = View.GONE
                        holder.playerPlaceholder.visibility = View.VISIBLE
                    }
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.videoProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE
                    } else {
                        run {

                            // a player that has not advanced yet is stopped, or restarted when it is still the one to play
                            if (playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player?.currentPosition!! <= 0) {

                                // For example, a non-ready, non-idle state at position 0 resets
                                // the current row and then stops this player. An idle state at
                                // position 0 prepares the player again when this row is
                                // lastPlayPosition, and stops it otherwise.
                                if (playbackState != Player.STATE_IDLE && playbackState != 0) {
                                    stopCurrentPlaying()
                                    Log.v("FeedFragmentAdapter", " stopCurentPlaying IDEL 7 - $playbackState - pos - " + holder.adapterPosition)
                                } else {
                                    stopCurrentPlaying()
                                    if (holder.adapterPosition == lastPlayPosition) {
                                        Log.v("FeedFragmentAdapter", "stopCurentPlaying IDEL 6 - $playbackState - pos - " + holder.adapterPosition)

                                        holder.playerManager.player!!.prepare()
                                        return@run
                                    }
                                }
                                holder.playerManager.stop()
                                return@run
                            }

                            // Reached for an idle player that has already advanced, or one with no
                            // player. It restarts only when the row is still lastPlayPosition.
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v("FeedFragmentAdapter", "stopCurentPlaying IDEL 9 - $playbackState - pos - " + holder.adapterPosition)
                                if (holder.playerManager.player != null) {
                                    Log.v("FeedFragmentAdapter", " stopCurentPlaying IDEL 10 - $playbackState - pos - " + holder.adapterPosition + " time " + holder.playerManager.player?.currentPosition)

                                    if (lastPlayPosition == holder.adapterPosition) {
                                        holder.playerManager.startPlayer()
                                    }

                                }
                            }
                            Log.v("FeedFragmentAdapter", "IDEL 8 - $playbackState - pos - " + holder.adapterPosition)
                        }

                        // Runs for every non-buffering state, including after the early returns
                        // above.
                        holder.videoProgress.visibility = View.GONE
                    }


                    super.onPlayerStateChanged(playWhenReady, playbackState)


                }


            })
        }

        // These are recorded before starting, so the next stopCurrentPlaying finds this row.
        playingPosition = holder.adapterPosition

        currentPlayerManager = holder.playerManager

        // Starts on every call, whether the player was just created or reused.
        holder.playerManager.startPlayer()
        return


    }

    /**
     * Follows the same steps as playStream for Audio and Image-Audio rows, but uses the audio URL,
     * audioPlayerView and imageAudioProgress, and has no thumbnail to swap.
     */
    private fun setupPlayer(holder: FeedItemViewHolder, response: AllQuestionResponse) {

        stopCurrentPlaying()

        holder.playIcon.visibility = View.GONE

        if (holder.playerManager.player == null) {
            holder.playerManager.initializePlayer(context, holder.audioPlayerView, "" + response.audio)
            holder.playerManager.player?.addListener(object : Player.EventListener {

                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(logTag, "onPlayerError:")
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Log.v(logTag, "onPlayerStateChanged:state " + playbackState + " playWhenReady :" + playWhenReady)

                    if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                        holder.playerManager.setVoiceEnabled(true)
                    } else {
                        holder.playerManager.setVoiceEnabled(false)
                    }

                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.playIcon.visibility = View.GONE
                        // Once playing, the audio controls are shown. The pager tap can hide them
                        // again.
                        holder.audioPlayerView.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        holder.playIcon.visibility = View.VISIBLE
                    }

                    // The first STATE_IDLE after an answer click hides the audio controls and
                    // clears the flag.
                    if (restartPending) {
                        if (playbackState == Player.STATE_IDLE) {
                            holder.audioPlayerView.visibility = View.GONE
                            restartPending = false
                        }
                    }

                    // A finished track is stopped and its controls hidden.
                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.stop()
                        holder.audioPlayerView.visibility = View.GONE
                    }
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.imageAudioProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE
                    } else {
                        run {

                            // a player that has not advanced yet is stopped, or restarted when it is still the one to play
                            if (playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player?.currentPosition!! <= 0) {

                                // For example, a non-ready, non-idle state at position 0 resets
                                // the current row and then stops this player. An idle state at
                                // position 0 prepares the player again only when this row is
                                // lastPlayPosition.
                                if (playbackState != Player.STATE_IDLE && playbackState != 0) {
                                    stopCurrentPlaying()
                                    Log.v("FeedFragmentAdapter", "IDEL 7 - $playbackState - pos - " + holder.adapterPosition)
                                } else {
                                    stopCurrentPlaying()
                                    if (holder.adapterPosition == lastPlayPosition) {
                                        Log.v("FeedFragmentAdapter", "IDEL 6 - $playbackState - pos - " + holder.adapterPosition)

                                        holder.playerManager.player!!.prepare()
                                        return@run
                                    }
                                }
                                holder.playerManager.stop()
                                return@run
                            }

                            // An idle player that has already advanced restarts only when its row
                            // is still lastPlayPosition.
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v("FeedFragmentAdapter", "IDEL 9 - $playbackState - pos - " + holder.adapterPosition)
                                if (holder.playerManager.player != null) {
                                    Log.v("FeedFragmentAdapter", "IDEL 10 - $playbackState - pos - " + holder.adapterPosition + " time " + holder.playerManager.player?.currentPosition)

                                    if (lastPlayPosition == holder.adapterPosition) {
                                        holder.playerManager.startPlayer()
                                    }

                                }
                            }
                            Log.v("FeedFragmentAdapter", "IDEL 8 - $playbackState - pos - " + holder.adapterPosition)
                        }

                        // The audio spinner is hidden for every non-buffering state, including
                        // after the early returns above.
                        holder.imageAudioProgress.visibility = View.GONE
                    }


                    super.onPlayerStateChanged(playWhenReady, playbackState)


                }


            })

        }

        playingPosition = holder.adapterPosition

        currentPlayerManager = holder.playerManager

        holder.playerManager.startPlayer()

    }

    /**
     * Holds a question row's views together with its own PlayerManager, so each bound row has its
     * own player.
     */
    class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionText: TextView = itemView.findViewById(R.id.tv_description)
        val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        val editButton: ImageView = itemView.findViewById(R.id.ivEdit)
        val optionsButton: ImageView = itemView.findViewById(R.id.ivOptions)
        val tagGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        val profilePic: ImageView = itemView.findViewById(R.id.ivProfilePic)
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val dateText: TextView = itemView.findViewById(R.id.tvDate)
        val answerText: TextView = itemView.findViewById(R.id.tvAnswerText)
        val userNameText: TextView = itemView.findViewById(R.id.tvUserName)
        val questionText: TextView = itemView.findViewById(R.id.tvQuestion)
        val imageAudioLayout: RelativeLayout = itemView.findViewById(R.id.rlImageAudioContent)
        val videoLayout: RelativeLayout = itemView.findViewById(R.id.rlVideoContent)
        val interestGroup: ChipGroup = itemView.findViewById(R.id.chipGroupInterest)
        val favouriteText: TextView = itemView.findViewById(R.id.tvFavourite)
        val favouriteLayout: LinearLayout = itemView.findViewById(R.id.llFavourite)
        val answerLayout: LinearLayout = itemView.findViewById(R.id.llAnswer)
        val imagePager: ViewPager = itemView.findViewById(R.id.imageViewPager)

        val playButton: ImageButton = itemView.findViewById(R.id.exo_play)
        val playIcon: ImageView = itemView.findViewById(R.id.icPlay)
        val playerPlaceholder: ImageView = itemView.findViewById(R.id.ivPlayerPlaceholder)

        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        val audioPlayerView: PlayerView = itemView.findViewById(R.id.player_view_audio)

        val leftArrow: ImageView = itemView.findViewById(R.id.ivLeftArrow)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        private val context: Context = itemView.context
        val imageAudioProgress: ProgressBar = itemView.findViewById(R.id.imageAudioProgressbar)
        val videoProgress: ProgressBar = itemView.findViewById(R.id.videoProgressbar)
        val favouriteIcon: ImageView = itemView.findViewById(R.id.ivFavourite)
        val mainVideoLayout: RelativeLayout = itemView.findViewById(R.id.rlMainVideo)
        val volumeIcon: ImageView = itemView.findViewById(R.id.icVolume)


        /**
         * Built from the context property, which is declared above it. Properties initialize in
         * declaration order, so that context must stay declared first.
         */
        val playerManager = PlayerManager(context)


    }

    /**
     * Sends 1 to mark and 0 to unmark, as passed by the favourite click. The callback ignores the
     * result.
     */
    private fun setFavourite(questionId: String, value: Int) {

        WebAPIManager.newInstance().setFavourite(questionId, value, FavouriteCallback())


    }

    /**
     * Does nothing unless a row was recorded as playing. It clears both recorded positions and
     * resets the player. currentPlayerManager is kept, so pauseCurrent and releaseCurrent can
     * still reach it.
     */
    fun stopCurrentPlaying() {
        if (currentPlayerManager != null && playingPosition != -1) {
            Log.v("FeedFragmentAdapter", "stopCurentPlaying" + playingPosition)
            playingPosition = -1
            lastPlayPosition = -1
            currentPlayerManager?.resetPlayback()
        }
    }

    /**
     * Pauses the last started manager even when stopCurrentPlaying has already cleared
     * playingPosition.
     */
    fun pauseCurrent() {
        Log.v("FeedFragmentAdapter", "stopCurentPlaying" + playingPosition)
        if (currentPlayerManager != null) {
            currentPlayerManager!!.pausePlayer()
        }
    }

    fun releaseCurrent() {
        if (currentPlayerManager != null) {
            currentPlayerManager!!.releasePlayer()
        }
    }

    override fun getItemViewType(position: Int): Int {

        // Each non-null row gets its own view type equal to its position, so a holder is only
        // reused for the same position. A null entry gets -1.
        return if (itemList[position] == null) -1 else position
    }


}
