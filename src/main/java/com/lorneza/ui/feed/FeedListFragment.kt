/*
 * Shows a paged feed of questions in a RecyclerView, loads pages from WebAPIManager ten at a time,
 * and plays media for the row that comes to rest in view. The scroll listener set up in
 * setupRecyclerView asks fetchQuestions for the next page when the last visible row is near the
 * end. That request is gated by isLoading, pageFailed and pageNo, and fetchQuestions' callbacks
 * update all three. Row taps arrive at onItemClick, which records selectedQuestion and
 * selectedPosition before opening a profile, details, edit, delete or the report flow. Reporting
 * runs options menu, then loadReasons, then showReasonSheet, then either reportQuestion or a
 * free-text dialog that ends in reportQuestion.
 */
package com.lorneza.ui.feed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.lorneza.ui.BaseFragment
import com.lorneza.ui.askquestion.AskQuestionActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.DialogCallback
import com.lorneza.util.dismissConfirmationDialog
import com.lorneza.util.hideLoading
import com.lorneza.util.showConfirmationDialog
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast
import com.lorneza.util2.AnimUtils
import com.lorneza.util2.PreferenceHelper
import java.util.Arrays

/**
 * Handles row taps from the feed through ItemClickListener and the add button's bounce through
 * View.OnClickListener.
 */
class FeedListFragment : BaseFragment(), View.OnClickListener, ItemClickListener<AllQuestionResponse> {

    lateinit var adapter: FeedAdapter
    lateinit var recyclerview: FilterRecyclerView
    var isLoading: Boolean = false
    // Set when a next-page request fails: only the user's next scroll, not the layout that
    // removing the loading row causes, asks for that page again.
    private var pageFailed = false
    /**
     * Both are read again when the report answer arrives, so they hold whichever row was tapped
     * last, not the row shown when the request went out.
     */
    var selectedQuestion: AllQuestionResponse? = null
        private set
    var selectedPosition = 0
        private set
    private var noDataView: AppCompatTextView? = null
    private val logTag = "FeedListFragment"

    private fun setupRecyclerView(view: View) {

        recyclerview = view.findViewById(R.id.recyclerView)
        noDataView = view.findViewById(R.id.tvNoData)

        adapter = FeedAdapter(this, context, childFragmentManager)
        val layoutManager = LinearLayoutManager(context)
        // With this flag, LinearLayoutManager recycles its child views into the pool when the
        // RecyclerView is detached from the window.
        layoutManager.recycleChildrenOnDetach = true

        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter
        // Posted so the scroll runs after the first layout pass, which leaves the list starting at
        // the top.
        recyclerview.post { recyclerview.scrollToPosition(0) }

        val pullToRefresh =
                view.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        // Resetting pageNo to 1 matters because a -1 left by an earlier last page would otherwise
        // make fetchQuestions return at once.
        pullToRefresh.setOnRefreshListener {
            pageNo = 1
            adapter.clearItems()
            fetchQuestions()
        }

        val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Once scrolling stops, the first completely visible row is played. If no row is
                // fully visible, a single row filling the screen is played instead. Example: rows
                // 3 and 4 both cut off means nothing plays, and row 5 taller than the screen means
                // first == last == 5, so 5 plays.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    var first = layoutManager.findFirstVisibleItemPosition()
                    var playVisible = false
                    var positionToPlay = first
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != -1) {
                        playVisible = true
                        positionToPlay = layoutManager.findFirstCompletelyVisibleItemPosition()
                    } else if (first == lastVisible) {
                        playVisible = true
                        positionToPlay = first
                    }
                    if (playVisible) {
                        adapter.playVisibleItem(recyclerView, positionToPlay)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val totalItemCount = layoutManager.itemCount
                val pastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // Playback stops as soon as the playing row is no longer the first visible one,
                // even while the scroll is still moving.
                if (adapter.playingPosition != layoutManager.findFirstVisibleItemPosition()) {
                    adapter.stopCurrentPlaying()
                }
                // A layout pass reports dy == 0, a user's scroll does not.
                if (!isLoading && (dy != 0 || !pageFailed)) {
                    // The request fires when three or fewer rows lie past the last visible one.
                    // Example: 20 rows with row 17 last visible gives 20 <= 20, so the next page
                    // is requested.
                    if (totalItemCount <= pastVisibleItem + 3) {
                        //End of the items
                        if (pageNo > 1) {
                            // The loading row goes in before the request. Every fetchQuestions
                            // callback except onUnauthorized takes it out again with
                            // removeLoadingItem.
                            adapter.addLoadingItem()
                            adapter.notifyDataSetChanged()
                            // Set before the request so further scroll events don't fetch the same
                            // page again. Each answer but an unauthorized one clears it.
                            isLoading = true
                            pageFailed = false
                            fetchQuestions()
                        }
                    }
                }

            }
        }
        recyclerview.addOnScrollListener(scrollListener)
    }

    private fun showOptionsMenu(question: AllQuestionResponse) {
        val items = Arrays.asList(*arrayOf(getString(R.string.report_as_abuse)))

        val adapter = ArrayAdapter(context!!, R.layout.select_dialog_item, items)
        // The menu has a single entry, so any pick dismisses it and starts the abuse report flow
        // by loading the reasons.
        AlertDialog.Builder(context!!).setAdapter(adapter) { dialog: DialogInterface?, _: Int ->
            dialog!!.dismiss()
            loadReasons(true)
        }.show()
    }

    /**
     * Asks for a free-text reason when "other" is picked. The trimmed text is written into the
     * passed ReasonResponse itself before reportQuestion sends it.
     */
    private fun showReportDialog(reason: ReasonResponse, isAbuse: Boolean) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Because the dialog can't be cancelled, only Cancel or OK with non-empty text closes it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)

        val btnCancel = dialog.findViewById<View>(R.id.btnCancel) as AppCompatTextView
        val btnOk = dialog.findViewById<View>(R.id.btnOk) as AppCompatTextView
        val etReason = dialog.findViewById<View>(R.id.etReason) as AppCompatEditText

        btnCancel.setOnClickListener(CancelClickListener(dialog))
        btnOk.setOnClickListener {
            // Text made only of spaces trims to an empty string. The toast is then shown and the
            // dialog stays open.
            if (!TextUtils.isEmpty(etReason.text.toString().trim())) {
                reason.reason = etReason.text.toString().trim()
                reportQuestion(reason, isAbuse)
                dialog.dismiss()
            } else {
                showToast(getString(R.string.please_enter_reason))
            }
        }
        // Fresh window attributes make the dialog span the screen width and wrap its content
        // height.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = layoutParams
        dialog.show()

    }

    private class CancelClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Holds the next page to request. It is 1 on start and refresh, grows by one after each full
     * page, and becomes -1 once a short or empty page shows nothing more is left.
     */
    var pageNo: Int = 1
    private var endPage: Int = -1

    private fun showEditConfirm(position: Int,
                                question: AllQuestionResponse?) {
        // Yes opens the edit screen for the tapped question through
        // AskQuestionActivity.createEditIntent. No only closes the dialog.
        showConfirmationDialog(context!!, getString(R.string.want_to_edit_info), getString(R.string.yes), getString(R.string.no), object : DialogCallback {
            override fun onPositiveClick() {
                dismissConfirmationDialog()
                startActivity(question?.run {
                    AskQuestionActivity.createEditIntent(requireContext(), this)
                })
            }

            override fun onNegativeClick() {
                dismissConfirmationDialog()
            }
        })
    }

    /**
     * Sends the selected question's id with the reason's id and text. On success the question's
     * abuse flag is set and the object is put back at selectedPosition. The whole list is then
     * redrawn.
     */
    private fun reportQuestion(response: ReasonResponse, isAbuse: Boolean) {
        showLoading()
        val webAPIManager = WebAPIManager.newInstance()
        webAPIManager.setQuestionAbuse(selectedQuestion?.id.toString(), response.id.toString(),
                response.reason.toString(), object : RemoteCallback<GeneralResponse>() {
            override fun onSuccess(result: GeneralResponse?) {
                hideLoading()
                showToast(result?.message.toString())
                selectedQuestion?.abuse = true
                adapter.itemList[selectedPosition] = selectedQuestion
                adapter.notifyDataSetChanged()
            }

            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
            }

            override fun onInternetFailed() {
                hideLoading()
                showNoInternetMessage()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
                // An unauthorized answer shows its message and then logs the user out through
                // logoutAndRedirect.
                logoutAndRedirect()
            }

        })
    }

    /**
     * Fetches the report reasons and passes them to showReasonSheet. Every other outcome hides the
     * loader and shows a message, and an unauthorized one also logs out.
     */
    private fun loadReasons(isAbuse: Boolean) {
        showLoading()
        val webAPIManager = WebAPIManager.newInstance()
        webAPIManager.getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(result: List<ReasonResponse>?) {
                hideLoading()
                showReasonSheet(isAbuse, result)
            }

            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
            }

            override fun onInternetFailed() {
                hideLoading()
                showNoInternetMessage()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
                logoutAndRedirect()
            }

        })
    }

    private fun confirmDelete(position: Int, question: AllQuestionResponse) {
        // Yes starts the delete for the given position. No only closes the dialog.
        showConfirmationDialog(context!!, getString(R.string.delete_question_message), getString(R.string.yes), getString(R.string.no), object : DialogCallback {
            override fun onPositiveClick() {
                dismissConfirmationDialog()
                deleteQuestion(position, question)
            }

            override fun onNegativeClick() {
                dismissConfirmationDialog()
            }
        })
    }

    override fun onIndexChanged(index: Int) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Stops playback so a row doesn't keep playing while the fragment is paused.
        adapter.stopCurrentPlaying()
    }

    override fun onItemClick(view: View, position: Int, question: AllQuestionResponse?) {
        // A null question throws here. Otherwise the selection is stored and playback stopped
        // before the tapped view is handled.
        selectedQuestion = question!!
        selectedPosition = position
        adapter.stopCurrentPlaying()
        when (view.id) {
            R.id.ivProfilePic, R.id.tvUserName -> {
                val preferences = PreferenceHelper.getInstance()
                // Opens the "my profile" screen when the stored profile's id matches the
                // question's author, and the "other profile" screen otherwise.
                if (preferences.profile!!.id == question.userId) {
                    ProfileQuestionActivity.start(context!!, "PROFILE_TYPE_MY", question.userId.toString())
                } else {
                    ProfileQuestionActivity.start(context!!, "PROFILE_TYPE_OTHER", question.userId.toString())
                }
            }
            R.id.llAnswer -> {
                startActivity(QuestionDetailActivity.createIntent(requireActivity(), question.id.toString()))
            }
            R.id.ivOptions -> {
                showOptionsMenu(question)
            }
            R.id.ivEdit -> {
                showEditConfirm(position, question)
            }
            R.id.ivDelete -> {
                confirmDelete(position, question)
            }
            R.id.chipGroupInterest -> {
                // Tapping the interest chips opens the question list for the question's selected
                // interest.
                startActivity(InterestWiseQuestionListActivity.createIntent(requireContext(), question.selectedInterestId))
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View?) {
        // Only the add button reacts, with a 400 ms bounce-scale animation.
        if (v != null && v.id == R.id.ivFabAdd) {
            AnimUtils.getInstance().animateBounceScale(requireView().findViewById<ImageView>(R.id.ivFabAdd), 400L)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView(view)

        // Starts from page 1 with an empty list. The loader shown here is hidden by
        // fetchQuestions' callbacks.
        pageNo = 1
        adapter.clearItems()
        showLoading()
        fetchQuestions()
    }

    private fun updateEmptyState() {
        // The "no data" text is shown only when the adapter holds no rows. Its text and colour are
        // set only while a context is attached.
        if (adapter.itemList.size == 0) {
            noDataView?.visibility = View.VISIBLE
            if (context != null && isAdded) {
                noDataView?.text = context?.getString(R.string.no_data_available)
            }
            context?.let { noDataView?.setTextColor(ContextCompat.getColor(it, R.color.white)) }
        } else {
            noDataView?.visibility = View.GONE
        }
    }

    private fun fetchQuestions() {
        // A pageNo of -1 means the last page has already arrived, so no request is made.
        if (pageNo == -1) {
            return
        }
        Log.v("MyQuestionListFragment", "getQuestions - pageNo :" + pageNo)
        val webAPIManager = WebAPIManager.newInstance()
        webAPIManager.getQuestionList("0", pageNo, object : RemoteCallback<List<AllQuestionResponse>>() {
            override fun onSuccess(result: List<AllQuestionResponse>?) {
                // view is null once the fragment's view is gone, and then the refresh spinner is
                // left alone.
                if (view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh) != null) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.isRefreshing = false
                }
                // The loading row comes out before new rows are added, so they follow the last
                // question directly.
                adapter.removeLoadingItem()
                isLoading = false
                pageFailed = false
                if (result!!.isNotEmpty()) {
                    adapter.addItems(result as ArrayList<AllQuestionResponse>)

                    if (pageNo == 1) {
                        // On the first page, waiting 500 ms lets the new rows be laid out before
                        // row 0 starts playing.
                        Handler().postDelayed({ adapter.playVisibleItem(recyclerview, 0) }, 500)
                    }

                    // a full page means more questions may follow
                    if (result.size == 10) {
                        // Example: page 2 returning 10 items moves pageNo to 3. Returning 7 items
                        // sets it to -1, and scrolling then asks for no further pages.
                        pageNo += 1
                    } else {
                        pageNo = -1
                    }
                } else {
                    pageNo = -1
                }
                updateEmptyState()
                hideLoading()
            }

            override fun onEmptyResponse() {
                hideLoading()
                if (view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh) != null) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.isRefreshing = false
                }
                showToast(R.string.no_data_available)
                adapter.removeLoadingItem()
                isLoading = false
                // Only a first-page empty result clears the list. An empty later page keeps the
                // items already shown, and like an empty list it ends paging.
                if (pageNo == 1) adapter.setItems(ArrayList())
                // The -1 here also stops a later scroll from asking again, until a refresh sets
                // pageNo back to 1.
                pageNo = -1
                updateEmptyState()
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                if (view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh) != null) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.isRefreshing = false
                }
                adapter.removeLoadingItem()
                isLoading = false
                // pageNo is left unchanged, so the same page is asked for again on the user's next
                // scroll.
                pageFailed = true
                showToast(throwable.message!!)
                updateEmptyState()
            }

            override fun onInternetFailed() {
                hideLoading()
                if (view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh) != null) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.isRefreshing = false
                }
                adapter.removeLoadingItem()
                isLoading = false
                // As with onFailed, pageNo stays put and the page is retried on the next user
                // scroll.
                pageFailed = true
                showNoInternetMessage()
                updateEmptyState()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                if (view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh) != null) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.isRefreshing = false
                }
                // This path leaves the loading row and isLoading unchanged and ends in
                // logoutAndRedirect.
                showToast(throwable.message!!)
                updateEmptyState()
                logoutAndRedirect()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_list, container, false)
    }

    /**
     * Copies the reasons, treating a null list as empty, and appends a local "other" entry with id
     * 0. Example: three server reasons give four choices, with "other" last. Picking id 0 opens
     * the free-text dialog, and any other pick is reported with its server text.
     */
    fun showReasonSheet(isAbuse: Boolean, list: List<ReasonResponse>?) {
        val reasons = ArrayList<ReasonResponse>()
        if (list != null) {
            reasons.addAll(list)
        }
        val reasonResponse = ReasonResponse()
        reasonResponse.id = 0
        reasonResponse.reason = getString(R.string.other)
        reasons.add(reasonResponse)

        val singleChoiceBottomSheet = SingleChoiceBottomSheet.Builder<ReasonResponse>(object : OnItemClickListener<ReasonResponse> {
            override fun onItemSelected(index: Int, selectedItem: ReasonResponse) {
                // The test is on the id alone, so a server reason whose id is 0 also opens the
                // free-text dialog.
                if (selectedItem.id != null && selectedItem.id == 0) {
                    showReportDialog(selectedItem, isAbuse)
                } else {
                    reportQuestion(selectedItem, isAbuse)
                }
            }
        })
                .setItems(reasons)
                .setTitle(getString(R.string.select_reason))
                .setFieldName("reason")
                .build()
        singleChoiceBottomSheet.show(childFragmentManager, singleChoiceBottomSheet.tag)
    }

    /**
     * Deletes the question on the server. On success the row at the position captured when the
     * delete was confirmed is removed. An empty response only hides the loader and leaves the row
     * in place.
     */
    fun deleteQuestion(position: Int, question: AllQuestionResponse?) {
        showLoading()
        val webAPIManager = WebAPIManager.newInstance()
        webAPIManager.deleteQuestion(question!!.id.toString(), object : RemoteCallback<JsonObject>() {
            override fun onSuccess(result: JsonObject?) {
                hideLoading()
                adapter.removeItem(position)
            }

            override fun onEmptyResponse() {
                hideLoading()
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
            }

            override fun onInternetFailed() {
                hideLoading()
                showNoInternetMessage()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
                logoutAndRedirect()
            }

        })
    }

    companion object {
        /**
         * Returns a new fragment with no arguments, so its state comes only from onViewCreated and
         * the requests it makes.
         */
        fun newInstance(): FeedListFragment {
            return FeedListFragment()
        }
    }
}
