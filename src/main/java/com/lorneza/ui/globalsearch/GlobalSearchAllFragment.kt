/*
 * Shows combined search results as a question list and a user list, both filled from one remote
 * search call. Once the view exists the adapters and lists are built; whenever the fragment
 * becomes visible while resumed it clears the questions, shows loading and searches with empty
 * text. performSearch sends the request and, on success, refills both adapters, highlights the
 * searched text and toggles the no-data labels, while every other outcome hides loading and shows
 * a message. The two view-all rows pass 1 for questions or 2 for users to a listener registered
 * through setOnViewAllClickListener.
 */
package com.lorneza.ui.globalsearch

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorneza.R
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.GlobalSearchRequest
import com.lorneza.retrofit.response.globleSearchResponse.GlobalSearchResponse
import com.lorneza.retrofit.response.globleSearchResponse.Question
import com.lorneza.retrofit.response.globleSearchResponse.User
import com.lorneza.ui.BaseFragment
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.hideLoading
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast
import kotlinx.android.synthetic.main.fragment_global_search_all.*

class GlobalSearchAllFragment : BaseFragment(), View.OnClickListener {

    // Both adapters are assigned in setupRecyclerViews, so setUserVisibleHint and performSearch
    // must not touch them before onViewCreated has run.
    private lateinit var adapterQuestion: QuestionAdapter
    private lateinit var adapterUser: UserAdapter
    // Stays null until setOnViewAllClickListener is called, and onClick then ignores view-all
    // taps.
    private var viewAllListener: OnViewAllClickListener? = null

    // The type argument is 1 for the question list and 2 for the user list, as sent by onClick.
    interface OnViewAllClickListener {
        fun onViewAllClick(type: Int)
    }

    companion object {
        fun newInstance(): GlobalSearchAllFragment {
            return GlobalSearchAllFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_global_search_all, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViews(view)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The visibility hint can arrive before the view is created; requiring isResumed keeps
        // this from reaching the lateinit adapter too early.
        if (isVisibleToUser && isResumed) {
            // Only the question list is cleared here; the user list keeps its rows until a
            // successful response clears it.
            adapterQuestion.clearItems()
            showLoading()
            // Empty text is searched each time the fragment becomes visible, so earlier results
            // are replaced.
            performSearch("")
        }
    }

    private fun setupRecyclerViews(view: View) {
        adapterQuestion = QuestionAdapter(object : ItemClickListener<Question> {
            override fun onIndexChanged(position: Int) {
            }

            override fun onItemClick(view: View, position: Int, question: Question?) {
                // A tap on the interest chip group opens that interest's question list; a tap
                // anywhere else opens the question detail and needs a non-null question.
                if (view.id == R.id.chipGroupInterest) {
                    startActivity(InterestWiseQuestionListActivity.createIntent(requireContext(), question?.selectedInterestId))
                } else {

                    startActivity(QuestionDetailActivity.createIntent(requireActivity(), question!!.id.toString()))
                }
            }
        })


        adapterUser = UserAdapter(object : ItemClickListener<User> {
            override fun onIndexChanged(position: Int) {
            }

            override fun onItemClick(view: View, position: Int, user: User?) {
                // Same split as for questions: the chip group opens the interest list, any other
                // view opens the other user's profile.
                if (view.id == R.id.chipGroup) {
                    startActivity(InterestWiseQuestionListActivity.createIntent(requireContext(), user?.selectedInterestId))
                } else {
                    ProfileQuestionActivity.start(context!!, "PROFILE_TYPE_OTHER", user!!.userId.toString())

                }
            }
        })

        // Vertical scrolling is turned off for this list, and the same is done for the user list
        // below.
        rvQuestion.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        rvQuestion.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        rvQuestion.adapter = adapterQuestion

        rvUser.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        rvUser.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        rvUser.adapter = adapterUser
        llViewAllUser.setOnClickListener(this)
        llViewAllQuestion.setOnClickListener(this)
    }

    fun setOnViewAllClickListener(listener: OnViewAllClickListener) {
        viewAllListener = listener
    }

    // With an empty text, as sent from setUserVisibleHint, the request still goes out, and the
    // highlight is set to that empty text.
    fun performSearch(searchText: String) {
        Log.v("SearchAllFragment", "onSearchClick - " + searchText)
        var globalSearchRequest = GlobalSearchRequest()
        globalSearchRequest.searchText = searchText
        globalSearchRequest.searchType = "1"

        WebAPIManager.newInstance().getSearchData(1, globalSearchRequest, object : RemoteCallback<GlobalSearchResponse>() {
            override fun onSuccess(response: GlobalSearchResponse?) {
                hideLoading()

                // Both lists are cleared before the null check, so a null body still empties them.
                adapterQuestion.clearItems()
                adapterUser.clearItems()

                // With a null body the lists stay empty and the no-data labels keep their previous
                // visibility. Once the user has left the screen there are no labels to set.
                response ?: return

                // A null or empty list shows the no-data label instead, and the highlight text is
                // only updated when there are rows.
                if (response.question != null && response.question!!.isNotEmpty()) {
                    adapterQuestion.setHighlightText(searchText)
                    adapterQuestion.addItems(response.question as ArrayList<Question?>)
                    // Safe calls skip the label update when the synthetic view lookup returns
                    // null.
                    tvNoDataQuestion?.visibility = View.GONE
                } else {
                    tvNoDataQuestion?.visibility = View.VISIBLE
                }

                if (response.user != null && response.user!!.isNotEmpty()) {
                    adapterUser.setHighlightText(searchText)
                    adapterUser.addItems(response.user as ArrayList<User?>)
                    tvNoDataUser?.visibility = View.GONE
                } else {
                    tvNoDataUser?.visibility = View.VISIBLE
                }


            }

            // Nothing is cleared here, so user rows from an earlier search stay on screen.
            override fun onEmptyResponse() {
                hideLoading()
                showToast(R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                hideLoading()
                showToast(throwable.message!!)
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideLoading()
                // The message is shown first, then logoutAndRedirect runs.
                showToast(throwable.message!!)
                logoutAndRedirect()
            }

            override fun onInternetFailed() {
                hideLoading()
                showNoInternetMessage()
            }
        })
    }

    override fun onClick(v: View?) {
        // A null view matches neither branch, so the click is ignored.
        when (v?.id) {
            R.id.llViewAllQuestion -> {
                // With no listener registered the tap returns without reporting a type.
                viewAllListener ?: return
                viewAllListener!!.onViewAllClick(1)
            }

            R.id.llViewAllUser -> {
                viewAllListener ?: return
                viewAllListener!!.onViewAllClick(2)
            }
        }
    }
}
