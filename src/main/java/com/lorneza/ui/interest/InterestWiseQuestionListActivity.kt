/*
 * Shows a paged list of questions for one interest, taken from the launching intent, and lets the
 * user act on each question. Every onResume and every interest-chip tap resets pageNo to 1, clears
 * the adapter and calls loadQuestions. After that the scroll listener asks for further pages until
 * pageNo becomes -1. Row taps are routed by view id to the profile, detail or editor screens, to
 * edit and delete confirmations, or to the abuse flow. That flow runs showOptionsMenu,
 * fetchReasons, showReasonList, then submitAbuseReport, either directly or through the free-text
 * dialog. selectedQuestion and selectedPosition are set on each tap and read when the abuse
 * report's answer arrives.
 */
package com.lorneza.ui.interest

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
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
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.google.gson.JsonObject
import com.lorneza.R
import com.lorneza.adapter.FilterRecyclerView
import com.lorneza.custom.singleChoiceBottomSheet.OnItemClickListener
import com.lorneza.custom.singleChoiceBottomSheet.SingleChoiceBottomSheet
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.retrofit.response.GeneralResponse
import com.lorneza.retrofit.response.ReasonResponse
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.askquestion.AskQuestionActivity
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils
import com.lorneza.util2.AnimUtils
import com.lorneza.util2.PreferenceHelper
import java.util.ArrayList
import java.util.Arrays

/**
 * Acts as the click listener for the add button and as the item listener the adapter calls for
 * taps on question rows.
 */
class InterestWiseQuestionListActivity : BaseActivity(), View.OnClickListener,
    ItemClickListener<AllQuestionResponse> {
    /**
     * Created in setupRecyclerView, which onCreate calls, so it exists before onResume and before
     * any network callback uses it.
     */
    lateinit var adapter: InterestQuestionAdapter
    /**
     * True while a next-page request is in flight, so further scroll events do not queue duplicate
     * requests. Every answer to the request sets it back to false.
     */
    var loading = false
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that removing
     * the loading row causes, asks for that page again.
     */
    var pageFailed = false
    /**
     * The last tapped question and its row index, written on every row tap. submitAbuseReport
     * reads both when its answer arrives, so they must still point at the reported row at that
     * time.
     */
    var selectedQuestion: AllQuestionResponse? = null
        private set
    var selectedPosition = 0
        private set
    /**
     * The next page to request, starting at 1. A value of -1 means no more pages, and
     * loadQuestions then returns at once. The scroll listener only pages while this is above 1, so
     * page 1 is asked for only by onResume or a chip tap.
     */
    var pageNo = 1
    /**
     * Replaced from the intent in onCreate and by the chip branch of onItemClick, and sent with
     * every page request.
     */
    private var interestId = "0"

    /**
     * Only the add button reacts. Inside run, findViewById is called on the tapped view itself, so
     * the 400 ms bounce plays on the button that was pressed.
     */
    override fun onClick(v: View?) {
        v?.run {
            when (id) {
                R.id.ivFabAdd -> {
                    AnimUtils.getInstance().animateBounceScale(findViewById<ImageView>(R.id.ivFabAdd), 400L)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interest_wise_question)
        // The key matches the one createIntent writes.
        interestId = intent.getStringExtra("INTEREST_ID")
        setupRecyclerView()
    }

    /**
     * Required by ItemClickListener; index changes need no handling on this screen.
     */
    override fun onIndexChanged(currentIndex: Int) {

    }

    override fun onItemClick(view: View, index: Int, item: AllQuestionResponse?) {
        // The tapped item and index are stored before the branch, so the abuse flow started from
        // ivOptions can read them later.
        selectedQuestion = item!!
        selectedPosition = index

        // Playback is stopped and paused before any branch runs, since each branch leaves the
        // screen, opens a dialog or reloads the list.
        adapter.stopPlayback()
        adapter.pausePlayback()
        if (view.id == R.id.ivProfilePic || view.id == R.id.tvUserName) {
            val profile = PreferenceHelper.getInstance().profile!!
            // Compares the signed-in profile id with the question's author to choose between the
            // own-profile and other-profile views.
            val profileType = if (profile.id == item.userId) "PROFILE_TYPE_MY" else "PROFILE_TYPE_OTHER"
            ProfileQuestionActivity.start(this, profileType, item.userId.toString())
        } else if (view.id == R.id.llAnswer) {
            startActivity(QuestionDetailActivity.createIntent(this, item.id.toString()))
        } else if (view.id == R.id.ivOptions) {
            showOptionsMenu(item)
        } else if (view.id == R.id.ivEdit) {
            showEditConfirm(index, item)
        } else if (view.id == R.id.ivDelete) {
            showDeleteConfirm(index, item)
        } else if (view.id == R.id.chipGroupInterest) {
            // Switches to the interest chosen on the chip and reloads from page 1 with an empty
            // list. The progress shown here is hidden by loadQuestions' callbacks.
            interestId = item.selectedInterestId
            pageNo = 1
            adapter.clearItems()
            DialogUtils.showProgress(this)
            loadQuestions()
        }
    }

    /**
     * Copies the server reasons, or none when the list is null, and always appends an "other"
     * entry with id 0. The sheet therefore always has at least one choice. isAbuse is passed on
     * unchanged to whichever submit path is picked.
     */
    fun showReasonList(isAbuse: Boolean, reasonList: List<ReasonResponse>?) {
        val items = ArrayList<ReasonResponse>()
        if (reasonList != null) {
            items.addAll(reasonList)
        }
        val reasonResponse = ReasonResponse()
        reasonResponse.id = 0
        reasonResponse.reason = getString(R.string.other)
        items.add(reasonResponse)

        val listener = object : OnItemClickListener<ReasonResponse> {
            override fun onItemSelected(index: Int, selectedItem: ReasonResponse) {
                // The "other" entry (id 0) asks for a free-text reason
                if (selectedItem.id != 0) {
                    submitAbuseReport(selectedItem, isAbuse)
                } else {
                    showReasonDialog(selectedItem, isAbuse)
                }
            }
        }

        // Builds a single-choice bottom sheet over the combined list; the chosen entry goes to the
        // listener above.
        val bottomSheet = SingleChoiceBottomSheet.Builder(listener)
            .setItems(items)
            .setTitle(getString(R.string.select_reason))
            .setFieldName("reason")
            .build()
        bottomSheet.show(supportFragmentManager, bottomSheet.getTag())
    }

    /**
     * Sends the selected reason's id and text for selectedQuestion, with a progress dialog shown
     * until any callback answers.
     */
    private fun submitAbuseReport(selectedItem: ReasonResponse, isAbuse: Boolean) {
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().setQuestionAbuse(selectedQuestion?.id.toString(),
            selectedItem.id.toString(),
            selectedItem.reason.toString(),
            object : RemoteCallback<GeneralResponse>() {
                override fun onSuccess(response: GeneralResponse?) {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, response?.message.toString())
                    // On success the row is marked as abused, written back at selectedPosition,
                    // and the whole list is redrawn.
                    selectedQuestion?.abuse = true
                    adapter.itemList[selectedPosition] = selectedQuestion
                    adapter.notifyDataSetChanged()
                }

                override fun onEmptyResponse() {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, R.string.no_data_available)
                }

                override fun onFailed(throwable: Throwable) {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message.toString())
                }

                override fun onUnauthorized(throwable: Throwable) {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message.toString())
                    // A rejected session ends in logoutToLogin after the message is shown. The
                    // other network calls in this class follow the same pattern.
                    logoutToLogin()
                }

                override fun onInternetFailed() {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    DialogUtils.showNoInternet(this@InterestWiseQuestionListActivity)
                }

            })
    }

    /**
     * The dialog cannot be cancelled by outside taps or back, so only its two buttons close it. OK
     * checks the trimmed text. Blank input keeps the dialog open and shows a prompt. Otherwise the
     * typed text, for example "  spam " trimmed to "spam", replaces the "other" entry's reason and
     * is submitted.
     */
    private fun showReasonDialog(selectedItem: ReasonResponse, isAbuse: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)

        val btnCancel = dialog.findViewById<View>(R.id.btnCancel) as AppCompatTextView
        val btnOk = dialog.findViewById<View>(R.id.btnOk) as AppCompatTextView
        val etReason = dialog.findViewById<View>(R.id.etReason) as AppCompatEditText
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnOk.setOnClickListener {
            if (!TextUtils.isEmpty(etReason.text.toString().trim())) {
                selectedItem.reason = etReason.text.toString().trim()
                submitAbuseReport(selectedItem, isAbuse)
                dialog.dismiss()
            } else {
                DialogUtils.showMessage(this@InterestWiseQuestionListActivity,
                    getString(R.string.please_enter_reason))
            }
        }

        // Fresh layout params make the dialog span the screen width while its height follows its
        // content.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window.attributes = layoutParams

        dialog.show()
    }
    /**
     * Offers a single entry; choosing it closes the menu and starts fetchReasons with true.
     */
    private fun showOptionsMenu(item: AllQuestionResponse?) {

        val listOfReason: List<String> = Arrays.asList(getString(R.string.report_as_abuse))
        val modeArrayAdapter = ArrayAdapter<String>(this,
            R.layout.select_dialog_item,
            listOfReason)
        AlertDialog.Builder(this)
            .setAdapter(modeArrayAdapter) { dialog, which ->
                dialog.dismiss()
                fetchReasons(true)
            }.show()
    }

    /**
     * Shows progress while the reason list loads. On success it hides the progress and opens the
     * sheet. Empty answers and errors only show a message.
     */
    private fun fetchReasons(abuse: Boolean) {
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(response: List<ReasonResponse>?) {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                showReasonList(abuse, response)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showMessage(this@InterestWiseQuestionListActivity, R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message.toString())
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message.toString())
                logoutToLogin()
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showNoInternet(this@InterestWiseQuestionListActivity)
            }


        })
    }


    /**
     * On confirm the question editor opens for the tapped item; cancel only closes the dialog.
     */
    private fun showEditConfirm(index: Int, selectedItem: AllQuestionResponse?) {
        DialogUtils.showConfirmDialog(this,
            this,
            getString(R.string.want_to_edit_info),
            getString(R.string.yes),
            getString(R.string.no),
            object : ConfirmListener {
                override fun onConfirm() {
                    DialogUtils.dismissConfirmDialog(this@InterestWiseQuestionListActivity)
                    startActivity(selectedItem?.let {
                        AskQuestionActivity.createEditIntent(this@InterestWiseQuestionListActivity, it)
                    })
                }

                override fun onCancel() {
                    DialogUtils.dismissConfirmDialog(this@InterestWiseQuestionListActivity)
                }
            })
    }

    /**
     * On confirm, deleteQuestion gets the same index and item that were tapped.
     */
    private fun showDeleteConfirm(index: Int, selectedItem: AllQuestionResponse) {
        DialogUtils.showConfirmDialog(this,
            this,
            getString(R.string.delete_question_message),
            getString(R.string.yes),
            getString(R.string.no),
            object : ConfirmListener {
                override fun onConfirm() {
                    DialogUtils.dismissConfirmDialog(this@InterestWiseQuestionListActivity)
                    deleteQuestion(index, selectedItem)
                }

                override fun onCancel() {
                    DialogUtils.dismissConfirmDialog(this@InterestWiseQuestionListActivity)
                }
            })
    }

    /**
     * Sets up the toolbar with an up button and title, then a vertical list bound to a new adapter
     * that reports row taps back to this activity.
     */
    private fun setupRecyclerView() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.question))

        val recyclerView = findViewById<FilterRecyclerView>(R.id.recyclerView)
        adapter = InterestQuestionAdapter(this, this, supportFragmentManager)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Posting waits until the view has been laid out, so the list opens scrolled to its first
        // row.
        recyclerView.post( object : Runnable {
            override fun run() {
                recyclerView.scrollToPosition(0)
            }
        })

        // onScrolled handles stopping playback and loading further pages. onScrollStateChanged
        // picks the row the adapter treats as visible once scrolling stops.
        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Example: with 20 rows, a last visible position of 17 gives 20 <= 20, so the next
                // page loads. A position of 16 gives 20 <= 19, so nothing happens.
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                Log.v(TAG, "onScrolledonScrolled: totalItemCount : $totalItemCount, lastVisibleItem $lastVisibleItem")

                // Playback keeps running only while the playing row is the first visible one; any
                // other scroll position stops it.
                if (adapter.playingPosition != layoutManager.findFirstVisibleItemPosition()) {
                    adapter.stopPlayback()
                }
                // Load the next page when the last three items come into view. After a failed page,
                // a layout pass (dy 0) does not ask again.
                if (!loading && totalItemCount <= lastVisibleItem + 3 && pageNo > 1 && (dy != 0 || !pageFailed)) {
                    Log.v(TAG, "onScrolled : loading")
                    // A loading row is shown until loadQuestions' callback removes it. loading is
                    // set before the request so further scroll events are ignored meanwhile.
                    adapter.addLoadingItem()

                    adapter?.notifyDataSetChanged()
                    loading = true
                    pageFailed = false
                    loadQuestions()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When the list comes to rest, the first fully visible row is the target. If no
                // row is fully visible and a single row fills the view, that row is used. Two
                // partly visible rows leave playback unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                    var targetPosition = -1
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != -1) {
                        targetPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                    } else if (firstVisibleItem == lastVisibleItem) {
                        targetPosition = firstVisibleItem
                    } else {
                        return
                    }

                    adapter.onItemVisible(recyclerView, targetPosition)
                }
            }

        }
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Reloads from page 1 each time the screen returns to the front, including right after
     * onCreate, so edits made elsewhere show up. The progress dialog is hidden by loadQuestions'
     * callbacks.
     */
    override fun onResume() {
        super.onResume()
        pageNo = 1
        adapter?.clearItems()
        DialogUtils.showProgress(this)
        loadQuestions()
    }

    /**
     * Playback stops whenever the screen leaves the front.
     */
    override fun onPause() {
        super.onPause()
        adapter.stopPlayback()
        adapter.pausePlayback()
    }

    /**
     * Shows the no-data text only when the adapter holds no rows, and hides it when rows exist.
     */
    private fun updateEmptyView() {
        if (adapter?.itemList?.size == 0) {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvNoData).text =
                getString(R.string.no_data_available)
            findViewById<AppCompatTextView>(R.id.tvNoData).setTextColor(
                ContextCompat.getColor(this, R.color.white))
        } else {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        }
    }

    /**
     * Fetches the current pageNo for interestId and appends the result. It then advances pageNo or
     * ends paging, and updates the empty view. It returns at once once paging has ended.
     */
    private fun loadQuestions() {
        if (pageNo == -1) {
            return
        }

        Log.v("MyQuestionListFragment", "getQuestions - pageNo :" + pageNo)
        WebAPIManager.newInstance().getQuestionByInterestList(interestId,
            pageNo,
            object : RemoteCallback<List<AllQuestionResponse>>() {
                override fun onSuccess(response: List<AllQuestionResponse>?) {
                    // The loading row comes out before new items are added, so it never sits
                    // between pages. The other callbacks remove it and clear loading too, so a
                    // later scroll asks again.
                    adapter?.removeLoadingItem()
                    loading = false
                    pageFailed = false

                    // Example: 10 items on page 2 set pageNo to 3, while 7 items set it to -1. An
                    // empty list also sets -1.
                    if (response?.size!! > 0) {
                        adapter?.addItems(response as ArrayList<AllQuestionResponse>)
                        // Only for the first page, the adapter is told after 500 ms that row 0 is
                        // visible, so the top row becomes active without waiting for a scroll.
                        if (pageNo == 1) {
                            Handler().postDelayed({
                                run {
                                    adapter.onItemVisible(findViewById(R.id.recyclerView), 0)
                                }
                            }, 500)
                        }
                        // A full page of 10 means more pages may follow
                        if (response?.size == 10) {
                            pageNo = pageNo + 1
                        } else {
                            pageNo = -1
                        }
                    } else {
                        pageNo = -1
                    }
                    updateEmptyView()
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                }

                override fun onEmptyResponse() {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    adapter?.removeLoadingItem()
                    loading = false
                    // An empty answer ends paging, as an empty page does.
                    pageNo = -1
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, R.string.no_data_available)
                    updateEmptyView()
                }

                // pageNo is left unchanged, so the failed page is the one asked for again on the
                // next scroll.
                override fun onFailed(throwable: Throwable) {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    adapter?.removeLoadingItem()
                    loading = false
                    pageFailed = true
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message!!)
                    updateEmptyView()
                }

                // The progress dialog is closed and the empty view updated before the session is
                // ended.
                override fun onUnauthorized(throwable: Throwable) {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message!!)
                    updateEmptyView()
                    logoutToLogin()
                }

                // Handled like onFailed, apart from the no-internet notice, so the same page is
                // retried on a later scroll.
                override fun onInternetFailed() {
                    DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                    adapter?.removeLoadingItem()
                    loading = false
                    pageFailed = true
                    DialogUtils.showNoInternet(this@InterestWiseQuestionListActivity)
                    updateEmptyView()
                }
            })
    }

    /**
     * On success the row at the index captured when delete was tapped is removed. An empty answer
     * only closes the progress dialog, and errors show their message.
     */
    fun deleteQuestion(index: Int, selectedItem: AllQuestionResponse?) {
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().deleteQuestion(selectedItem!!.id.toString(), object : RemoteCallback<JsonObject>() {
            override fun onSuccess(response: JsonObject?) {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                adapter.removeItem(index)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message.toString())
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showMessage(this@InterestWiseQuestionListActivity, throwable.message.toString())
                logoutToLogin()
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@InterestWiseQuestionListActivity)
                DialogUtils.showNoInternet(this@InterestWiseQuestionListActivity)
            }
        })
    }

    companion object {
        /**
         * Builds the launch intent; interestId is stored under the "INTEREST_ID" key that onCreate
         * reads.
         */
        fun createIntent(context: Context, interestId: String?): Intent {
            val intent = Intent(context, InterestWiseQuestionListActivity::class.java)
            intent.putExtra("INTEREST_ID", interestId)
            return intent
        }
    }
    /**
     * Tag used by the scroll listener's log calls.
     */
    private val TAG = "FeedListFragment"
}
