package com.lorneza.ui.globalsearch

import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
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
import com.lorneza.retrofit.response.globleSearchResponse.User
import com.lorneza.ui.BaseFragment
import com.lorneza.ui.interest.InterestWiseQuestionListActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.hideLoading
import com.lorneza.util.showLoading
import com.lorneza.util.showNoInternetMessage
import com.lorneza.util.showToast
import com.lorneza.util2.PreferenceHelper

/**
 * Search results tab for users. Each response replaces the list, and no scroll listener requests
 * further pages.
 */
class UserListFragment : BaseFragment() {
    companion object {
        fun newInstance(): UserListFragment {
            return UserListFragment()
        }
    }

    // Properties
    private lateinit var userAdapter: UserAdapter
    /**
     * Goes up after a full page of 10 and becomes -1 after a shorter one. It is reset to 1 on
     * every search, as each response replaces the list.
     */
    var page = 1
    /**
     * Compared with the incoming text in search() to tell a new query from a repeat.
     */
    private var searchText = ""
    var loading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_global_search_user, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        userAdapter = UserAdapter(object : ItemClickListener<User> {
            override fun onIndexChanged(newIndex: Int) {

            }

            override fun onItemClick(view: View, position: Int, data: User?) {
                // A tap on the chip group opens the interest's question list. Other taps open the
                // tapped user's profile.
                if (view.getId() == R.id.chipGroup) {
                    startActivity(InterestWiseQuestionListActivity.createIntent(requireContext(), data?.selectedInterestId))
                }
                else {
                    var profile = PreferenceHelper.getInstance().profile
                    // Own profile opens in "my" mode, anyone else's in "other" mode
                    if (profile!!.id == data!!.userId.toInt()) {
                        ProfileQuestionActivity.start(context!!, "PROFILE_TYPE_MY", data.userId.toString())
                    } else {
                        ProfileQuestionActivity.start(context!!, "PROFILE_TYPE_OTHER", data.userId.toString())
                    }
                }
            }
        })

        // Called from onViewCreated, so getView() is already set.
        val rvUser = getView()!!.findViewById<FilterRecyclerView>(R.id.rvUser)
        rvUser.layoutManager = LinearLayoutManager(getContext())
        rvUser.addItemDecoration(
            DividerItemDecoration(
                getContext(), DividerItemDecoration.VERTICAL
            )
        )

        rvUser.adapter = userAdapter
    }

    private fun showNoDataView() {
        if (userAdapter.itemList.size == 0) {
            // No view once the user has left the screen: the text is then not shown.
            val tvNoData = getView()?.findViewById<AppCompatTextView>(R.id.tvNoData)
            tvNoData?.setText(getString(R.string.no_search_user_found))
            tvNoData?.setVisibility(View.VISIBLE)
            userAdapter.clearItems()
        }
    }

    fun search(text: String) {
        Log.v("SearchUserFragment", "onSearchClick" + text)
        // Every search asks for page 1. A changed query also empties the list and shows the loader.
        page = 1
        if (text != searchText) {
            userAdapter.clearItems()
            showLoading()
        }
        searchText = text
        var request = GlobalSearchRequest()
        request.searchText = searchText
        request.searchType = "3"


        WebAPIManager.newInstance().getSearchData(page, request,
            object : RemoteCallback<GlobalSearchResponse>() {
                open fun handleSearchResponse(data: GlobalSearchResponse?) {
                    // An answer for an earlier query, left pending when the text changed, is
                    // dropped: the new query's own answer fills the list.
                    if (text != searchText) return
                    hideLoading()
                    userAdapter.removeLoadingItem()
                    loading = false
                    // Cleared on every response, so the list only ever holds the latest page.
                    userAdapter.clearItems()
                    // A null or empty user list leaves the adapter empty, so showNoDataView below
                    // shows the no-user text.
                    if (data != null && data.user != null && data.user.size > 0) {
                        userAdapter.setHighlightText(text)

                        userAdapter.addItems(data.user as ArrayList<User?>)
                        val tvNoData = getView()?.findViewById<AppCompatTextView>(R.id.tvNoData)
                        tvNoData?.setVisibility(View.GONE)
                        // A full page of 10 means more may follow; -1 stops further loading
                        if (data.user.size == 10) page++ else page = -1
                    }
                    showNoDataView()
                }

                override fun onEmptyResponse() {
                    hideLoading()
                    showToast(R.string.no_data_available)
                }

                // Shows only a toast. Logout happens only on onUnauthorized here.
                override fun onFailed(throwable: Throwable) {
                    hideLoading()
                    showToast(throwable.message!!)
                }

                override fun onInternetFailed() {
                    hideLoading()
                    showNoInternetMessage()
                }

                override fun onSuccess(data: GlobalSearchResponse?) {
                    // A null body ends up in the no-data view.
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
        // isResumed means onViewCreated has run, so userAdapter is initialized.
        if (visible && isResumed) {
            // Reload the unfiltered results whenever the tab becomes visible
            if (userAdapter != null) {
                userAdapter.clearItems()
            }
            page = 1
            showLoading()
            // Cleared after the manual reset so search("") treats the text as unchanged and uses
            // page 1 as set above.
            searchText = ""
            search(searchText)
        }
    }
}
