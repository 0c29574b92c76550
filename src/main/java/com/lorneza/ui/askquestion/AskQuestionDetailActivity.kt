/*
 * Runs the question-detail step of asking a question: it collects the question text, tags and up
 * to three interests into the QuestionUpload draft shared through AppClass. onCreate reads the
 * draft, sets up the toolbar and step counter, and highlights "*" in two labels. It then calls
 * setupViews, which wires the character counter and the two-column interest grid and requests the
 * interest list, and then fillExistingValues, which restores saved text. Tapping an interest
 * toggles it under a limit of three. Next validates all three inputs, copies them into the draft,
 * stores the draft on AppClass and opens AskQuestionSubmitActivity. The view properties resolve
 * through findCachedView, so each id is looked up only once.
 */
package com.lorneza.ui.askquestion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.lorneza.R
import com.lorneza.adapter.FilterRecyclerView
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.QuestionUpload
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.response.Interest
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.signupprofile.InterestAdapter
import com.lorneza.util.DialogUtils
import com.lorneza.util2.GridSpacingDecoration
import com.lorneza.util2.SpannableUtils
import java.util.ArrayList
import java.util.HashMap

class AskQuestionDetailActivity : BaseActivity(), View.OnClickListener, ItemClickListener<Interest> {


    override fun onIndexChanged(position: Int) {

    }

    /**
     * Only selecting is limited. With three already selected, tapping a fourth shows an error and
     * returns, while tapping one of the three deselects it and leaves two. entity must be
     * non-null.
     */
    override fun onItemClick(v: View, position: Int, entity: Interest?) {
        if (!entity!!.isSelected) {
            val selectedItems = interestAdapter.selectedInterests
            val size = selectedItems.size
            if (size >= 3) {
                val msg = getString(R.string.manimum_3_interest)
                DialogUtils.showError(this, msg)
                return
            }
        }
        entity.isSelected = !entity.isSelected
        interestAdapter.updateItem(position, entity)
    }


    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.btnNext -> if (validateInputs()) {
                    questionUpload!!.question = etCaption.text.toString()
                    questionUpload!!.tags = tvTags.text.toString()
                    // The cast needs selectedInterests to be an ArrayList at runtime, or it throws
                    // ClassCastException.
                    questionUpload!!.interests = interestAdapter.selectedInterests as ArrayList<Interest>
                    AppClass.getInstance().questionUpload = questionUpload!!
                    startActivity(AskQuestionSubmitActivity.createIntent(this))
                }
            }
        }
    }

    /**
     * Null until onCreate reads it from AppClass.
     */
    private var questionUpload: QuestionUpload? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_question_detail)

        questionUpload = AppClass.getInstance().questionUpload
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val tvToolbarTitle: AppCompatTextView = findViewById(R.id.tvToolbarTitle)
        tvToolbarTitle.text = getString(R.string.ask_a_question)

        SpannableUtils.getInstance().highlightText(tvTextTag, "*")


        SpannableUtils.getInstance().highlightText(tvAddQuestion, "*")

        val tvToolbarStep: AppCompatTextView = findViewById(R.id.tvToolbarStep)
        // Media type 3 skips one step of the flow
        val steps = if (questionUpload?.mediaType?.equals(3)!!) {
            arrayOf("2", "3")
        } else {
            arrayOf("3", "4")
        }
        val stringSteps = getString(R.string.steps, *steps)
        tvToolbarStep.text = Html.fromHtml(stringSteps)

        // setupViews must run first: it adds the TextWatcher and creates interestAdapter. When
        // fillExistingValues then sets restored text, the counter updates, so a 40-character
        // caption shows 110.
        setupViews()
        fillExistingValues()

    }

    private fun fillExistingValues() {
        // isNullOrBlank leaves the fields as they are when the saved value is null or whitespace.
        if (!questionUpload!!.question.isNullOrBlank()) {
            etCaption.setText(questionUpload!!.question)
        }

        if (!questionUpload!!.tags.isNullOrBlank()) {
            tvTags.setText(questionUpload!!.tags)
        }
    }

    private fun setupViews() {
        etCaption.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Remaining characters are 150 minus the current length; this code does not clamp
                // the value.
                tvCaptionCounter.text = (150 - etCaption.length()).toString()
            }

        })
        btnNext.setOnClickListener(this)

        interestAdapter = InterestAdapter(this)
        // Two columns, matching the column count passed to GridSpacingDecoration, with no spacing
        // at the outer edges.
        rvInterest.layoutManager = GridLayoutManager(this, 2)

        val spacing = resources.getDimensionPixelSize(R.dimen.size_12dp)
        val includeEdge = false
        rvInterest.addItemDecoration(GridSpacingDecoration(2, spacing, includeEdge))

        rvInterest.adapter = interestAdapter
        // The results arrive through the callback, and the rows are added in handleInterests.
        loadInterests()
    }

    /**
     * Assigned in setupViews. onItemClick, validateInputs and handleInterests use it, so
     * setupViews must run before them.
     */
    lateinit var interestAdapter: InterestAdapter
    private fun loadInterests() {
        // onEmptyResponse and onInternetFailed do nothing, so the grid stays empty with no
        // message. onUnauthorized shows the error and logs out. onFailed and onUnauthorized need a
        // non-null message.
        WebAPIManager.newInstance().getInterestList(object : RemoteCallback<ArrayList<Interest>>() {
            override fun onSuccess(interests: ArrayList<Interest>?) {
                handleInterests(interests)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.showError(this@AskQuestionDetailActivity, throwable.message!!)
            }

            override fun onEmptyResponse() {

            }

            override fun onInternetFailed() {

            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.showError(this@AskQuestionDetailActivity, throwable.message!!)
                logoutToLogin()
            }


        })


    }

    private fun handleInterests(interests: ArrayList<Interest>?) {
        // A null list adds nothing. Each interest is appended in order. In EDIT mode, interests
        // whose id is in prviousInterestsIds are marked selected before they are added, so they
        // count toward the limit of three. That list must be non-null when editing.
        interests?.run {
            for (i in 0..(interests.size - 1)) {
                // When editing, preselect the interests the question already had
                if (questionUpload?.actionType.equals("EDIT")) {
                    if (!questionUpload!!.prviousInterestsIds!!.isEmpty() && questionUpload!!.prviousInterestsIds!!
                            .contains(interests!!.get(i)!!.id)) {
                        interests!!.get(i)!!.isSelected = true
                    }
                }
                interestAdapter.addItem(interests!!.get(i))
            }
        }
    }

    /**
     * The checks run in order and only the first failure is reported: with an empty caption and
     * empty tags, only the caption message appears. TextUtils.isEmpty accepts whitespace-only
     * text.
     */
    fun validateInputs(): Boolean {
        var errorMsg: String? = null
        if (TextUtils.isEmpty(etCaption.text)) {
            errorMsg = getString(R.string.validate_bio)
        } else if (TextUtils.isEmpty(tvTags.text)) {
            errorMsg = getString(R.string.validate_tags)
        } else if (interestAdapter.selectedInterests.size == 0) {
            errorMsg = getString(R.string.validate_category)
        }

        if (errorMsg != null) {
            DialogUtils.showError(this, errorMsg!!)
            return false // data not verified
        }
        return true // data is verified
    }

    private var viewCache: HashMap<Int, View?>? = null

    // Looks a view up once and keeps it by id
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = java.util.HashMap()
        }
        var v = viewCache!!.get(id)
        // A stored null is looked up again on the next call.
        if (v == null) {
            v = findViewById<View>(id)
            viewCache!!.put(id, v)
        }
        return v
    }

    /**
     * Each access goes through findCachedView, and the cast needs the layout to hold a view of
     * this type under the id.
     */
    private val etCaption: AppCompatEditText
        get() = findCachedView(R.id.etCaption) as AppCompatEditText

    private val tvTags: AppCompatEditText
        get() = findCachedView(R.id.tvTags) as AppCompatEditText

    private val tvCaptionCounter: TextView
        get() = findCachedView(R.id.tvCaptionCounter) as TextView

    private val tvTextTag: TextView
        get() = findCachedView(R.id.tvTextTag) as TextView

    private val tvAddQuestion: TextView
        get() = findCachedView(R.id.tvAddQuestion) as TextView

    private val btnNext: AppCompatTextView
        get() = findCachedView(R.id.btnNext) as AppCompatTextView

    private val rvInterest: FilterRecyclerView
        get() = findCachedView(R.id.rvInterest) as FilterRecyclerView

    companion object {
        /**
         * No extras are passed; the screen reads the draft from AppClass.questionUpload, which
         * must be set beforehand.
         */
        fun start(context: Context) {
            val starter = Intent(context, AskQuestionDetailActivity::class.java)
            context.startActivity(starter)
        }
    }
}
