/*
 * Shows the user's favourite questions as a list that loads further pages from the server as the
 * user scrolls, and plays media for the item the list settles on. onViewCreated builds the list,
 * resets pageNo to 1 and calls requestFavoritePage. After that, the scroll listener asks for more
 * pages, guarded by loading and pageFailed, which each page callback sets again. Item clicks lead
 * to a profile, an interest list, the question detail or a report flow. The report flow runs from
 * the options menu to loadReasons, then the reason sheet, an optional free-text dialog for the
 * "other" reason, and finally submitReport. selectedQuestion and selectedPosition, set on each
 * click, carry the chosen item through that chain.
 */
package com.lorneza.ui.favorite

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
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
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.hideLoading
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast
import com.lorneza.util2.PreferenceHelper
import retrofit2.Call

class FavoriteFragment : BaseFragment(), ItemClickListener<AllQuestionResponse> {

    /**
     * Created in initRecyclerView, called from onViewCreated; every other method here assumes that
     * has already run.
     */
    lateinit var adapter: FavouriteAdapter
    /**
     * Latest page request, kept so onDestroy can cancel it; each new page request replaces it.
     */
    private var call: Call<List<AllQuestionResponse>>? = null
    /**
     * True while a scroll-triggered page request is in flight, so onScrolled does not queue a
     * second one; any answer to the page sets it back.
     */
    var loading = false
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that removing
     * the loading row causes, asks for that page again.
     */
    var pageFailed = false
    /**
     * Item and list index of the last click; submitReport reads both after a reason has been
     * chosen, to send the report and redraw that row.
     */
    var selectedQuestion: AllQuestionResponse? = null
    var selectedPosition = 0
    val logTag = "FavoriteFragment"
    // Next page to request; -1 once the last page has been loaded
    var pageNo = 1

    private fun initRecyclerView(view: View) {
        val ctx = context
        adapter = FavouriteAdapter(this, ctx, childFragmentManager)
        val layoutManager = LinearLayoutManager(ctx)
        // Views are found through requireView, so this must run once the fragment's view exists,
        // as it does in onViewCreated.
        val recyclerView = requireView().findViewById<FilterRecyclerView>(R.id.rvFavorite)
        val emptyMsgField = requireView().findViewById<AppCompatTextView>(R.id.tvNoData)
        recyclerView.setEmptyMsgHolder(emptyMsgField)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = layoutManager.getItemCount()
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Stops playback once the playing item is no longer the first one visible; for
                // example, playingPosition 2 with first visible 3 stops it.
                if (adapter.playingPosition != layoutManager.findFirstVisibleItemPosition()) {
                    adapter.stopPlaying()
                }

                // Paging starts when the last visible row is within three of the end: with 10
                // items and last visible index 7, 10 <= 10 starts a request.
                val threshold = lastVisibleItem + 3
                // pageNo is above 1 only after a full first page. At 1 (first page pending) or -1
                // (last page seen), scrolling loads nothing. A layout pass reports dy 0, so after
                // a failed page only a real scroll asks again.
                if (!loading && totalItemCount <= threshold && pageNo > 1 && (dy != 0 || !pageFailed)) {
                    Log.v("MyQuestionListFragment", "onScrolled : loading")
                    // The loading row is added before the request so it shows at the end while the
                    // page is fetched; the success and failure callbacks remove it.
                    adapter.addLoadingItem()
                    adapter?.notifyDataSetChanged()
                    loading = true
                    pageFailed = false
                    requestFavoritePage()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When scrolling stops, the first fully visible item plays. If none is fully
                // visible, something plays only when a single item fills the screen (first ==
                // last); otherwise nothing new starts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val totalItemCount = layoutManager.getItemCount()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                        Log.v(
                            logTag,
                            "scrollListener: onScrollStateChanged findLastVisibleItemPosition 2 ${layoutManager.findFirstCompletelyVisibleItemPosition()}"
                        )
                        adapter.playAtPosition(
                            recyclerView,
                            layoutManager.findFirstCompletelyVisibleItemPosition()
                        )
                    } else {
                        if (firstVisibleItem == lastVisibleItem) {
                            adapter.playAtPosition(recyclerView, firstVisibleItem)
                        }
                        Log.v(
                            logTag,
                            "scrollListener: onScrollStateChanged: totalItemCount : $totalItemCount, lastVisibleItem $lastVisibleItem, firstVisibleItem $firstVisibleItem"
                        )
                    }
                }
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
    }

    private fun showOptionsMenu(question: AllQuestionResponse) {
        val options = listOf(getString(R.string.report_as_abuse))
        val adapter = ArrayAdapter<String>(
            context!!,
            R.layout.select_dialog_item, options
        )

        // Any choice in the single-entry menu starts the report flow. The target is taken from
        // selectedQuestion, which onItemClick sets before this runs.
        AlertDialog.Builder(context!!)
            .setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                loadReasons(true)
            }).show()
    }

    /**
     * Free-text dialog for the "other" reason. If OK is pressed with blank or whitespace-only
     * text, it only shows a toast and the dialog stays open. Non-empty trimmed text is stored in
     * reason.reason before submitReport.
     */
    private fun showReasonDialog(reason: ReasonResponse, isAbuse: Boolean) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps don't close it, so only Cancel or a valid OK dismisses it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)

        val btnCancel = dialog.findViewById(R.id.btnCancel) as AppCompatTextView
        val btnOk = dialog.findViewById(R.id.btnOk) as AppCompatTextView
        val etReason = dialog.findViewById(R.id.etReason) as AppCompatEditText

        btnCancel.setOnClickListener(DismissListener(dialog))
        btnOk.setOnClickListener {
            if (!TextUtils.isEmpty(etReason.getText().toString().trim())) {
                reason.reason = etReason.getText().toString().trim()
                submitReport(reason, isAbuse)
                dialog.dismiss()
            } else {
                showToast(getString(R.string.please_enter_reason))
            }
        }

        // New layout params stretch the dialog window to full width and size its height to its
        // content.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.getWindow()!!.attributes = layoutParams
        dialog.show()

    }

    /**
     * Sends the report for selectedQuestion with the reason's id and text. On success the question
     * is marked abused, written back at selectedPosition and the list redrawn so the row shows it.
     */
    private fun submitReport(reason: ReasonResponse, isAbuse: Boolean) {
        showLoading()
        val webAPIManager = WebAPIManager.newInstance()
        webAPIManager.setQuestionAbuse(
            selectedQuestion?.id.toString(),
            reason.id.toString(),
            reason.reason.toString(),
            object : RemoteCallback<GeneralResponse>() {
                override fun onSuccess(response: GeneralResponse?) {
                    hideLoading()
                    showToast(response?.message.toString())
                    selectedQuestion?.abuse = true
                    adapter.itemList[selectedPosition] = selectedQuestion
                    adapter.notifyDataSetChanged()
                }

                override fun onEmptyResponse() {
                    hideLoading()
                    showToast(R.string.no_data_available)
                }

                override fun onUnauthorized(throwable: Throwable) {
                    hideLoading()
                    showToast(throwable.message.toString())
                    logoutAndRedirect()
                }

                override fun onFailed(throwable: Throwable) {
                    hideLoading()
                    showToast(throwable.message.toString())
                }

                override fun onInternetFailed() {
                    hideLoading()
                    showNoInternetMessage()
                }
            })
    }

    /**
     * Fetches the report reasons and passes them to showReasonSheet. An empty answer shows a toast
     * instead of a sheet, and unauthorized logs the user out.
     */
    private fun loadReasons(isAbuse: Boolean) {
        showLoading()
        val webAPIManager = WebAPIManager.newInstance()
        webAPIManager.getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(response: List<ReasonResponse>?) {
                hideLoading()
                showReasonSheet(isAbuse, response)
            }

            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
                logoutAndRedirect()
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
            }

            override fun onInternetFailed() {
                hideLoading()
                showNoInternetMessage()
            }
        })
    }

    /**
     * Fetches the page in pageNo and moves the paging state on. A full page of 10 moves to the
     * next number, while a short or empty page sets -1, which stops all later requests. For
     * example, pages of 10, 10 and 4 items leave pageNo at 2, 3 and then -1.
     */
    private fun requestFavoritePage() {
        if (pageNo == -1) {
            return
        }
        Log.v("FavoriteFragment", "getFavoriteQuestions pageNo - $pageNo")
        call = WebAPIManager.newInstance().getFavoriteQuestion(pageNo)
        call!!.enqueue(object : RemoteCallback<List<AllQuestionResponse>>() {
            override fun onSuccess(response: List<AllQuestionResponse>?) {
                hideLoading()
                // The loading row is removed before new items are appended, so it does not end up
                // between old and new rows.
                adapter.removeLoadingItem()
                loading = false
                pageFailed = false
                if (response!!.size > 0) {
                    adapter.addItems(response as ArrayList<AllQuestionResponse>)
                    // pageNo still holds the page just loaded, so this is true only for the first
                    // page. The top item then plays after 500 ms, once rows are laid out, and the
                    // lookup returns early if the view is gone by then.
                    if (pageNo == 1) {
                        Handler().postDelayed({
                            val recyclerView =
                                view?.findViewById<FilterRecyclerView>(R.id.rvFavorite) ?: return@postDelayed
                            adapter.playAtPosition(recyclerView, 0)
                        }, 500)
                    }
                    if (response.size == 10) {
                        pageNo++
                    } else {
                        pageNo = -1
                    }
                } else {
                    pageNo = -1
                }
                // Run on every success, so an empty first page leaves the no-data text shown.
                updateEmptyView()
            }

            // An empty body is treated like a failure: pageNo stays put and pageFailed makes only
            // the next real scroll ask for the same page again.
            override fun onEmptyResponse() {
                hideLoading()
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                updateEmptyView()
                showToast(R.string.no_data_available)
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message.toString())
                logoutAndRedirect()
            }

            // pageNo is left unchanged, so a retry after a failed request or a lost connection
            // asks for the same page.
            override fun onFailed(throwable: Throwable) {
                hideLoading()
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                showToast(throwable.message.toString())
            }

            override fun onInternetFailed() {
                hideLoading()
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                showNoInternetMessage()
            }
        })
    }

    /**
     * Only shows the no-data text when the list is empty; it never hides it again. A view left
     * before the answer has no text to show.
     */
    private fun updateEmptyView() {
        if (adapter.itemList.isEmpty()) {
            val tvNoData = view?.findViewById<AppCompatTextView>(R.id.tvNoData) ?: return
            tvNoData.visibility = View.VISIBLE
            tvNoData.text = getString(R.string.no_data_available)
            tvNoData.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        }
    }

    /**
     * index is a string resource id, shown as the list's empty message while the list is shown.
     */
    override fun onIndexChanged(index: Int) {
        val recyclerView = view?.findViewById<FilterRecyclerView>(R.id.rvFavorite) ?: return
        recyclerView.showEmptyMessage(
            getString(index)
        )
    }

    /**
     * Stops playback first, then picks an action by the clicked view's id. The avatar or name
     * opens a profile, marked as the user's own when the stored profile id equals the item's
     * userId. The options button opens the report menu, the interest chips open the interest list,
     * and any other view opens the question detail.
     */
    override fun onItemClick(view: View, position: Int, item: AllQuestionResponse?) {
        selectedQuestion = item!!
        selectedPosition = position
        adapter?.stopPlaying()
        when (view.id) {
            R.id.ivProfilePic,
            R.id.tvUserName -> {
                val profile = PreferenceHelper.getInstance().profile!!
                ProfileQuestionActivity.start(
                    context!!,
                    if (profile.id == item.userId)
                        "PROFILE_TYPE_MY"
                    else
                        "PROFILE_TYPE_OTHER",
                    item.userId.toString()
                )
            }
            R.id.ivOptions -> {
                showOptionsMenu(item)
            }
            else -> {
                if (view.id == R.id.chipGroupInterest) {
                    startActivity(
                        InterestWiseQuestionListActivity.createIntent(
                            requireContext(),
                            item.selectedInterestId
                        )
                    )
                } else {
                    startActivity(
                        QuestionDetailActivity.createIntent(
                            requireActivity(),
                            item.id.toString()
                        )
                    )
                }
            }
        }
    }

    /**
     * Adds a local "other" entry with id 0 after the server's reasons; a null list leaves that
     * entry as the only choice.
     */
    fun showReasonSheet(isAbuse: Boolean, list: List<ReasonResponse>?) {
        val items = ArrayList<ReasonResponse>()
        if (list != null) {
            items.addAll(list)
        }
        val reasonResponse = ReasonResponse()
        reasonResponse.id = 0
        reasonResponse.reason = getString(R.string.other)
        items.add(reasonResponse)

        val singleChoiceSheet = SingleChoiceBottomSheet.Builder<ReasonResponse>(object :
            OnItemClickListener<ReasonResponse> {
            override fun onItemSelected(index: Int, selectedItem: ReasonResponse) {
                // Id 0 is the entry built above, which needs the user's own text before sending;
                // any other reason is sent at once.
                if (selectedItem.id == 0) {
                    showReasonDialog(selectedItem, isAbuse)
                } else {
                    submitReport(selectedItem, isAbuse)
                }
            }
        })
            .setItems(items)
            .setTitle(getString(R.string.select_reason))
            .setFieldName("reason")
            .build()

        // The reason sheet is shown through childFragmentManager, so it belongs to this fragment.
        singleChoiceSheet.show(childFragmentManager, singleChoiceSheet.tag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_favorite, container, false)
    }

    /**
     * Cancels the pending page request when the fragment is destroyed. Callbacks that can arrive
     * after the view is gone look views up through view? and return when it is null.
     */
    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Stops any playing item when the fragment leaves the foreground.
        adapter?.stopPlaying()
    }

    /**
     * Each new view resets paging to page 1 and clears the adapter before the first request, so a
     * recreated view loads the list from the start.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView(view)
        pageNo = 1
        showLoading()
        adapter.clearItems()
        requestFavoritePage()
    }

    companion object {

        fun create(): FavoriteFragment {
            return FavoriteFragment()
        }
    }

}
