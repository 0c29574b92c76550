/*
 * Shows questions as RecyclerView rows: text, tags, interest chips, an answer count, favourite and
 * abuse actions, and a media area that holds either a video player or an image pager that can
 * carry an audio player. bindItem fills a QuestionViewHolder from an AllQuestionResponse. Most
 * clicks go to the ItemClickListener, while favourites change the item in place and post the new
 * state through WebAPIManager. Every holder owns a PlayerManager. playVideo and playAudio first
 * release whatever the adapter started last (stopCurrentPlaying), then record the holder's manager
 * in playerManager and its row in lastPlayedPosition, so one row plays at a time. onPageSettled
 * starts media when the host reports that the list has come to rest on a row, and the resume and
 * pause methods act on that shared manager.
 */
package com.lorneza.ui.profile

import android.annotation.SuppressLint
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
 * The host passes the item click listener, which every row forwards its clicks to. The row list,
 * itemList, and allItems come from FilterableRecyclerAdapter, and this class reads them by adapter
 * position.
 */
class AnsweredQuestionAdapter(mContext: Context, listener: ItemClickListener<AllQuestionResponse>, private var profileType:String, childFragmentManager: FragmentManager
) : FilterableRecyclerAdapter<AllQuestionResponse, ItemClickListener<AllQuestionResponse>>(listener) {

    /**
     * The pager touch listener of every audio row writes this field and touchDownTime. One tap
     * starts and ends on the same pager, so a single shared pair of timestamps is enough.
     */
    var touchUpTime: Long = 0
    /**
     * onPageSettled sets this to true.
     */
    private var hasScrolled: Boolean = false
    /**
     * Used for strings, drawables, Glide and player setup. The setter is private, so only this
     * adapter can swap it.
     */
    var context: Context = mContext
        private set
    var touchDownTime: Long = 0
    /**
     * Log tag built from the class's simple name.
     */
    val tag = AnsweredQuestionAdapter::class.java.simpleName

    /**
     * Returns the caller's list unchanged, so no field of an item is added to what the filter
     * searches.
     */
    override fun getSearchableValues(
        item: AllQuestionResponse?,
        searchItemList: ArrayList<String>
    ): ArrayList<String> {
        return searchItemList
    }

    /**
     * Holders are recycled, so every bind resets the visibility, chips and click listeners that an
     * earlier item may have left. The listeners capture this item and holder, and they read
     * holder.adapterPosition at click time rather than at bind time.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: AllQuestionResponse?) {
        // Null entries are loading rows. getItemViewType gives them type -1, and they get the
        // progress layout, so there is nothing to bind.
        if (item == null) {
            return
        }
        // The type check also skips loading-row holders whose item is not null.
        if (holder is QuestionViewHolder) {
            // Sizes the media area to the item's aspect ratio, 600x400 by default
            holder.mainVideoLayout.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    // The listener is removed first so that the resize runs once per bind. Setting
                    // layoutParams below causes another layout pass, which would otherwise call
                    // this again.
                    holder.mainVideoLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val width = holder.mainVideoLayout.measuredWidth
                    val height = holder.mainVideoLayout.measuredHeight
                    var widthRatio: Long = 600
                    var heightRatio: Long = 400
                    // A video takes its ratio from the item's own width and height. Image and
                    // audio types take it from the first media entry. A zero dimension, or no
                    // media, keeps the 600x400 default.
                    if(item.type.equals("Video") && item.width!=0 && item.height!=0){
                        widthRatio = item.width.toLong()
                        heightRatio = item.height.toLong()
                    }else if(item.type.equals("Image-Audio") || item.type.equals("Audio") || item.type.equals("Image")){
                        if(item.media.size >0 && item.media[0].width!=0 && item.media[0].height!=0){
                            widthRatio = item.media[0].width?.toLong()!!
                            heightRatio = item.media[0].height?.toLong()!!
                        }
                    }
                    Log.v("QuestionDetailActivity","onGlobalLayout 1 width - "+width +" height -"+ height)
                    val layoutParam = holder.mainVideoLayout.layoutParams
                    // Height equals measured width times height ratio over width ratio. Example:
                    // width 1080 with the default 600x400 gives 1080 × (400/600) = 720. A
                    // 1920x1080 video at width 1080 gives 607.5, which toInt truncates to 607.
                    val layoutHeight = (width.toFloat() * (heightRatio.toFloat() / widthRatio))
                    layoutParam.height = (layoutHeight).toInt()
                    holder.mainVideoLayout.layoutParams = layoutParam
                    Log.v("QuestionDetailActivity","onGlobalLayout 2 width - "+width +" height -"+ layoutHeight)
                }
            })

            // The voice flag is one preference that every row shares. The !! throws if the
            // preference returns null.
            if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_white));
            } else {
                holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_off_white));
            }

            holder.volumeIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Flips the shared preference and passes it on to the player this adapter
                    // started last, if there is one.
                    PreferenceHelper.getInstance().isVoiceEnabled = !PreferenceHelper.getInstance().isVoiceEnabled!!
                    playerManager?.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    Log.v("FeedFragmentAdapter","onBindData : "+ PreferenceHelper.getInstance().isVoiceEnabled)
                    if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                        holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_white));
                    } else {
                        holder.volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_volume_off_white));
                    }
                    // The clicked row has already redrawn its own icon, so only the other rows are
                    // rebound to pick up the new flag. At position 1 that is row 0. At position 3,
                    // notifyItemRangeChanged(0, 3) rebinds rows 0 to 2. The last call covers the
                    // rows after the clicked one.
                    if(holder.adapterPosition == 1){
                        notifyItemChanged(0)
                    }
                    if(holder.adapterPosition>1){
                        notifyItemRangeChanged(0,holder.adapterPosition)
                    }
                    notifyItemRangeChanged(holder.adapterPosition + 1,itemList.size)
                }
            })

            // Clearing first stops chips from the previous item of a recycled holder from piling
            // up.
            holder.tagGroup.removeAllViews()

            // Each tag is shown with a leading "#". The !! throws if the item has no tag list.
            for (tag in item.tags!!) {
                holder.tagGroup.addView(Const.getInstance().createChip("#$tag", context))
            }

            holder.interestChipGroup.removeAllViews()

            // Each chip carries its interest id as its view tag. On click the id is stored on the
            // item before the listener runs, so the listener receives the chip group and can read
            // item.selectedInterestId to learn which interest was chosen.
            for(interest in item.interests){
                val accentChip = Const.getInstance().createAccentChip(interest.interest, context)
                accentChip.setTag(interest.interestId)
                holder.interestChipGroup.addView(accentChip)
                accentChip.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        item.selectedInterestId = accentChip.getTag().toString()
                        listener.onItemClick(holder.interestChipGroup, holder.getAdapterPosition(), item);
                        Log.v("FeedFragmentAdapter","onBindData chipclick : "+accentChip.getTag())
                    }
                })
            }

            // The total is added in brackets after the resource text. A totalAnswered of 5 gives
            // the text followed by " (5)".
            holder.answerText.text = context.getString(R.string.answer_) +" ("+item.totalAnswered + ")"
            holder.description.text = item.question
            holder.profilePic.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // A holder that is being removed, or is not yet laid out, reports a position
                    // of -1, so the click is ignored rather than passed on with a bad index.
                    if (holder.getAdapterPosition() >= 0) {
                        listener.onItemClick(view!!, holder.getAdapterPosition(), item)
                    }
                }
            })

            holder.userName.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    if (holder.getAdapterPosition() >= 0) {
                        listener.onItemClick(view!!, holder.getAdapterPosition(), item)
                    }
                }
            })
            // Items already reported hide the abuse icon. That is why the click below can only act
            // on an unreported item.
            if (item.abuse) {
                holder.infoIcon.visibility = View.GONE
            } else {
                holder.infoIcon.visibility = View.VISIBLE
            }

            ImageLoader.load(holder.profilePic, "" + item.image);
            holder.userName.text = item.createdBy;
            // The group is cleared again before this second build, so the row ends up with one set
            // of interest chips.
            holder.interestChipGroup.removeAllViews()

            for(interest in item.interests){
                val accentChip = Const.getInstance().createAccentChip(interest.interest, context)
                accentChip.setTag(interest.interestId)
                holder.interestChipGroup.addView(accentChip)
                accentChip.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        item.selectedInterestId = accentChip.getTag().toString()
                        listener.onItemClick(holder.interestChipGroup, holder.getAdapterPosition(), item);
                        Log.v("FeedFragmentAdapter","onBindData chipclick : "+accentChip.getTag())
                    }
                })
            }

            // The same createdTs is formatted twice, once with the flag true and once with false,
            // and the two results are joined with " - ".
            holder.dateTime.text = java.lang.String.format("%s - %s",
                Const.getInstance().formatDateForUser(item.createdTs, true),
                Const.getInstance().formatDateForUser(item.createdTs, false)
            );
            if (item.abuse) {
                holder.infoIcon.setImageResource(R.drawable.ic_abuse_sel);
            } else {
                holder.infoIcon.setImageResource(R.drawable.ic_abuse);
            }
            holder.infoIcon.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // A report only goes through when the item is not yet reported, a network is
                    // available and the holder still has a position. The item is then marked
                    // locally and its row rebound, and the abuse branch of bindItem hides the
                    // icon.
                    if(!item.abuse){
                     if(NetworkUtils.getInstance().isNetworkAvailable()){
                         if(holder.adapterPosition>=0){
                             listener.onItemClick(view!!, holder.adapterPosition, item)
                             holder.infoIcon.setImageResource(R.drawable.ic_abuse_sel);
                             item.abuse = true
                             notifyItemChanged(holder.adapterPosition)
                         }
                     }
                    }
                }
            })
            // The count is the format argument, so the label and the number always change
            // together.
            if (item.favorite) {
                holder.favouriteText.setText(context.getString(R.string.unfavorite,item.totalFavourite));
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red);
            } else if (!item.favorite) {
                holder.favouriteText.setText(context.getString(R.string.favorite,item.totalFavourite));
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite);
            }

            holder.favouriteLayout.run {
                setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // The favourite state changes in place before the request is sent: the
                        // flag flips, the count string moves by one (favourite count "4" becomes
                        // "5"), the label and icon update, and sendFavourite posts status 1 to add
                        // or 0 to remove. With no network, nothing changes.
                        if(NetworkUtils.getInstance().isNetworkAvailable()){
                            if(item.favorite) {
                                item.favorite = false
                                // totalFavourite is held as a String, so it is parsed and written
                                // back. toInt throws if the text is not a number.
                                item.totalFavourite = (item.totalFavourite.toInt() - 1).toString()
                                holder.favouriteText.setText(context.getString(R.string.favorite,item.totalFavourite));
                                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite);
                                sendFavourite(item.id.toString(), 0)
                            }else if(!item.favorite) {
                                item.favorite = true
                                item.totalFavourite = (item.totalFavourite.toInt() + 1).toString()
                                holder.favouriteText.setText(context.getString(R.string.unfavorite,item.totalFavourite));
                                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_red);
                                sendFavourite(item.id.toString(), 1)
                            }
                        }
                    }
                })
            }

            holder.answerLayout.run {
                setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (holder.getAdapterPosition() >= 0) {
                            listener.onItemClick(v!!, holder.getAdapterPosition(), item)
                        }
                    }
                })
            }

            // item.type picks the media layout: "Video" shows the player area, "Image" shows a
            // plain pager, and "Image-Audio" or "Audio" shows a pager with an audio player.
            if(item.type.equals("Video")){
                holder.imageAudioContent.visibility = View.GONE
                holder.videoContent.visibility = View.VISIBLE
                // The thumbnail stays on top and the player view stays hidden until playback
                // reaches READY with playWhenReady. The listener set up in playVideo makes that
                // switch.
                holder.playerPlaceholder.visibility = View.VISIBLE
                holder.playerView.visibility = View.GONE
                Glide.with(context)
                    .load(item.video_thumb_url)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_video)
                        .error(R.drawable.placeholder_video))
                    .into(holder.playerPlaceholder)

                // The play button and the play icon both start the same video, and the video URL
                // is turned into a String by concatenation.
                holder.playButton.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        Log.v(tag,"onPlayerStateChanged: exo_play "+ holder.adapterPosition)
                        playVideo(holder, "" + item.video)
                    }
                })

                holder.playIcon.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        Log.v(tag,"onPlayerStateChanged: icPlay "+ holder.adapterPosition)
                        playVideo(holder, "" + item.video)
                    }
                })

            }else if(item.type.equals("Image")){
                holder.imageAudioContent.visibility = View.VISIBLE
                holder.videoContent.visibility = View.GONE
                holder.playerView.visibility = View.GONE
                holder.audioPlayerView.visibility = View.GONE
                holder.playIcon.visibility = View.GONE
                holder.audioProgress.visibility = View.GONE
                holder.imageViewPager.visibility = View.VISIBLE
                // Every media entry becomes one pager page, in order. The !! throws on an entry
                // whose media is null.
                val mediaList = ArrayList<String>()
                for (mediaItem in item.media) {
                    mediaList.add("" + mediaItem.getMedia()!!)
                }

                // The arrows show only when there is more than one page to move between.
                if (mediaList.size <= 1) {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                }

                val pagerAdapter = MediaPagerAdapter(context, mediaList)
                // ViewPager keeps up to three pages on each side of the current one alive, so
                // nearby images are not reloaded while paging.
                holder.imageViewPager.offscreenPageLimit = 3
                holder.imageViewPager.adapter = pagerAdapter

                holder.leftArrow.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // ViewPager clamps an index below the first page or past the last page, so
                        // pressing an arrow at either end does nothing.
                        holder.imageViewPager.currentItem = holder.imageViewPager.currentItem - 1
                    }
                });
                holder.rightArrow.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        holder.imageViewPager.currentItem = holder.imageViewPager.currentItem + 1
                    }
                });

            }else if(item.type.equals("Image-Audio") || item.type.equals("Audio") ){
                // Only the controller of the audio PlayerView is used, with its video surface
                // hidden. A zero timeout and no hide-on-touch keep the controls visible until the
                // pager tap below toggles them.
                holder.imageAudioContent.visibility = View.VISIBLE
                holder.videoContent.visibility = View.GONE
                holder.playIcon.visibility = View.VISIBLE
                holder.playerView.visibility = View.GONE
                holder.audioPlayerView.videoSurfaceView?.visibility = View.GONE
                holder.audioPlayerView.setControllerHideOnTouch(false);
                holder.audioPlayerView.setControllerShowTimeoutMs(0);

                holder.audioProgress.visibility = View.GONE

                holder.imageViewPager.visibility = View.VISIBLE
                val mediaList = ArrayList<String>()
                for (mediaItem in item.media) {
                    mediaList.add("" + mediaItem.getMedia()!!)
                }

                if (mediaList.size <= 1) {
                    holder.leftArrow.visibility = View.GONE
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.leftArrow.visibility = View.VISIBLE
                    holder.rightArrow.visibility = View.VISIBLE
                }

                val pagerAdapter = MediaPagerAdapter(context, mediaList)
                holder.imageViewPager.offscreenPageLimit = 3
                holder.imageViewPager.adapter = pagerAdapter

                // A short tap on the pager toggles the audio player controls
                holder.imageViewPager.setOnTouchListener(object : View.OnTouchListener {
                    @SuppressLint("ClickableViewAccessibility")
                    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                        // Taps are only timed once this row's player exists. A press counts as a
                        // tap when it lasts under 85 ms: down at 1000 and up at 1060 gives 60,
                        // which toggles the controls, while a 200 ms press does not. Returning
                        // false leaves the event to the ViewPager, so swiping still works.
                        if(holder.playerManager.player  != null){
                            if (motionEvent!!.action == MotionEvent.ACTION_DOWN) {
                                touchDownTime = System.currentTimeMillis()
                            }
                            if (motionEvent.action == MotionEvent.ACTION_UP) {
                                touchUpTime = System.currentTimeMillis()
                                if ((touchUpTime - touchDownTime) < 85) {
                                    if(holder.audioPlayerView.visibility == View.VISIBLE){
                                        holder.audioPlayerView.visibility = View.GONE
                                    }else
                                        holder.audioPlayerView.visibility = View.VISIBLE
                                }
                            }
                        }


                        return false
                    }
                })

                holder.playButton.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        playAudio(holder, item)
                    }
                })

                holder.playIcon.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        Log.v(tag,"onPlayerStateChanged: icPlay "+ holder.adapterPosition)
                        playAudio(holder, item)
                    }
                })

                holder.leftArrow.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        holder.imageViewPager.currentItem = holder.imageViewPager.currentItem - 1
                    }
                });
                holder.rightArrow.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        holder.imageViewPager.currentItem = holder.imageViewPager.currentItem + 1
                    }
                });
            }

        }
    }

    /**
     * The manager of the row started last. stopCurrentPlaying, resumeCurrentPlaying,
     * pauseCurrentPlaying and the volume toggle all act on it.
     */
    var playerManager:PlayerManager? = null
        private set
    /**
     * A value of -1 means nothing is recorded as playing. stopCurrentPlaying releases a player
     * only when this is set.
     */
    var lastPlayedPosition = -1
        private set


    /**
     * Whatever played before is released first, so only one row plays. The player and its state
     * listener are created the first time a holder plays, and later calls reuse that player.
     * Either way the holder is then recorded and started.
     */
    private fun playAudio(holder:QuestionViewHolder, item:AllQuestionResponse){
        stopCurrentPlaying()
        holder.playIcon.visibility = View.GONE
        if(holder.playerManager.player  == null){

            holder.playerManager.initializePlayer(context, holder.audioPlayerView, ""+item.audio)
            holder.playerManager.player?.addListener(object : Player.EventListener {
                // Listener state rules. READY with playWhenReady hides the play icon and shows the
                // controls. Any other state except buffering shows the play icon. ENDED stops
                // playback and hides the controls. BUFFERING shows the spinner.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Log.v(tag,"onPlayerStateChanged:state "+ playbackState + " playWhenReady :"+playWhenReady)
                    holder.playerManager.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        holder.playIcon.visibility = View.GONE
                        holder.audioPlayerView.visibility = View.VISIBLE
                    }  else if (playbackState != Player.STATE_BUFFERING) {
                        holder.playIcon.visibility = View.VISIBLE
                    }
                    if(playbackState == Player.STATE_ENDED){
                        holder.playerManager.stop()
                        holder.audioPlayerView.visibility = View.GONE
                    }
                    if(playbackState == Player.STATE_BUFFERING){
                        holder.audioProgress.visibility = View.VISIBLE
                        holder.playIcon.visibility = View.GONE
                    } else
                    {
                        // Not ready and nothing played yet: stop, or restart if this is still the current item
                        if(playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player.currentPosition <= 0L){
                            // This branch is reached when the player is not ready and has not
                            // moved past position 0. A state other than idle stops playback. Idle
                            // tries to prepare again, but only for the row recorded as current.
                            if(playbackState != Player.STATE_IDLE && playbackState != 0){
                                stopCurrentPlaying()
                                Log.v("FeedFragmentAdapter","IDEL 7 - "+playbackState+" - pos - "+holder.adapterPosition)
                                holder.playerManager.stop()
                            }else {
                                // When stopCurrentPlaying releases a player it sets
                                // currentPosition to -1, so the comparison that follows sees that
                                // reset value.
                                stopCurrentPlaying()
                                if(holder.adapterPosition == currentPosition){
                                    Log.v("FeedFragmentAdapter","IDEL 6 - "+playbackState + " - pos - "+holder.adapterPosition)
                                    holder.playerManager.player.prepare()
                                } else {
                                    holder.playerManager.stop()
                                }
                            }
                        }else {
                            // When the player goes idle after it has already played, it is started
                            // again only if this row is still the current one.
                            if(playbackState == Player.STATE_IDLE || playbackState == 0){
                                Log.v("FeedFragmentAdapter","IDEL 9 - "+playbackState+" - pos - "+holder.adapterPosition)
                                if (holder.playerManager.player != null) {
                                    val position = holder.adapterPosition
                                    Log.v("FeedFragmentAdapter","IDEL 10 - "+playbackState+" - pos - "+position+" time "+holder.playerManager.player.currentPosition)
                                    if (currentPosition == holder.adapterPosition ) {
                                        holder.playerManager.startPlayer()
                                    }
                                }
                            }
                            Log.v("FeedFragmentAdapter","IDEL 8 - "+playbackState+" - pos - "+holder.adapterPosition)
                        }
                        holder.audioProgress.setVisibility(View.GONE)
                    }

                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.v(tag,"onPlayerError:")
                }
            })

        }
        // Recording comes after any release done by stopCurrentPlaying, so the new holder becomes
        // the active one before startPlayer runs.
        lastPlayedPosition = holder.adapterPosition
        playerManager = holder.playerManager
        playerManager?.startPlayer()
    }

    /**
     * Works like playAudio, but on the video PlayerView. READY removes the thumbnail and shows the
     * video, the video spinner marks buffering, and ENDED stops without hiding the view.
     */
    private fun playVideo(holder:QuestionViewHolder, url:String){
        Log.v(tag,"onPlayerStateChanged: playNew "+ holder.adapterPosition)
            stopCurrentPlaying()
            holder.playIcon.visibility = View.GONE
            if(holder.playerManager.player  == null){
                holder.playerManager.initializePlayer(context, holder.playerView, url)
                holder.playerManager.player?.addListener(object : Player.EventListener {
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        Log.v(tag,"onPlayerStateChanged:state "+ playbackState + " playWhenReady :"+playWhenReady)
                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            holder.playIcon.visibility = View.GONE
                            holder.playerPlaceholder.visibility = View.GONE
                            holder.playerView.visibility = View.VISIBLE
                        } else if (playbackState != Player.STATE_BUFFERING ) {
                            holder.playIcon.visibility = View.VISIBLE
                        }
                        if(playbackState == Player.STATE_ENDED){
                            holder.playerManager.stop()
                        }
                        if(playbackState == Player.STATE_BUFFERING){
                            holder.videoProgress.visibility = View.VISIBLE
                            holder.playIcon.visibility = View.GONE
                        } else
                        {
                            // Not ready and nothing played yet: stop, or restart if this is still the current item
                            if(playbackState != Player.STATE_READY && holder.playerManager.player != null && holder.playerManager.player.currentPosition <= 0L){
                                if(playbackState != Player.STATE_IDLE && playbackState != 0){
                                    stopCurrentPlaying()
                                    Log.v("FeedFragmentAdapter"," stopCurentPlaying IDEL 7 - "+playbackState+" - pos - "+holder.adapterPosition)
                                    holder.playerManager.stop()
                                }else {
                                    stopCurrentPlaying()
                                    if(holder.adapterPosition == currentPosition){
                                        Log.v("FeedFragmentAdapter","stopCurentPlaying IDEL 6 - "+playbackState + " - pos - "+holder.adapterPosition)
                                        holder.playerManager.player.prepare()
                                    } else {
                                        holder.playerManager.stop()
                                    }
                                }
                            }else {
                                if(playbackState == Player.STATE_IDLE || playbackState == 0){
                                    Log.v("FeedFragmentAdapter","stopCurentPlaying IDEL 9 - "+playbackState+" - pos - "+holder.adapterPosition)
                                    if (holder.playerManager.player != null) {
                                        val position = holder.adapterPosition
                                        Log.v("FeedFragmentAdapter"," stopCurentPlaying IDEL 10 - "+playbackState+" - pos - "+position +" time "+holder.playerManager.player.currentPosition)
                                        if (currentPosition == holder.adapterPosition ) {
                                            holder.playerManager.startPlayer()
                                        }
                                    }
                                }
                                Log.v("FeedFragmentAdapter","IDEL 8 - "+playbackState+" - pos - "+holder.adapterPosition)
                            }
                            holder.videoProgress.setVisibility(View.GONE)
                        }

                        super.onPlayerStateChanged(playWhenReady, playbackState)
                    }

                    override fun onPlayerError(error: ExoPlaybackException) {
                        Log.v(tag,"onPlayerError:")
                    }
                })

            }
        lastPlayedPosition = holder.adapterPosition
        playerManager = holder.playerManager
        playerManager?.startPlayer()
    }

    /**
     * Set by onPageSettled and reset to -1 by stopCurrentPlaying. The state listeners compare it
     * with the holder's position to decide whether to restart playback.
     */
    var currentPosition = -1
        private set

    /**
     * Runs when the list settles on a position. It returns early if that position is the loading
     * row or already the last played or current one, so settling again on the same row never
     * restarts it. Video and audio items start on their own; image items do not.
     */
    fun onPageSettled(recyclerView: RecyclerView, position: Int) {
        hasScrolled = true
        // The check on the last played and current positions keeps a row that is already playing
        // from restarting each time the list settles on it. A null entry is a loading row.
        if(lastPlayedPosition == position || currentPosition == position || itemList[position] == null){
            return
        }
        currentPosition = position
        if(itemList[position]!!.type!!.equals("Video")){
            // The row must be laid out and be a QuestionViewHolder, or the cast throws.
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as QuestionViewHolder
            holder.let {
                playVideo(it,""+itemList[position]!!.video)
            }
        }
        // The two type checks exclude each other, so at most one of playVideo and playAudio runs.
        if(itemList[position]!!.type!!.equals("Image-Audio") || itemList[position]!!.type!!.equals("Audio") ){
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as QuestionViewHolder
            holder.let {
                playAudio(it,itemList[position]!!)
            }
        }

    }

    private var childFragmentManager: FragmentManager = childFragmentManager;

    /**
     * A content row returns its own position as its view type, so RecyclerView only hands a holder
     * back to the same position. Each row therefore keeps its own views and PlayerManager. Loading
     * rows share type -1.
     */
    override fun getItemViewType(position: Int): Int {
        if (itemList[position] == null) {
            return -1
        }
        return position
    }

    /**
     * Type -1 inflates the progress row. Every other type gets the question layout and a
     * QuestionViewHolder bound to this adapter.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (viewType == -1) {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            return FeedViewHolder(view);
        } else {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_questions_answered, parent, false)
            holder = QuestionViewHolder(view,this);
        }

        return holder;
    }

    /**
     * Acts only when a manager and a played row are recorded. Resetting both positions to -1 lets
     * onPageSettled start the same row again later. The manager reference is kept, so resume and
     * pause can still reach it.
     */
    fun stopCurrentPlaying() {
        if (this.playerManager != null && lastPlayedPosition != -1) {
            Log.v("FeedFragmentAdapter","stopCurentPlaying"+lastPlayedPosition)
            lastPlayedPosition = -1
            currentPosition = -1
            playerManager?.releasePlayer()
        }
    }

    /**
     * Starts the player of the row that was playing again, when there is one.
     */
    fun resumeCurrentPlaying() {
        if (this.playerManager != null && lastPlayedPosition != -1) {
            playerManager?.startPlayer()
        }
    }

    /**
     * Unlike resume, this pauses whenever a manager has been recorded, even after
     * stopCurrentPlaying has cleared lastPlayedPosition.
     */
    fun pauseCurrentPlaying() {
        Log.v("FeedFragmentAdapter","stopCurentPlaying"+lastPlayedPosition)
        if (this.playerManager != null) {
            playerManager?.pausePlayer()
        }
    }

    /**
     * Looks up every view of the question layout once, when the holder is created. The adapter
     * reference lets onClick reach the adapter's listener and item list.
     */
    class QuestionViewHolder(itemView: View, private val adapter:AnsweredQuestionAdapter) : RecyclerView.ViewHolder(itemView),View.OnClickListener{

        var description: TextView = itemView.findViewById(R.id.tv_description)
        var tagGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        var userName: TextView = itemView.findViewById(R.id.tvUserName)
        var profilePic: ImageView = itemView.findViewById(R.id.ivProfilePic)
        var infoIcon: ImageView = itemView.findViewById(R.id.ivInfo)
        var dateTime: TextView = itemView.findViewById(R.id.tvDateTime)
        private var questionText: TextView = itemView.findViewById(R.id.tvQuestion)
        var answerText: TextView = itemView.findViewById(R.id.tvAnswerText)
        var favouriteText: TextView = itemView.findViewById(R.id.tvFavourite)
        var favouriteIcon: ImageView = itemView.findViewById(R.id.ivFavourite)
        var favouriteLayout: LinearLayout = itemView.findViewById(R.id.llFavourite)
        var answerLayout: LinearLayout = itemView.findViewById(R.id.llAnswer)

        var imageAudioContent: RelativeLayout = itemView.findViewById(R.id.rlImageAudioContent)
        var videoContent: RelativeLayout = itemView.findViewById(R.id.rlVideoContent)
        var imageViewPager: ViewPager = itemView.findViewById(R.id.imageViewPager)
        var playButton: ImageButton = itemView.findViewById(R.id.exo_play)
        var playIcon: ImageView = itemView.findViewById(R.id.icPlay)
        var playerPlaceholder: ImageView = itemView.findViewById(R.id.ivPlayerPlaceholder)
        var playerView: PlayerView = itemView.findViewById(R.id.player_view)
        var audioPlayerView: PlayerView = itemView.findViewById(R.id.player_view_audio)
        var leftArrow: ImageView = itemView.findViewById(R.id.ivLeftArrow)
        var rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        var audioProgress: ProgressBar = itemView.findViewById(R.id.imageAudioProgressbar)
        var videoProgress: ProgressBar = itemView.findViewById(R.id.videoProgressbar)
        var interestChipGroup: ChipGroup = itemView.findViewById(R.id.chipGroupInterest);
        var mainVideoLayout: RelativeLayout = itemView.findViewById(R.id.rlMainVideo)
        var volumeIcon : ImageView = itemView.findViewById(R.id.icVolume)

        private val context = itemView.getContext();
        /**
         * One manager per holder, built from the item view's context. Its player is created later,
         * by playVideo or playAudio.
         */
        var playerManager: PlayerManager = PlayerManager(context);

        /**
         * Passes the clicked view and the item from the adapter's allItems at this holder's
         * position to the listener. The position check ignores holders that have no position.
         */
        override fun onClick(view: View?) {
            if (adapterPosition >= 0) {
                adapter.listener.onItemClick(view!!, adapterPosition, adapter.allItems[adapterPosition])
            }
        }

    }


    /**
     * Sends the new favourite status (1 to add, 0 to remove) for the item id. Every callback is
     * empty, so the count and icon set by the click stay as they are whatever the server answers.
     */
    private fun sendFavourite(id:String ,status:Int) {

        WebAPIManager.newInstance().setFavourite(id,status,object : RemoteCallback<ResponseBody>(){
            override fun onSuccess(response: ResponseBody?) {
                onFavouriteResponse(response)
            }

            private fun onFavouriteResponse(response: ResponseBody?) {

            }

            override fun onInternetFailed() {
            }

            override fun onEmptyResponse() {
            }

            override fun onFailed(throwable: Throwable) {
            }

            override fun onUnauthorized(throwable: Throwable) {
            }
        })
    }
}
