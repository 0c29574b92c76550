/*
 * Shows one question with its media and a paged list of answers, and lets the user answer,
 * favourite, report, edit or delete. onCreate calls initView to build the toolbar, the
 * PlayerManager, the answer adapter and the bottom-of-scroll listener, then reads QUESTION_ID and
 * calls loadQuestion. When the question arrives, fetchAnswers asks for page 1, bindQuestionView
 * fills the header and initMediaView sets up the media area. Later pages load from the scroll
 * listener, coordinated through pageNo, loading and pageFailed. Reports go fetchReasons →
 * showReasonSheet → (showReasonDialog) → submitAbuseReport, which uses selectedAnswer and
 * selectedPosition set earlier by onItemClick.
 */
package com.lorneza.ui.feed

import android.app.Dialog
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.lorneza.R
import com.lorneza.adapter.MediaPagerAdapter
import com.lorneza.custom.singleChoiceBottomSheet.OnItemClickListener
import com.lorneza.custom.singleChoiceBottomSheet.SingleChoiceBottomSheet
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils
import com.lorneza.util.ImageLoader
import com.lorneza.listener.ItemClickListener
import com.lorneza.player.PlayerManager
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.retrofit.response.AnswerResponse
import com.lorneza.retrofit.response.GeneralResponse
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.retrofit.response.ReasonResponse
import com.lorneza.service.UpdateNotificationIntentService
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.MainActivity
import com.lorneza.ui.answer.NewAnswerActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util2.Const
import com.lorneza.util2.NetworkUtils
import com.lorneza.util2.PreferenceHelper
import kotlinx.android.synthetic.main.activity_question_detail.*

import okhttp3.ResponseBody

/**
 * Handles header clicks through onClick and, because the adapter is given this activity as its
 * listener, clicks inside answer rows through onItemClick.
 */
class QuestionDetailActivityNew : BaseActivity(), View.OnClickListener, ItemClickListener<AnswerResponse> {
    /**
     * Null until getQuestionData succeeds in loadQuestion; the click handlers and initMediaView
     * read it with !!, so they expect the question to be loaded.
     */
    var question: AllQuestionResponse? = null

    /**
     * Taken from the QUESTION_ID extra in onCreate; a blank value makes loadQuestion close the
     * activity, and the edit intent passes it on as is.
     */
    private var questionId: String = ""

    /**
     * Next answer page to request. It starts at 1, goes up by one after each full page of 10, and
     * becomes -1 after a short page, an empty page or an empty response. For 25 answers: page 1
     * returns 10 → 2, page 2 returns 10 → 3, page 3 returns 5 → -1.
     */
    var pageNo = 1
    /**
     * True while a scroll-triggered page request is in flight, so reaching the bottom again starts
     * no second request. Each answer to it but an unauthorized one sets it back to false.
     */
    var loading: Boolean = false
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that
     * removing the loading row causes, asks for that page again.
     */
    private var pageFailed = false

    /**
     * Created in initView, so initView must run before any fetchAnswers callback touches it.
     */
    lateinit var adapter: QuestionDetailAdapter

    /**
     * Plays only the question's own video or audio; created in initView and released in onDestroy.
     */
    var playerManager: PlayerManager? = null
        private set

    /**
     * Written by the Image-Audio pager's touch listener; with touchUpTime it measures a tap's
     * length.
     */
    var touchDownTime: Long = 0
    var touchUpTime: Long = 0

    /**
     * Set by onItemClick before delete, edit or report, so the later report callback knows
     * which answer and adapter row to update.
     */
    var selectedAnswer = AnswerResponse()
        private set

    /**
     * Adapter row of selectedAnswer; a successful answer report replaces the item at this index.
     */
    var selectedPosition: Int = 0
        private set

    /**
     * True only when the intent carries IS_FROM_NOTIFICATION; onBackPressed checks it.
     */
    private var fromNotification = false

    /**
     * Must run after setContentView, since it uses the layout's views. The adapter gets the saved
     * profile's id, so a profile has to be stored before this screen opens.
     */
    private fun initView() {
        Log.v("Detail", "initView" + AppClass.getInstance().getTopTaskActivityCount())
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = getString(R.string.answer)
        }
        playerManager = PlayerManager(this)

        adapter = QuestionDetailAdapter(this, this,
                supportFragmentManager,
                PreferenceHelper.getInstance().profile!!.id
        )
        val mLayoutManager = LinearLayoutManager(this)

        recyclerViewQuestionDetail.layoutManager = mLayoutManager
        // With nested scrolling off, the NestedScrollView scrolls the whole page, so the end of
        // the list is found from the scroll view rather than from RecyclerView scroll events.
        recyclerViewQuestionDetail.isNestedScrollingEnabled = false
        recyclerViewQuestionDetail.adapter = adapter

        btnAnswer.setOnClickListener(this)
        llAbuse.setOnClickListener(this)
        llFavourite.setOnClickListener(this)

        ivProfilePic.setOnClickListener(this)

        // Captured once, then updated on every scroll change so that dy is the movement since the
        // last event.
        var lastScrollY = nestedScrollViewQuestionDetail.scrollY
        nestedScrollViewQuestionDetail.viewTreeObserver.addOnScrollChangedListener {
            // The layout that drops a failed page's loading row can only pull the scroll back up;
            // a user's scroll that reaches the bottom moves it down.
            val dy = nestedScrollViewQuestionDetail.scrollY - lastScrollY
            lastScrollY = nestedScrollViewQuestionDetail.scrollY
            Log.v("QuestionDetail", "onScrollChanged" + mLayoutManager.findFirstVisibleItemPosition())

            // diff is how far the content's bottom lies below the visible area. For example, with
            // the child's bottom at 3000, the view height at 1800 and scrollY at 1200, diff is 0:
            // the user is at the very bottom.
            val view = nestedScrollViewQuestionDetail.getChildAt(nestedScrollViewQuestionDetail.childCount - 1) as View
            val diff = view.bottom - (nestedScrollViewQuestionDetail.height + nestedScrollViewQuestionDetail.scrollY)
            if (diff == 0) {
                Log.v("QuestionDetail", "onScrollChanged")

                // pageNo > 1 means page 1 has loaded and more may remain, and it excludes -1 (no
                // more pages). Example: page 2 fails, so pageFailed is true. The layout shrink
                // that follows gives dy < 0 and starts nothing; the user's next downward scroll
                // (dy > 0) asks for page 2 again.
                if (!loading && pageNo > 1 && (dy > 0 || !pageFailed)) {
                    Log.v("QuestionsAnswered", "onScrolled : loading")
                    // The loading row goes in before the request, and the fetchAnswers callbacks
                    // take it out again.
                    adapter.addLoadingItem()
                    if (adapter != null) {
                        adapter.notifyDataSetChanged()
                    }

                    loading = true
                    pageFailed = false
                    fetchAnswers()
                }
            }
        }
        // Starts the page at the top once the listener is in place.
        nestedScrollViewQuestionDetail.scrollTo(0, 0)
    }

    /**
     * Progress is shown before the blank check so that every path, early exit included, has a
     * progress to hide. On success this method does not hide it; the callbacks of the fetchAnswers
     * call it starts do.
     */
    private fun loadQuestion() {

        DialogUtils.showProgress(this@QuestionDetailActivityNew)

        if (questionId.isBlank()) {
            DialogUtils.hideProgress(this@QuestionDetailActivityNew)
            finish()
            return
        }

        WebAPIManager.newInstance().getQuestionData(questionId, object : RemoteCallback<AllQuestionResponse>() {
            override fun onSuccess(data: AllQuestionResponse?) {
                question = data
                // The first answer request is started before the header and media views are bound
                // from the same question.
                fetchAnswers()
                bindQuestionView()
                initMediaView()
            }

            override fun onFailed(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())
            }

            // Shows the error, then calls logoutToLogin, as every unauthorized answer on this
            // screen does.
            override fun onUnauthorized(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())

                logoutToLogin()
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, R.string.no_data_available)
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showNoInternet(this@QuestionDetailActivityNew)
            }
        })
    }


    /**
     * Fills the header from question. interests and tags are read with !!, so both lists must be
     * non-null. Interests are joined with commas: ["Art", "Music"] gives "Art,Music". An empty
     * list gives the range 0..-1, which runs zero times and leaves the text empty.
     */
    private fun bindQuestionView() {
        tvUserName.text = question?.createdBy
        ImageLoader.load(ivProfilePic, "" + question?.image)
        var questionTagText = ""

        for (i in 0..(question?.interests?.size!! - 1)) {
            if (questionTagText.isBlank()) {
                questionTagText = question!!.interests.get(i).interest
            } else {
                questionTagText += "," + question!!.interests.get(i).interest
            }
        }

        // Existing chips are cleared first, so binding again does not stack duplicates; each tag
        // is shown with a leading "#".
        chipGroup.removeAllViews()
        question!!.tags!!.forEach {
            chipGroup.addView(Const.getInstance().createChip("#$it", this))
        }

        // The same createdTs is formatted twice: with the flag false for tvDate and true for
        // tvTime.
        tvDate.text = Const.getInstance().formatDateForUser(question!!.createdTs!!, false)
        tvTime.text = Const.getInstance().formatDateForUser(question!!.createdTs!!, true)
        tv_description.setText(question!!.question)
        tvQuestion.text = questionTagText

        // There is no else branch, so an unreported question keeps whatever abuse text and icon
        // the layout gives.
        if (question!!.abuse) {
            tvAbuse.text = getString(R.string.reported)
            ivAbuse.setImageResource(R.drawable.ic_abuse_sel)
        }

        // The count is passed into the string as a format argument, and the label shows the action
        // the next tap will take.
        if (!question!!.favorite) {
            tvFavourite.text = getString(R.string.favorite, question!!.totalFavourite)
            ivFavourite.setImageResource(R.drawable.ic_favourite)
        } else {
            tvFavourite.text = getString(R.string.unfavorite, question!!.totalFavourite)
            ivFavourite.setImageResource(R.drawable.ic_favourite_red)
        }

        TextUtils.isEmpty(question!!.video)
    }


    /**
     * Hides the play icon, then creates a player only if none exists. The listener is added only
     * alongside a newly created player, so repeated taps on an existing player just call
     * startPlayer again.
     */
    private fun playVideo(url: String) {

        icPlay.visibility = View.GONE
        if (playerManager?.getPlayer() ==
                null) {
            playerManager!!.initializePlayer(this, player_view, url)
            playerManager?.getPlayer()
                    ?.addListener(object : Player.EventListener {
                        override fun onPlayerError(error: ExoPlaybackException) {
                            DialogUtils.showMessage(this@QuestionDetailActivityNew, error?.message.toString())
                        }

                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            // Applies the stored voice setting on every state change, so a toggle
                            // made through icVolume holds across pauses.
                            playerManager!!.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                            // Ready with playWhenReady means playing: the thumbnail gives way to
                            // the player view. Any other state except buffering (idle, paused,
                            // ended) brings the play icon back.
                            if ((playWhenReady && playbackState == Player.STATE_READY)) {
                                //Playing Media
                                icPlay.visibility = View.GONE
                                ivPlayerPlaceholder.visibility = View.GONE
                                player_view.visibility = View.VISIBLE

                            } else if ((playbackState != Player.STATE_BUFFERING)) {
                                //Pausing Media
                                icPlay.visibility = View.VISIBLE
                            }

                            // The player is released when the video ends.
                            if (playbackState == Player.STATE_ENDED) {
                                playerManager?.releasePlayer()
                            }

                            // This block runs after the ones above, so while buffering the spinner
                            // shows and the play icon stays hidden.
                            if ((playbackState == Player.STATE_BUFFERING)) {
                                videoProgressbar.visibility = View.VISIBLE
                                icPlay.visibility = View.GONE

                            } else {
                                videoProgressbar.visibility = View.GONE
                            }
                            super.onPlayerStateChanged(playWhenReady, playbackState)
                        }

                    })
        }
        playerManager?.startPlayer()
    }

    /**
     * The audio counterpart of playVideo, using player_view_audio. data.audio is read with !!, so
     * an audio URL must be present. Unlike playVideo, its listener does not reapply the voice
     * setting.
     */
    private fun playAudio(data: AllQuestionResponse?) {
        icPlay.visibility = View.GONE
        if (playerManager?.getPlayer() == null) {
            playerManager!!.initializePlayer(this, player_view_audio, "" + data?.audio!!)
            playerManager?.getPlayer()?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    DialogUtils.showMessage(this@QuestionDetailActivityNew, error?.message.toString())
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if ((playWhenReady && playbackState == Player.STATE_READY)) {
                        //Playing Media
                        icPlay.visibility = View.GONE
                        player_view_audio.visibility = View.VISIBLE
                    } else if ((playbackState != Player.STATE_BUFFERING)) {
                        //Pausing Media
                        icPlay.visibility = View.VISIBLE
                    }

                    // When playback ends the player is released and the audio controls are hidden
                    // as well.
                    if (playbackState == Player.STATE_ENDED) {
                        playerManager?.releasePlayer()
                        player_view_audio.visibility = View.GONE
                    }

                    if ((playbackState == Player.STATE_BUFFERING)) {
                        imageAudioProgressbar.visibility = View.VISIBLE
                        icPlay.visibility = View.GONE
                    } else {
                        imageAudioProgressbar.visibility = View.GONE
                    }
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }

            })
        }
        playerManager?.startPlayer()
    }

    /**
     * Requests page pageNo for the loaded question's id. It returns early, hiding the progress,
     * only when the id text is blank and pageNo is -1 together.
     */
    private fun fetchAnswers() {

        if (question?.id.toString().isNullOrBlank() && pageNo == -1) {
            DialogUtils.hideProgress(this@QuestionDetailActivityNew)
            return
        }

        Log.v("QuestionDetail", "getAnswersList pageNo : $pageNo")


        WebAPIManager.newInstance().getAnswerList(question?.id.toString(), pageNo, object : RemoteCallback<List<AnswerResponse>>() {
            override fun onSuccess(data: List<AnswerResponse>?) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)

                // Every outcome except unauthorized removes the loading row and clears loading, so
                // the scroll listener can fire again.
                adapter.removeLoadingItem()
                loading = false
                pageFailed = false

                if (data!!.isNotEmpty()) {
                    tvNoAnswer.visibility = View.GONE
                    adapter.addItems(data as ArrayList<AnswerResponse>)

                    // A page of exactly 10 counts as full and moves on to the next page. Any other
                    // size ends paging, so a final page of exactly 10 costs one more request,
                    // which comes back empty.
                    if (data.size == 10) {
                        pageNo += 1
                    } else {
                        pageNo = -1
                    }
                } else {
                    // An empty list ends paging and shows tvNoAnswer.
                    pageNo = -1
                    tvNoAnswer.visibility = View.VISIBLE
                }
            }

            override fun onFailed(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                adapter.removeLoadingItem()
                loading = false
                // pageNo is left as it was, so the retry asks for the same page; see pageFailed
                // for what triggers it. The error's message is read with !!.
                pageFailed = true
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message!!)
            }

            override fun onUnauthorized(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message!!)

                logoutToLogin()

            }

            // Ends paging the same way an empty list does, but shows a message instead of
            // tvNoAnswer.
            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                adapter.removeLoadingItem()
                loading = false
                pageNo = -1
                DialogUtils.showMessage(this@QuestionDetailActivityNew, R.string.no_data_available)

            }

            // Treated like a failure: the page stays pending and is retried on the next downward
            // scroll.
            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                DialogUtils.showNoInternet(this@QuestionDetailActivityNew)
            }
        })
    }

    /**
     * isAnswer chooses the target. For true it reports selectedAnswer, set by onItemClick; for
     * false it reports the loaded question through reportQuestion. The reason's id and text go as
     * strings; for the "Other" entry the id is 0 and the text is what the user typed.
     */
    private fun submitAbuseReport(reason: ReasonResponse, isAnswer: Boolean) {

        when (isAnswer) {
            true -> {

                val answerId = selectedAnswer.id.toString()

                DialogUtils.showProgress(this@QuestionDetailActivityNew)
                WebAPIManager.newInstance().setAnswerAbuse(answerId, reason.id.toString() , reason.reason.toString(), object : RemoteCallback<GeneralResponse>() {
                    override fun onSuccess(data: GeneralResponse?) {
                        DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                        DialogUtils.showMessage(this@QuestionDetailActivityNew, data?.message!!)
                        // Marks the held answer as reported and puts it back at selectedPosition,
                        // then redraws the whole list.
                        selectedAnswer.abuse = true
                        adapter.itemList[selectedPosition] = selectedAnswer
                        adapter.notifyDataSetChanged()

                    }

                    override fun onFailed(t: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                        DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())
                    }

                    override fun onUnauthorized(t: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                        DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())

                        logoutToLogin()
                    }

                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                        DialogUtils.showMessage(this@QuestionDetailActivityNew, R.string.no_data_available)
                    }

                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                        DialogUtils.showNoInternet(this@QuestionDetailActivityNew)
                    }
                })

            }

            false -> reportQuestion(question!!.id.toString(), reason)
        }
    }

    /**
     * On success it sets question.abuse, which makes later llAbuse taps do nothing, and shows the
     * reported text and icon.
     */
    private fun reportQuestion(id: String, reason: ReasonResponse) {
        DialogUtils.showProgress(this@QuestionDetailActivityNew)
        WebAPIManager.newInstance().setQuestionAbuse(id, reason.id.toString() , reason.reason.toString(), object : RemoteCallback<GeneralResponse>() {
            override fun onSuccess(data: GeneralResponse?) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, data?.message.toString())

                question!!.abuse = true
                tvAbuse.text = getString(R.string.reported)
                ivAbuse.setImageResource(R.drawable.ic_abuse_sel)
            }

            override fun onFailed(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())
            }

            override fun onUnauthorized(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())

                logoutToLogin()
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, R.string.no_data_available)
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showNoInternet(this@QuestionDetailActivityNew)
            }
        })
    }

    /**
     * The row at position is removed only after the server confirms. position is the index
     * captured when the delete icon was clicked.
     */
    private fun deleteAnswer(position: Int, item: AnswerResponse?) {
        DialogUtils.showProgress(this@QuestionDetailActivityNew)
        WebAPIManager.newInstance().deleteAnswer(item!!.id.toString(), object : RemoteCallback<JsonObject>() {
            override fun onSuccess(data: JsonObject?) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                adapter.removeItem(position)
            }

            override fun onFailed(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())
            }

            override fun onUnauthorized(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())

                logoutToLogin()
            }

            // An empty response only hides the progress; the row stays.
            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showNoInternet(this@QuestionDetailActivityNew)
            }
        })
    }


    /**
     * Fire and forget: onClick has already updated the count and icon. No callback except
     * unauthorized does anything, so a failed request leaves the UI as updated. isFavourite is 1
     * to add and 0 to remove.
     */
    private fun updateFavourite(questionId: String, isFavourite: Int) {
        WebAPIManager.newInstance().setFavourite(questionId, isFavourite, object : RemoteCallback<ResponseBody>() {
            override fun onSuccess(data: ResponseBody?) {
            }

            override fun onFailed(t: Throwable) {
            }

            override fun onUnauthorized(t: Throwable) {
                logoutToLogin()
            }

            override fun onEmptyResponse() {
            }

            override fun onInternetFailed() {
            }
        })
    }

    /**
     * Loads the reason list from the server, then opens the sheet; isAnswer is carried through
     * unchanged to submitAbuseReport.
     */
    private fun fetchReasons(isAnswer: Boolean) {
        DialogUtils.showProgress(this@QuestionDetailActivityNew)
        WebAPIManager.newInstance().getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(data: List<ReasonResponse>?) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                showReasonSheet(isAnswer, data)
            }

            override fun onFailed(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())
            }

            override fun onUnauthorized(t: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, t.message.toString())

                logoutToLogin()
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showMessage(this@QuestionDetailActivityNew, R.string.no_data_available)
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivityNew)
                DialogUtils.showNoInternet(this@QuestionDetailActivityNew)
            }
        })
    }

    /**
     * Copies the server list (null gives an empty list) and always appends an "Other" entry with
     * id 0. Choosing an item with a non-zero id submits it at once; any item with id 0, not only
     * the appended one, opens the free-text dialog.
     */
    fun showReasonSheet(isAnswer: Boolean, reasonList: List<ReasonResponse>?) {
        val reasons = ArrayList<ReasonResponse>()

        reasonList?.let {
            reasons.addAll(it)
        }

        val otherReason = ReasonResponse()
        otherReason.id = 0
        otherReason.reason = getString(R.string.other)

        reasons.add(otherReason)

        val reasonBottomSheet = SingleChoiceBottomSheet.Builder<ReasonResponse>(object : OnItemClickListener<ReasonResponse> {
            override fun onItemSelected(index: Int, selectedItem: ReasonResponse) {
                Toast.makeText(this@QuestionDetailActivityNew, "item", Toast.LENGTH_SHORT)
                if (selectedItem.id != 0) {
                    submitAbuseReport(selectedItem, isAnswer)
                } else {
                    showReasonDialog(selectedItem, isAnswer)
                }
            }
        }).setItems(reasons).setTitle(getString(R.string.select_reason)).setFieldName("reason").build()
        reasonBottomSheet.show(supportFragmentManager, reasonBottomSheet.tag)


    }

    /**
     * The dialog cannot be dismissed by tapping outside it. OK with empty or all-space text shows
     * a message and keeps the dialog open. Otherwise the trimmed text replaces the selected item's
     * reason label before it is submitted.
     */
    private fun showReasonDialog(selectedItem: ReasonResponse, isAnswer: Boolean) {

        val reasonDialog = Dialog(this@QuestionDetailActivityNew)
        reasonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        reasonDialog.setCancelable(false)
        reasonDialog.setContentView(R.layout.dialog_reason)

        val tvCancel = reasonDialog.findViewById(R.id.btnCancel) as AppCompatTextView
        val tvOk = reasonDialog.findViewById(R.id.btnOk) as AppCompatTextView
        val etReason = reasonDialog.findViewById(R.id.etReason) as AppCompatEditText


        tvCancel.setOnClickListener { reasonDialog.dismiss() }

        tvOk.setOnClickListener {
            if (TextUtils.isEmpty(etReason.text.toString().trim())) {
                DialogUtils.showMessage(this@QuestionDetailActivityNew, getString(R.string.please_enter_reason))
            } else {
                selectedItem.reason = etReason.text.toString().trim()
                submitAbuseReport(selectedItem, isAnswer)
                reasonDialog.dismiss()
            }
        }
        // Stretches the dialog to the full screen width, with its height fitted to the content.
        val lp = WindowManager.LayoutParams()
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        reasonDialog.window!!.attributes = lp
        reasonDialog.show()

    }


    /**
     * Only expert users see this; the expert button passes answer type 1 and the non-expert button
     * passes 2, the same value onClick uses for non-experts.
     */
    private fun showAnswerTypeDialog() {

        val answerTypeDialog = Dialog(this@QuestionDetailActivityNew)
        answerTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        answerTypeDialog.setCancelable(false)
        answerTypeDialog.setContentView(R.layout.dialog_answer_as_expert)

        val btnAnswerAsExpert = answerTypeDialog.findViewById(R.id.btnAnswerAsExpert) as Button
        val btnAnswerAsNonExpert = answerTypeDialog.findViewById(R.id.btnAnswerAsNonExpert) as Button
        val tvCancel = answerTypeDialog.findViewById(R.id.btnCancel) as TextView

        btnAnswerAsExpert.setOnClickListener {
            answerTypeDialog.dismiss()
            startActivity(NewAnswerActivity.createAddIntent(this@QuestionDetailActivityNew, question!!.id.toString(), 1))
        }
        btnAnswerAsNonExpert.setOnClickListener {
            answerTypeDialog.dismiss()

            startActivity(NewAnswerActivity.createAddIntent(this@QuestionDetailActivityNew, question!!.id.toString(), 2))
        }

        tvCancel.setOnClickListener { answerTypeDialog.dismiss() }


        val lp = WindowManager.LayoutParams()
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        answerTypeDialog.window!!.attributes = lp
        answerTypeDialog.show()

    }

    override fun onIndexChanged(position: Int) {
    }

    /**
     * When the screen was opened from a notification and the app reports one activity in its task,
     * back opens MainActivity instead of leaving the app.
     */
    override fun onBackPressed() {

        if(fromNotification && AppClass.getInstance().getTopTaskActivityCount() == 1)
        {
            startActivity(MainActivity.companion.createIntent(this))
            finish()
        }else{
        super.onBackPressed()
        }
    }

    /**
     * Stores the clicked answer and row before branching, because the report flow reads them later
     * from fields. item is read with !!.
     */
    override fun onItemClick(view: View, position: Int, item: AnswerResponse?) {
        selectedAnswer = item!!
        selectedPosition = position
        when (view.id) {
            R.id.ivDelete -> {
                DialogUtils.showConfirmDialog(this@QuestionDetailActivityNew, this, getString(R.string.delete_question_message),
                        getString(R.string.yes), getString(R.string.no),
                        object : ConfirmListener {
                            override fun onConfirm() {
                                DialogUtils.dismissConfirmDialog(this@QuestionDetailActivityNew)
                                // The position captured at click time is passed on, not
                                // selectedPosition, which a later click may have changed.
                                deleteAnswer(position, item)
                            }

                            override fun onCancel() {
                                DialogUtils.dismissConfirmDialog(this@QuestionDetailActivityNew)
                            }
                        }
                )

            }
            R.id.ivEdit -> {
                item.video = "" + item.video
                // Edits use questionId from the intent, not the loaded question's id.
                startActivity(NewAnswerActivity.createEditIntent(this, questionId, item))
            }
            R.id.ivAbuse -> {
                fetchReasons(true)
            }
            R.id.ivUserImage -> {
                ProfileQuestionActivity.start(this@QuestionDetailActivityNew,
                        if (PreferenceHelper.getInstance().profile!!.id == item.userId) "PROFILE_TYPE_MY" else "PROFILE_TYPE_OTHER", "" + item.userId
                )
            }
            // Only refreshes the activity's icVolume icon from the stored setting; it does not
            // toggle anything.
            R.id.icVolume -> {
                if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                    icVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up_white))
                } else {
                    icVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_white))
                }
            }
        }
    }

    override fun onClick(view: View?) {

        when (view!!.id) {
            R.id.btnAnswer -> {
                val profile: ProfileResponse? = PreferenceHelper.getInstance().profile

                // isExpert is read with !!, so a saved profile with that flag is required.
                // Non-experts go straight to a type-2 answer; experts pick the type.
                if (!profile?.isExpert!!) {
                    startActivity(NewAnswerActivity.createAddIntent(this, question!!.id.toString(), 2))
                } else {
                    showAnswerTypeDialog()
                }

            }
            // Does nothing without a network or when the question is already reported.
            R.id.llAbuse -> {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    if (!question!!.abuse) {
                        fetchReasons(false)
                    }
                }
            }
            // Toggles at once, before the server answers. totalFavourite is a numeric string: "4"
            // becomes "5" on favouriting and "3" on unfavouriting. The label text and icon change
            // to match.
            R.id.llFavourite -> {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    if (!question!!.favorite) {
                        question!!.favorite = true
                        question!!.totalFavourite = (Integer.parseInt(question!!.totalFavourite) + 1).toString()
                        tvFavourite.text = getString(R.string.unfavorite, question!!.totalFavourite)
                        ivFavourite.setImageResource(R.drawable.ic_favourite_red)
                        updateFavourite(question!!.id.toString(), 1)
                    } else {
                        question!!.favorite = false
                        question!!.totalFavourite = (Integer.parseInt(question!!.totalFavourite) - 1).toString()
                        tvFavourite.text = getString(R.string.favorite, question!!.totalFavourite)
                        ivFavourite.setImageResource(R.drawable.ic_favourite)
                        updateFavourite(question!!.id.toString(), 0)
                    }
                }
            }
            R.id.ivProfilePic -> {
                ProfileQuestionActivity.start(this@QuestionDetailActivityNew,
                        if (PreferenceHelper.getInstance().profile!!.id == question!!.userId) "PROFILE_TYPE_MY" else "PROFILE_TYPE_OTHER", "" + question!!.userId
                )
            }
        }
    }

    /**
     * setContentView must come before initView, and initView before loadQuestion, because the load
     * callbacks use the adapter that initView creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_question_detail)
        initView()

        questionId = intent.getStringExtra("QUESTION_ID")

        // Passes the notification's id to UpdateNotificationIntentService and marks the screen as
        // opened from a notification, for onBackPressed.
        if(intent.hasExtra("IS_FROM_NOTIFICATION")){
            UpdateNotificationIntentService.companion.enqueue(this, intent.getStringExtra("NOTIFICATION_ID"))
            fromNotification = true
        }

        loadQuestion()
    }

    /**
     * Needs question to be loaded; loadQuestion calls it after binding the header. It sizes the
     * media box, wires the volume toggle and sets up the content for Video, Image or Image-Audio.
     * A question of type "Audio" matches none of the content branches below.
     */
    fun initMediaView() {
        // Resize the media container to the aspect ratio of the question's media once it is laid out
        rlMainVideo.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the resize happens once.
                rlMainVideo.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val width = rlMainVideo.measuredWidth
                val height = rlMainVideo.measuredHeight
                // 600×400 is the fallback ratio when no usable size is known. Video takes its size
                // from the question; the image types take it from the first media item, as long as
                // neither dimension is zero.
                var mediaWidth: Long = 600
                var mediaHeight: Long = 400
                if (question!!.type.equals("Video") && question!!.width != 0 && question!!.height != 0) {
                    mediaWidth = question!!.width.toLong()
                    mediaHeight = question!!.height.toLong()
                } else if (question!!.type.equals("Image-Audio") || question!!.type.equals("Audio") || question!!.type.equals("Image")) {
                    if (question!!.media!!.size > 0 && question!!.media!![0].width != 0 && question!!.media!![0].height != 0) {
                        mediaWidth = question!!.media!![0].width?.toLong()!!
                        mediaHeight = question!!.media!![0].height?.toLong()!!
                    }
                }
                Log.v("QuestionDetail", "onGlobalLayout 1 width - $width height -$height")
                val layoutParams = rlMainVideo.layoutParams
                // The height comes from the measured width and the media ratio. A width of 1080
                // with the 600×400 default gives 720; with a 1920×1080 video it gives 607.5,
                // stored as 607.
                val newHeight = width * (mediaHeight.toFloat() / mediaWidth)
                layoutParams.height = newHeight.toInt()
                rlMainVideo.layoutParams = layoutParams
                Log.v("QuestionDetail", "onGlobalLayout 2 width - $width height -$newHeight")
            }
        })

        // Flips the stored setting, applies it to this screen's player, updates the icon and
        // redraws the answer list so its rows can pick up the new setting.
        icVolume.setOnClickListener {
            PreferenceHelper.getInstance().isVoiceEnabled = !PreferenceHelper.getInstance().isVoiceEnabled!!
            playerManager?.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
            Log.v("FeedFragmentAdapter", "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled)
            if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
                icVolume.setImageDrawable(ContextCompat.getDrawable(this@QuestionDetailActivityNew, R.drawable.ic_volume_up_white))
            } else {
                icVolume.setImageDrawable(ContextCompat.getDrawable(this@QuestionDetailActivityNew, R.drawable.ic_volume_off_white))
            }
            adapter.notifyDataSetChanged()
        }

        // Sets the starting icon from the stored setting before any toggle.
        if (PreferenceHelper.getInstance().isVoiceEnabled!!) {
            icVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up_white))
        } else {
            icVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_white))
        }

        if (question!!.type.equals("Video")) {
            rlImageAudioContent.visibility = View.GONE
            rlVideoContent.visibility = View.VISIBLE
            ivPlayerPlaceholder.visibility = View.VISIBLE
            player_view.visibility = View.GONE
            icVolume.visibility = View.VISIBLE
            // Shows the video thumbnail, using placeholder_video both while it loads and if it
            // fails, until playback starts.
            Glide.with(this)
                    .load(question!!.video_thumb_url)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video))
                    .into(ivPlayerPlaceholder)
            // Both the player's play control and the overlay icon start the same video.
            exo_play.setOnClickListener {
                playVideo("" + question!!.video)
            }
            icPlay.setOnClickListener {
                playVideo("" + question!!.video)
            }
        } else if (question!!.type.equals("Image")) {
            rlImageAudioContent.visibility = View.VISIBLE
            rlVideoContent.visibility = View.GONE
            player_view.visibility = View.GONE
            player_view_audio.visibility = View.GONE
            icPlay.visibility = View.GONE
            imageAudioProgressbar.visibility = View.GONE
            icVolume.visibility = View.GONE
            imageViewPager.visibility = View.VISIBLE

            val images = ArrayList<String>()
            question!!.media!!.forEach {
                images.add("" + it.media!!)
            }
            // The arrows show only when there is more than one image.
            if (images.size <= 1) {
                ivLeftArrow.visibility = View.GONE
                ivRightArrow.visibility = View.GONE
            } else {
                ivLeftArrow.visibility = View.VISIBLE
                ivRightArrow.visibility = View.VISIBLE
            }
            val imageAdapter = MediaPagerAdapter(this, images)
            imageViewPager.offscreenPageLimit = 3
            imageViewPager.adapter = imageAdapter

            // ViewPager keeps the requested index within its pages, so stepping past either end
            // stays at the first or last image.
            ivLeftArrow.setOnClickListener {
                imageViewPager.currentItem = imageViewPager.currentItem - 1
            }
            ivRightArrow.setOnClickListener {
                imageViewPager.currentItem = imageViewPager.currentItem + 1
            }
        } else if (question!!.type.equals("Image-Audio")) {
            icVolume.visibility = View.VISIBLE
            rlImageAudioContent.visibility = View.VISIBLE
            rlVideoContent.visibility = View.GONE
            icPlay.visibility = View.VISIBLE
            player_view.visibility = View.GONE
            // For audio the video surface is hidden, and the controls stay up: they do not hide on
            // touch and have no timeout.
            player_view_audio.videoSurfaceView?.visibility = View.GONE
            player_view_audio.setControllerHideOnTouch(false)
            player_view_audio.setControllerShowTimeoutMs(0)
            imageAudioProgressbar.visibility = View.GONE
            imageViewPager.visibility = View.VISIBLE

            val images = ArrayList<String>()
            question!!.media!!.forEach {
                images.add("" + it.media!!)
            }
            if (images.size <= 1) {
                ivLeftArrow.visibility = View.GONE
                ivRightArrow.visibility = View.GONE
            } else {
                ivLeftArrow.visibility = View.VISIBLE
                ivRightArrow.visibility = View.VISIBLE
            }
            val imageAdapter = MediaPagerAdapter(this, images)
            imageViewPager.offscreenPageLimit = 3
            imageViewPager.adapter = imageAdapter

            // A short tap on the images toggles the audio player controls
            imageViewPager.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (playerManager?.getPlayer() != null) {
                        if (event!!.action == MotionEvent.ACTION_DOWN) {
                            touchDownTime = System.currentTimeMillis()
                        }
                        if (event.action == MotionEvent.ACTION_UP) {
                            touchUpTime = System.currentTimeMillis()
                            if (touchUpTime - touchDownTime < 85) {
                                if (player_view_audio.visibility == View.VISIBLE) {
                                    player_view_audio.visibility = View.GONE
                                } else {
                                    player_view_audio.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                    return false
                }
            })

            exo_play.setOnClickListener {
                playAudio(question)
            }
            icPlay.setOnClickListener {
                playAudio(question)
            }
            ivLeftArrow.setOnClickListener {
                imageViewPager.currentItem = imageViewPager.currentItem - 1
            }
            ivRightArrow.setOnClickListener {
                imageViewPager.currentItem = imageViewPager.currentItem + 1
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Pauses this screen's player and the players the answer adapter holds.
     */
    override fun onPause() {
        super.onPause()

        playerManager?.pausePlayer()

        adapter.releasePlayer()
    }

    /**
     * Releases this screen's player when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        playerManager?.releasePlayer()
    }

    companion object
}
