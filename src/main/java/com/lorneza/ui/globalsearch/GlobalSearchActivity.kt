/*
 * Hosts a three-tab search screen (all results, questions, users) in a ViewPager beneath a
 * SearchView. onCreate reads the starting query from the intent, then initViews builds the
 * toolbar, the fragments and the pager, and posts a first search to the all-results page.
 * Submitted text goes to the fragment on the current page, and a query cleared to blank resets
 * that page with an empty search. Changing pages clears the query, with switchingPage raised so
 * that this clear does not reload the page.
 */
package com.lorneza.ui.globalsearch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.text.TextUtils
import com.lorneza.R
import com.lorneza.adapter.ModelFragmentAdapter
import com.lorneza.retrofit.model.ModelFragment
import com.lorneza.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_global_search.*

class GlobalSearchActivity : BaseActivity(), GlobalSearchAllFragment.OnViewAllClickListener {
    // These fragments are kept so the query callbacks can reach each page by its index.
    var allFragment: GlobalSearchAllFragment? = null
        private set
    var questionsFragment: QuestionListFragment? = null
        private set
    var usersFragment: UserListFragment? = null
        private set


    var searchView: SearchView? = null
        private set
    // Holds the starting query from the intent, and stays null when the extra is absent.
    private var searchText: String? = null
    /** True while a page switch clears the query: the page reloads itself as it becomes visible. */
    private var switchingPage = false

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        searchView = findViewById(R.id.searchView)
        // The text is set before the listener is attached, so filling it in does not fire
        // onQueryTextChange.
        searchView!!.setQuery(searchText, false)
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The indices 0, 1 and 2 match the order in which the pages are added to
                // modelFragments below.
                when (viewPager.currentItem) {
                    0 -> allFragment?.performSearch(query)
                    1 -> questionsFragment?.search(query)
                    2 -> usersFragment?.search(query)
                }
                // Returning false leaves SearchView to carry out its default submit behaviour.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing only resets a page. For example, "  " trims to empty and reloads the
                // current page with "", while "abc" does nothing until it is submitted.
                if (!switchingPage && TextUtils.isEmpty(newText.trim())) {
                    when (viewPager.currentItem) {
                        0 -> allFragment?.performSearch("")
                        1 -> questionsFragment?.search("")
                        2 -> usersFragment?.search("")
                    }
                }
                return false
            }
        })
        val modelFragments = ArrayList<ModelFragment>()
        allFragment = GlobalSearchAllFragment.newInstance()
        allFragment!!.setOnViewAllClickListener(this)
        questionsFragment = QuestionListFragment.newInstance()
        usersFragment = UserListFragment.newInstance()

        // The order of this list sets both the page indices and the tab order.
        modelFragments.add(ModelFragment(getString(R.string.all_cap), allFragment))
        modelFragments.add(ModelFragment(getString(R.string.questions_cap), questionsFragment))
        modelFragments.add(ModelFragment(getString(R.string.user_cap), usersFragment))
        val adapter = ModelFragmentAdapter(supportFragmentManager, modelFragments)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = 0
        // With three pages, a limit of 2 keeps the other two pages alive whichever page is shown,
        // so the fragment references stay usable.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // Switching pages clears the query. The newly selected page has already reset
                // itself in setUserVisibleHint, so this text change must not load it again.
                switchingPage = true
                searchView!!.setQuery("", false)
                switchingPage = false
            }
        })
        // Posting defers the search until after onCreate returns. It then searches with whatever
        // the SearchView holds, which is the intent's starting text.
        viewPager.post { allFragment?.performSearch(searchView!!.query.toString()) }


    }

    // type is a page index, so it must follow the same tab order.
    override fun onViewAllClick(type: Int) {
        // When type differs from the current page, this fires onPageSelected, which clears the
        // query just as a swipe does.
        viewPager.currentItem = type
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_search)
        // Without the extra, searchText stays null.
        if (intent != null && intent.hasExtra(SEARCH_TEXT)) {
            searchText = intent.getStringExtra(SEARCH_TEXT)
        }
        initViews()
    }


    companion object SearchNavigator {
        private const val SEARCH_TEXT = "SEARCH_TEXT"
        /**
         * Using this keeps the extra's key in step with the one onCreate reads.
         */
        fun start(context: Context, searchText: String) {
            val intent = Intent(context, GlobalSearchActivity::class.java)
            intent.putExtra(SEARCH_TEXT, searchText)
            context.startActivity(intent)
        }

    }
}
