/*
 * Shows the questions put to a user that have not been answered yet, with a header built from a
 * passed profile and a count of unanswered questions. onCreate reads the launch extras and builds
 * the list and header; each onResume fetches the count again and reloads the list from page 1. The
 * scroll listener asks loadQuestions for later pages, guarded by loading, page and pageFailed,
 * which the request callbacks set and clear. Tapping a row opens the question detail or an
 * interest list; the info icon fetches reasons, shows them in a bottom sheet and posts an abuse
 * report, then marks the row as abused. The tapped row travels to the report's success callback
 * through selectedQuestion and selectedPosition.
 */
package com.lorneza.ui.expert

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.lorneza.R
import com.lorneza.adapter.FilterRecyclerView
import com.lorneza.custom.CircleImageView
import com.lorneza.custom.singleChoiceBottomSheet.OnItemClickListener
import com.lorneza.custom.singleChoiceBottomSheet.SingleChoiceBottomSheet
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.retrofit.response.GeneralResponse
import com.lorneza.retrofit.response.NotAnswerCountResponse
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.retrofit.response.ReasonResponse
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.ui.profile.AnsweredQuestionAdapter
import com.lorneza.util.DialogUtils
import com.lorneza.util.ImageLoader
import com.lorneza.util2.PreferenceHelper
import retrofit2.Call

/**
 * Acts as its own row click listener: the adapter is built with this activity, so row taps come
 * back to onItemClick.
 */
class NonAnsweredActivity : BaseActivity(), ItemClickListener<AllQuestionResponse> {
    /**
     * Built in setupRecyclerView, which onCreate calls before any lifecycle callback or request
     * that uses it.
     */
    private lateinit var adapterQuestionAnswered: AnsweredQuestionAdapter
    /**
     * Handed to the adapter, which needs it non-null. The value "PROFILE_TYPE_MY" also makes
     * loadQuestions take the user id from the stored profile instead of the extra.
     */
    private var profileType: String? = null
    /**
     * Read from the extra in onCreate. onResume calls fetchNonAnsweredCount before loadQuestions,
     * so the first count request uses the extra's id even for the own profile, where loadQuestions
     * then replaces it.
     */
    private var userId: String? = ""
    /**
     * Only the most recent list request is held, so onResume and onDestroy can cancel just that
     * one.
     */
    private var notAnsweredCall: Call<List<AllQuestionResponse>>? = null
    /**
     * True while a scroll-started page request is pending. The scroll listener sets it, and the
     * list callbacks and onResume clear it, so at most one such request runs at a time.
     */
    var loading = false
    // Set when a next-page request fails: only the user's next scroll, not the layout that removing
    // the loading row causes, asks for that page again.
    var pageFailed = false
    private var profile: ProfileResponse? = null
    /**
     * Set on every row tap. submitAbuseReport sends this question's id and, on success, writes it
     * back into the list at selectedPosition.
     */
    var selectedQuestion: AllQuestionResponse? = null
    var selectedPosition = 0
    /**
     * Next page number to request, starting at 1; -1 means the server has no more. A first page of
     * 10 rows moves it to 2, while a page of 4 rows sets -1.
     */
    var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_non_answered)
        // Without a launch intent the activity closes at once and builds no views.
        if (intent != null) {
            profileType = intent.getStringExtra(KEY_PROFILE_TYPE)
            userId = intent.getStringExtra(KEY_USER_ID)
            profile = intent.getParcelableExtra(KEY_PROFILE_OBJECT)
            setupRecyclerView()
            bindProfile()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * A null item throws at item!!. Playback is stopped and paused for every tap, before the
     * tapped view's id picks the action; ids not listed below only record the selection.
     */
    override fun onItemClick(view: View, position: Int, item: AllQuestionResponse?) {
        selectedQuestion = item!!
        selectedPosition = position
        if (adapterQuestionAnswered != null) {
            adapterQuestionAnswered.stopCurrentPlaying()
            adapterQuestionAnswered.pauseCurrentPlaying()
        }
        var intent: Intent? = null
        when (view.id) {
            // The detail screen gets the question id as text. Returning from it resumes this
            // activity, which reloads the list.
            R.id.llAnswer -> intent = QuestionDetailActivity.createIntent(this, item.id.toString())
            R.id.ivInfo -> {
                // No intent is built here: reasons arrive asynchronously, and the sheet is opened
                // from their callback.
                fetchReasons(true)
            }
            R.id.chipGroupInterest -> {
                intent = InterestWiseQuestionListActivity.createIntent(this, item.selectedInterestId)
            }
        }
        if (intent != null) {
            startActivity(intent)
        }
    }

    override fun onIndexChanged(index: Int) {

    }

    /**
     * Only the list request is cancelled. Count, reason and report requests are not kept in
     * fields, so they go on running.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (notAnsweredCall != null) {
            notAnsweredCall!!.cancel()
        }
    }

    /**
     * Stops any playing item whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        adapterQuestionAnswered.stopCurrentPlaying()
    }

    override fun onResume() {
        super.onResume()
        // The count request runs on its own, beside the list reload below, and its result never
        // touches the list.
        fetchNonAnsweredCount()
        // Every resume, including the return from QuestionDetailActivity, reloads from page 1 with
        // an emptied list. page must be reset before loadQuestions, or the -1 marker would block
        // the reload. A page request still in flight is cancelled, so its rows never join the
        // emptied list nor move page.
        page = 1
        notAnsweredCall?.cancel()
        loading = false
        adapterQuestionAnswered.clearItems()
        // Each of loadQuestions' callbacks hides this dialog. The count request's error callbacks
        // hide it too, so it can close before the list arrives.
        DialogUtils.showProgress(this)
        loadQuestions()
    }


    /**
     * The collapsing layout's own title is turned off and its expanded color made transparent, so
     * only the plain toolbar's title shows.
     */
    private fun setupCollapsingToolbar() {
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title = getString(R.string.question_ask_to_you)
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText))
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).isTitleEnabled = false
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.question_ask_to_you)
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).setExpandedTitleColor(Color.TRANSPARENT)
    }

    /**
     * Installs the toolbar as action bar with an up button and builds the adapter, which needs
     * profileType, so a missing extra throws here. The scroll listener drives both playback
     * settling and paging.
     */
    private fun setupRecyclerView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        adapterQuestionAnswered = AnsweredQuestionAdapter(this, this, profileType!!, supportFragmentManager)
        val layoutManager = LinearLayoutManager(this)
        findViewById<FilterRecyclerView>(R.id.rvNonQuestionsAnswered).layoutManager = layoutManager
        findViewById<FilterRecyclerView>(R.id.rvNonQuestionsAnswered).adapter = adapterQuestionAnswered
        val scrollListener = object : RecyclerView.OnScrollListener() {
            // When scrolling stops, the row to settle on is the first fully visible one. If no row
            // is fully visible and only one row shows, that row is used. Example: rows 3 to 5 in
            // view with row 4 complete settles on 4. With rows 3 and 4 both cut off, nothing is
            // settled.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                    var firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != -1) {
                        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                        adapterQuestionAnswered.onPageSettled(recyclerView, firstVisiblePosition)
                    } else if (firstVisiblePosition == lastVisiblePosition) {
                        adapterQuestionAnswered.onPageSettled(recyclerView, firstVisiblePosition)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // Any scroll that moves a new row to the top stops the item that was played last.
                if (adapterQuestionAnswered.lastPlayedPosition != firstVisibleItem) {
                    adapterQuestionAnswered.stopCurrentPlaying()
                }
                // Request the next page when the end of the list is near
                if (!loading) {
                    // Scroll loads start only once the first page has come back full (page is 2 or
                    // more). The -1 end marker also fails this test. A load fires when the last
                    // visible row is within 3 of the end: with 10 items (positions 0 to 9), seeing
                    // position 7 triggers it. After a failed page, a layout pass (dy 0) does not
                    // ask again.
                    if (totalItemCount <= lastVisibleItem + 3 && page > 1 && (dy != 0 || !pageFailed)) {
                        Log.v("QuestionsAnswered", "onScrolled : loading")
                        // The loading row is added and loading set before the request, so
                        // onScrolled calls during the request skip this block. pageFailed is
                        // cleared so that a failure of this request sets it again.
                        adapterQuestionAnswered.addLoadingItem()
                        if (adapterQuestionAnswered != null) {
                            adapterQuestionAnswered.notifyDataSetChanged()
                        }
                        loading = true
                        pageFailed = false
                        loadQuestions()
                    }
                }
            }
        }
        findViewById<FilterRecyclerView>(R.id.rvNonQuestionsAnswered).addOnScrollListener(scrollListener)
    }

    /**
     * Requests the current page. Only onSuccess moves page forward, so a failed request leaves the
     * same page to be asked for next time.
     */
    private fun loadQuestions() {
        if (page == -1) {
            return
        }
        // For the own profile the id comes from the stored profile and replaces the extra;
        // profile!! throws when none is stored.
        if (profileType.equals("PROFILE_TYPE_MY")) {
            val profile = PreferenceHelper.getInstance().profile
            userId = profile!!.id.toString()
        }
        // The new call replaces the held one, so an older request can no longer be cancelled from
        // here.
        notAnsweredCall = WebAPIManager.newInstance().getNonAnswerQuestionList(userId!!, page)
        notAnsweredCall!!.enqueue(object : RemoteCallback<List<AllQuestionResponse>>() {
            override fun onSuccess(response: List<AllQuestionResponse>?) {
                // The placeholder row added by the scroll listener is removed before new items are
                // appended, so it never sits between pages. The other callbacks remove it and
                // clear loading too, so a later scroll asks again.
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = false
                // A null body throws at response!!. Example: 10 rows advance page by one, 7 rows
                // or an empty list set -1, and either way no further request is made.
                if (response!!.size > 0) {
                    // The cast only works when the parsed list is an ArrayList at runtime.
                    adapterQuestionAnswered.addItems(response as ArrayList<AllQuestionResponse>)
                    if (page == 1) {
                        // Only the first page settles row 0, since no scroll has happened yet to
                        // do so. The settle runs 500 ms later through a Handler on the calling
                        // thread's looper.
                        Handler().postDelayed({ adapterQuestionAnswered.onPageSettled(findViewById<FilterRecyclerView>(R.id.rvNonQuestionsAnswered), 0) }, 500)
                    }
                    // A full page of 10 means more may follow
                    if (response.size == 10) {
                        page++
                    } else {
                        page = -1
                    }
                } else {
                    page = -1
                }
                // The empty text is updated after the list has changed.
                updateEmptyView()
                DialogUtils.hideProgress(this@NonAnsweredActivity)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                // An empty answer ends paging, as an empty page does.
                page = -1
                DialogUtils.showMessage(this@NonAnsweredActivity, R.string.no_data_available)
                updateEmptyView()
            }

            // Shows the server message, then hands over to logoutToLogin; a null message throws at
            // message!!.
            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message!!)
                updateEmptyView()
                logoutToLogin()
            }

            // page is left unchanged and pageFailed set, so the next real scroll asks for the same
            // page again.
            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = true
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message!!)
                updateEmptyView()
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = true
                DialogUtils.showNoInternet(this@NonAnsweredActivity)
                updateEmptyView()
            }
        })
    }

    private fun updateEmptyView() {
        // The no-data text shows while the list is empty and hides once it holds rows.
        if (adapterQuestionAnswered.itemList.size == 0) {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvNoData).text = getString(R.string.no_data_available)
        } else {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        }
    }

    /**
     * Fills the unanswered count text. A null response leads to the text "null" being shown,
     * because toString is called on a null value. Its error callbacks hide the shared progress
     * dialog, but onSuccess never touches it.
     */
    private fun fetchNonAnsweredCount() {
        WebAPIManager.newInstance().getNonAnsweredQuestionCount(userId!!, object : RemoteCallback<NotAnswerCountResponse>() {

            override fun onSuccess(response: NotAnswerCountResponse?) {
                findViewById<AppCompatTextView>(R.id.tvNonAnswerCountText).text = getString(R.string.unansered_questions, response?.total_not_answers.toString())
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, R.string.no_data_available)

            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message!!)
                logoutToLogin()
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message!!)

            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showNoInternet(this@NonAnsweredActivity)
            }
        })
    }

    /**
     * Fills the header from the extra's profile. The image path goes in as a string template, the
     * name as first and last name joined by a space inside non_answer_message, and the bio as
     * given.
     */
    private fun bindProfile() {
        setupCollapsingToolbar()
        val ivUserImage = findViewById<CircleImageView>(R.id.ivUserImage)
        ImageLoader.load(ivUserImage, "${profile?.image}")
        val tvName = findViewById<TextView>(R.id.tvName)
        tvName.text = getString(R.string.non_answer_message, "${profile?.firstName} ${profile?.lastName}")
        val tvBio = findViewById<TextView>(R.id.tvBio)
        tvBio.text = profile?.bio
    }

    /**
     * Copies the server reasons, where null means none, and appends an "other" entry with id 0.
     * Picking any entry with a non-zero id submits it directly. Id 0, including a server reason
     * that uses 0, opens the free-text dialog instead.
     */
    fun showReasonSheet(isAbuse: Boolean, reasons: List<ReasonResponse>?) {
        val arrayList = ArrayList<ReasonResponse>()
        if (reasons != null) {
            arrayList.addAll(reasons)
        }
        // Extra "other" entry (id 0) lets the user type a custom reason
        val reasonResponse = ReasonResponse()
        reasonResponse.id = 0
        reasonResponse.reason = getString(R.string.other)
        arrayList.add(reasonResponse)
        val sheet = SingleChoiceBottomSheet.Builder<ReasonResponse>(object : OnItemClickListener<ReasonResponse> {
                    override fun onItemSelected(index: Int, selectedItem: ReasonResponse) {
                        if (selectedItem.id != 0) {
                            submitAbuseReport(selectedItem, isAbuse)
                        } else {
                            showReasonDialog(selectedItem, isAbuse)
                        }
                    }
                })
                .setItems(arrayList)
                .setTitle(getString(R.string.select_reason))
                .setFieldName("reason")
                .build()
        sheet.show(supportFragmentManager, sheet.tag)
    }

    /**
     * Posts the report for selectedQuestion with the reason's id and text. On success the row at
     * selectedPosition is replaced with the question marked as abused, and the whole list is
     * redrawn.
     */
    private fun submitAbuseReport(reason: ReasonResponse, isAbuse: Boolean) {
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().setQuestionAbuse(selectedQuestion?.id.toString(), reason.id.toString(), reason.reason.toString(), object : RemoteCallback<GeneralResponse>() {
            override fun onSuccess(response: GeneralResponse?) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, response?.message.toString())
                selectedQuestion?.abuse = true
                adapterQuestionAnswered.itemList[selectedPosition] = selectedQuestion
                adapterQuestionAnswered.notifyDataSetChanged()
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, R.string.no_data_available)
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message.toString())
                logoutToLogin()
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message.toString())
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showNoInternet(this@NonAnsweredActivity)
            }

        })
    }

    /**
     * Shows progress while the reason list loads, then hides it on every callback. On success it
     * opens the sheet with the list, which may be null, and passes isAbuse on.
     */
    private fun fetchReasons(isAbuse: Boolean) {
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(response: List<ReasonResponse>?) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                showReasonSheet(isAbuse, response)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, R.string.no_data_available)
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message.toString())
                logoutToLogin()
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showMessage(this@NonAnsweredActivity, throwable.message.toString())
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@NonAnsweredActivity)
                DialogUtils.showNoInternet(this@NonAnsweredActivity)
            }
        })

    }

    /**
     * The dialog cannot be cancelled from outside; only its two buttons close it. Ok accepts only
     * text that is not blank after trimming, stores the trimmed text into the "other" entry,
     * submits it and closes. Blank text shows a prompt and keeps the dialog open.
     */
    private fun showReasonDialog(reason: ReasonResponse, isAbuse: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)
        val btnCancel = dialog.findViewById<AppCompatTextView>(R.id.btnCancel)
        val btnOk = dialog.findViewById<AppCompatTextView>(R.id.btnOk)
        val etReason = dialog.findViewById<AppCompatEditText>(R.id.etReason)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnOk.setOnClickListener {
            val reasonText = etReason.text.toString()
            if (!TextUtils.isEmpty(reasonText.trim())) {
                reason.reason = etReason.text.toString().trim()
                submitAbuseReport(reason, isAbuse)
                dialog.dismiss()
            } else {
                DialogUtils.showMessage(this, getString(R.string.please_enter_reason))
            }
        }
        // Full width and content height are applied before show.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = layoutParams
        dialog.show()
    }

    companion object {
        private val TAG = NonAnsweredActivity::class.java.simpleName
        private const val KEY_USER_ID = "USER_ID"
        private const val KEY_PROFILE_TYPE = "PROFILE_TYPE"
        private const val KEY_PROFILE_OBJECT = "PROFILE_OBJECT"

        /**
         * Fills the three extras that onCreate reads back. The keys are private, so within this
         * code this is the only place that sets them. The profile may be null, but profileType is
         * required, because the adapter needs it.
         */
        fun start(context: Context, profileType: String, userId: String, response: ProfileResponse?) {
            val starter = Intent(context, NonAnsweredActivity::class.java)
            starter.putExtra(KEY_PROFILE_TYPE, profileType)
            starter.putExtra(KEY_USER_ID, userId)
            starter.putExtra(KEY_PROFILE_OBJECT, response)
            context.startActivity(starter)
        }
    }
}
