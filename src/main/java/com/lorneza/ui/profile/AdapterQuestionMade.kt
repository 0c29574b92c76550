/*
 * Binds a profile's questions into a RecyclerView, where each row shows its text, tag and interest
 * chips, date, answer and favourite counts, and one media kind: a video, an image pager, or an
 * image pager with audio. bindItem fills a row and wires its taps. Edit, delete, report, answer
 * and interest-chip taps go to the ItemClickListener, while favourite taps change the item at once
 * and are then sent through WebAPIManager. Each ViewHolder owns a PlayerManager, and the adapter
 * tracks one active row through playingPosition, selectedPosition and playerManager. playUrl and
 * playResponse call stopPlayback before recording their row in those fields, so starting one row
 * stops the one before it.
 */
package com.lorneza.ui.profile

import android.content.Context
import android.support.design.chip.ChipGroup
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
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
import com.lorneza.util2.Const
import com.lorneza.util2.NetworkUtils
import com.lorneza.util2.PreferenceHelper
import okhttp3.ResponseBody

/**
 * Entries of itemList may be null, and a null entry is shown as the loading row. profileType
 * decides whether a row offers edit and delete or the report icon.
 */
class AdapterQuestionMade(mContext: Context, listener: ItemClickListener<AllQuestionResponse>, private val profileType: String, private val childFragmentManager: FragmentManager) : FilterableRecyclerAdapter<AllQuestionResponse, ItemClickListener<AllQuestionResponse>>(listener) {
    /**
     * Log tag for playback messages. Inside bindItem's tag loops the loop variable of the same
     * name hides it, but there it is only used as chip text.
     */
    val tag = AdapterQuestionMade::class.java.simpleName
    private var isScrolling: Boolean = false
    /**
     * Adapter position of the row whose player was last started, or -1 when none is playing. Only
     * playUrl and playResponse set it, and only stopPlayback clears it.
     */
    var playingPosition = -1
        private set
    /**
     * Row chosen by autoPlayAt, or -1. The player listeners compare it with their own row to
     * choose between rewinding, replaying and restarting, and stopPlayback resets it together with
     * playingPosition.
     */
    var selectedPosition = -1
        private set
    /**
     * PlayerManager of the row last started. It stays set after stopPlayback, so the volume toggle
     * and pausePlayback still reach that manager.
     */
    var playerManager: PlayerManager? = null
        private set
    var context = mContext
        private set
    /**
     * Touch times for the tap check on the audio pager. They live on the adapter, so every row
     * writes the same pair.
     */
    var upTime: Long = 0
    var downTime: Long = 0
    /**
     * getItemViewType gives -1 for null items. Every other type is a position and gets a question
     * row, with a new ViewHolder and therefore a new PlayerManager.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        if (viewType == -1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.progress_layout, parent, false)
            viewHolder = FeedViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_questions_made, parent, false)
            viewHolder = ViewHolder(view, this@AdapterQuestionMade)
        }
        return viewHolder
    }

    /**
     * Returns the given list unchanged and adds no values from the item.
     */
    override fun getSearchableValues(item: AllQuestionResponse?, searchItemList: ArrayList<String>): ArrayList<String> {
        return searchItemList
    }

    /**
     * Null items are left unbound, and only question rows of type ViewHolder get the binding
     * below.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, response: AllQuestionResponse?) {
        if (response == null) return
        if (holder is ViewHolder) {
            // The row width is known only after layout, so the media box height is set in a layout
            // listener. The listener removes itself on its first call, so it does not run again on
            // every later layout pass.
            holder.mainVideoLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    holder.mainVideoLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val width = holder.mainVideoLayout.measuredWidth
                    val height = holder.mainVideoLayout.measuredHeight
                    // Fallback ratio of 600 by 400, a 3:2 box, used when the item carries no
                    // usable size.
                    var ratioWidth: Long = 600
                    var ratioHeight: Long = 400

                    // Video items use their own size, and Image, Audio and Image-Audio items use
                    // the size of their first media entry. Each is taken only when both sides are
                    // non-zero, so the ratio below never divides by zero.
                    if (response!!.type == "Video" && response.width != 0 && response.height != 0) {
                        ratioWidth = response.width.toLong()
                        ratioHeight = response.height.toLong()
                    } else {
                        if (response.type == "Image-Audio" || response.type == "Audio" || response.type == "Image") {
                            if (response.media.size > 0) {
                                if (response.media[0].width != 0 && response.media[0].height != 0) {
                                    ratioWidth = response.media[0].width?.toLong()!!
                                    ratioHeight = response.media[0].height?.toLong()!!
                                }
                            }
                        }
                    }

                    Log.v("QuestionDetailActivity", "onGlobalLayout 1 width - $width height -$height")
                    val layoutParams = holder.mainVideoLayout.layoutParams
                    val rowWidth = width.toFloat()
                    // The height is the width times height over width. A 1080 px row with a 1920
                    // by 1080 video gets 1080 * 0.5625 = 607 px, and with the 600 by 400 fallback
                    // it gets 720 px.
                    val aspectRatio = (ratioHeight.toFloat() / ratioWidth)
                    layoutParams.height = (rowWidth * aspectRatio).toInt()
                    holder.mainVideoLayout.layoutParams = layoutParams
                    Log.v("QuestionDetailActivity", "onGlobalLayout 2 width - $width height -${rowWidth * aspectRatio}")
                }
            })

            // The voice preference is global, so every row shows the same volume icon. The !!
            // assumes the preference always holds a value.
            val enabled = PreferenceHelper.getInstance().isVoiceEnabled!!
            if (enabled) {
                holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_white))
            } else {
                holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_off_white))
            }

            holder.volumeIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Flips the global preference and pushes it to the adapter's current
                    // PlayerManager. Sound therefore changes on whichever row last started, not
                    // only on this row.
                    PreferenceHelper.getInstance().isVoiceEnabled = !PreferenceHelper.getInstance().isVoiceEnabled!!
                    if (playerManager != null) {
                        playerManager!!.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    }

                    Log.v("FeedFragmentAdapter", "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled)
                    if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                        holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_white))
                    } else {
                        holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_off_white))
                    }
                    // Rebinds the other rows so their volume icons follow the new preference. For
                    // a row at position 3 that means rows 0 to 2, then the rows from 4 on. The
                    // tapped row is not rebound because its icon was just set above.
                    if (holder.adapterPosition == 1) {
                        notifyItemChanged(0)
                    }
                    if (holder.adapterPosition > 1) {
                        notifyItemRangeChanged(0, holder.adapterPosition)
                    }
                    notifyItemRangeChanged(holder.adapterPosition + 1, itemList.size)
                }
            })

            // Holders are bound again and again, so the group is cleared first, or chips from
            // earlier binds would pile up.
            holder.chipGroup.removeAllViews()
            for (tag in response.tags!!) {
                holder.chipGroup.addView(Const.getInstance().createChip("#" + tag, context))
            }
            holder.interestChipGroup.removeAllViews()
            // 0..size - 1 is an empty range when there are no interests, so the group stays empty.
            for (i in 0..response.interests.size - 1) {
                val chip = Const.getInstance().createAccentChip(response.interests[i].interest, context)
                // The chip's tag carries the interest id, and the click copies it into
                // response.selectedInterestId before the listener runs, so the listener reads the
                // chosen interest from the item. The view passed to the listener is the interest
                // group, not the chip.
                chip.tag = response.interests[i].interestId
                chip.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        response.selectedInterestId = chip.tag.toString()
                        listener.onItemClick(holder.interestChipGroup, holder.adapterPosition, response)
                        Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.tag)
                    }
                })
                holder.interestChipGroup.addView(chip)
            }

            // Only PROFILE_TYPE_MY shows edit and delete. Other profiles show the report icon
            // instead, and hide it once the item is already reported through abuse.
            if (!TextUtils.isEmpty(profileType) && profileType == "PROFILE_TYPE_MY") {
                holder.editView.visibility = View.VISIBLE
                holder.deleteView.visibility = View.VISIBLE
                holder.infoView.visibility = View.GONE
            } else {
                holder.editView.visibility = View.GONE
                holder.deleteView.visibility = View.GONE
                holder.infoView.visibility = View.VISIBLE
                if (!response.abuse) {
                    holder.infoView.visibility = View.VISIBLE
                } else {
                    holder.infoView.visibility = View.GONE
                }
            }

            // The count goes in brackets after the answer_ string, so a totalAnswered of 3 appends
            // " (3)".
            holder.answerTextView.setText(context.getString(R.string.answer_) + " (" + response.totalAnswered + ")")

            // Edit, info, answer and delete all report to the same listener, which must tell them
            // apart by the view passed. The adapterPosition >= 0 check drops taps on a row that
            // has no position, such as one being removed.
            holder.editView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })
            holder.infoView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Reporting is offered only for items not yet reported, and only while
                    // NetworkUtils reports a network. Otherwise the tap does nothing.
                    if (!response.abuse && NetworkUtils.getInstance().isNetworkAvailable()) {
                        if (holder.adapterPosition >= 0) {
                            listener.onItemClick(view, holder.adapterPosition, response)
                        }
                    }
                }
            })
            // The tag chips are cleared and built a second time, with the question text set in
            // between. Clearing keeps the group from holding both sets.
            holder.chipGroup.removeAllViews()
            for (tag in response.tags) {
                holder.chipGroup.addView(Const.getInstance().createChip("#" + tag, context))
            }
            holder.descriptionView.setText(response.question)
            holder.interestChipGroup.removeAllViews()
            for (i in 0..response.interests.size - 1) {
                val chip = Const.getInstance().createAccentChip(response.interests[i].interest, context)
                chip.tag = response.interests[i].interestId
                chip.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        response.selectedInterestId = chip.tag.toString()
                        listener.onItemClick(holder.interestChipGroup, holder.adapterPosition, response)
                        Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.tag)
                    }
                })
                holder.interestChipGroup.addView(chip)
            }
            // Shows two renderings of createdTs from formatDateForUser, one for each flag value,
            // joined by " - ".
            holder.dateTimeView.text = String.format("%s - %s", Const.getInstance().formatDateForUser(response.createdTs, false), Const.getInstance().formatDateForUser(response.createdTs, true))

            // favorite picks the text and the icon, and totalFavourite is the format argument of
            // the favorite or unfavorite string.
            if (response.favorite) {
                holder.favouriteTextView.text = context.getString(R.string.unfavorite, response.totalFavourite)
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
            } else if (!response.favorite) {
                holder.favouriteTextView.text = context.getString(R.string.favorite, response.totalFavourite)
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)
            }

            // The report icon switches to its selected drawable once the item is reported.
            if (response.abuse) {
                holder.infoView.setImageResource(R.drawable.ic_abuse_sel)
            } else {
                holder.infoView.setImageResource(R.drawable.ic_abuse)
            }

            // A favourite tap changes the item and the row at once, then sends the change. Nothing
            // happens while offline.
            holder.favouriteLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (NetworkUtils.getInstance().isNetworkAvailable()) {
                        if (response.favorite) {
                            response.favorite = false
                            // totalFavourite is a String, so it is parsed, moved by one and stored
                            // back: "5" becomes "4" here and "6" in the other branch. It must hold
                            // an integer, or toInt throws NumberFormatException.
                            response.totalFavourite = (response.totalFavourite.toInt() - 1).toString()
                            holder.favouriteTextView.text = context.getString(R.string.favorite, response.totalFavourite)
                            holder.favouriteIcon.setImageResource(R.drawable.ic_favourite)
                            // Flag 0 clears the favourite and 1 sets it. setFavourite's callbacks
                            // do nothing, so the local change stays whatever the server answers.
                            setFavourite(response.id.toString(), 0)
                        } else if (!response.favorite) {
                            response.favorite = true
                            response.totalFavourite = (response.totalFavourite.toInt() + 1).toString()
                            holder.favouriteTextView.setText(context.getString(R.string.unfavorite, response.totalFavourite))
                            holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red)
                            setFavourite(response.id.toString(), 1)
                        }
                    }
                }
            })
            // Playback stops before the listener gets the tap, so no row keeps playing while the
            // listener acts on it.
            holder.answerLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    stopPlayback()
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })

            holder.deleteView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    stopPlayback()
                    if (holder.adapterPosition >= 0) {
                        listener.onItemClick(view, holder.adapterPosition, response)
                    }
                }
            })

            // Each branch sets the visibility of both media containers and their children, because
            // a rebound holder may still show the state of an earlier bind.
            if (response.type == "Video") {
                holder.imageAudioContent.visibility = View.GONE
                holder.videoContent.visibility = View.VISIBLE
                // A row bound again while its video plays keeps the player shown.
                val playing = holder.playerManager == playerManager && holder.adapterPosition == playingPosition
                holder.placeholderView.visibility = if (playing) View.GONE else View.VISIBLE
                holder.playerView.visibility = if (playing) View.VISIBLE else View.GONE
                // The thumbnail stays visible until playUrl's listener sees the player ready. The
                // same placeholder drawable covers both the loading time and a failed load.
                Glide.with(context).load(response.video_thumb_url).apply(RequestOptions().placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video)).into(holder.placeholderView)


                // The player's play button and the row's play icon both start this row through
                // playUrl. "" + response.video turns a null video into the text "null", never a
                // null String.
                holder.exoPlayButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Log.v(tag, "onPlayerStateChanged: exo_play " + holder.adapterPosition)
                        playUrl(holder, "" + response.video)
                    }
                })

                holder.playIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Log.v(tag, "onPlayerStateChanged: icPlay " + holder.adapterPosition)
                        playUrl(holder, "" + response.video)
                    }
                })
            } else if (response.type == "Image") {
                // Images have nothing to play, so the player views, the play icon and the spinner
                // are hidden and only the pager remains.
                holder.imageAudioContent.visibility = View.VISIBLE
                holder.videoContent.visibility = View.GONE
                holder.playerView.visibility = View.GONE
                holder.audioPlayerView.visibility = View.GONE
                holder.playIcon.visibility = View.GONE
                holder.imageProgressBar.visibility = View.GONE
                holder.imagePager.visibility = View.VISIBLE
                val imageList = ArrayList<String>()
                for (mediaItem in response.media) {
                    // Each media entry adds its media string, and the !! requires every entry to
                    // have one.
                    imageList.add("" + mediaItem.media!!)
                }

                // The arrows appear only for two or more images.
                if (imageList.size > 1) {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                } else {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                }

                val pagerAdapter = MediaPagerAdapter(context, imageList)
                // The ViewPager keeps up to 3 pages alive on each side of the current one, so
                // moving between nearby images does not reload them.
                holder.imagePager.offscreenPageLimit = 3
                holder.imagePager.adapter = pagerAdapter
                // ViewPager clamps currentItem to its page range, so the arrows do nothing on the
                // first or last page.
                holder.leftArrow.setOnClickListener {
                    holder.imagePager.currentItem = holder.imagePager.currentItem - 1
                }
                holder.rightArrow.setOnClickListener {
                    holder.imagePager.currentItem = holder.imagePager.currentItem + 1
                }
            } else if (response.type == "Image-Audio" || response.type == "Audio") {
                // Audio rows reuse the image pager, show the play icon until playback starts, and
                // lay the audio controls over the images.
                holder.imageAudioContent.visibility = View.VISIBLE
                holder.videoContent.visibility = View.GONE
                holder.playIcon.visibility = View.VISIBLE
                holder.playerView.visibility = View.GONE
                // Only the controls of the audio PlayerView are used, so its video surface is
                // hidden. The !! requires the view to have a surface.
                holder.audioPlayerView.videoSurfaceView!!.visibility = View.GONE

                // The controls do not hide on touch, and a timeout of 0 keeps them from hiding on
                // a timer. Only the pager tap below shows or hides them.
                holder.audioPlayerView.setControllerHideOnTouch(false)
                holder.audioPlayerView.controllerShowTimeoutMs = 0
                holder.imageProgressBar.visibility = View.GONE
                holder.imagePager.visibility = View.VISIBLE
                val imageList = ArrayList<String>()
                for (mediaItem in response.media) {
                    imageList.add("" + mediaItem.media!!)
                }

                if (imageList.size > 1) {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                } else {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                }

                val pagerAdapter = MediaPagerAdapter(context, imageList)
                holder.imagePager.offscreenPageLimit = 3
                holder.imagePager.adapter = pagerAdapter
                // Taps are timed only once this row's player exists, so the controls cannot be
                // toggled before playback has started at least once.
                holder.imagePager.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        if (holder.playerManager.player != null) {
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                downTime = System.currentTimeMillis()
                            }
                            if (event.action == MotionEvent.ACTION_UP) {
                                upTime = System.currentTimeMillis()
                                // a short tap toggles the audio controls
                                if ((upTime - downTime) < 85) {
                                    if (holder.audioPlayerView.visibility == View.VISIBLE) {
                                        holder.audioPlayerView.visibility = View.GONE
                                    } else {
                                        holder.audioPlayerView.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                        // Returning false leaves the event to the ViewPager, so swiping between
                        // images still works.
                        return false
                    }
                })

                // Audio rows start through playResponse, which plays response.audio on
                // audioPlayerView.
                holder.exoPlayButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        playResponse(holder, response)
                    }
                })

                holder.playIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Log.v(tag, "onPlayerStateChanged: icPlay " + holder.adapterPosition)
                        playResponse(holder, response)
                    }

                })

                holder.leftArrow.setOnClickListener {
                    holder.imagePager.currentItem = holder.imagePager.currentItem - 1
                }
                holder.rightArrow.setOnClickListener {
                    holder.imagePager.currentItem = holder.imagePager.currentItem + 1
                }
            }
        }
    }

    /**
     * The row is skipped if it is the loading row, or already playing or selected. Otherwise it
     * becomes selected before playback starts. The position must be laid out with a ViewHolder
     * of this class, or the cast below fails.
     */
    fun autoPlayAt(recyclerView: RecyclerView, position: Int) {
        isScrolling = true
        // position must be within itemList. Image items pass this check and become selected, but
        // start nothing.
        if (playingPosition != position && selectedPosition != position && itemList[position] != null) {
            // playUrl and playResponse both call stopPlayback, which resets this to -1 if another
            // row was playing. The value therefore survives only when nothing was playing before.
            selectedPosition = position

            // Video rows start their video URL, while Image-Audio and Audio rows start their audio
            // through playResponse.
            if (itemList[position]!!.type!! == "Video") {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as ViewHolder
                playUrl(holder, "" + itemList[position]!!.video)

            } else if (itemList[position]!!.type!! == "Image-Audio" || itemList[position]!!.type!! == "Audio") {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as ViewHolder
                playResponse(holder, itemList[position]!!)
            }
        }
    }

    /**
     * A non-null item's view type is its own position, and only null items share type -1.
     * createItemViewHolder maps -1 to the progress row and every other value to the question layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position] != null) {
            // Each non-null position has its own type, so a recycled holder is reused only at the
            // same position, and a row's PlayerManager stays with that position.
            position
        } else {
            -1
        }
    }

    /**
     * Starts the audio of an Image-Audio or Audio row on that row's own PlayerManager.
     */
    private fun playResponse(holder: ViewHolder, response: AllQuestionResponse) {
        // stopPlayback uses the old playingPosition and playerManager, so it must run before they
        // are replaced at the end of this method.
        stopPlayback()
        holder.playIcon.visibility = View.GONE

        // The player and its listener are created once per holder. Later calls skip this block and
        // only start the existing player.
        if (holder.playerManager.player == null) {
            holder.playerManager.initializePlayer(context, holder.audioPlayerView, "" + response.audio)
            val exoPlayer = holder.playerManager.player
            if (exoPlayer != null) {
                exoPlayer.addListener(object : Player.EventListener {
                    override fun onPlayerError(error: ExoPlaybackException) {
                        Log.v(tag, "onPlayerError:")
                    }

                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        Log.v(tag, "onPlayerStateChanged:state " + playbackState + " playWhenReady :" + playWhenReady)
                        // Each state change reapplies the global voice preference, so a toggle
                        // made while another row played also takes effect here.
                        holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                        // When the player is ready and meant to play, the play icon is hidden and
                        // the audio controls are shown. Any other state except buffering shows the
                        // play icon again.
                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            holder.playIcon.visibility = View.GONE
                            holder.audioPlayerView.visibility = View.VISIBLE
                        } else if (playbackState != Player.STATE_BUFFERING) {
                            holder.playIcon.visibility = View.VISIBLE
                        }
                        // At the end the manager replays and the audio controls are hidden.
                        if (playbackState == Player.STATE_ENDED) {
                            holder.playerManager.replay()
                            holder.audioPlayerView.visibility = View.GONE
                        }
                        // Buffering shows the spinner over the images and hides the play icon.
                        // Every other state hides the spinner at the end of this branch.
                        if (playbackState == Player.STATE_BUFFERING) {
                            holder.imageProgressBar.visibility = View.VISIBLE
                            holder.playIcon.visibility = View.GONE
                        } else {
                            // If the player is not ready and has made no progress, it is stopped.
                            // Then it is either rewound to the default position or replayed,
                            // depending on whether this row was selectedPosition before
                            // stopPlayback cleared it.
                            if (playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player.currentPosition <= 0) {
                                if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                    val selected = selectedPosition
                                    // stopPlayback acts on the adapter's current playerManager,
                                    // which may belong to a row other than this one.
                                    stopPlayback()
                                    if (holder.adapterPosition == selected) {
                                        Log.v("FeedFragmentAdapter", "IDEL 6 - " + playbackState + " - pos - " + holder.adapterPosition)
                                        holder.playerManager.player.seekToDefaultPosition()
                                    } else {
                                        holder.playerManager.replay()
                                    }
                                } else {
                                    stopPlayback()
                                    Log.v("FeedFragmentAdapter", "IDEL 7 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    holder.playerManager.replay()
                                }
                            } else {
                                // Here the player is ready, missing, or past the start. An idle
                                // player restarts only while this row is still the selected one.
                                if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                    Log.v("FeedFragmentAdapter", "IDEL 9 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    if (holder.playerManager.player != null) {
                                        Log.v("FeedFragmentAdapter", "IDEL 10 - " + playbackState + " - pos - " + holder.adapterPosition + " time " + holder.playerManager.player.currentPosition)
                                        if (selectedPosition == holder.adapterPosition) {
                                            holder.playerManager.startPlayer()
                                        }
                                    }
                                }
                                Log.v("FeedFragmentAdapter", "IDEL 8 - " + playbackState + " - pos - " + holder.adapterPosition)
                            }
                            holder.imageProgressBar.visibility = View.GONE
                        }
                        // Passes the event on to the interface's default handler.
                        super.onPlayerStateChanged(playWhenReady, playbackState)

                    }
                })
            }
        }
        // Recorded only after stopPlayback, so this row becomes the one that the next
        // stopPlayback, pausePlayback or volume toggle acts on.
        playingPosition = holder.adapterPosition
        playerManager = holder.playerManager
        holder.playerManager.startPlayer()
    }

    /**
     * Starts a Video row's player with url on playerView. The steps match playResponse except for
     * the views the listener shows and hides.
     */
    private fun playUrl(holder: ViewHolder, url: String) {
        Log.v(tag, "onPlayerStateChanged: playNew " + holder.adapterPosition)
        stopPlayback()
        holder.playIcon.visibility = View.GONE

        if (holder.playerManager.player == null) {
            // The video player is tied to playerView and the audio one to audioPlayerView, so a
            // holder's single PlayerManager serves whichever kind its row is.
            holder.playerManager.initializePlayer(context, holder.playerView, url)
            val exoPlayer = holder.playerManager.player
            if (exoPlayer != null) {
                exoPlayer.addListener(object : Player.EventListener {
                    override fun onPlayerError(error: ExoPlaybackException) {
                        Log.v(tag, "onPlayerError:")
                    }

                    // Same state handling as the audio listener, applied to the video views: the
                    // placeholder and playerView, with videoProgressBar as the spinner.
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            holder.playIcon.visibility = View.GONE
                            // Once ready, the thumbnail is hidden and the video view takes its
                            // place.
                            holder.placeholderView.visibility = View.GONE
                            holder.playerView.visibility = View.VISIBLE
                        } else if (playbackState != Player.STATE_BUFFERING) {
                            holder.playIcon.visibility = View.VISIBLE
                        }
                        // Video loops through replay at the end, and unlike audio it hides no
                        // view.
                        if (playbackState == Player.STATE_ENDED) {
                            holder.playerManager.replay()
                        }
                        if (playbackState == Player.STATE_BUFFERING) {
                            holder.videoProgressBar.visibility = View.VISIBLE
                            holder.playIcon.visibility = View.GONE
                        } else {
                            if (playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player.currentPosition <= 0) {
                                if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                    val selected = selectedPosition
                                    stopPlayback()
                                    if (holder.adapterPosition == selected) {
                                        Log.v("FeedFragmentAdapter", "stopCurentPlaying IDEL 6 - " + playbackState + " - pos - " + holder.adapterPosition)
                                        holder.playerManager.player.seekToDefaultPosition()
                                    } else {
                                        holder.playerManager.replay()
                                    }
                                } else {
                                    stopPlayback()
                                    Log.v("FeedFragmentAdapter", " stopCurentPlaying IDEL 7 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    holder.playerManager.replay()
                                }
                            } else {
                                if (playbackState == Player.STATE_IDLE || playbackState == 0) {
                                    Log.v("FeedFragmentAdapter", "stopCurentPlaying IDEL 9 - " + playbackState + " - pos - " + holder.adapterPosition)
                                    if (holder.playerManager.player != null) {
                                        Log.v("FeedFragmentAdapter", " stopCurentPlaying IDEL 10 - " + playbackState + " - pos - " + holder.adapterPosition + " time " + holder.playerManager.player.currentPosition)
                                        if (selectedPosition == holder.adapterPosition) {
                                            holder.playerManager.startPlayer()
                                        }
                                    }
                                }
                                Log.v("FeedFragmentAdapter", "IDEL 8 - " + playbackState + " - pos - " + holder.adapterPosition)
                            }
                            holder.videoProgressBar.visibility = View.GONE
                        }
                        super.onPlayerStateChanged(playWhenReady, playbackState)
                    }

                })
            }
        }
        playingPosition = holder.adapterPosition
        playerManager = holder.playerManager
        holder.playerManager.startPlayer()
    }

    /**
     * Holds a question row's views and its own PlayerManager. createItemViewHolder builds one for
     * each view type.
     */
    class ViewHolder(itemView: View, private val adapter: AdapterQuestionMade) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var context = itemView.context
        /**
         * One manager per holder, so a row's player, once created, stays with its holder. The
         * adapter only keeps a reference to the one last started.
         */
        internal val playerManager: PlayerManager
        internal var descriptionView: TextView
        internal var chipGroup: ChipGroup
        internal var editView: ImageView
        internal var deleteView: ImageView
        internal var infoView: ImageView
        internal var dateTimeView: TextView
        private var questionText: TextView
        internal var answerTextView: TextView
        internal var playerView: PlayerView
        internal var audioPlayerView: PlayerView
        internal var favouriteTextView: TextView
        internal var favouriteIcon: ImageView
        internal var videoContent: RelativeLayout
        internal var imageAudioContent: RelativeLayout
        internal var favouriteLayout: LinearLayout
        internal var answerLayout: LinearLayout
        internal var imagePager: ViewPager
        internal var volumeIcon: ImageView
        internal var exoPlayButton: ImageButton
        internal var playIcon: ImageView
        internal var placeholderView: ImageView
        internal var leftArrow: ImageView
        internal var rightArrow: ImageView
        internal var imageProgressBar: ProgressBar
        internal var videoProgressBar: ProgressBar
        internal var interestChipGroup: ChipGroup
        internal var mainVideoLayout: RelativeLayout


        /**
         * Each view is looked up once per holder by its id in the item_questions_made layout, and
         * bindItem reuses these references on every bind.
         */
        init {
            playerManager = PlayerManager(context)
            questionText = itemView.findViewById(R.id.tvQuestion)
            descriptionView = itemView.findViewById(R.id.tv_description)
            chipGroup = itemView.findViewById(R.id.chipGroup)
            editView = itemView.findViewById(R.id.ivEdit)
            deleteView = itemView.findViewById(R.id.ivDelete)
            interestChipGroup = itemView.findViewById(R.id.chipGroupInterest)
            dateTimeView = itemView.findViewById(R.id.tvDateTime)
            infoView = itemView.findViewById(R.id.ivInfo)
            answerTextView = itemView.findViewById(R.id.tvAnswerText)
            favouriteTextView = itemView.findViewById(R.id.tvFavourite)
            favouriteIcon = itemView.findViewById(R.id.ivFavourite)
            favouriteLayout = itemView.findViewById(R.id.llFavourite)
            answerLayout = itemView.findViewById(R.id.llAnswer)
            videoContent = itemView.findViewById(R.id.rlVideoContent)
            imageAudioContent = itemView.findViewById(R.id.rlImageAudioContent)
            imagePager = itemView.findViewById(R.id.imageViewPager)
            playIcon = itemView.findViewById(R.id.icPlay)
            playerView = itemView.findViewById(R.id.player_view)
            placeholderView = itemView.findViewById(R.id.ivPlayerPlaceholder)
            audioPlayerView = itemView.findViewById(R.id.player_view_audio)
            leftArrow = itemView.findViewById(R.id.ivLeftArrow)
            rightArrow = itemView.findViewById(R.id.ivRightArrow)
            videoProgressBar = itemView.findViewById(R.id.videoProgressbar)
            imageProgressBar = itemView.findViewById(R.id.imageAudioProgressbar)
            exoPlayButton = itemView.findViewById(R.id.exo_play)
            mainVideoLayout = itemView.findViewById(R.id.rlMainVideo)
            volumeIcon = itemView.findViewById(R.id.icVolume)
        }

        /**
         * Forwards a tap to the adapter's listener with the item at this position, taken from
         * allItems. A holder without a position is ignored.
         */
        override fun onClick(view: View) {
            if (adapterPosition >= 0) {
                adapter.listener.onItemClick(view, adapterPosition, adapter.allItems[adapterPosition])
            }
        }
    }

    /**
     * Pauses the last started player but keeps playingPosition, so a later stopPlayback still
     * finds it and stops it.
     */
    fun pausePlayback() {
        Log.v("FeedFragmentAdapter", "stopCurentPlaying" + playingPosition)
        if (playerManager != null) {
            if (playerManager != null) {
                playerManager!!.pausePlayer()
            }
        }
    }

    /**
     * Does nothing unless a row is recorded as playing. It clears both positions before stopping,
     * and leaves playerManager pointing at the stopped manager.
     */
    fun stopPlayback() {
        if (playerManager != null && playingPosition != -1) {
            Log.v("FeedFragmentAdapter", "stopCurentPlaying" + playingPosition)
            playingPosition = -1
            selectedPosition = -1
            if (playerManager != null) {
                playerManager!!.stop()
            }
        }
    }

    /**
     * Sends the favourite flag for the question id. Every callback is empty, so success, failure,
     * an empty answer and being offline all leave the row as the tap set it.
     */
    private fun setFavourite(id: String, favouriteFlag: Int) {
        WebAPIManager.newInstance().setFavourite(id, favouriteFlag, object : RemoteCallback<ResponseBody>() {
            override fun onSuccess(model: ResponseBody?) {
            }

            override fun onEmptyResponse() {
            }

            override fun onFailed(throwable: Throwable) {
            }

            override fun onUnauthorized(throwable: Throwable) {
            }

            override fun onInternetFailed() {
            }

        })
    }
}
