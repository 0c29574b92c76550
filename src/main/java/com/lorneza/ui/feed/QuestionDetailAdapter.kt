/*
 * Binds the answers to a question into RecyclerView rows and plays one answer's video or audio
 * inside its row. bindItem sizes each row's media box from the answer's dimensions and shows owner
 * or report controls. It then picks a video, image, audio or text layout from the answer's type
 * string. Play taps and playVisibleItem both go through playAnswer or playVideoUrl: these stop the
 * manager recorded by the previous start, create the holder's own player on first use, then record
 * activePosition and playerManager. Those fields and scrollPosition steer the player-state
 * callbacks, and stopCurrentPlaying clears both positions together.
 */
package com.lorneza.ui.feed

import android.content.Context
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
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
import com.lorneza.custom.CircleImageView
import com.lorneza.listener.ItemClickListener
import com.lorneza.player.PlayerManager
import com.lorneza.retrofit.response.AnswerResponse
import com.lorneza.util.ImageLoader
import com.lorneza.util2.Const
import com.lorneza.util2.PreferenceHelper

/**
 * Rows come from the base adapter's itemList: a null entry is a loading row, and every other entry
 * is an answer. Clicks go to listener together with the tapped view, so the receiver tells the
 * actions apart by that view.
 */
class QuestionDetailAdapter(listener: ItemClickListener<AnswerResponse>) :
    FilterableRecyclerAdapter<AnswerResponse, ItemClickListener<AnswerResponse>>(listener) {

    val tag = "QuestionDetailAdapter"
    /**
     * Manager of the row started last. playAnswer and playVideoUrl set it; stopCurrentPlaying,
     * pauseCurrentPlayer, releasePlayer and the volume toggle use it. It is read-only from
     * outside.
     */
    var playerManager: PlayerManager? = null
        private set
    /**
     * These live on the adapter, so every row's pager touch listener writes the same two
     * timestamps.
     */
    var touchDownTime: Long = 0
    var touchUpTime: Long = 0
    private var scrolled = false
    /**
     * lateinit: reading it before the secondary constructor has run throws
     * UninitializedPropertyAccessException. bindItem needs it for drawables, Glide and player
     * creation.
     */
    lateinit var context: Context
    private lateinit var fragmentManager: FragmentManager
    /**
     * Compared with each answer's userId to choose between edit/delete and report controls; it
     * stays 0 unless the secondary constructor sets it.
     */
    private var currentUserId: Int = 0

    /**
     * Chains to the primary constructor for the listener, then fills the lateinit fields; a null
     * context fails at the !! with a NullPointerException.
     */
    constructor(listener: ItemClickListener<AnswerResponse>,
                context: Context?,
                fragmentManager: FragmentManager,
                currentUserId: Int):this(listener) {
        this.context = context!!
        this.fragmentManager = fragmentManager
        this.currentUserId = currentUserId
    }

    /**
     * Returns the given list without adding anything from the answer, so no answer text is
     * contributed for filtering.
     */
    override fun getSearchableValues(response: AnswerResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }

    /**
     * Only answer rows are bound; the loading row has nothing to fill. item must be non-null here,
     * since it is dereferenced with !!.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: AnswerResponse?) {
        if (holder is AnswerViewHolder) {
            // The row's width is only known after layout, so the height is set in a global layout
            // listener that removes itself on its first call and so runs once per registration.
            holder.rlMainVideo.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        holder.rlMainVideo.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val width = holder.rlMainVideo.measuredWidth
                        val height = holder.rlMainVideo.measuredHeight

                        // The 600x400 fallback ratio applies to videos with a zero dimension, to
                        // media types whose list is empty or whose first entry has a zero
                        // dimension, and to every other type such as Text.
                        var mediaWidth = 600L
                        var mediaHeight = 400L

                        if (item!!.type.equals("Video") && item.width != 0 && item.height != 0) {
                            mediaWidth = item.width!!.toLong()
                            mediaHeight = item.height!!.toLong()
                        } else if (item.type.equals("Image-Audio") || item.type.equals("Audio") || item.type.equals("Image")) {
                            if (item.media!!.size > 0) {
                                if (item.media!![0].width != 0 && item.media!![0].height != 0) {
                                    mediaWidth = item.media!![0].width!!.toLong()
                                    mediaHeight = item.media!![0].height!!.toLong()
                                }
                            }
                        }
                        Log.v(
                            "QuestionDetailActivity",
                            "onGlobalLayout 1 width - $width height -$height"
                        )
                        val params = holder.rlMainVideo.layoutParams
                        // Keeps the media's aspect ratio at the measured width. A width of 1080
                        // with media of 600x400 gives 1080 * (400 / 600) = 720 px. The float
                        // division keeps the fraction that integer division would drop.
                        val newHeight = width * (mediaHeight.toFloat() / mediaWidth)
                        params.height = newHeight.toInt()
                        holder.rlMainVideo.layoutParams = params
                        Log.v("QuestionDetailActivity", "onGlobalLayout 2 width - $width height -$newHeight")
                    }
                })

            // The icon mirrors the global voice preference, not state held by the row;
            // isVoiceEnabled must be non-null or the !! throws.
            if (PreferenceHelper.getInstance().isVoiceEnabled!!)
                holder.icVolume.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_white))
            else
                holder.icVolume.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_off_white))

            holder.icVolume.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Flips the stored preference and applies it at once to the last started
                    // player, then redraws this row's icon from the new value.
                    PreferenceHelper.getInstance().isVoiceEnabled = !PreferenceHelper.getInstance().isVoiceEnabled!!
                    playerManager?.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    Log.v(
                        "FeedFragmentAdapter",
                        "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled
                    )
                    if (PreferenceHelper.getInstance().isVoiceEnabled!!)
                        holder.icVolume.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_volume_up_white
                            )
                        )
                    else
                        holder.icVolume.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_volume_off_white
                            )
                        )
                    listener.onItemClick(holder.icVolume, holder.adapterPosition, item)
                    // The other rows are redrawn so their icons rebind to the new preference.
                    // Position 3 refreshes rows 0 to 2 and then the rows from 4 on; position 1
                    // refreshes only row 0 before it; position 0 refreshes only the rows after it.
                    if (holder.adapterPosition == 1)
                        notifyItemChanged(0)
                    if (holder.adapterPosition > 1)
                        notifyItemRangeChanged(0, holder.adapterPosition)
                    notifyItemRangeChanged(holder.adapterPosition + 1, itemList.size)
                }
            })

            // The author's own answers show delete and edit and hide report; all other answers
            // show only report. A null userId counts as not owned.
            if (item!!.userId != null && item.userId == currentUserId) {
                holder.ivAbuse?.visibility = View.GONE
                holder.ivDelete?.visibility = View.VISIBLE
                holder.ivEdit?.visibility = View.VISIBLE
            } else {
                holder.ivAbuse?.visibility = View.VISIBLE
                holder.ivDelete?.visibility = View.GONE
                holder.ivEdit?.visibility = View.GONE
            }
            // abuse must be non-null; true shows the selected report icon.
            if (item.abuse!!)
                holder.ivAbuse?.setImageResource(R.drawable.ic_abuse_sel)
            else
                holder.ivAbuse?.setImageResource(R.drawable.ic_abuse)

            // A report tap is forwarded only while the answer is not yet marked reported, so this
            // listener does not pass on a second report.
            holder.ivAbuse?.setOnClickListener {
                if (!item.abuse!!)
                    listener.onItemClick(it, holder.adapterPosition, item)
            }

            // adapterPosition is -1 (NO_POSITION) while the row is detached or pending removal;
            // taps in that state are dropped.
            holder.ivDelete?.setOnClickListener {
                if (holder.adapterPosition >= 0)
                    listener.onItemClick(it, holder.adapterPosition, item)
            }
            holder.ivUserImage.setOnClickListener {
                if (holder.adapterPosition >= 0)
                    listener.onItemClick(it, holder.adapterPosition, item)
            }
            holder.ivEdit?.setOnClickListener {
                if (holder.adapterPosition >= 0)
                    listener.onItemClick(it, holder.adapterPosition, item)
            }

            holder.tvDescription.text = item.answer

            holder.tvUserName.text = item.createdBy
            // createdTs must be non-null. The same timestamp is formatted twice, and the boolean
            // flag picks the form that goes into tvDate and the one that goes into tvTime.
            holder.tvDate.text = Const.getInstance().formatDateForUser(item.createdTs!!, false)
            holder.tvTime.text = Const.getInstance().formatDateForUser(item.createdTs!!, true)
            // Experts get border width 3 on the avatar and the visible expert badge; other users
            // get width 0 and no badge.
            if (item.isExpert) {
                holder.ivUserImage.setBorderWidth(3)
                holder.ivExpertTag.visibility = View.VISIBLE
            } else {
                holder.ivUserImage.setBorderWidth(0)
                holder.ivExpertTag.visibility = View.GONE
            }
            // String concatenation turns a null image into the text "null" instead of passing null
            // on.
            ImageLoader.load(holder.ivUserImage, "" + item.image)

            // The type string picks the layout. The comparisons are exact and case-sensitive, and
            // a type that matches no branch leaves the views as the layout or an earlier bind left
            // them.
            when {
                item.type.equals("Video") -> {
                    holder.rlImageAudioContent.visibility = View.GONE
                    // Video rows start on the thumbnail; the callback in playVideoUrl swaps in
                    // playerView once the player is ready with playWhenReady.
                    holder.rlVideoContent.visibility = View.VISIBLE
                    holder.ivPlayerPlaceholder.visibility = View.VISIBLE
                    holder.playerView.visibility = View.GONE
                    Glide.with(context).load(item.video_thumb_url)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.placeholder_video)
                                .error(R.drawable.placeholder_video)
                        )
                        .into(holder.ivPlayerPlaceholder)

                    // Both the player's own play button and the overlay icon start this row's
                    // video through playVideoUrl.
                    holder.exoPlay.setOnClickListener {
                        Log.v(
                            tag, "onPlayerStateChanged: exo_play "
                                + holder.adapterPosition

                        )
                        playVideoUrl(holder, "" + item.video!!)
                    }

                    holder.icPlay.setOnClickListener {
                        Log.v(
                            tag, "onPlayerStateChanged: icPlay "
                                    + holder.adapterPosition
                        )
                        playVideoUrl(holder, "" + item.video)
                    }
                }
                item.type.equals("Image") -> {
                    holder.rlImageAudioContent.visibility = View.VISIBLE
                    holder.rlVideoContent.visibility = View.GONE
                    holder.playerView.visibility = View.GONE
                    holder.playerViewAudio.visibility = View.GONE
                    holder.icPlay.visibility = View.GONE
                    holder.imageAudioProgressbar.visibility = View.GONE
                    holder.icVolume.visibility = View.GONE
                    holder.pager.visibility = View.VISIBLE
                    // Each media entry adds its media URL; a null media list or a null entry
                    // throws at the !!.
                    val images: ArrayList<String> = arrayListOf()
                    for (media in item.media!!) {
                        images.add("" + media.media!!)
                    }
                    // The arrows show only when there are two or more images.
                    if (images.size <= 1) {
                        holder.ivLeftArrow?.visibility = View.GONE
                        holder.ivRightArrow?.visibility = View.GONE
                    } else {
                        holder.ivLeftArrow?.visibility = View.VISIBLE
                        holder.ivRightArrow?.visibility = View.VISIBLE
                    }
                    val mediaPagerAdapter = MediaPagerAdapter(context, images)
                    // Keeps up to three pages on each side of the current one alive.
                    holder.pager.offscreenPageLimit = 3
                    holder.pager.adapter = mediaPagerAdapter

                    // imagePager and pager look up the same view id, so these arrows move the
                    // pager that was just filled. ViewPager clamps currentItem to its page range,
                    // so left on the first page and right on the last do nothing.
                    holder.ivLeftArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.currentItem = holder.imagePager.currentItem - 1
                        }
                    })

                    holder.ivRightArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.currentItem = holder.imagePager.currentItem + 1
                        }
                    })
                }
                item.type.equals("Image-Audio") || item.type.equals("Audio") -> {
                    holder.rlImageAudioContent.visibility = View.VISIBLE
                    holder.rlVideoContent.visibility = View.GONE
                    holder.icPlay.visibility = View.VISIBLE
                    holder.playerView.visibility = View.GONE
                    // Audio rows use the pager for artwork and show only the controls of
                    // playerViewAudio, so its video surface is hidden.
                    holder.playerViewAudio.videoSurfaceView?.visibility = View.GONE
                    // The controller stays up: touches don't hide it, and a timeout of 0 turns off
                    // auto-hide. The pager tap below toggles its visibility instead.
                    holder.playerViewAudio.controllerHideOnTouch = false
                    holder.playerViewAudio.controllerShowTimeoutMs = 0
                    holder.imageAudioProgressbar.visibility = View.GONE
                    holder.pager.visibility = View.VISIBLE
                    val images: ArrayList<String> = arrayListOf()
                    for (media in item.media!!) {
                        images.add("" + media.media!!)
                    }

                    if (images.size <= 1) {
                        holder.ivLeftArrow?.visibility = View.GONE
                        holder.ivRightArrow?.visibility = View.GONE
                    } else {
                        holder.ivLeftArrow?.visibility = View.VISIBLE
                        holder.ivRightArrow?.visibility = View.VISIBLE
                    }
                    val mediaPagerAdapter = MediaPagerAdapter(context, images)
                    holder.pager.offscreenPageLimit = 3
                    holder.pager.adapter = mediaPagerAdapter

                    // A short tap on the pager toggles the audio player controls
                    holder.pager.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View, event: MotionEvent): Boolean {
                            // Only acts once this row's player exists. A down at 1000 ms and an up
                            // at 1060 ms is 60 ms, under 85, so the audio controls toggle; an up
                            // at 1100 ms (100 ms) leaves them as they are. Returning false lets
                            // the pager still handle swipes.
                            if (holder.playerManager.player != null) {
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    touchDownTime = System.currentTimeMillis()
                                }
                                if (event.action == MotionEvent.ACTION_UP) {
                                    touchUpTime = System.currentTimeMillis()
                                    if (touchUpTime - touchDownTime < 85) {
                                        if (holder.playerViewAudio.visibility == View.VISIBLE)
                                            holder.playerViewAudio.visibility = View.GONE
                                        else
                                            holder.playerViewAudio.visibility = View.VISIBLE
                                    }
                                }
                            }
                            return false
                        }
                    })

                    // Both play controls go through playAnswer, which also starts the player and
                    // records this row as active.
                    holder.exoPlay.setOnClickListener {
                        playAnswer(holder, item)
                    }
                    holder.icPlay.setOnClickListener {
                        Log.v(
                            tag, "onPlayerStateChanged: icPlay "
                                    + holder.adapterPosition
                        )
                        playAnswer(holder, item)
                    }

                    holder.ivLeftArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.currentItem = holder.imagePager.currentItem - 1
                        }
                    })

                    holder.ivRightArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            holder.imagePager.currentItem = holder.imagePager.currentItem + 1
                        }
                    })
                }
                item.type!!.equals("Text") -> {
                    // Text answers hide the whole media card.
                    holder.videoCardView.visibility = View.GONE
                }
            }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // -1 is the loading-row type from getItemViewType; every other type is an answer and gets
        // the answer layout.
        if (viewType == -1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.progress_layout, parent, false)
            holder = FeedViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.question_detail_answer_raw_item, parent, false)
            holder = AnswerViewHolder(view)
        }
        return holder
    }

    /**
     * Row whose player was started last, or -1 after stopCurrentPlaying. The state callbacks take
     * their position-zero branch only while their row still matches it.
     */
    var activePosition = -1
        private set
    /**
     * Row most recently targeted by playVisibleItem, or -1; an idle player is prepared again or
     * restarted only while its row equals this.
     */
    var scrollPosition = -1
        private set

    /**
     * Auto-plays the row at position, unless that row is already active or is already the scroll
     * target, so repeated scroll calls for one row start it once. Image and Text rows only update
     * scrollPosition. The row must be laid out, since a null holder fails the cast, and a loading
     * row's null item throws at the !!.
     */
    fun playVisibleItem(recyclerView: RecyclerView, position: Int) {
        scrolled = true
        if (activePosition != position && scrollPosition != position) {
            scrollPosition = position
            if (itemList[position]!!.type!!.equals("Video")) {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as AnswerViewHolder
                playVideoUrl(holder, "" + itemList[position]!!.video)
            } else if (itemList[position]!!.type!!.equals("Image-Audio") || itemList[position]!!.type!!.equals("Audio")) {
                val holder = (recyclerView.findViewHolderForAdapterPosition(position) as AnswerViewHolder)
                playAnswer(holder, itemList[position]!!)
            }
        }
    }

    /**
     * Null entries (loading rows) get -1, and each answer gets its own position as its view type.
     * RecyclerView pools holders by view type, so a recycled holder, with its PlayerManager, is
     * reused only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position] == null) {
            -1
        } else {
            position
        }
    }

    /**
     * Order matters: the listener hears the tap first, then stopCurrentPlaying stops the
     * previously recorded manager before playerManager is reassigned. Assigning first would stop
     * this row and reset its position instead. The player and its listener are created only while
     * the holder's manager has no player, so each created player gets one listener. response and
     * its audio must be non-null for that first creation.
     */
    private fun playAnswer(holder: AnswerViewHolder, response: AnswerResponse?) {
        listener.onItemClick(holder.icPlay, holder.adapterPosition, response)
        stopCurrentPlaying()
        holder.icPlay.visibility = View.GONE
        if (holder.playerManager.player == null) {

            holder.playerManager.initializePlayer(
                context,
                holder.playerViewAudio,
                "" + response?.audio!!
            )

            // Drives the row's views from playback state. Ready with playWhenReady shows the
            // controls and hides the play icon; buffering shows the spinner; ended replays and
            // hides the controls; other non-buffering states bring the play icon back.
            holder.playerManager.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(
                        tag, "onPlayerError:"

                    )
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Log.v(
                        tag, "onPlayerStateChanged:state " + playbackState +
                                " playWhenReady :" + playWhenReady
                    )
                    // Reapplies the global voice setting on every state change, so a toggle made
                    // from another row reaches this player at its next change.
                    holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.icPlay.visibility = View.GONE
                        holder.playerViewAudio.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING)
                        holder.icPlay.visibility = View.VISIBLE

                    if (playbackState == Player.STATE_ENDED) {
                        holder.playerManager.replay()
                        holder.playerViewAudio.visibility = View.GONE
                    }
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.imageAudioProgressbar.visibility = View.VISIBLE
                        holder.icPlay.visibility = View.GONE
                    } else {
                        val player = holder.playerManager.player
                        // Entered only when playback has not advanced (position <= 0), the
                        // player is not ready and this row is still the active one. An idle player
                        // is prepared again if this row is still the scrolled-to one; otherwise it
                        // is replayed.
                        if (playbackState != Player.STATE_READY && player != null && player.currentPosition <= 0 && holder.adapterPosition == activePosition)
                            when (playbackState) {
                                Player.STATE_IDLE, 0 -> {
                                    stopCurrentPlaying()
                                    if (holder.adapterPosition == scrollPosition) {
                                        Log.v(
                                            "FeedFragmentAdapter", "IDEL 6 - $playbackState - pos - ${holder.adapterPosition}"
                                        )

                                        holder.playerManager.player?.prepare()
                                    } else
                                        holder.playerManager.replay()
                                }

                                else -> {
                                    stopCurrentPlaying()
                                    Log.v(
                                        "FeedFragmentAdapter", "IDEL 7 - $playbackState - pos - ${holder.adapterPosition}"
                                    )
                                    holder.playerManager.replay()
                                }
                            }
                        else {
                            // Reached once playback has moved past zero, the player is ready or
                            // another row is active. An idle player here is only restarted while
                            // this row is still the scrolled-to position.
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v(
                                    "FeedFragmentAdapter", "IDEL 9 - $playbackState - pos - ${holder.adapterPosition}"
                                )
                                val player = holder.playerManager.player
                                if (player != null) {
                                    Log.v(
                                        "FeedFragmentAdapter",
                                        "IDEL 10 - $playbackState - pos - ${holder.adapterPosition} time ${player.currentPosition}"
                                    )
                                    if (scrollPosition == holder.adapterPosition)
                                        holder.playerManager.startPlayer()
                                }
                            }
                            Log.v(
                                "FeedFragmentAdapter", "IDEL 8 - $playbackState - pos - ${holder.adapterPosition}"
                            )
                        }

                        holder.imageAudioProgressbar.visibility = View.GONE
                    }
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }

        // Recorded before startPlayer so the state callbacks from this start compare against this
        // row.
        activePosition = holder.adapterPosition
        playerManager = holder.playerManager
        holder.playerManager.startPlayer()
    }

    /**
     * Same flow as playAnswer, but for video. The URL is used as given, the listener receives the
     * itemList entry at this row, and playerView replaces the thumbnail placeholder once playback
     * is ready.
     */
    private fun playVideoUrl(holder: AnswerViewHolder, url: String) {
        Log.v(
            tag, "onPlayerStateChanged: playNew "
                    + holder.adapterPosition
        )
        listener.onItemClick(holder.icPlay, holder.adapterPosition, itemList[holder.adapterPosition])
        stopCurrentPlaying()
        holder.icPlay.visibility = View.GONE
        if (holder.playerManager.player == null) {

            holder.playerManager.initializePlayer(
                context,
                holder.playerView,
                url
            )

            holder.playerManager.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(
                        tag, "onPlayerError:"

                    )
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Log.v(
                        tag, "onPlayerStateChanged:state " + playbackState +
                                " playWhenReady :" + playWhenReady
                    )
                    holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.icPlay.visibility = View.GONE
                        holder.ivPlayerPlaceholder.visibility = View.GONE
                        holder.playerView.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING)
                        holder.icPlay.visibility = View.VISIBLE
                    // Unlike the audio handler, an ended video is replayed without hiding its
                    // player view.
                    if (playbackState == Player.STATE_ENDED)
                        holder.playerManager.replay()
                    // Video uses its own spinner; the idle and not-ready branching below matches
                    // the audio handler.
                    if (playbackState == Player.STATE_BUFFERING) {
                        holder.videoProgressbar.visibility = View.VISIBLE
                        holder.icPlay.visibility = View.GONE
                    } else {
                        val player = holder.playerManager.player
                        if (playbackState != Player.STATE_READY && player != null && player.currentPosition <= 0 && holder.adapterPosition == activePosition)
                            when (playbackState) {
                                Player.STATE_IDLE, 0 -> {
                                    stopCurrentPlaying()
                                    if (holder.adapterPosition == scrollPosition) {
                                        Log.v(
                                            "FeedFragmentAdapter", "stopCurentPlaying IDEL 6 - $playbackState - pos - ${holder.adapterPosition}"
                                        )

                                        holder.playerManager.player?.prepare()
                                    } else
                                        holder.playerManager.replay()
                                }

                                else -> {
                                    stopCurrentPlaying()
                                    Log.v(
                                        "FeedFragmentAdapter", " stopCurentPlaying IDEL 7 - $playbackState - pos - ${holder.adapterPosition}"
                                    )
                                    holder.playerManager.replay()
                                }
                            }
                        else {
                            if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                Log.v(
                                    "FeedFragmentAdapter", "stopCurentPlaying IDEL 9 - $playbackState - pos - ${holder.adapterPosition}"
                                )
                                val player = holder.playerManager.player
                                if (player != null) {
                                    Log.v(
                                        "FeedFragmentAdapter",
                                        " stopCurentPlaying IDEL 10 - $playbackState - pos - ${holder.adapterPosition} time ${player.currentPosition}"
                                    )
                                    if (scrollPosition == holder.adapterPosition)
                                        holder.playerManager.startPlayer()
                                }
                            }
                            Log.v(
                                "FeedFragmentAdapter", "IDEL 8 - $playbackState - pos - ${holder.adapterPosition}"
                            )
                        }
                        holder.videoProgressbar.visibility = View.GONE
                    }
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }

        activePosition = holder.adapterPosition
        playerManager = holder.playerManager
        holder.playerManager.startPlayer()
    }

    /**
     * Acts only when a manager exists and a row is active. Both positions are reset to -1 before
     * stopping, so a later playVisibleItem for the same row passes its guard again. The manager
     * reference is kept for pause, volume and release.
     */
    fun stopCurrentPlaying() {
        if (playerManager != null && activePosition != -1) {
            Log.v("FeedFragmentAdapter", "stopCurentPlaying" + activePosition)
            activePosition = -1
            scrollPosition = -1
            playerManager?.stop()
        }
    }

    /**
     * Pauses without clearing activePosition or scrollPosition, so the row still counts as active
     * and playVisibleItem skips it.
     */
    fun pauseCurrentPlayer() {
        Log.v("FeedFragmentAdapter", "stopCurentPlaying" + activePosition)
        if (playerManager != null) {
            playerManager?.pausePlayer()
        }
    }

    /**
     * Releases the last started row's player; that row sets a new one up when it plays again.
     */
    fun releasePlayer() {
        playerManager?.releasePlayer()
    }

    /**
     * Views are looked up once per holder. Each holder owns a PlayerManager built from its item
     * view's context, and playAnswer and playVideoUrl check whether that manager has a player yet
     * before creating one.
     */
    class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvUserName = itemView.findViewById<TextView>(R.id.tvUserName)
        val tvDescription = itemView.findViewById<TextView>(R.id.tv_description)
        val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        val tvDate = itemView.findViewById<TextView>(R.id.tvDate)
        val ivUserImage = itemView.findViewById<CircleImageView>(R.id.ivUserImage)
        val ivExpertTag = itemView.findViewById<CircleImageView>(R.id.ivExpertTag)
        val rlImageAudioContent: RelativeLayout = itemView.findViewById(R.id.rlImageAudioContent)
        val rlVideoContent: RelativeLayout = itemView.findViewById(R.id.rlVideoContent)
        val ivAbuse = itemView.findViewById<ImageView>(R.id.ivAbuse)
        val ivDelete = itemView.findViewById<ImageView>(R.id.ivDelete)
        val ivEdit = itemView.findViewById<ImageView>(R.id.ivEdit)
        /**
         * imagePager and pager (below) resolve the same id, so both refer to one ViewPager.
         */
        val imagePager: ViewPager = itemView.findViewById(R.id.imageViewPager)
        val exoPlay: ImageButton = itemView.findViewById(R.id.exo_play)
        val icPlay: ImageView = itemView.findViewById(R.id.icPlay)
        val ivPlayerPlaceholder: ImageView = itemView.findViewById(R.id.ivPlayerPlaceholder)
        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        val playerViewAudio: PlayerView = itemView.findViewById(R.id.player_view_audio)
        val ivLeftArrow: ImageView = itemView.findViewById(R.id.ivLeftArrow)
        val ivRightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val imageAudioProgressbar: ProgressBar = itemView.findViewById(R.id.imageAudioProgressbar)
        val videoProgressbar: ProgressBar = itemView.findViewById(R.id.videoProgressbar)
        val pager = itemView.findViewById<ViewPager>(R.id.imageViewPager)
        /**
         * Hidden for Text answers.
         */
        val videoCardView = itemView.findViewById<CardView>(R.id.VideoCardView)
        /**
         * bindItem sets its height from the media's aspect ratio.
         */
        val rlMainVideo: RelativeLayout = itemView.findViewById(R.id.rlMainVideo)
        val icVolume: ImageView = itemView.findViewById(R.id.icVolume)
        val context: Context = itemView.context
        val playerManager: PlayerManager =
            PlayerManager(context)
    }
}
