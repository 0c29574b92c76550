/*
 * Shows a paged list of the questions one user has answered, drives the adapter's media playback
 * as the list scrolls, and lets the viewer report a question with a reason. Arguments from
 * newInstance are read in onCreate, and onViewCreated builds the list and its scroll listener.
 * Once the fragment is both visible and resumed, setUserVisibleHint clears the list and loads page
 * 1; the scroll listener then loads each later page through loadAnsweredQuestions, whose callbacks
 * keep page, loading and pageFailed in step. A report starts from onItemClick, which stores the
 * chosen question and position, then runs through loadReasons and showReasonSheet, and optionally
 * showReasonDialog, before sendAbuseReport.
 */
package com.lorneza.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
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
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.util.hideLoading
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast
import com.lorneza.util2.PreferenceHelper
import retrofit2.Call

class QuestionsAnsweredFragment : BaseFragment(), ItemClickListener<AllQuestionResponse>{

    companion object {
        /**
         * Packs the three values under the keys onCreate reads back. The profile may be null; it
         * is only used for the name in the empty-list message of another user's profile.
         */
        fun newInstance(profileType : String,userId : String,profile : ProfileResponse?) : QuestionsAnsweredFragment{
            val fragment = QuestionsAnsweredFragment()
            val bundle = Bundle()
            bundle.putString("PROFILE_TYPE", profileType)
            bundle.putString("USER_ID", userId)
            bundle.putParcelable("USER_OBJECT", profile)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Created in setupRecyclerView from onViewCreated, so any code that touches it before the view
     * exists throws.
     */
    private lateinit var adapterQuestionAnswered: AnsweredQuestionAdapter
    private var profileType: String? = null
    /**
     * Replaced from the arguments in onCreate; for the own profile, each load overwrites it with
     * the stored profile id.
     */
    private var userId: String? = "0"
    /**
     * Holds only the latest page request, which onDestroy cancels.
     */
    private var questionsCall: Call<List<AllQuestionResponse>>? = null
    var loading = false
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that removing
     * the loading row causes, asks for that page again.
     */
    var pageFailed = false
    // -1 once the last page has been loaded
    var page = 1
    /**
     * Set by onItemClick and read later by sendAbuseReport, so a report always applies to the last
     * clicked item and its list position.
     */
    var selectedQuestion : AllQuestionResponse? = null
        private set

    var selectedPosition = 0
        private set

    /**
     * Needs the PROFILE_TYPE argument and an attached context, because both are force-unwrapped
     * when the adapter is built.
     */
    private fun setupRecyclerView(view: View) {
        adapterQuestionAnswered = AnsweredQuestionAdapter(context!!, this, profileType!!,childFragmentManager)
        val layoutManager = LinearLayoutManager(context)

        requireView().findViewById<FilterRecyclerView>(R.id.rvQuestionsAnswered)
            .apply {
                this.layoutManager = layoutManager
                adapter = adapterQuestionAnswered
            }

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // If the scrolling has settled down,
                // Play the first visible video.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    val lastVisiblePos = layoutManager.findLastVisibleItemPosition()
                    // Choosing the item to play: with items 4 and 5 on screen and neither fully
                    // shown, the listener returns without playing; with only item 4 partly shown,
                    // item 4 plays.
                    var playPosition = layoutManager.findFirstVisibleItemPosition()

                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                        playPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                    } else if (playPosition != lastVisiblePos) {
                        // no item is fully visible and more than one is partly visible
                        return
                    }

                    adapterQuestionAnswered.onPageSettled(recyclerView, playPosition)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Any scroll that leaves the played item away from the top of the list stops its
                // playback.
                if (adapterQuestionAnswered.lastPlayedPosition != layoutManager.findFirstVisibleItemPosition()) {
                    adapterQuestionAnswered.stopCurrentPlaying()
                }

                // The loading flag is set before the request and cleared when its answer arrives.
                // This stops repeated scroll events from sending the same page twice.
                if (!loading) {
                    // Loads when the last visible row is within three of the end: with 20 items
                    // and row 17 visible, 20 <= 17 + 3 holds.
                    if ((totalItemCount <= (lastVisibleItem + 3))) {
                        // Page 1 is requested only from setUserVisibleHint. Scrolling fetches only
                        // the pages after it, and a page of -1 fails this check, so it also stops
                        // paging at the end. A layout pass reports dy 0, so after a failed page
                        // only a real scroll asks again.
                        if (page > 1 && (dy != 0 || !pageFailed)) {
                            Log.v("QuestionsAnswered", "onScrolled : loading")
                            // The loading row is added before the request; every failure callback
                            // removes it again except onUnauthorized.
                            adapterQuestionAnswered.addLoadingItem()
                            adapterQuestionAnswered.notifyDataSetChanged()
                            loading = true
                            pageFailed = false
                            loadAnsweredQuestions()
                        }
                    }
                }
            }
        }

        requireView().findViewById<FilterRecyclerView>(R.id.rvQuestionsAnswered)
            .addOnScrollListener(scrollListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the fields keep their defaults, and setupRecyclerView then fails on
        // the null profile type.
        arguments?.run {
            profileType = getString("PROFILE_TYPE")
            userId = getString("USER_ID")
            profile = getParcelable<ProfileResponse>("USER_OBJECT")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question_answered, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the latest page request.
        questionsCall?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Calls stop and then pause on the adapter whenever the fragment leaves the foreground.
        adapterQuestionAnswered.stopCurrentPlaying()
        adapterQuestionAnswered.pauseCurrentPlaying()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The isResumed check keeps this from running before onViewCreated has created the
        // adapter. Each time the page becomes visible again, the list is rebuilt from page 1.
        if (isVisibleToUser && isResumed) {
            adapterQuestionAnswered.resumeCurrentPlaying()
            // Clearing the items and resetting page to 1 also restarts paging after the end was
            // reached (page -1).
            adapterQuestionAnswered.clearItems()
            page = 1
            showLoading()
            loadAnsweredQuestions()
        }
    }

    /**
     * Free-text input for the "other" reason. OK sends only a non-blank trimmed text and closes
     * the dialog; blank text shows a toast and leaves the dialog open.
     */
    private fun showReasonDialog(reasonResponse : ReasonResponse, isFromDialog: Boolean) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_reason)

        val btnCancel = dialog.findViewById<AppCompatTextView>(R.id.btnCancel)
        val btnOk = dialog.findViewById<AppCompatTextView>(R.id.btnOk)
        val etReason = dialog.findViewById<AppCompatEditText>(R.id.etReason)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnOk.setOnClickListener {
            if (etReason.text.toString().trim().isNotEmpty()) {
                // Writes the typed text into the passed reason object, which sendAbuseReport then
                // reads.
                reasonResponse.reason = etReason.text.toString().trim()
                sendAbuseReport(reasonResponse,isFromDialog)
                dialog.dismiss()
            }else
            {
                showToast(getString(R.string.please_enter_reason))
            }
        }

        val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        layoutParams.width = (WindowManager.LayoutParams.MATCH_PARENT)
        layoutParams.height = (WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.attributes = layoutParams

        dialog.show()
    }

    /**
     * Sends the report for the stored selectedQuestion, with the reason id and text passed as
     * strings.
     */
    private fun sendAbuseReport(reason: ReasonResponse, isFromDialog: Boolean) {
        showLoading()
        WebAPIManager.newInstance().setQuestionAbuse(
            "${selectedQuestion?.id}",
            "${reason.id}",
            "${reason.reason}",
            object : RemoteCallback<GeneralResponse>() {
                override fun onSuccess(response: GeneralResponse?) {
                    hideLoading()
                    showToast("${response?.message}")
                    // On success, marks the question as reported and puts it back at
                    // selectedPosition, so the row redraws with its new state.
                    selectedQuestion?.abuse = true
                    adapterQuestionAnswered.itemList[selectedPosition] = selectedQuestion
                    adapterQuestionAnswered.notifyDataSetChanged()
                }

                override fun onEmptyResponse() {
                    hideLoading()
                    showToast(R.string.no_data_available)
                }

                override fun onFailed(throwable: Throwable) {
                    hideLoading()
                    showToast("${throwable.message}")
                }

                override fun onUnauthorized(throwable: Throwable) {
                    hideLoading()
                    showToast("${throwable.message}")
                    // The toast shows first, then the session is ended.
                    logoutAndRedirect()
                }

                override fun onInternetFailed() {
                    hideLoading()
                    showNoInternetMessage()
                }

            })
    }

    /**
     * Fetches the report reasons and hands them to showReasonSheet. Every failure path hides the
     * spinner and shows a message, so no sheet opens.
     */
    private fun loadReasons(isFromDialog: Boolean) {
        showLoading()
        WebAPIManager.newInstance().getReason(object : RemoteCallback<List<ReasonResponse>>() {
            override fun onSuccess(reasons: List<ReasonResponse>?) {
                hideLoading()
                showReasonSheet(isFromDialog, reasons)
            }

            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                showToast("${throwable.message}")
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast("${throwable.message}")
                logoutAndRedirect()
            }

            override fun onInternetFailed() {
                hideLoading()
                showNoInternetMessage()
            }

        })
    }

    /**
     * Requests the current page, or nothing once page is -1. The success callback moves page
     * forward and updates the empty message; each failure except onUnauthorized clears loading and
     * sets pageFailed.
     */
    private fun loadAnsweredQuestions() {
        if (page == -1) return
        if (profileType.equals("PROFILE_TYPE_MY")) {
            // On the own profile the id comes from the stored profile, which must exist because it
            // is force-unwrapped.
            userId = PreferenceHelper.getInstance().profile!!.id.toString()
        }
        questionsCall = WebAPIManager.newInstance().getQuestionAnswered(userId!!, page)
        questionsCall!!.enqueue(object : RemoteCallback<List<AllQuestionResponse>>() {
            override fun onSuccess(questions: List<AllQuestionResponse>?) {
                // Removes the loading row before new items are appended, so the row never sits
                // between two pages.
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = false
                if (questions!!.size > 0) {
                    adapterQuestionAnswered.addItems(questions as ArrayList<AllQuestionResponse>)
                    if (page == 1) {
                        // After the first page only, playback of row 0 starts after 500 ms. The
                        // call returns without playing if the fragment's view is gone by then.
                        Handler().postDelayed({
                            adapterQuestionAnswered.onPageSettled(view?.findViewById(R.id.rvQuestionsAnswered) ?: return@postDelayed,0)
                        },500)
                    }
                    // Pages hold 10 items: if page 2 returns 10, page becomes 3; if it returns 7,
                    // or none, page becomes -1 and loading stops.
                    if (questions.size == 10) {
                        page += 1
                    } else {
                        page = -1
                    }
                } else {
                    page = -1
                }
                updateEmptyState()
                hideLoading()
            }

            // The page number is kept, so the next real scroll asks for the same page again.
            override fun onEmptyResponse() {
                hideLoading()
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = true
                showToast(R.string.no_data_available)
                updateEmptyState()
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = true
                showToast("${throwable.message}")
                updateEmptyState()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                showToast("${throwable.message}")
                updateEmptyState()
                logoutAndRedirect()
            }

            override fun onInternetFailed() {
                hideLoading()
                adapterQuestionAnswered.removeLoadingItem()
                loading = false
                pageFailed = true
                showNoInternetMessage()
                updateEmptyState()
            }
        })
    }

    /**
     * Set from the USER_OBJECT argument and read only for the other user's name in the empty
     * message.
     */
    private var profile : ProfileResponse? = null

    private fun updateEmptyState() {
        // The message shows only while the list is empty. A view left before the answer has no
        // message to set.
        if (view == null) return
        // Example: another user's profile with no answers shows the message with "firstName
        // lastName"; if that profile is null, the text reads "null null".
        if (adapterQuestionAnswered.itemList.size == 0) {
            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
            if (profileType.equals("PROFILE_TYPE_MY")) {
                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).text =
                    getString(R.string.no_answered_yet_message_you, "You")
            }else{
                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).text =
                    getString(R.string.no_answered_yet_message_other, "${profile?.firstName} ${profile?.lastName}")
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        }
    }

    /**
     * Stores the item and position first, because the report path reads them later. The item must
     * be non-null.
     */
    override fun onItemClick(view: View, position: Int, item: AllQuestionResponse?) {
        selectedQuestion = item!!
        selectedPosition = position
        // Playback stops and pauses on every click, whichever view was hit.
        adapterQuestionAnswered.stopCurrentPlaying()
        adapterQuestionAnswered.pauseCurrentPlaying()
        when (view.id) {
            R.id.ivProfilePic, R.id.tvUserName ->{
                val myUserId = PreferenceHelper.getInstance().profile!!.id
                // A click on your own name or picture opens the own-profile mode; any other user
                // opens the other-profile mode.
                val profileType = if(myUserId==item.userId) "PROFILE_TYPE_MY" else "PROFILE_TYPE_OTHER"
                ProfileQuestionActivity.start(context!!,profileType,item.userId.toString())
            }
            R.id.chipGroupInterest -> startActivity(
                InterestWiseQuestionListActivity.createIntent(
                    requireContext(),
                    item.selectedInterestId
                )
            )
            // Opens the report flow; the question it reports is the one stored above.
            R.id.ivInfo -> loadReasons(true)
            R.id.llAnswer -> {
                startActivity(
                    QuestionDetailActivity.createIntent(
                        requireActivity(),
                        item.id.toString()
                    )
                )
            }
        }
    }

    /**
     * Lists the fetched reasons, which may be none, and appends an "other" entry. Picking a listed
     * reason sends the report at once; picking "other" opens the text dialog first.
     */
    fun showReasonSheet(isFromDialog: Boolean, reasons: List<ReasonResponse>?) {
        val reasonList = arrayListOf<ReasonResponse>()
        reasons?.let { reasonList.addAll(it) }
        // The appended entry has id 0, the value the selection handler below checks for.
        reasonList.add(ReasonResponse().apply { id = 0; reason = getString(R.string.other) })
        SingleChoiceBottomSheet.Builder(object : OnItemClickListener<ReasonResponse>{
            override fun onItemSelected(position: Int, selectedItem: ReasonResponse) {
                // Any reason with a non-zero id is sent with its own text. The id-0 "other" entry
                // needs the text typed in the dialog.
                if (selectedItem.id!=0)
                {
                    sendAbuseReport(selectedItem, isFromDialog)
                }
                else{
                    showReasonDialog(selectedItem, isFromDialog)
                }
            }
        }).setItems(reasonList).setTitle(getString(R.string.select_reason)).setFieldName("reason").build()
            .run {
                show(this@QuestionsAnsweredFragment.childFragmentManager, tag)
            }
    }

    override fun onIndexChanged(newIndex: Int) {

    }
}
