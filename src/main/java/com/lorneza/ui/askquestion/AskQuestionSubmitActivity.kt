/*
 * Shows a review screen for a question drafted earlier, reads that draft from the QuestionUpload
 * held by AppClass, and posts or updates it. onCreate loads the draft; setupToolbar and
 * populateView then fill the header, text, tags and categories. They also fill a media area that
 * switches between an image pager, an audio player over images, or a video player, all sharing one
 * PlayerManager field. Pressing post opens a visibility dialog for new questions or submits edits
 * at once. Once the server accepts, media not yet on the server is stored through
 * InsertAllMediaTask, MediaUploadService is started, and MainActivity opens. The progress dialog
 * shown at submission is hidden on every server and database outcome.
 */
package com.lorneza.ui.askquestion

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.lorneza.R
import com.lorneza.adapter.MediaPagerAdapter
import com.lorneza.database.ResultCallback
import com.lorneza.database.helper.MediaEntity
import com.lorneza.database.tasks.InsertAllMediaTask
import com.lorneza.player.PlayerManager
import com.lorneza.retrofit.QuestionUpload
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.AskQuestionRequest
import com.lorneza.retrofit.response.AskQuestionResponse
import com.lorneza.service.MediaUploadService
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.MainActivity
import com.lorneza.ui.expert.ExpertListActivity
import com.lorneza.util.DialogUtils
import com.lorneza.util2.Const
import com.lorneza.util2.PreferenceHelper
import kotlinx.android.synthetic.main.activity_ask_question_submit.*

class AskQuestionSubmitActivity : BaseActivity(), View.OnClickListener {


    // Fills the header from upload, so it must run after onCreate has read upload. An actionType
    // of ADD keeps the ask title; any other value switches both the title and the post button to
    // the update wording.
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (upload!!.actionType.equals("ADD")) {
            tvToolbarTitle.text = getString(R.string.ask_a_question)
        } else {
            tvToolbarTitle.text = getString(R.string.update_question)
            btnPostQuestion.text = getString(R.string.update_question)
        }

        // media type 3 is a video question
        val totalSteps = if (upload?.mediaType?.equals(3)!!) {
            "3"
        } else {
            "4"
        }

        // The step count, 3 for video and 4 otherwise, fills both format arguments of the steps
        // string, and the result is parsed as HTML.
        tvToolbarStep.text = Html.fromHtml(getString(R.string.steps, totalSteps, totalSteps))



        // These route arrow taps through onClick; for image and audio questions populateView later
        // replaces them with lambdas that do the same paging.
        ivLeftArrow.setOnClickListener(this)
        ivRightArrow.setOnClickListener(this)



        btnPostQuestion.setOnClickListener(this)

        // The volume icon starts from the stored voice preference; onClick flips that preference
        // and redraws the icon to match.
        if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
            icVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up_white))
        } else {
            icVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_white))
        }

        icVolume.setOnClickListener(this)
    }

    // Draft shared with other screens through AppClass; it is read once in onCreate and stored
    // back in AppClass before the expert list opens, so changes such as asked_to travel with it.
    private var upload: QuestionUpload? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_question_submit)
        // upload is read before setupToolbar and populateView because both dereference it with !!.
        upload = AppClass.getInstance().questionUpload
        setupToolbar()
        populateView()
    }


    // Fills the text, tag chips and categories, picks the media layout by mediaType, and measures
    // the media so the container can take its aspect ratio after layout. Type 1 uses the image
    // pager, 2 the audio layout and 3 the video layout; any other value skips media setup and
    // leaves width and height at 0.
    private fun populateView() {

        val defTagColor: Int
        val tagHeight: Int

        val padding: Int
        padding = applicationContext.resources.getDimensionPixelSize(R.dimen.size_6dp)
        tagHeight = applicationContext.resources.getDimensionPixelSize(R.dimen.size_30dp)
        defTagColor = ContextCompat.getColor(applicationContext, R.color.color_tag_selector)

        val params: ViewGroup.LayoutParams
        params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight)

        tv_description.text = upload!!.question

        chipGroup.removeAllViews()

        if (!TextUtils.isEmpty(upload!!.tags)) {
            // Tags are comma separated and empty pieces are skipped, so "cat,,dog" yields the
            // chips "#cat" and "#dog".
            val tags = TextUtils.split(upload!!.tags, ",")
            for (tag in tags) {
                if (!TextUtils.isEmpty(tag)) {
                    val chipView = Const.getInstance().createChip("#$tag", this@AskQuestionSubmitActivity)
                    chipGroup.addView(chipView)
                }
            }
        }

        // Each interest value is appended after a space to the trimmed current text; starting from
        // empty text, Food then Travel gives "Food Travel", while a lone interest keeps its
        // leading space.
        for (interest in upload!!.interests!!) {
            tv_category.text = "${tv_category.text.toString().trim()} ${interest.value}"
        }

        val metaRetriever = MediaMetadataRetriever()

        var width = 0
        var height = 0
        var rotation = 0
        var exception: Exception? = null

        if (upload!!.mediaType == 1) {
            // Image questions have no playback, so the volume control is hidden.
            icVolume.visibility = View.GONE
            showImageContent()

            try {
                val bmOptions = BitmapFactory.Options()
                bmOptions.inJustDecodeBounds = true
                // The first image decides the container shape; a missing list or entry throws, is
                // logged, and leaves width and height at 0 so the 600x400 fallback applies.
                val img = upload!!.images?.get(0)!!
                // only the bounds of the local image are read
                BitmapFactory.decodeFile(img.imagePath, bmOptions)
                width = bmOptions.outWidth
                height = bmOptions.outHeight
            } catch (e: Exception) {
                Log.v("AskQuestionSubmit", "setData $e")
            }
        } else if (upload!!.mediaType == 3) {
            icVolume.visibility = View.VISIBLE
            showVideoContent()
            try {
                val url = upload!!.videoUrl!!
                // The video file is read for its pixel size; rotation sits in its own try so a
                // missing rotation value still keeps the width and height already read.
                metaRetriever.setDataSource(url)
                width = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                height = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                try {
                    rotation = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
                } catch (ex: Exception) {
                    exception = ex
                }

            } catch (e: Exception) {
                exception = e
            }

            if (exception == null) {
                try {
                    metaRetriever.release()
                } catch (ex: Exception) {
                    exception = ex
                }

            }
            if (exception != null) {
                Log.v("AskQuestionSubmit", "setData $exception")
            }

        } else if (upload!!.mediaType == 2) {
            // Audio questions show images while the sound plays, so the container is sized from
            // the first image just as for type 1.
            icVolume.visibility = View.VISIBLE
            showAudioContent()
            try {
                val bmOptions = BitmapFactory.Options()
                bmOptions.inJustDecodeBounds = true
                val img = upload!!.images?.get(0)!!
                // only the bounds of the local image are read
                BitmapFactory.decodeFile(img.imagePath, bmOptions)
                width = bmOptions.outWidth
                height = bmOptions.outHeight
            } catch (e: Exception) {
                Log.v("AskQuestionSubmit", "setData $e")
            }

        }


        val vedioWidth: Int
        val vedioHeight: Int
        // A 90 degree rotation means the stored frame is sideways, so the sides swap: 1920x1080
        // with rotation 90 becomes 1080x1920. Other rotation values leave the sizes as read.
        if (rotation == 90) {
            vedioWidth = height
            vedioHeight = width
        } else {
            vedioWidth = width
            vedioHeight = height
        }

        Log.v("AskQuestionSubmit", "setVedio - $vedioWidth" + "height - $vedioHeight" + " rotation - $rotation")


        // Measured sizes exist only after layout, so the height is set in a global layout callback
        // that removes itself on its first run and therefore fires once.
        rlMainVideo.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rlMainVideo.viewTreeObserver.removeOnGlobalLayoutListener(this)

                var parentVideoWidth = rlMainVideo.measuredWidth
                var parentVideoHeight = rlMainVideo.measuredHeight
                var videoWidth = 600
                var videoHeight = 400
                if (vedioWidth != 0 && vedioHeight != 0) {
                    videoWidth = vedioWidth
                    videoHeight = vedioHeight
                }

                Log.v("QuestionDetailActivity", "onGlobalLayout 1 width - $parentVideoWidth height -$parentVideoHeight")

                val parentParams = rlMainVideo.layoutParams
                // Height follows the media aspect ratio at the measured width: width 1080 with a
                // 1920x1080 video gives 1080*1080/1920 = 607.5, stored as 607; with unknown size
                // the 600x400 default gives 720.
                val newHeight = parentVideoWidth * (videoHeight.toFloat() / videoWidth.toFloat())
                parentParams.height = newHeight.toInt()
                rlMainVideo.layoutParams = parentParams

                Log.v("QuestionDetailActivity", "onGlobalLayout 2 width - $parentVideoWidth height -$newHeight")


            }
        })

    }


    // Switches the shared media area to the image pager, hides every player view, and fills the
    // pager with the local image paths. Arrows show only for more than one image; an empty list
    // leaves them as the layout set them.
    private fun showImageContent() {
        rlImageAudioContent.visibility = View.VISIBLE
        rlVideoContent.visibility = View.GONE
        player_view.visibility = View.GONE
        player_view_audio.visibility = View.GONE
        icPlay.visibility = View.GONE
        imageAudioProgressbar.visibility = View.GONE

        imageViewPager.visibility = View.VISIBLE


        var imageList = ArrayList<String>()


        for (data in upload!!.images!!) {
            imageList.add(data!!.imagePath)
        }



        if (imageList.size == 1) {
            ivLeftArrow.visibility = View.GONE
            ivRightArrow.visibility = View.GONE
        } else if (imageList.size > 1) {
            ivLeftArrow.visibility = View.VISIBLE
            ivRightArrow.visibility = View.VISIBLE
        }

        val mediaPagerAdapter = MediaPagerAdapter(this@AskQuestionSubmitActivity, imageList)
        // Up to 3 pages on each side of the current one stay alive, so small galleries are not
        // rebuilt while swiping.
        imageViewPager.offscreenPageLimit = 3
        imageViewPager.adapter = mediaPagerAdapter


        // Paging past either end is handled by ViewPager, which clamps the index to the valid page
        // range.
        ivLeftArrow.setOnClickListener {
            imageViewPager.currentItem = imageViewPager.currentItem - 1
        }
        ivRightArrow.setOnClickListener {
            imageViewPager.currentItem = imageViewPager.currentItem + 1
        }

    }

    // Shows the video layout with a thumbnail placeholder; the player view stays hidden until the
    // player listener reports a ready, playing state.
    private fun showVideoContent() {

        rlImageAudioContent.visibility = View.GONE
        rlVideoContent.visibility = View.VISIBLE

        ivPlayerPlaceholder.visibility = View.VISIBLE
        player_view.visibility = View.GONE


        val url = upload!!.videoUrl!!
        // The thumbnail is built synchronously from the local file path, and Glide then loads the
        // resulting Bitmap into the placeholder.
        val thumb = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND)

        Glide
                .with(this)
                .load(thumb)
                .into(ivPlayerPlaceholder)


        // Both play controls build a fresh player for the same video through setupVideoPlayer.
        exo_play.setOnClickListener { setupVideoPlayer(upload!!.videoUrl) }
        icPlay.setOnClickListener { setupVideoPlayer(upload!!.videoUrl) }
    }

    // Sets up the image pager with audio controls laid over it. A PlayerManager is created here,
    // but playback starts only when setupAudioPlayer runs from a play control. The audio view's
    // controls never auto-hide (timeout 0, no hide on touch) and its video surface is hidden, as
    // only sound plays.
    private fun showAudioContent() {
        audioPlayer = PlayerManager(this@AskQuestionSubmitActivity)

        // These timestamps are captured by the pager touch listener below and live as long as that
        // listener.
        var touchDownTime: Long = 0
        var touchUpTime: Long = 0

        rlImageAudioContent.visibility = View.VISIBLE
        rlVideoContent.visibility = View.GONE
        icPlay.visibility = View.VISIBLE
        player_view.visibility = View.GONE
        player_view_audio.videoSurfaceView?.visibility = View.GONE
        player_view_audio.controllerHideOnTouch = false
        player_view_audio.controllerShowTimeoutMs = 0
        imageAudioProgressbar.visibility = View.GONE

        imageViewPager.visibility = View.VISIBLE


        var imageList = ArrayList<String>()


        for (data in upload!!.images!!) {
            imageList.add(data!!.imagePath)
        }



        // Unlike the image layout, zero images also hide the arrows here.
        if (imageList.size > 1) {
            ivLeftArrow.visibility = View.VISIBLE
            ivRightArrow.visibility = View.VISIBLE
        } else {
            ivLeftArrow.visibility = View.GONE
            ivRightArrow.visibility = View.GONE
        }

        val mediaPagerAdapter = MediaPagerAdapter(this@AskQuestionSubmitActivity, imageList)
        imageViewPager.offscreenPageLimit = 3
        imageViewPager.adapter = mediaPagerAdapter


        // a short tap on the pager toggles the audio controls
        imageViewPager.setOnTouchListener { _, event ->

            if (audioPlayer?.player != null) {

                // The down time is kept so the up event can measure the press: down at 1000 ms and
                // up at 1060 ms is 60 ms, under the 85 ms limit, so the controls toggle, while a
                // 200 ms press or a swipe leaves them as they are.
                if (event!!.action == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis()
                }

                if (event.action == MotionEvent.ACTION_UP) {
                    touchUpTime = System.currentTimeMillis()
                    val timeDiff = touchUpTime - touchDownTime
                    if (timeDiff < 85) {
                        if (player_view_audio.visibility == View.VISIBLE)
                            player_view_audio.visibility = View.GONE
                        else player_view_audio.visibility = View.VISIBLE

                    }
                }
            }
            // Returning false leaves the event unconsumed, so the pager still handles swipes.
            false
        }

        // Both play controls start a fresh player on the question's audio file through
        // setupAudioPlayer.
        exo_play.setOnClickListener { setupAudioPlayer(upload!!.audioUrl) }
        icPlay.setOnClickListener { setupAudioPlayer(upload!!.audioUrl) }

        ivLeftArrow.setOnClickListener {
            imageViewPager.currentItem = imageViewPager.currentItem - 1
        }
        ivRightArrow.setOnClickListener {
            imageViewPager.currentItem = imageViewPager.currentItem + 1
        }
    }

    // The single PlayerManager for both audio and video playback; each setup call releases and
    // replaces it, and onPause, onDestroy and the volume toggle act on whatever it holds. Readable
    // from outside, set only inside this class.
    var audioPlayer: PlayerManager? = null
        private set


    // Starts video playback of media in player_view and ties the play icon, placeholder and
    // spinner to the player state through a listener.
    private fun setupVideoPlayer(media: String?) {
        icPlay.visibility = View.GONE
        // Any earlier manager's player is released and the manager replaced. onPause and the volume
        // toggle act only on the manager held at that moment.
        audioPlayer?.releasePlayer()
        audioPlayer = PlayerManager(this@AskQuestionSubmitActivity)
        if (audioPlayer!!.player == null) {
            audioPlayer!!.initializePlayer(this@AskQuestionSubmitActivity, player_view, media)

            audioPlayer?.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                }


                // The stored voice preference is reapplied on every state change. A ready, playing
                // state reveals the player and hides the placeholder; any other state except
                // buffering brings back the play icon; buffering shows only the spinner; at the
                // end the player is released.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (audioPlayer != null) {
                        audioPlayer!!.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    }
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        icPlay.visibility = View.GONE
                        ivPlayerPlaceholder.visibility = View.GONE
                        player_view.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        icPlay.visibility = View.VISIBLE
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        audioPlayer?.releasePlayer()
                    }

                    if (playbackState == Player.STATE_BUFFERING) {
                        videoProgressbar.visibility = View.VISIBLE
                        icPlay.visibility = View.GONE
                    } else {
                        videoProgressbar.visibility = View.GONE
                    }


                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })

        }
        audioPlayer?.startPlayer()

    }

    // Same flow as setupVideoPlayer but in player_view_audio with the image-area spinner; there is
    // no placeholder to remove, and at the end the audio controls are hidden as well.
    private fun setupAudioPlayer(media: String?) {

        icPlay.visibility = View.GONE
        audioPlayer?.releasePlayer()
        audioPlayer = PlayerManager(this@AskQuestionSubmitActivity)
        if (audioPlayer!!.player == null) {
            audioPlayer!!.initializePlayer(this@AskQuestionSubmitActivity, player_view_audio, media)

            audioPlayer?.player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                }


                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (audioPlayer != null) {
                        audioPlayer!!.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    }
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        icPlay.visibility = View.GONE
                        player_view_audio.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        icPlay.visibility = View.VISIBLE
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        audioPlayer?.releasePlayer()
                        player_view_audio.visibility = View.GONE
                    }

                    if (playbackState == Player.STATE_BUFFERING) {
                        imageAudioProgressbar.visibility = View.VISIBLE
                        icPlay.visibility = View.GONE
                    } else {
                        imageAudioProgressbar.visibility = View.GONE
                    }


                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })

        }
        audioPlayer?.startPlayer()

    }




    // Shows the post message with no timeout of its own and dismisses it after duration
    // milliseconds through a Handler on the calling thread's looper; the post button passes 3000,
    // keeping it for three seconds.
    fun showPostSnackbar(content: View, duration: Long) {

        val snackbar = Snackbar.make(content, R.string.post_message, Snackbar.LENGTH_INDEFINITE)
        snackbar.show()
        Handler().postDelayed(DismissSnackbarRunnable(snackbar), duration)
    }

    // Handles the views that setupToolbar gave this listener. The arrow cases apply only while
    // those listeners have not been replaced by the lambdas set in the media setup.
    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.ivLeftArrow -> imageViewPager.currentItem = imageViewPager.currentItem - 1
            R.id.ivRightArrow -> imageViewPager.currentItem = imageViewPager.currentItem + 1
            R.id.icVolume -> {
                // The preference is flipped first, so the player and the icon below both read the
                // new value.
                PreferenceHelper.getInstance().isVoiceEnabled = !PreferenceHelper.getInstance().isVoiceEnabled!!
                if (audioPlayer != null) {
                    audioPlayer!!.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                }
                Log.v("FeedFragmentAdapter", "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled)
                if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                    icVolume.setImageDrawable(ContextCompat.getDrawable(this@AskQuestionSubmitActivity, R.drawable.ic_volume_up_white))
                } else {
                    icVolume.setImageDrawable(ContextCompat.getDrawable(this@AskQuestionSubmitActivity, R.drawable.ic_volume_off_white))
                }
            }
            R.id.btnPostQuestion -> {



                // Video posts also show the post message for 3000 ms.
                if (upload?.mediaType?.equals(3)!!) {
                    showPostSnackbar(view!!, 3000)
                }

                // Only new questions ask who may see them; edits submit at once with the draft's
                // current asked_to.
                if (upload?.actionType.equals("ADD")) {
                    showWhoSeeDialog()
                } else {
                    submitUpload()
                }
            }
        }
    }

    // Asks who a new question is for and sets upload.asked_to: all users (1) submits right away,
    // experts only (2) and users plus experts (3) store the draft in AppClass and open
    // ExpertListActivity to continue. Back and outside taps cannot cancel it; btnBack closes it.
    private fun showWhoSeeDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_who_see_question)

        val rb_all_users = dialog.findViewById(R.id.rbAllUsers) as RadioButton
        val rb_all_users_experts = dialog.findViewById(R.id.rbAllUsersAndExperts) as RadioButton
        val rb_experts_only = dialog.findViewById(R.id.rbExpertsOnly) as RadioButton
        val rbg_option = dialog.findViewById(R.id.rbg_option) as RadioGroup
        val btnBack = dialog.findViewById(R.id.btnBack) as TextView
        val btnNext = dialog.findViewById(R.id.btnNext) as TextView



        // All users is preselected to match the Post label; the choices that lead to the expert
        // list relabel the button Next.
        rb_all_users.isChecked = true
        btnNext.text = getString(R.string.post)

        btnBack.setOnClickListener(DismissClickListener(dialog))

        rbg_option.setOnCheckedChangeListener { group, _ ->

            if (group != null && group.checkedRadioButtonId == R.id.rbAllUsersAndExperts) {
                btnNext.text = getString(R.string.next)
            } else if (group != null && group.checkedRadioButtonId == R.id.rbAllUsers) {
                btnNext.text = getString(R.string.post)
            } else if (group != null && group.checkedRadioButtonId == R.id.rbExpertsOnly) {
                btnNext.text = getString(R.string.next)
            }
        }

        btnNext.setOnClickListener({

            // -1 means no button is checked; that case shows a message, and the dialog is
            // dismissed in every case.
            if (rbg_option.checkedRadioButtonId != -1) {

                if (rbg_option.checkedRadioButtonId == R.id.rbExpertsOnly) {
                    upload?.asked_to = 2
                    AppClass.getInstance().questionUpload = upload!!
                    startActivity(ExpertListActivity.getIntent(this@AskQuestionSubmitActivity))

                } else if (rbg_option.checkedRadioButtonId == R.id.rbAllUsers) {
                    upload?.asked_to = 1
                    submitUpload()
                } else if (rbg_option.checkedRadioButtonId == R.id.rbAllUsersAndExperts) {
                    upload?.asked_to = 3
                    AppClass.getInstance().questionUpload = upload!!
                    startActivity(ExpertListActivity.getIntent(this@AskQuestionSubmitActivity))

                }
            } else DialogUtils.showMessage(this, getString(R.string.please_select_who_should_see_this))


            dialog.dismiss()

        })

        // Setting width of dialog



        val lp = WindowManager.LayoutParams()
        // The window is widened to the full screen width and takes its content's height.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window.attributes = lp



        dialog.show()

    }

    // Submits the draft held in the field; !! relies on onCreate having set it.
    private fun submitUpload() {
        submitQuestion(upload!!)
    }




    // Builds the request from upload and sends it: actionType EDIT calls updateQuestion with the
    // question id and the removed media ids, any other value calls askQuestion. Both successes go
    // on to saveMediaRecords with the question id, from upload for edits and from the response for
    // new questions; each failure hides progress and shows a message, and unauthorized also logs
    // out.
    private fun submitQuestion(upload: QuestionUpload) {
        DialogUtils.showProgress(this@AskQuestionSubmitActivity)

        var category = ""

        // Interest ids are joined with commas, so ids 4 and 7 give "4,7" and no interests give an
        // empty string.
        for (i in upload.interests!!.indices) {
            if (category.isEmpty()) {
                category = upload.interests!![i].id.toString() + ""
            } else {
                category = category + "," + upload.interests!![i].id.toString() + ""
            }
        }

        val askQuestionRequest = AskQuestionRequest().askQuestionRequest

        // type is sent as the decimal text of mediaType, so a video question sends "3".
        askQuestionRequest!!.type = upload.mediaType.toString() + ""
        askQuestionRequest.interest = category
        askQuestionRequest.tags = upload.tags.toString() + ""
        askQuestionRequest.question = upload.question.toString() + ""
        askQuestionRequest.asked_to = upload.asked_to

        if (upload.actionType.equals("EDIT")) {
            askQuestionRequest.deleted_media = upload.deleteMediaIds
            WebAPIManager.newInstance().updateQuestion(upload.id.toString() + "", askQuestionRequest,
                    object : RemoteCallback<JsonObject>() {
                        override fun onFailed(throwable: Throwable) {
                            DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                            DialogUtils.showMessage(this@AskQuestionSubmitActivity, throwable.message!!)
                        }

                        override fun onInternetFailed() {
                            DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                            DialogUtils.showNoInternet(this@AskQuestionSubmitActivity)

                        }

                        override fun onEmptyResponse() {
                            DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                            DialogUtils.showMessage(this@AskQuestionSubmitActivity, R.string.no_data_available)
                        }

                        override fun onUnauthorized(throwable: Throwable) {
                            DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                            DialogUtils.showMessage(this@AskQuestionSubmitActivity, throwable.message!!)
                            logoutToLogin()
                        }

                        override fun onSuccess(data: JsonObject?) {
                            saveMediaRecords(upload.id?.toInt(), upload)
                        }
                    })

        } else {
            WebAPIManager.newInstance().askQuestion(askQuestionRequest, object : RemoteCallback<AskQuestionResponse>() {
                override fun onFailed(throwable: Throwable) {
                    DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                    DialogUtils.showMessage(this@AskQuestionSubmitActivity, throwable.message!!)
                }

                override fun onSuccess(data: AskQuestionResponse?) {

                    saveMediaRecords(data!!.id, upload)


                }

                override fun onInternetFailed() {
                    DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                    DialogUtils.showNoInternet(this@AskQuestionSubmitActivity)

                }

                override fun onEmptyResponse() {
                    DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                    DialogUtils.showMessage(this@AskQuestionSubmitActivity, R.string.no_data_available)
                }

                override fun onUnauthorized(throwable: Throwable) {
                    DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                    DialogUtils.showMessage(this@AskQuestionSubmitActivity, throwable.message!!)
                    logoutToLogin()
                }
            })

        }

    }

    // Collects the files that still need uploading and queues them locally, or finishes at once
    // when there are none. Each entity points at the question through mediaId and carries
    // uploadType 1, actionType "1" for ADD or "2" otherwise, and fileType 1 for images, 3 for the
    // audio file and 2 for the video file.
    private fun saveMediaRecords(id: Int?, upload: QuestionUpload) {
        val mediaList = ArrayList<MediaEntity>()

        if (upload.images != null) {
            for (mediaFile in upload.images!!) {
                // only media that is not on the server yet is queued
                if (mediaFile?.mediaId == null || mediaFile.mediaId.equals("0")) {
                    val mediaEntity = MediaEntity()


                    mediaEntity.filePath = mediaFile!!.imagePath
                    mediaEntity.fileType = 1

                    mediaEntity.mediaId = id.toString() + ""
                    mediaEntity.uploadType = 1
                    mediaEntity.actionType = if (upload.actionType.equals("ADD")) "1" else "2"


                    mediaList.add(mediaEntity)
                }
            }
        }

        if (upload.mediaType == 2) {

            // Audio is queued only for type 2 and only when it has no server id yet (null or 0),
            // so an edit that keeps its existing audio queues nothing for it.
            val isAudioMediaIdNull = upload.audioMediaId == null || upload.audioMediaId == 0

            if (isAudioMediaIdNull) {
                val mediaEntity = MediaEntity()

                mediaEntity.filePath = upload.audioUrl
                mediaEntity.fileType = 3

                mediaEntity.mediaId = id.toString() + ""
                mediaEntity.uploadType = 1
                mediaEntity.actionType = if (upload.actionType.equals("ADD")) "1" else "2"

                mediaList.add(mediaEntity)

            }
        }

        if (upload.mediaType == 3) {
            // Video follows the same rule: queued only for type 3 and only while videoMediaId is
            // null or 0.
            val isVideoMediaIdNull = upload.videoMediaId == null || upload.videoMediaId == 0

            if (isVideoMediaIdNull) {

                val mediaEntity = MediaEntity()

                mediaEntity.filePath = upload.videoUrl
                mediaEntity.fileType = 2

                mediaEntity.mediaId = id.toString() + ""
                mediaEntity.uploadType = 1
                mediaEntity.actionType = if (upload.actionType.equals("ADD")) "1" else "2"

                mediaList.add(mediaEntity)

            }
        }

        // With nothing to upload, the draft is cleared and MainActivity opened here; otherwise
        // insertRecords does the same once the rows are stored.
        if (mediaList.size > 0) {
            insertRecords(mediaList)
        } else {
            DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
            AppClass.getInstance().clearQuestionUpload()
            startActivity(MainActivity.companion.createIntent(this@AskQuestionSubmitActivity))
        }
    }

    // Writes the entities through InsertAllMediaTask and, once stored, clears the draft, starts
    // MediaUploadService to send the files and opens MainActivity. On error only the progress
    // dialog is hidden, so the draft stays in AppClass and this screen stays open.
    private fun insertRecords(mediaList: ArrayList<MediaEntity>) {
        for (i in mediaList.indices) {
            Log.v("AskQuestionSubmit", "insertIntoDb" + mediaList[i].filePath)
        }

        val insertAllMediaTask = InsertAllMediaTask(this@AskQuestionSubmitActivity, mediaList, object : ResultCallback<MediaEntity> {
            override fun onSuccess(success: MediaEntity?) {
                DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
                AppClass.getInstance().clearQuestionUpload()
                MediaUploadService.startMediaUpload(this@AskQuestionSubmitActivity)
                startActivity(MainActivity.companion.createIntent(this@AskQuestionSubmitActivity))
            }

            override fun onError(throwable: Throwable) {
                DialogUtils.hideProgress(this@AskQuestionSubmitActivity)
            }
        })
        insertAllMediaTask.execute()
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused whenever the screen leaves the foreground.
        audioPlayer?.pausePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released with the activity so it does not outlive the screen.
        audioPlayer?.releasePlayer()
    }

    companion object {
        /**
         * Builds the intent that opens this screen; it carries no extras because the draft travels
         * through AppClass.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, AskQuestionSubmitActivity::class.java)
        }
    }
}
