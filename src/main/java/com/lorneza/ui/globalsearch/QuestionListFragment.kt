package com.lorneza.ui.globalsearch

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorneza.R
import com.lorneza.adapter.FilterRecyclerView
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.GlobalSearchRequest
import com.lorneza.retrofit.response.globleSearchResponse.GlobalSearchResponse
import com.lorneza.retrofit.response.globleSearchResponse.Question
import com.lorneza.ui.BaseFragment
import com.lorneza.ui.feed.QuestionDetailActivity
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.util.hideLoading
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast

/**
 * Search results tab for questions. Results arrive in pages of 10 and are appended as the list
 * nears its end.
 */
class QuestionListFragment : BaseFragment() {
    companion object {
        fun newInstance(): QuestionListFragment {
            return QuestionListFragment()
        }
    }

    // Properties
    private lateinit var questionAdapter: QuestionAdapter
    /**
     * True while a next-page request is in flight, so scroll events cannot start a duplicate. Every
     * answer to the request clears it.
     */
    var loading = false
    /**
     * Set when a next-page request fails: only the user's next scroll, not the layout that removing
     * the loading row causes, asks for that page again.
     */
    var pageFailed = false
    /**
     * Next page to request. It stays 1 until a first full page arrives, goes up by one after each
     * full page of 10, and becomes -1 after a shorter page.
     */
    var page = 1
    var searchText = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_global_search_questions, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView(view)
    }


    private fun initRecyclerView(view: View) {
        // Cleared here so the first search() with any non-empty text is treated as a new query and
        // resets page and items.
        searchText = ""

        questionAdapter = QuestionAdapter(object : ItemClickListener<Question> {
            override fun onIndexChanged(newIndex: Int) {
            }

            override fun onItemClick(view: View, position: Int, data: Question?) {
                var intent: Intent
                // A tap on the interest chips opens that interest's question list. Any other tap
                // opens the question detail, which needs a non-null item.
                if (view.getId() == R.id.chipGroupInterest) {
                    intent = InterestWiseQuestionListActivity.createIntent(requireContext(),data?.selectedInterestId)
                } else {
                    intent = QuestionDetailActivity.createIntent(requireActivity(), data!!.id.toString())
                }
                startActivity(intent)
            }
        })
        var layoutManager = LinearLayoutManager(getContext())
        // Called from onViewCreated, so getView() is already set here.
        val rvQuestion = getView()!!.findViewById<FilterRecyclerView>(R.id.rvQuestion)
        rvQuestion.setLayoutManager(layoutManager)

        rvQuestion.addItemDecoration(
            DividerItemDecoration(
                getContext(),
                DividerItemDecoration.VERTICAL
            )
        )

        rvQuestion.adapter = questionAdapter

        rvQuestion.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = layoutManager.getItemCount()
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                Log.v(
                    "FeedListFragment",
                    "onScrolledonScrolled: totalItemCount : $totalItemCount, lastVisibleItem $lastVisibleItem"
                )
                // Fires when the last visible row is within 3 of the end. For example, with 10
                // items and row 7 visible, 10 <= 7 + 3 loads more. Requiring page > 1 means a full
                // page has already arrived; 1 and -1 both block. After a failed page, a layout
                // pass (dy 0) does not ask again.
                if (!loading && totalItemCount <= lastVisibleItem + 3 && (dy != 0 || !pageFailed)) {
                    if (page > 1) {
                        Log.v("FeedListFragment", "onScrolled : loading")
                        // The placeholder row goes in before the request, and handleSearchResponse
                        // removes it.
                        questionAdapter.addLoadingItem()
                        if (questionAdapter != null) {
                            questionAdapter.notifyDataSetChanged()
                        }
                        // Set before search() so later scroll callbacks are ignored until the
                        // response arrives.
                        loading = true
                        pageFailed = false
                        search(searchText)
                    }
                }
            }
        })
    }

    private fun checkEmptyState() {
        if (questionAdapter.itemList.size == 0) {
            // No view once the user has left the screen: the text is then not shown.
            val tvNoData = getView()?.findViewById<AppCompatTextView>(R.id.tvNoData)
            tvNoData?.setText(getString(R.string.no_search_question_found))
            tvNoData?.setVisibility(View.VISIBLE)
            questionAdapter.clearItems()
        }
    }

    /**
     * New text starts over from page 1 with an empty list. Repeating the current text fetches the
     * next page and appends to the list, until its last page has come.
     */
    fun search(text: String) {
        if (text != searchText) {
            page = 1;
            questionAdapter.clearItems()
            showLoading()
        } else if (page == -1) {
            return
        }
        searchText = text
        var request = GlobalSearchRequest()
        request.searchText = searchText
        request.searchType = "2"


        WebAPIManager.newInstance().getSearchData(page, request,
            object : RemoteCallback<GlobalSearchResponse>() {
                open fun handleSearchResponse(data: GlobalSearchResponse?) {
                    // An answer for an earlier query, left pending when the text changed, is
                    // dropped: the new query's own answer fills the list.
                    if (text != searchText) return
                    hideLoading()
                    questionAdapter.removeLoadingItem()
                    loading = false
                    pageFailed = false
                    // A null or empty list leaves page and items unchanged. The empty check below
                    // then decides whether the no-data text shows.
                    if (data != null && data.question != null && data.question.size > 0) {
                        questionAdapter.setHighlightText(text)

                        questionAdapter.addItems(data.question as ArrayList<Question?>)
                        val tvNoData = getView()?.findViewById<AppCompatTextView>(R.id.tvNoData)
                        tvNoData?.setVisibility(View.GONE)
                        // A full page of 10 means more may follow; -1 stops further loading
                        if (data.question.size == 10) page++ else page = -1
                    }
                    // Runs on every response but only acts when the adapter holds no items.
                    checkEmptyState()
                }

                override fun onEmptyResponse() {
                    hideLoading()
                    questionAdapter.removeLoadingItem()
                    loading = false
                    // An empty answer ends paging, as an empty page does.
                    page = -1
                    showToast(R.string.no_data_available)
                }

                override fun onFailed(throwable: Throwable) {
                    hideLoading()
                    questionAdapter.removeLoadingItem()
                    loading = false
                    pageFailed = true
                    showToast(throwable.message!!)
                }

                override fun onInternetFailed() {
                    hideLoading()
                    questionAdapter.removeLoadingItem()
                    loading = false
                    pageFailed = true
                    showNoInternetMessage()
                }

                override fun onSuccess(data: GlobalSearchResponse?) {
                    // A null body is handled as no results.
                    handleSearchResponse(data)
                }

                override fun onUnauthorized(throwable: Throwable) {
                    hideLoading()
                    showToast(throwable.message!!)
                    logoutAndRedirect()
                }
            })
    }


    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        // isResumed means onViewCreated has run, so the adapter and the RecyclerView exist.
        if (visible && isResumed) {
            // Reload the unfiltered results whenever the tab becomes visible
            if (questionAdapter != null) {
                questionAdapter.clearItems()
                questionAdapter.setHighlightText("")
            }
            page = 1
            showLoading()
            // Cleared after the manual reset above, so search("") sees unchanged text and does not
            // repeat the reset.
            searchText = ""
            search(searchText)
        }
    }
}
