/*
 * Shows one question with its media header and a paged list of its answers, and lets the user
 * answer, report, favourite or open profiles. onCreate reads the question id, and fetchQuestion
 * loads the question; its success runs loadAnswers, bindQuestionData and setupVideoLayout in that
 * order. Paging state is shared between the scroll listener and loadAnswers' callbacks: pageNo is
 * the next page or -1 when done, loading blocks a second request, and pageFailed holds back a
 * retry until the user scrolls. The header media plays through one PlayerManager, and the
 * adapter's answer playback is stopped whenever it starts. Reports go from fetchReasons to
 * showReasonList, then to submitAbuseReport directly or through showReasonDialog; answer reports
 * target the row stored by onItemClick.
 */
package com.lorneza.ui.feed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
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
import com.lorneza.util2.Const
import com.lorneza.util2.NetworkUtils
import com.lorneza.util2.PreferenceHelper
import com.lorneza.listener.AppBarStateChangeListener
import com.lorneza.listener.ItemClickListener
import com.lorneza.player.PlayerManager
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.retrofit.response.AnswerResponse
import com.lorneza.retrofit.response.GeneralResponse
import com.lorneza.retrofit.response.ReasonResponse
import com.lorneza.service.UpdateNotificationIntentService
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.MainActivity
import com.lorneza.ui.answer.NewAnswerActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils
import com.lorneza.util.ImageLoader
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_question_detail_new.*
import okhttp3.ResponseBody

/**
 * Acts as the click listener for the header buttons and, through ItemClickListener, receives
 * clicks from the answer rows, which the adapter reports with the row's position and
 * AnswerResponse.
 */
class QuestionDetailActivity : BaseActivity(), View.OnClickListener,
    ItemClickListener<AnswerResponse> {
    /**
     * The single player for the header's video or audio. playVideo and setupAudioPlayer only build
     * a player and attach its listener when getPlayer() returns null; otherwise they restart the
     * existing one.
     */
    private var playerManager: PlayerManager? = null
    /**
     * Millisecond timestamps written by the image pager's touch listener in Image-Audio mode. Only
     * their difference is read, to tell a short tap from a swipe.
     */
    private var touchDownTime: Long = 0
    private var touchUpTime: Long = 0

    /**
     * Set only in onCreate and read only in onBackPressed. onCreate checks that the
     * IS_FROM_NOTIFICATION extra is present, not its value, so an intent built with
     * fromNotification false still sets this.
     */
    private var fromNotification = false
    /**
     * Assigned in setupViews, which onCreate calls before anything else reads it; onPause and
     * every list callback depend on that order.
     */
    lateinit var adapter: QuestionDetailAdapter
    /**
     * Row index from the latest onItemClick. A successful answer report writes the flagged answer
     * back into the adapter's list at this index.
     */
    private var selectedAnswerPosition: Int = 0
    /**
     * Next answer page to request, starting at 1. loadAnswers raises it by one after a full page
     * of 10 and sets -1 after a shorter or empty page. Example: pages of 10, 10 and 4 answers
     * leave it at 2, 3 and then -1. The scroll listener only requests pages while it is above 1,
     * so the first page always comes from fetchQuestion or a refresh.
     */
    private var pageNo = 1
    /**
     * True once the header video or audio has been started, which stops app bar expansion from
     * starting it again. Tapping play on an answer row clears it.
     */
    private var mediaStarted = false
    /**
     * The answer from the latest onItemClick. It starts as an empty AnswerResponse, so it is never
     * null, and answer reports send its id.
     */
    private var selectedAnswer: AnswerResponse =
        AnswerResponse()
    /**
     * Null until fetchQuestion succeeds. Most methods below dereference it with !!, so they must
     * run only after the question has loaded.
     */
    private var question: AllQuestionResponse? = null
    /**
     * Set when a scroll-triggered page request starts, and cleared when its answer arrives.
     */
    private var loading = false
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that
     * removing the loading row causes, asks for that page again.
     */
    private var pageFailed = false
    /**
     * Read from the intent and checked by fetchQuestion: a blank id closes the screen before any
     * request. It is also passed to the answer edit screen.
     */
    private var questionId = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_detail_new)
        setupViews()

        // The id must be read here, before fetchQuestion, because that method checks questionId on
        // entry.
        questionId = intent.getStringExtra(KEY_QUESTION_ID)

        // Passes the notification's id to UpdateNotificationIntentService, so the notification is
        // handled without waiting for the question to load.
        if (intent.hasExtra("IS_FROM_NOTIFICATION")) {
            val notificationId: String = intent.getStringExtra("NOTIFICATION_ID")
            //when activity is opened from notification
            UpdateNotificationIntentService.companion.enqueue(this, notificationId)
            fromNotification = true
        }
        fetchQuestion()
    }

    /**
     * Pauses and releases the header player and pauses the adapter's current answer, so no header
     * or answer media keeps playing after the screen loses the foreground.
     */
    override fun onPause() {
        super.onPause()
        playerManager?.pausePlayer()
        if (playerManager!= null) playerManager?.releasePlayer()
        adapter.stopCurrentPlaying()
        adapter.pauseCurrentPlayer()
    }

    /**
     * Overridden with an empty body, so index changes reported to this activity have no effect.
     */
    override fun onIndexChanged(index: Int) {

    }

    /**
     * Builds the toolbar, the header player manager, the answer adapter and all list and app bar
     * listeners. The refresh listener calls it again, so each refresh makes a new PlayerManager
     * and a new QuestionDetailAdapter and registers these listeners again.
     */
    private fun setupViews() {
        Log.v("Detail", "initView" + AppClass.getInstance().getTopTaskActivityCount())
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.title = ""
        }
        playerManager = PlayerManager(this@QuestionDetailActivity)
        // The activity is passed both as the context and as the row click listener. The stored
        // profile's id is taken with !!, so a saved profile must exist before this screen opens.
        adapter = QuestionDetailAdapter(
            this@QuestionDetailActivity,
            this@QuestionDetailActivity,
            supportFragmentManager,
            PreferenceHelper.getInstance().profile!!.id
        )
        // Captured by the scroll listener below, which reads visible positions and the item count
        // from it.
        var layoutManager = LinearLayoutManager(this@QuestionDetailActivity)
        recyclerViewQuestionDetail.layoutManager = layoutManager
        // All four header views route to onClick, which dispatches on the view id.
        btnAnswer.setOnClickListener(this)
        llAbuse.setOnClickListener(this)
        llFavourite.setOnClickListener(this)
        ivProfilePic.setOnClickListener(this)
        recyclerViewQuestionDetail.adapter = adapter
        // One listener does two jobs: it autoplays an answer row when scrolling stops, and it asks
        // for the next page as the user nears the bottom.
        recyclerViewQuestionDetail.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Plays the first fully visible row. If no row is fully visible, a row plays only
                // when it is the only one on screen. Example: a tall row 3 that fills the screen
                // gives first = last = 3 with no fully visible row, so row 3 plays; rows 3 and 4
                // both partly visible play nothing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    var lastPosition = layoutManager.findLastVisibleItemPosition()
                    var firstPosition = layoutManager.findFirstVisibleItemPosition()
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION)
                        adapter.playVisibleItem(recyclerView, layoutManager.findFirstCompletelyVisibleItemPosition())
                    else if (firstPosition == lastPosition)
                        adapter.playVisibleItem(recyclerView, firstPosition)
                }
            }

            // The request fires once the last visible position is within 3 of the item count.
            // Example: with 10 items, last visible position 7 gives 10 <= 10, so a page is
            // requested; position 6 gives 10 <= 9, so none is.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                var totalItemCount = layoutManager.itemCount
                var pastVisiblesItems = layoutManager.findLastVisibleItemPosition()
                // Playback in the list stops whenever the adapter's playing row differs from the
                // first visible position.
                if (adapter.activePosition != layoutManager.findFirstVisibleItemPosition()) {
                    // Header playback is unaffected here; only the adapter's row playback is
                    // stopped.
                    adapter.stopCurrentPlaying()
                }
                // A layout pass reports dy == 0, a user's scroll does not.
                if (!isLoading() && (dy != 0 || !pageFailed)) {
                    // A pageNo of -1 (no more pages) or 1 (first page not yet loaded by its own
                    // call) fails the check below, so scrolling never requests those.
                    if (totalItemCount <= pastVisiblesItems + 3) {
                        if (getPageNo() > 1) {
                            Log.v("MyQuestionListFragment", "onScrolled : loading")
                            // The loading row and the loading flag are set before the request, so
                            // further onScrolled calls during the request do nothing. loadAnswers'
                            // callbacks undo both.
                            adapter.addLoadingItem()
                            adapter.notifyDataSetChanged()
                            setLoading(true)
                            pageFailed = false
                            loadAnswers()
                        }
                    }
                }
            }
        })


        // Starts the header media when the app bar is fully expanded and media has not started
        // yet. Before the question loads, getQuestion()?.type is null, and Kotlin's String?.equals
        // returns false for a null receiver, so nothing runs. A question of type Image matches
        // neither branch.
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                //  Vertical offset == 0 indicates appBar is fully expanded.
                if (!isMediaStarted()) {
                    if (verticalOffset == 0) {
                        if (getQuestion()?.type.equals("Video")) {
                            playVideo(getQuestion()?.video)
                        } else if (getQuestion()?.type.equals("Image-Audio")
                            || getQuestion()?.type.equals("Audio")
                        ) {
                            setupAudioPlayer(getQuestion())
                        }
                    }
                }
            }

        })



        // The later setProgressViewEndTarget call replaces the end position of 200 set here with
        // 300 and turns scaling on.
        swipeRefreshLayout.setProgressViewOffset(false, 0, 200)

        swipeRefreshLayout.setProgressViewEndTarget(true, 300)
        // Stops all playback, empties the list, rebuilds the views, and reloads answers from page
        // 1. The question itself is not fetched again. The spinner is turned off in loadAnswers'
        // success callback.
        swipeRefreshLayout.setOnRefreshListener {
            playerManager?.pausePlayer()
            if (playerManager != null) playerManager?.releasePlayer()
            adapter.stopCurrentPlaying()
            adapter.pauseCurrentPlayer()
            adapter.clearItems()
            adapter.notifyDataSetChanged()
            setupViews()
            // pageNo must be 1 before loadAnswers runs, because loadAnswers requests whatever page
            // this field holds.
            setPageNo(1)
            loadAnswers()
        }

        // Pull-to-refresh is enabled only while the app bar is fully expanded, so in the collapsed
        // or partly collapsed state a downward drag does not start a refresh. The state is
        // dereferenced with !!, so a null state throws.
        appBarLayout.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout?, state: AppBarStateChangeListener.AppBarState?) {
                if (state!! == AppBarStateChangeListener.AppBarState.EXPANDED) {
                    //Expanded
                    swipeRefreshLayout.setEnabled(true)
                } else {
                    swipeRefreshLayout.setEnabled(false)
                }
            }
        })
    }

    /**
     * The progress dialog shown here is not hidden on success; loadAnswers, which success calls,
     * hides it in its callbacks. Every failure path hides it and shows a message, and an
     * unauthorized reply also logs the user out.
     */
    private fun fetchQuestion() {
        DialogUtils.showProgress(this@QuestionDetailActivity)
        if (questionId.isBlank()) {
            DialogUtils.hideProgress(this@QuestionDetailActivity)
            finish()
            return
        }
        WebAPIManager.newInstance().getQuestionData(questionId, object :
            RemoteCallback<AllQuestionResponse>() {
            // setQuestion must come first, because loadAnswers, bindQuestionData and
            // setupVideoLayout all read the stored question. A null data value is stored as well,
            // and the later !! reads then throw.
            override fun onSuccess(data: AllQuestionResponse?) {
                setQuestion(data)
                loadAnswers()
                bindQuestionData()
                setupVideoLayout()
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showMessage(
                    this@QuestionDetailActivity,
                    R.string.no_data_available
                )
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showMessage(this@QuestionDetailActivity, throwable.message.toString())
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showMessage(this@QuestionDetailActivity, throwable.message.toString())
                logoutToLogin()
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showNoInternet(this@QuestionDetailActivity)
            }
        })
    }

    /**
     * Fills the header from the loaded question: author, avatar, interest and tag chips, date,
     * time, text, and the report, favourite and answer controls. The chip groups are cleared
     * first, so binding again does not duplicate chips.
     */
    private fun bindQuestionData() {
        tvUserName.text = question?.createdBy
        ImageLoader.load(ivProfilePic, "" + question?.image)
        chipGroupInterest.removeAllViews()
        // The range 0..size-1 is empty when there are no interests (0..-1), so no chips are added
        // in that case.
        for (i in 0..question!!.interests.size - 1) {
            var chip =
                Const.getInstance().createInterestChip(question!!.interests[i].interest, this)
            chip.tag = question!!.interests[i].interestId
            // A chip click stores that chip's interest id in the question and opens the list of
            // questions for that interest. The id comes from the chip's tag, set just above.
            chip.setOnClickListener {
                getQuestion()!!.selectedInterestId = chip.tag.toString()
                startActivity(
                    InterestWiseQuestionListActivity.createIntent(
                        this@QuestionDetailActivity,
                        getQuestion()!!.selectedInterestId
                    )
                )
                Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.tag)
            }
            chipGroupInterest.addView(chip)
        }
        chipGroup.removeAllViews()
        // tags is dereferenced with !!, so a question without a tag list throws here. Each tag is
        // shown with a leading #.
        for (tag in question!!.tags!!) {
            chipGroup.addView(Const.getInstance().createChip("#" + tag, this))
        }
        // The same createdTs is formatted twice; only the boolean passed differs between the date
        // and time labels. createdTs must be non-null.
        tvDate.text =
            Const.getInstance().formatDateForUser(question!!.createdTs!!, false)
        tvTime.text =
            Const.getInstance().formatDateForUser(question!!.createdTs!!, true)
        tv_description.text = question!!.question
        val userId = question!!.userId
        val selfUserId: Int? =
            PreferenceHelper.getInstance().profile?.id
        // The report button is hidden only for the user's own question. With no saved profile,
        // selfUserId is null and the button stays visible.
        if (selfUserId != null && userId == selfUserId)
            llAbuse.visibility = View.GONE
        else
            llAbuse.visibility = View.VISIBLE

        // There is no else branch, so an unreported question keeps the layout's default report
        // text and icon.
        if (question!!.abuse) {
            tvAbuse.text = getString(R.string.reported)
            ivAbuse.setImageResource(R.drawable.ic_abuse_sel)
        }

        // Both labels pass totalFavourite into the string resource. The filled red icon marks a
        // question the user has already favourited.
        if (!question!!.favorite) {
            tvFavourite.text =
                getString(R.string.favorite, question!!.totalFavourite)
            ivFavourite.setImageResource(R.drawable.ic_favourite)
        } else {
            tvFavourite.text =
                getString(R.string.unfavorite, question!!.totalFavourite)
            ivFavourite.setImageResource(R.drawable.ic_favourite_red)
        }

        TextUtils.isEmpty(question!!.video)
        if (question!!.can_answer) {
            btnAnswer.visibility = View.VISIBLE
        } else {
            btnAnswer.visibility = View.GONE
        }
    }

    /**
     * Requests the answer page held in pageNo. If the question is null, the text null is sent as
     * the id. Each callback clears the loading row and loading flag, except the unauthorized path,
     * which logs out instead.
     */
    private fun loadAnswers() {
        if (!question?.id.toString().isNullOrBlank() || pageNo != -1) {
            Log.v("QuestionDetailActivity", "getAnswersList pageNo : " + pageNo)
            val webAPIManager = WebAPIManager.newInstance()
            webAPIManager.getAnswerList(question?.id?.toString()?:"null", pageNo,
                object :
                    RemoteCallback<List<AnswerResponse>>() {
                    // Runs for the first page and for every scroll page. It stops the refresh
                    // spinner and hides the progress dialog that fetchQuestion or a refresh left
                    // open.
                    override fun onSuccess(data: List<AnswerResponse>?) {
                        if (swipeRefreshLayout.isRefreshing)
                            swipeRefreshLayout.isRefreshing = false
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        adapter.removeLoadingItem()
                        setLoading(false)
                        pageFailed = false
                        // data is dereferenced with !! and cast to ArrayList, so the callback must
                        // deliver a non-null ArrayList. Ten results are taken as a full page:
                        // exactly 10 moves to the next page, and fewer ends paging.
                        if (data!!.size > 0) {
                            tvNoAnswer.visibility = View.GONE
                            adapter.addItems(data as ArrayList<AnswerResponse>)
                            adapter.notifyDataSetChanged()
                            if (data.size == 10)
                                setPageNo(getPageNo() + 1)
                            else
                                setPageNo(-1)
                        } else {
                            // An empty page ends paging and shows the no-answers label, whichever
                            // page was requested.
                            setPageNo(-1)
                            tvNoAnswer.visibility = View.VISIBLE
                        }
                    }

                    // An empty response also ends paging, since pageNo becomes -1 and the scroll
                    // check then fails.
                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        adapter.removeLoadingItem()
                        setLoading(false)
                        setPageNo(-1)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            R.string.no_data_available
                        )

                    }

                    // pageNo is left as it was, so the next scroll asks for the same page again.
                    override fun onFailed(throwable: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        adapter.removeLoadingItem()
                        setLoading(false)
                        pageFailed = true
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            throwable.message!!
                        )
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            throwable.message!!
                        )
                        logoutToLogin()
                    }

                    // Treated like a failed request: the page number is kept, and only a user
                    // scroll asks for it again.
                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        adapter.removeLoadingItem()
                        setLoading(false)
                        pageFailed = true
                        DialogUtils.showNoInternet(this@QuestionDetailActivity)
                    }
                }
            )
        } else {
            DialogUtils.hideProgress(this@QuestionDetailActivity)
        }

    }

    /**
     * Starts the header video. It sets mediaStarted and stops answer playback before the player
     * starts, so only one source plays at a time. A new player and its listener are created only
     * when none exists; startPlayer runs either way, which resumes an existing player.
     */
    private fun playVideo(url: String?) {
        mediaStarted = true
        adapter.stopCurrentPlaying()
        icPlay.visibility = View.GONE
        if (playerManager?.getPlayer() == null) {
            playerManager!!.initializePlayer(
                this@QuestionDetailActivity, player_view,
                url
            )

            playerManager?.getPlayer()?.addListener(object :
                Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {}
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    // The stored voice preference is applied on every state change, so a change
                    // made elsewhere reaches the header player at the next state change.
                    playerManager!!.setVoiceEnabled(PreferenceHelper.getInstance().isVoiceEnabled!!)
                    // The placeholder image stays until playback is both requested and ready; the
                    // player view then replaces it. Any other state except buffering shows the
                    // play icon again.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        icPlay.visibility = View.GONE
                        ivPlayerPlaceholder.visibility = View.GONE
                        player_view.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        icPlay.visibility = View.VISIBLE
                    }
                    // At the end of the video the player is reset through PlayerManager, and the
                    // play icon stays visible because STATE_ENDED is not buffering.
                    if (playbackState == Player.STATE_ENDED) {
                        playerManager?.resetPlayback()
                    }
                    // While buffering, the spinner replaces the play icon; every other state hides
                    // the spinner.
                    if (playbackState == Player.STATE_BUFFERING) {
                        videoProgressbar.visibility = View.VISIBLE
                        icPlay.visibility = View.GONE
                    } else videoProgressbar.visibility = View.GONE

                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }
        playerManager?.startPlayer()

    }

    /**
     * Works like playVideo but plays the question's audio in player_view_audio. The audio URL is
     * dereferenced with !!, so a question without audio throws when the player is first built.
     */
    private fun setupAudioPlayer(mainQuestion: AllQuestionResponse?) {
        mediaStarted = true
        adapter.stopCurrentPlaying()
        icPlay.visibility = View.GONE
        if (playerManager?.getPlayer() == null) {
            playerManager!!.initializePlayer(
                this@QuestionDetailActivity, player_view_audio,
                "" + mainQuestion?.audio!!
            )

            playerManager?.getPlayer()?.addListener(object :
                Player.EventListener {
                // Playback errors are shown to the user here, while the video listener ignores
                // them.
                override fun onPlayerError(error: ExoPlaybackException) {
                    DialogUtils.showMessage(
                        this@QuestionDetailActivity,
                        error?.message.toString()
                    )
                }

                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    playerManager!!.setVoiceEnabled(
                        PreferenceHelper.getInstance().isVoiceEnabled!!
                    )
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        icPlay.visibility = View.GONE
                        player_view_audio.visibility = View.VISIBLE
                    } else if (playbackState != Player.STATE_BUFFERING) {
                        icPlay.visibility = View.VISIBLE
                    }
                    // When the audio ends, the controls are hidden as well as reset, so the next
                    // play brings them back only once playback is ready again.
                    if (playbackState == Player.STATE_ENDED) {
                        playerManager?.resetPlayback()
                        player_view_audio.visibility = View.GONE
                    }

                    if (playbackState == Player.STATE_BUFFERING) {
                        imageAudioProgressbar.visibility = View.VISIBLE
                        icPlay.visibility = View.GONE
                    } else imageAudioProgressbar.visibility = View.GONE
                    super.onPlayerStateChanged(playWhenReady, playbackState)
                }
            })
        }
        playerManager?.startPlayer()

    }

    /**
     * Loads the list of report reasons and passes isAnswer through to showReasonList, which
     * decides whether the report targets the question or the selected answer.
     */
    private fun fetchReasons(isAnswer: Boolean) {
        DialogUtils.showProgress(this@QuestionDetailActivity)
        WebAPIManager.newInstance()
            .getReason(object :
                RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(data: List<ReasonResponse>?) {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                showReasonList(isAnswer, data)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showMessage(
                    this@QuestionDetailActivity,
                    R.string.no_data_available
                )
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showMessage(this@QuestionDetailActivity, throwable.message.toString())
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showMessage(this@QuestionDetailActivity, throwable.message.toString())
                logoutToLogin()
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@QuestionDetailActivity)
                DialogUtils.showNoInternet(this@QuestionDetailActivity)
            }
        })
    }

    /**
     * Shows the server's reasons plus a final Other entry with id 0 in a bottom sheet. Picking a
     * reason with any id other than 0, or with a null id, submits the report at once. Id 0 opens
     * the free-text dialog, so a server reason whose id is 0 behaves like Other. Example: picking
     * a reason with id 3 submits it; picking Other asks for text first.
     */
    fun showReasonList(
        isAnswer: Boolean,
        data: List<ReasonResponse>?
    ) {
        // Copying into a new list lets the Other entry be appended whatever data holds; a null
        // data gives a sheet with only Other.
        val dialogList = java.util.ArrayList<ReasonResponse>()
        if (data != null) {
            dialogList.addAll(data)
        }

        var otherReason =
            ReasonResponse()
        otherReason.id = 0
        otherReason.reason = getString(R.string.other)
        dialogList.add(otherReason)

        val singleChoiceBottomSheetFragment: SingleChoiceBottomSheet<*> = SingleChoiceBottomSheet.Builder(object :
            OnItemClickListener<ReasonResponse> {
            override fun onItemSelected(
                position: Int,
                selectedData: ReasonResponse
            ) {
                Toast.makeText(this@QuestionDetailActivity, "item", Toast.LENGTH_SHORT)
                if (selectedData.id == null || selectedData.id != 0)
                    submitAbuseReport(selectedData, isAnswer)
                else
                    showReasonDialog(selectedData, isAnswer)
            }
        }).setItems(dialogList).setTitle(getString(R.string.select_reason)).setFieldName("reason").build()
        singleChoiceBottomSheetFragment.show(
            supportFragmentManager,
            singleChoiceBottomSheetFragment.tag
        )
    }


    /**
     * Sends a report for either the selected answer or the loaded question. For an answer, it uses
     * selectedAnswer, which onItemClick set before the report button opened the reasons. The
     * reason id and text are sent as strings; for Other, the id is 0 and the text is what the user
     * typed.
     */
    private fun submitAbuseReport(
        reasonResponse: ReasonResponse,
        isAnswer: Boolean
    ) {
        if (isAnswer) {
            val answerId = selectedAnswer.id.toString()
            DialogUtils.showProgress(this@QuestionDetailActivity)
            WebAPIManager.newInstance().setAnswerAbuse(
                answerId,
                reasonResponse.id.toString(),
                reasonResponse.reason.toString(),
                object : RemoteCallback<GeneralResponse>() {
                    override fun onSuccess(data: GeneralResponse?) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        // The success message is dereferenced with !!, so a reply without a
                        // message throws before the answer is marked as reported.
                        DialogUtils.showMessage(this@QuestionDetailActivity, data?.message!!)
                        // The change is written into the adapter's list at the stored position and
                        // the whole list is redrawn, so the row shows its reported state without a
                        // reload.
                        selectedAnswer.abuse = true
                        adapter.itemList[selectedAnswerPosition] = selectedAnswer
                        adapter.notifyDataSetChanged()
                    }

                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            R.string.no_data_available
                        )
                    }

                    override fun onFailed(throwable: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            throwable.message.toString()
                        )
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            throwable.message.toString()
                        )
                        logoutToLogin()
                    }

                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showNoInternet(this@QuestionDetailActivity)
                    }
                })
        } else {
            // The question id is read with !!, so this branch needs a loaded question.
            val questionId = question!!.id.toString()
            reportQuestion(questionId, reasonResponse)
        }

    }

    /**
     * Asks for a free-text reason when Other is picked. The dialog cannot be cancelled by back or
     * an outside tap, so it closes only through Cancel or a valid OK.
     */
    private fun showReasonDialog(
        reasonResponse: ReasonResponse,
        isAnswer: Boolean
    ) {
        var dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)

        var tvCancel = dialog.findViewById<AppCompatTextView>(R.id.btnCancel)
        var tvOK = dialog.findViewById<AppCompatTextView>(R.id.btnOk)
        var etReason = dialog.findViewById<AppCompatEditText>(R.id.etReason)

        tvCancel.setOnClickListener { dialog.dismiss() }

        // Empty or whitespace-only text shows a message and keeps the dialog open. Otherwise the
        // typed text replaces the Other entry's reason text on the same object, and that object is
        // submitted.
        tvOK.setOnClickListener {
            if (TextUtils.isEmpty(
                    etReason.text.toString().trim()
                )
            ) {
                DialogUtils.showMessage(
                    this,
                    getString(R.string.please_enter_reason)
                )
            } else {
                reasonResponse.reason =
                    etReason.text.toString().trim()
                submitAbuseReport(reasonResponse, isAnswer)
                dialog.dismiss()
            }

        }

        // A fresh LayoutParams with match-parent width and wrap-content height is assigned to the
        // window before show, so the dialog spans the screen width.
        val params = WindowManager.LayoutParams()
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = params
        dialog.show()
    }

    /**
     * Reports the loaded question with the chosen reason. On success it marks the question as
     * reported and updates the header, and onClick then no longer opens the reason list for it.
     */
    private fun reportQuestion(
        questionId: String,
        reason: ReasonResponse
    ) {
        DialogUtils.showProgress(this@QuestionDetailActivity)
        WebAPIManager.newInstance()
            .setQuestionAbuse(questionId, reason.id.toString(), reason.reason.toString(),
                object : RemoteCallback<GeneralResponse>() {
                    override fun onSuccess(data: GeneralResponse?) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(this@QuestionDetailActivity, data?.message.toString())
                        getQuestion()!!.abuse = true
                        tvAbuse.text = getString(R.string.reported)
                        ivAbuse.setImageResource(R.drawable.ic_abuse_sel)
                    }

                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            R.string.no_data_available
                        )
                    }

                    override fun onFailed(throwable: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            throwable.message.toString()
                        )
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showMessage(
                            this@QuestionDetailActivity,
                            throwable.message.toString()
                        )
                        logoutToLogin()
                    }

                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@QuestionDetailActivity)
                        DialogUtils.showNoInternet(this@QuestionDetailActivity)
                    }
                })
    }

    /**
     * Sends the favourite state as 1 or 0. Its success and failure callbacks do nothing, so the
     * count and icon that onClick set before the call stay as they are whatever the server
     * replies; only an unauthorized reply acts, by logging out.
     */
    private fun updateFavourite(id: String, isFavourite: Int) {
        WebAPIManager.newInstance().setFavourite(id, isFavourite, object : RemoteCallback<ResponseBody>() {
            override fun onSuccess(data: ResponseBody?) {}

            override fun onEmptyResponse() {}

            override fun onFailed(throwable: Throwable) {}

            override fun onInternetFailed() {}

            override fun onUnauthorized(throwable: Throwable) {
                logoutToLogin()
            }
        })
    }

    /**
     * Dispatches header clicks by view id. v is dereferenced with !!, and every branch that reads
     * the question needs it loaded.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // Opens the new-answer screen with mode 2 or 1. Non-experts always get 2. For experts,
            // asked_to "1" gives 2, while "2" and "3" give 1 once answered_by_expert is true and 2
            // otherwise. Any other asked_to value, including null, returns without opening
            // anything. Example: an expert on an asked_to "3" question with no expert answer yet
            // gets mode 2.
            R.id.btnAnswer -> {
                var intent: Intent
                var preferenceHelper = PreferenceHelper.getInstance()
                // isExpert is dereferenced with !!, so a saved profile with a known expert flag is
                // required.
                var isExpert = preferenceHelper.profile?.isExpert!!
                if (!isExpert) {
                    intent = NewAnswerActivity.createAddIntent(
                        this@QuestionDetailActivity,
                        question!!.id.toString(),
                        2
                    )
                } else {
                    if (question?.asked_to.equals("1")) {
                        intent = NewAnswerActivity.createAddIntent(
                            this@QuestionDetailActivity,
                            question!!.id.toString(),
                            2
                        )
                    } else if (question?.asked_to.equals("2")) {
                        if (!question!!.answered_by_expert) {
                            intent = NewAnswerActivity.createAddIntent(
                                this@QuestionDetailActivity,
                                question!!.id.toString(),
                                2
                            )
                        } else {
                            intent = NewAnswerActivity.createAddIntent(
                                this@QuestionDetailActivity,
                                question!!.id.toString(),
                                1
                            )
                        }
                    } else if (question?.asked_to.equals("3")) {
                        if (!question!!.answered_by_expert) {
                            intent = NewAnswerActivity.createAddIntent(
                                this@QuestionDetailActivity,
                                question!!.id.toString(),
                                2
                            )
                        } else {
                            intent = NewAnswerActivity.createAddIntent(
                                this@QuestionDetailActivity,
                                question!!.id.toString(),
                                1
                            )
                        }
                    } else
                        return
                }
                startActivity(intent)
            }
            // Opens the reason list only with a network connection and only for a question not yet
            // reported; otherwise the tap does nothing.
            R.id.llAbuse -> {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    if (!question!!.abuse) {
                        fetchReasons(isAnswer = false)
                    }
                }
            }
            // Flips the favourite state and count at once and then tells the server. The count is
            // kept as a string and parsed with toInt, so a non-numeric value throws. Example: "4"
            // becomes "5" on favouriting and "3" on unfavouriting.
            R.id.llFavourite -> {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    if (!question!!.favorite) {
                        question!!.favorite = true
                        question!!.totalFavourite =
                            (question!!.totalFavourite.toInt() + 1).toString()
                        tvFavourite.text =
                            getString(R.string.unfavorite, question!!.totalFavourite)
                        ivFavourite.setImageResource(R.drawable.ic_favourite_red)
                        updateFavourite(question!!.id.toString(), 1)
                    } else {
                        question!!.favorite = false
                        question!!.totalFavourite =
                            (question!!.totalFavourite.toInt() - 1).toString()
                        tvFavourite.text =
                            getString(R.string.favorite, question!!.totalFavourite)
                        ivFavourite.setImageResource(R.drawable.ic_favourite)
                        updateFavourite(question!!.id.toString(), 0)
                    }
                }
            }
            // Opens the author's profile, as the user's own profile when the saved profile id
            // equals the question's userId and as another user's profile otherwise.
            R.id.ivProfilePic -> {
                var id = PreferenceHelper.getInstance().profile!!.id
                if (id == question!!.userId) {
                    ProfileQuestionActivity.start(
                        this@QuestionDetailActivity,
                        "PROFILE_TYPE_MY",
                        question!!.userId.toString()
                    )
                } else {
                    ProfileQuestionActivity.start(
                        this@QuestionDetailActivity, "PROFILE_TYPE_OTHER",
                        question!!.userId.toString()
                    )
                }
            }
        }
    }

    /**
     * Stores the clicked answer and its position before dispatching, because the report flow
     * started by ivAbuse reads them later, after the reason list loads. data is dereferenced with
     * !!.
     */
    override fun onItemClick(
        view: View,
        position: Int,
        data: AnswerResponse?
    ) {
        selectedAnswer = data!!
        selectedAnswerPosition = position
        when (view.id) {
            R.id.icPlay -> {
                // Tapping play on an answer clears mediaStarted, so the question's media may start
                // again on the next full expansion. It also pauses the header player so the answer
                // plays alone.
                mediaStarted = false
                playerManager?.pausePlayer()
            }
            // Only updates the header volume icon to match the stored voice preference; the
            // preference itself is not changed here.
            R.id.icVolume -> {
                if (PreferenceHelper.getInstance().isVoiceEnabled!!)
                    icVolume.setImageDrawable(
                        ContextCompat.getDrawable(this,
                            R.drawable.ic_volume_up_white
                        )
                    )
                else
                    icVolume.setImageDrawable(
                        ContextCompat.getDrawable(this,
                            R.drawable.ic_volume_off_white
                        )
                    )
            }
            // A null userId on the answer always opens the other-user profile branch.
            R.id.ivUserImage -> {
                var id = PreferenceHelper.getInstance().profile!!.id
                if (data.userId != null && id == data.userId) {
                    ProfileQuestionActivity.start(
                        this, "PROFILE_TYPE_MY",
                        data.userId.toString()
                    )
                } else {
                    ProfileQuestionActivity.start(
                        this, "PROFILE_TYPE_OTHER",
                        data.userId.toString()
                    )
                }
            }
            // Confirmation uses the delete_question_message text. Only confirming calls
            // deleteAnswer, with the position and answer captured by this click.
            R.id.ivDelete -> {
                DialogUtils.showConfirmDialog(
                    this, this, getString(R.string.delete_question_message),
                    getString(R.string.yes), getString(R.string.no), object : ConfirmListener {
                        override fun onConfirm() {
                            DialogUtils.dismissConfirmDialog(this@QuestionDetailActivity)
                            deleteAnswer(position, data)
                        }

                        override fun onCancel() {
                            DialogUtils.dismissConfirmDialog(this@QuestionDetailActivity)
                        }
                    })
            }
            R.id.ivEdit -> {
                data.video = "" + data.video
                startActivity(
                    NewAnswerActivity.createEditIntent(
                        this@QuestionDetailActivity,
                        questionId,
                        data
                    )
                )
            }
            // Unlike the header's report button, this path runs no network check and no
            // already-reported check before loading reasons.
            R.id.ivAbuse -> {
                fetchReasons(isAnswer = true)
            }
        }
    }

    /**
     * Deletes the answer on the server, then removes the row at the position passed in from the
     * click. An empty response only hides the progress dialog and leaves the row in place.
     */
    private fun deleteAnswer(
        position: Int,
        data: AnswerResponse?
    ) {
        DialogUtils.showProgress(this@QuestionDetailActivity)
        var webApiManager =
            WebAPIManager.newInstance()
        webApiManager.deleteAnswer(
            data!!.id.toString(),
            object : RemoteCallback<JsonObject>() {
                override fun onSuccess(data: JsonObject?) {
                    DialogUtils.hideProgress(this@QuestionDetailActivity)
                    adapter.removeItem(position)
                }

                override fun onEmptyResponse() {
                    DialogUtils.hideProgress(this@QuestionDetailActivity)

                }

                override fun onFailed(throwable: Throwable) {
                    DialogUtils.hideProgress(this@QuestionDetailActivity)
                    DialogUtils.showMessage(this@QuestionDetailActivity, throwable.message.toString())
                }

                override fun onUnauthorized(throwable: Throwable) {
                    DialogUtils.hideProgress(this@QuestionDetailActivity)
                    DialogUtils.showMessage(this@QuestionDetailActivity, throwable.message.toString())
                    logoutToLogin()
                }

                override fun onInternetFailed() {
                    DialogUtils.hideProgress(this@QuestionDetailActivity)
                    DialogUtils.showNoInternet(
                        this@QuestionDetailActivity
                    )
                }

            }
        )
    }

    /**
     * All three builders store the question id under KEY_QUESTION_ID, the key onCreate reads.
     */
    companion object {
        fun createIntent(context: Context, questionId: String?): Intent {
            var intent = Intent(context, QuestionDetailActivity::class.java)
            intent.putExtra(KEY_QUESTION_ID, questionId)
            return intent
        }
        /**
         * Adds the notification flag and id that onCreate reads; because onCreate checks only that
         * the flag is present, any value marks the screen as opened from a notification.
         */
        fun createNotificationIntent(context: Context, questionId: String?, notificationId: String?, fromNotification: Boolean): Intent {
            var intent = Intent(context, QuestionDetailActivity::class.java)
            intent.putExtra(KEY_QUESTION_ID, questionId)
            intent.putExtra("IS_FROM_NOTIFICATION", fromNotification)
            intent.putExtra("NOTIFICATION_ID", notificationId)
            return intent
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK allows starting this from a context that is not an activity.
         * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of this screen
         * in its task.
         */
        fun createClearTaskIntent(context: Context, questionId: String?): Intent {
            var intent = Intent(context, QuestionDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(KEY_QUESTION_ID, questionId)
            return intent
        }

        private const val KEY_QUESTION_ID = "QUESTION_ID"

    }

    /**
     * Written and read only by the image pager's touch listener set up in setupVideoLayout.
     */
    fun setTouchDownTime(touchDownTime: Long) {
        this.touchDownTime = touchDownTime
    }

    fun setTouchUpTime(touchUpTime: Long) {
        this.touchUpTime = touchUpTime
    }


    fun getTouchDownTime(): Long {
        return touchDownTime
    }

    fun getTouchUpTime(): Long {
        return touchUpTime
    }

    /**
     * Read by the scroll listener, which pages only while the value is above 1.
     */
    fun getPageNo(): Int {
        return pageNo
    }

    /**
     * Used by the listeners, which run after setup; it returns null before fetchQuestion succeeds.
     */
    fun getQuestion(): AllQuestionResponse? {
        return question
    }

    /**
     * Written by loadAnswers' success and empty paths and by a refresh, which resets it to 1.
     */
    fun setPageNo(pageNo: Int) {
        this.pageNo = pageNo
    }

    /**
     * Checked by the app bar offset listener so expansion starts the header media only once.
     */
    fun isMediaStarted(): Boolean {
        return mediaStarted
    }

    fun getPlayerManager(): PlayerManager? {
        return playerManager
    }

    fun getSelectedAnswer(): AnswerResponse {
        return selectedAnswer
    }

    fun getSelectedAnswerPosition(): Int {
        return selectedAnswerPosition
    }


    /**
     * Set by the scroll listener before a page request and cleared by loadAnswers' callbacks.
     */
    fun isLoading(): Boolean {
        return loading
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setQuestion(question: AllQuestionResponse?) {
        this.question = question
    }

    /**
     * Sizes the header to the media's aspect ratio after the first layout, then sets up the volume
     * toggle and the views and click handlers for the question's type. A question of type Audio
     * matches none of the type branches, so only the sizing and volume setup apply to it. The
     * question and its type must be loaded.
     */
    fun setupVideoLayout() {
        // The size is computed in a global layout callback because the container's measured width
        // is only known after layout.
        rlMainVideo.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the height is set once; a
                // later layout pass does not recompute it.
                rlMainVideo.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val width: Int = rlMainVideo.measuredWidth
                val height = rlMainVideo.measuredHeight
                // Fallback size when the question gives no usable dimensions. Example: 600 by 400
                // gives a ratio of 0.6667, so a 1080 px wide container becomes 720 px tall.
                var videoWidth: Long = 600
                var videoHeight: Long = 400
                // A video uses its own width and height only when both are non-zero. Example: 1920
                // by 1080 gives 0.5625, so 1080 px wide becomes 607 px tall.
                if (getQuestion()!!.type!! == "Video" && getQuestion()!!.width != 0 && getQuestion()!!.height != 0) {
                    videoWidth = getQuestion()!!.width!!.toLong()
                    videoHeight = getQuestion()!!.height!!.toLong()
                } else if ((getQuestion()!!.type == "Image-Audio"
                            || getQuestion()!!.type == "Audio"
                            || getQuestion()!!.type == "Image") && getQuestion()!!.media!!.size > 0
                ) {
                    // Image questions take the first media item's size, again only when both
                    // values are non-zero, and only when the media list is not empty.
                    if (getQuestion()!!.media!![0].width != 0 &&
                        getQuestion()!!.media!![0].height != 0
                    ) {
                        videoWidth = getQuestion()!!.media!![0].width!!.toLong()
                        videoHeight = getQuestion()!!.media!![0].height!!.toLong()
                    }
                }
                Log.v(
                    "QuestionDetailActivity",
                    "onGlobalLayout 1 width - $width height -$height"
                )
                val params = rlMainVideo.layoutParams

                // aspect ratio of the media (height / width)
                val aspectRatio = videoHeight.toFloat() / videoWidth.toFloat()
                // The measured width is kept and only the height changes, to width times height
                // over width.
                params.height = (width * aspectRatio).toInt()
                rlMainVideo.layoutParams = params
                Log.v(
                    "QuestionDetailActivity",
                    "onGlobalLayout 2 width - $width height -${width * aspectRatio}"
                )
            }
        })
        // Flips the stored voice preference, applies it to the header player if one exists,
        // updates the icon, and redraws the list so the answer rows pick up the new setting.
        icVolume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PreferenceHelper.getInstance().isVoiceEnabled =
                    !PreferenceHelper.getInstance()
                        .isVoiceEnabled!!
                if (playerManager != null) playerManager!!.setVoiceEnabled(PreferenceHelper.getInstance()
                    .isVoiceEnabled!!)
                Log.v(
                    "FeedFragmentAdapter",
                    "onBindData : " + PreferenceHelper.getInstance().isVoiceEnabled
                )
                if (PreferenceHelper.getInstance().isVoiceEnabled!!)
                    icVolume.setImageDrawable(
                        ContextCompat.getDrawable(this@QuestionDetailActivity,
                            R.drawable.ic_volume_up_white
                        )
                    )
                else
                    icVolume.setImageDrawable(
                        ContextCompat.getDrawable(this@QuestionDetailActivity,
                            R.drawable.ic_volume_off_white
                        )
                    )
                adapter.notifyDataSetChanged()
            }
        })
        // Sets the starting icon from the stored preference, so it matches before the first
        // toggle.
        if (PreferenceHelper.getInstance().isVoiceEnabled!!)
            icVolume.setImageDrawable(
                ContextCompat.getDrawable(this@QuestionDetailActivity,
                    R.drawable.ic_volume_up_white
                )
            )
        else
            icVolume.setImageDrawable(
                ContextCompat.getDrawable(this@QuestionDetailActivity,
                    R.drawable.ic_volume_off_white
                )
            )
        // For video, the thumbnail shows until the player reports ready. The Glide placeholder
        // covers both loading and a failed thumbnail load.
        if (question!!.type == "Video") {
            //For video
            rlImageAudioContent.visibility = View.GONE
            rlVideoContent.visibility = View.VISIBLE
            ivPlayerPlaceholder.visibility = View.VISIBLE
            player_view.visibility = View.GONE
            icVolume.visibility = View.VISIBLE
            Glide.with(this).load(question!!.video_thumb_url)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.placeholder_video).error(
                            R.drawable.placeholder_video
                        )
                ).into(ivPlayerPlaceholder)

            // The controller's play button and the overlay icon both start the header video.
            exo_play.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    playVideo("" + getQuestion()!!.video)
                }
            })
            icPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    playVideo("" + getQuestion()!!.video)
                }
            })
        } else if (question!!.type == "Image") {
            //For image
            rlImageAudioContent.visibility = View.VISIBLE
            rlVideoContent.visibility = View.GONE
            player_view.visibility = View.GONE
            player_view_audio.visibility = View.GONE
            icPlay.visibility = View.GONE
            imageAudioProgressbar.visibility = View.GONE
            icVolume.visibility = View.GONE
            imageViewPager.visibility = View.VISIBLE

            val imageList = ArrayList<String>()
            for (media in question!!.media!!) {
                imageList.add("" + media.media!!)
            }
            // The arrows show only when there is more than one image to move between.
            if (imageList.size > 1) {
                ivLeftArrow.visibility = View.VISIBLE
                ivRightArrow.visibility = View.VISIBLE
            } else {
                ivLeftArrow.visibility = View.GONE
                ivRightArrow.visibility = View.GONE
            }
            val mediaPagerAdapter =
                MediaPagerAdapter(
                    this,
                    imageList
                )
            // Keeps up to 3 pages on each side of the current one loaded.
            imageViewPager.offscreenPageLimit = 3
            imageViewPager.adapter = mediaPagerAdapter
            ivLeftArrow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // ViewPager clamps the new index to its page range, so a left tap on the first
                    // image or a right tap on the last does nothing.
                    imageViewPager.currentItem = imageViewPager.currentItem - 1
                }
            })
            ivRightArrow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    imageViewPager.currentItem = imageViewPager.currentItem + 1
                }
            })
        } else if (question!!.type == "Image-Audio") {
            //For Question image and audio both
            icVolume.visibility = View.VISIBLE
            rlImageAudioContent.visibility = View.VISIBLE
            rlVideoContent.visibility = View.GONE
            icPlay.visibility = View.VISIBLE
            player_view.visibility = View.GONE
            player_view_audio.videoSurfaceView!!.visibility = View.GONE
            // The audio controls neither hide when touched nor time out, so they stay until the
            // pager tap handler or the end of playback hides them.
            player_view_audio.controllerHideOnTouch = false
            player_view_audio.controllerShowTimeoutMs = 0
            imageAudioProgressbar.visibility = View.GONE
            imageViewPager.visibility = View.VISIBLE
            val imageList = java.util.ArrayList<String>()
            for (media in question!!.media!!) {
                imageList.add("" + media.media!!)
            }
            if (imageList.size > 1) {
                ivLeftArrow.visibility = View.VISIBLE
                ivRightArrow.visibility = View.VISIBLE
            } else {
                ivLeftArrow.visibility = View.GONE
                ivRightArrow.visibility = View.GONE
            }
            val mediaPagerAdapter =
                MediaPagerAdapter(
                    this,
                    imageList
                )
            imageViewPager.offscreenPageLimit = 3
            imageViewPager.adapter = mediaPagerAdapter
            // Taps toggle the audio controls only after a player exists. Example: a release 60 ms
            // after the press toggles them, while a 120 ms press, which is longer than 85 ms, does
            // not.
            imageViewPager.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (playerManager?.getPlayer() != null) {
                        if (event!!.action == MotionEvent.ACTION_DOWN) {
                            setTouchDownTime(System.currentTimeMillis())
                        }
                        if (event.action == MotionEvent.ACTION_UP) {
                            setTouchUpTime(System.currentTimeMillis())
                            // a short tap toggles the audio controls
                            if (getTouchUpTime() - getTouchDownTime() < 85) {
                                if (player_view_audio.visibility == View.VISIBLE) {
                                    player_view_audio.visibility = View.GONE
                                } else {
                                    player_view_audio.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                    // Returning false leaves the touch to the pager, so swiping between images
                    // still works.
                    return false
                }

            })

            // The controller's play button and the overlay icon both start the audio.
            exo_play.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setupAudioPlayer(getQuestion())
                }
            })
            icPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setupAudioPlayer(getQuestion())
                }
            })
            ivLeftArrow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    imageViewPager.currentItem = imageViewPager.currentItem - 1
                }
            })
            ivRightArrow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    imageViewPager.currentItem = imageViewPager.currentItem + 1
                }
            })

        }
    }

    /**
     * When the screen was opened from a notification and is the only activity in the task, back
     * opens MainActivity and then closes this screen, so the user lands on the main screen instead
     * of leaving the app. In every other case, back behaves as usual.
     */
    override fun onBackPressed() {
        if (fromNotification && AppClass.getInstance().getTopTaskActivityCount() == 1){
            startActivity(MainActivity.companion.createIntent(this))
            finish()
        } else{
            super.onBackPressed()
        }
    }
}
