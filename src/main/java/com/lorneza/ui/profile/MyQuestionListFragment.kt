/*
 * Shows a paged list of a profile's questions and handles the actions a user can take on each one.
 * newFragment packs the profile type, user id and profile into the arguments, and onCreate reads
 * them back. setupViews then builds the adapter and a scroll listener and requests page 1.
 * loadQuestions appends each page and then either advances pageNo or sets it to -1 to end paging,
 * while the loading and pageFailed flags gate the requests that scrolling starts. A click on a
 * question can open an edit confirmation, the question detail, its interest list, a delete
 * confirmation or the abuse-reason flow (fetchReasons, then showReasonSheet, then showReasonDialog
 * or submitAbuse). Those actions act on the question and position that onItemClick last stored.
 */
package com.lorneza.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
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
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.retrofit.response.ReasonResponse
import com.lorneza.ui.BaseFragment
import com.lorneza.ui.askquestion.AskQuestionActivity
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogCallback
import com.lorneza.util.dismissConfirmationDialog
import com.lorneza.util.hideLoading
import com.lorneza.util.showConfirmationDialog
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast
import com.lorneza.util2.PreferenceHelper
import retrofit2.Call

/**
 * Passes itself to AdapterQuestionMade as the item click listener, so every click on a row's views
 * arrives in onItemClick.
 */
class MyQuestionListFragment : BaseFragment(), ItemClickListener<AllQuestionResponse> {

    /**
     * Both are read from the arguments; loadQuestions overwrites userId with the stored profile's
     * id whenever profileType is "PROFILE_TYPE_MY".
     */
    private var profileType: String? = null
    private var userId: String? = null


    companion object {
        /**
         * The keys written here are the ones onCreate reads back, so a change to one must be
         * matched in the other; profile may be null.
         */
        fun newFragment(profileType: String, userId: String, profile: ProfileResponse?): MyQuestionListFragment {
            val fragment = MyQuestionListFragment()

            val bundle = Bundle()
            bundle.putString("PROFILE_TYPE", profileType)
            bundle.putString("USER_ID", userId)
            bundle.putParcelable("USER_OBJECT", profile)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Assigned only in setupViews, so it must not be read before onViewCreated has run.
     */
    private lateinit var adapter: AdapterQuestionMade

    private var questionsCall: Call<List<AllQuestionResponse>>? = null

    /**
     * True while a next-page request started by scrolling is in flight, so the scroll listener
     * does not fire it again. Every answer but an unauthorized one clears it.
     */
    var loading = false

    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that removing
     * the loading row causes, asks for that page again.
     */
    var pageFailed = false

    /**
     * Set by onItemClick; submitAbuse sends this question's id and, on success, writes the
     * question back into the adapter at selectedPosition.
     */
    var selectedQuestion: AllQuestionResponse? = null
    var selectedPosition = 0
    private var profile: ProfileResponse? = null
    /**
     * The 1-based page that loadQuestions asks for next; -1 means the last page has arrived and no
     * more requests are made.
     */
    var pageNo = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            profileType = it.getString("PROFILE_TYPE")
            userId = it.getString("USER_ID")
            profile = it.getParcelable("USER_OBJECT")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question_made, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the question request held here, if any, once the fragment is destroyed.
        questionsCall?.cancel()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Both playback calls run whenever the fragment pauses, so nothing keeps playing in the
        // background.
        adapter.stopPlayback()
        adapter.pausePlayback()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isResumed stays false until the fragment is resumed, so a visibility hint that arrives
        // before then skips this reload.
        if (isVisibleToUser && isResumed) {
            if (adapter != null) {
                adapter.clearItems()
            }
            // Resetting to 1 also reopens paging after an earlier response set pageNo to -1.
            pageNo = 1
            showLoading()
            loadQuestions()

        }
    }

    private fun setupViews(view: View) {
        val context = requireContext()
        // profileType!! throws if the arguments lacked PROFILE_TYPE; newFragment always sets it.
        adapter = AdapterQuestionMade(context, this, profileType!!, childFragmentManager)

        val layoutManager = LinearLayoutManager(context)
        view.findViewById<FilterRecyclerView>(R.id.rvQuestionsMade).layoutManager = layoutManager
        view.findViewById<FilterRecyclerView>(R.id.rvQuestionsMade).adapter = adapter
        view.findViewById<FilterRecyclerView>(R.id.rvQuestionsMade).apply {
            // One listener drives two jobs: choosing the item to auto-play when scrolling stops
            // and requesting the next page as the end of the list nears.
            val scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val lastVisible = layoutManager.findLastVisibleItemPosition()
                        val firstVisible = layoutManager.findFirstVisibleItemPosition()
                        // The first fully visible item is played. If no item is fully visible but
                        // a single item fills the screen, that item plays. For example, with items
                        // 3 and 4 each partly shown, the listener returns and nothing plays.
                        val playPosition = if (layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                            layoutManager.findFirstCompletelyVisibleItemPosition()
                        } else if (firstVisible == lastVisible) {
                            firstVisible
                        } else {
                            return
                        }

                        this@MyQuestionListFragment.adapter.autoPlayAt(recyclerView, playPosition)
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val totalItemCount = layoutManager.itemCount

                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    // Playback stops as soon as the playing item is no longer the first visible
                    // one.
                    if (this@MyQuestionListFragment.adapter.playingPosition != layoutManager.findFirstVisibleItemPosition()) {
                        this@MyQuestionListFragment.adapter.stopPlayback()
                    }

                    // Load the next page once the end of the list is within three items. A layout
                    // pass reports dy 0, so after a failed page only a real scroll asks again.
                    if (!loading && (totalItemCount <= (lastVisibleItem + 3)) && (dy != 0 || !pageFailed)) {
                        // Pages after the first are the only ones that scrolling loads, since page
                        // 1 comes from setupViews or setUserVisibleHint; a pageNo of -1 also fails
                        // this test, so nothing is requested after the last page.
                        if (pageNo > 1) {
                            Log.v("MyQuestionListFragment", "onScrolled : loading")
                            // The loading row goes in before the request, and every answer except
                            // an unauthorized one removes it again.
                            this@MyQuestionListFragment.adapter.addLoadingItem()
                            if (this@MyQuestionListFragment.adapter != null) {
                                this@MyQuestionListFragment.adapter.notifyDataSetChanged()
                            }
                            loading = true
                            pageFailed = false
                            loadQuestions()
                        }
                    }
                }
            }

            addOnScrollListener(scrollListener)
        }
        // Starts from the first page each time the view is built.
        pageNo = 1
        showLoading()
        loadQuestions()
    }

    private fun showEditConfirmation(pos: Int, question: AllQuestionResponse?) {
        // Confirming starts AskQuestionActivity in edit mode for the clicked question.
        showConfirmationDialog(requireContext(), getString(R.string.want_to_edit_info), getString(R.string.yes), getString(R.string.no), object : DialogCallback {
            override fun onPositiveClick() {
                dismissConfirmationDialog()
                startActivity(question?.let {
                    AskQuestionActivity.createEditIntent(requireContext(), it)
                })
            }

            override fun onNegativeClick() {
                dismissConfirmationDialog()
            }
        })
    }

    /**
     * Opens a dialog that cannot be cancelled, where the user types a reason for the "Other"
     * choice. OK submits only non-blank trimmed text, storing it in the reason before calling
     * submitAbuse, and Cancel simply closes the dialog.
     */
    private  fun showReasonDialog(reason: ReasonResponse, isAbuse: Boolean) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)
        val btnCancel: AppCompatTextView = dialog.findViewById<View>(R.id.btnCancel) as AppCompatTextView
        val btnOk: AppCompatTextView = dialog.findViewById<View>(R.id.btnOk) as AppCompatTextView
        val reasonInput: AppCompatEditText = dialog.findViewById<View>(R.id.etReason) as AppCompatEditText


        btnCancel.setOnClickListener(DismissClickListener(dialog))

        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!TextUtils.isEmpty(reasonInput.text.toString().trim())) {
                    reason.reason = reasonInput.text.toString().trim()
                    submitAbuse(reason, isAbuse)
                    dialog.dismiss()
                }
                else run {
                    showToast(getString(R.string.please_enter_reason))
                }
            }
        })
        // A fresh LayoutParams replaces the window attributes, making the dialog full width and
        // only as tall as its content.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = layoutParams
        dialog.show()
    }


    /**
     * Deletes the question on the server; on success the row at pos, the position captured when it
     * was clicked, is removed from the adapter.
     */
    private fun deleteQuestion(pos: Int, question: AllQuestionResponse) {
        showLoading()

        WebAPIManager.newInstance().deleteQuestion(question.id.toString(), object : RemoteCallback<JsonObject>() {
            override fun onSuccess(response: JsonObject?) {
                handleSuccess(response)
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

            override fun onEmptyResponse() {
                hideLoading()
            }

            private fun handleSuccess(response: JsonObject?) {
                hideLoading()
                adapter.removeItem(pos)
            }
        })
    }



    /**
     * Reports selectedQuestion with the chosen reason's id and text. On success it marks the
     * question as abused, writes it back at selectedPosition and refreshes the whole list.
     */
    private fun submitAbuse(reason: ReasonResponse, isAbuse: Boolean) {
        showLoading()
        WebAPIManager.newInstance().setQuestionAbuse(selectedQuestion?.id.toString(), reason.id.toString(), reason.reason.toString(), object : RemoteCallback<GeneralResponse>() {
            override fun onSuccess(response: GeneralResponse?) {
                handleResponse(response)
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

            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            private fun handleResponse(response: GeneralResponse?) {
                hideLoading()
                showToast(response?.message.toString())

                selectedQuestion?.abuse = true
                adapter.itemList[selectedPosition] = selectedQuestion
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Fetches the server's reason list and hands it, with isAbuse, to showReasonSheet; every
     * failure path only hides the loader and shows a message.
     */
    private fun fetchReasons(isAbuse: Boolean) {
        showLoading()
        WebAPIManager.newInstance().getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(reasons: List<ReasonResponse>?) {
                handleSuccess(reasons)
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

            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            private fun handleSuccess(reasons: List<ReasonResponse>?) {
                hideLoading()
                showReasonSheet(isAbuse,reasons)
            }
        })
    }

    /**
     * Requests page pageNo for userId. Each answer clears the loading row and flags, except an
     * unauthorized one, and a successful page is appended and moves pageNo on.
     */
    private fun loadQuestions() {

        // -1 marks the end of the list, so no request is sent.
        if (pageNo == -1) {
            return
        }

        if (profileType.equals("PROFILE_TYPE_MY")) {
            // On the user's own profile the id comes from the stored profile on every call, and
            // the !! throws if none is stored.
            userId = PreferenceHelper.getInstance().profile!!.id.toString()
        }

        Log.v("MyQuestionListFragment", "getQuestions - pageNo :" + pageNo)
        WebAPIManager.newInstance().getQuestionList(userId!!, pageNo, object : RemoteCallback<List<AllQuestionResponse>>() {
            override fun onSuccess(questions: List<AllQuestionResponse>?) {
                handleSuccess(questions)
            }

            // pageNo stays the same here, so the retry that the next real scroll triggers asks for
            // the same page.
            override fun onFailed(throwable: Throwable) {
                hideLoading()
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                showToast(throwable.message!!)
                updateEmptyView()
            }

            override fun onInternetFailed() {
                hideLoading()
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                showNoInternetMessage()
                updateEmptyView()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message!!)
                updateEmptyView()
                logoutAndRedirect()
            }

            // An empty response is handled like a failure: pageFailed is set and pageNo is kept.
            override fun onEmptyResponse() {
                hideLoading()
                adapter.removeLoadingItem()
                loading = false
                pageFailed = true
                showToast(R.string.no_data_available)
                updateEmptyView()
            }

            // questions!! throws if the success callback delivers null.
            private fun handleSuccess(questions: List<AllQuestionResponse>?) {
                adapter.removeLoadingItem()
                loading = false
                pageFailed = false
                if (questions!!.isNotEmpty()) {
                    adapter.addItems(questions as ArrayList<AllQuestionResponse>)
                    if (pageNo == 1) {
                        // Auto-play of the first item is requested 500 ms after page 1 arrives; if
                        // the view is gone by then, the posted block returns without playing.
                        Handler().postDelayed({
                            adapter.autoPlayAt(view?.findViewById<FilterRecyclerView>(R.id.rvQuestionsMade) ?: return@postDelayed, 0)
                        }, 500)
                    }
                    // A full page of 10 means there may be more to load
                    if (questions.size == 10) {
                        pageNo++
                    } else {
                        // A short page, say 4 items, is the last one. -1 then stops both
                        // loadQuestions and the scroll test on pageNo > 1.
                        pageNo = -1
                    }
                } else {
                    // An empty page also ends paging.
                    pageNo = -1
                }
                updateEmptyView()
                hideLoading()
            }
        })
    }

    private fun updateEmptyView() {
        // The empty message shows only while no items are loaded. It names "You" on the user's
        // own profile and the profile's first and last name otherwise. A view left before the
        // answer has no message to set.
        if (view == null) return
        if (adapter.itemList.size == 0) {
            view!!.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE

            if (profileType.equals("PROFILE_TYPE_MY")) {
                view!!.findViewById<AppCompatTextView>(R.id.tvNoData).text = getString(R.string.no_question_yet_message_you, "You")
            } else {
                view!!.findViewById<AppCompatTextView>(R.id.tvNoData).text = getString(R.string.no_question_yet_message_other, "${profile?.firstName} ${profile?.lastName}")
            }
        } else {
            view!!.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        }
    }

    /**
     * Stores the clicked question and position for the later abuse or edit steps. It stops
     * playback and then acts on the id of the clicked view; item!! throws if the adapter passes
     * null.
     */
    override fun onItemClick(view: View, position: Int, item: AllQuestionResponse?) {
        selectedQuestion = item!!
        selectedPosition = position
        if (adapter != null) {
            adapter.stopPlayback()
            adapter.pausePlayback()
        }
        when (view.id) {
            R.id.ivEdit -> showEditConfirmation(position, item)

            R.id.llAnswer -> startActivity(QuestionDetailActivity.createIntent(requireActivity(), item.id.toString()))

            R.id.chipGroupInterest -> startActivity(InterestWiseQuestionListActivity.createIntent(requireContext(), item.selectedInterestId))

            // The info icon starts the abuse-report flow by loading the reasons first.
            R.id.ivInfo -> fetchReasons(true)

            // Deletion runs only after the user confirms, and it uses the position from this
            // click.
            R.id.ivDelete -> showConfirmationDialog(requireContext(), getString(R.string.delete_question_message), getString(R.string.yes), getString(R.string.no), object : DialogCallback {
                override fun onPositiveClick() {
                    dismissConfirmationDialog()
                    deleteQuestion(position, item)
                }

                override fun onNegativeClick() {
                    dismissConfirmationDialog()
                }
            })
        }
    }

    /**
     * Required by ItemClickListener; index changes need no handling here.
     */
    override fun onIndexChanged(selectedIndex: Int) {

    }

    /**
     * Copies the server reasons, or starts empty when there are none, and appends an "Other" entry
     * with id 0. Choosing id 0 opens the free-text dialog, and any other reason is submitted at
     * once.
     */
    fun showReasonSheet(isAbuse: Boolean, data: List<ReasonResponse>?) {
        var list = data?.toMutableList() ?: mutableListOf()
        list.add(ReasonResponse().apply {
            id = 0
            reason = getString(R.string.other)
        })


        val optionPickerSheet: SingleChoiceBottomSheet<ReasonResponse> = SingleChoiceBottomSheet.Builder<ReasonResponse>(object : OnItemClickListener<ReasonResponse> {
            override fun onItemSelected(index: Int, selectedItem: ReasonResponse) {
                if (selectedItem.id == 0) {
                    showReasonDialog(selectedItem,isAbuse)
                } else {
                    submitAbuse(selectedItem, isAbuse)
                }
            }
        }).setItems(ArrayList(list)).setTitle(getString(R.string.select_reason)).setFieldName("reason").build()
        optionPickerSheet.show(childFragmentManager, optionPickerSheet.tag)
    }
}
