/*
 * Collects a free-text answer for the answer draft kept on the app-wide AppClass instance, then
 * passes the draft on to NewAnswerSubmitActivity. onCreate reads the draft, and setupViews fills
 * the toolbar step counter, prefills the text when editing and hides Skip for media type 4. Next
 * and Skip both go through validateAnswer and then submitAnswer, which writes the typed text back
 * into the draft and stores the draft on AppClass again. An observer on the
 * "ANSWER_POST_SUCCESSFULLY" notification finishes this screen when that notification is posted,
 * and onDestroy removes it.
 */
package com.lorneza.ui.answer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.lorneza.R
import com.lorneza.retrofit.AnswerUpload
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils
import com.lorneza.util2.NotificationCenter
import java.util.HashMap
import java.util.Observer

class NewAnswerFreeTextActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set in onCreate from AppClass; setupViews, validateAnswer and submitAnswer dereference it
     * with !! or ?.equals(..)!!, so the draft and its mediaType must be non-null before setupViews
     * runs.
     */
    private var uploadData: AnswerUpload? = null

    /**
     * Kept so the same instance can be removed in onDestroy; null means nothing is registered.
     */
    private var postSuccessObserver: Observer? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSkip -> {
                // Validation runs on the text as typed, before it is cleared, so Skip then stores
                // an empty answer.
                if (validateAnswer()) {
                    val etAnswer: AppCompatEditText = findViewById(R.id.etAnswer)
                    etAnswer.setText("")
                    submitAnswer()
                }
            }
            R.id.btnNext -> if (validateAnswer()) {
                submitAnswer()
            }
        }
    }

    private fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val tvToolbarTitle: AppCompatTextView = findViewById(R.id.tvToolbarTitle)
        tvToolbarTitle.text = getString(R.string.new_answer)
        val tvToolbarStep: AppCompatTextView = findViewById(R.id.tvToolbarStep)
        // Media type 2 adds one more step to the flow
        val steps = if (uploadData?.mediaType == 2) {
            arrayOf("3", "4")
        } else {
            arrayOf("2", "3")
        }
        // The steps resource is formatted with two arguments; for example, mediaType 2 passes "3"
        // and "4". The result is parsed as HTML so markup in the resource is shown styled.
        val stringSteps = getString(R.string.steps, *steps)
        tvToolbarStep.text = Html.fromHtml(stringSteps)

        val btnNext: AppCompatTextView = findViewById(R.id.btnNext)
        btnNext.setOnClickListener(this)

        val btnSkip: AppCompatTextView = findViewById(R.id.btnSkip)
        btnSkip.setOnClickListener(this)
        // In EDIT mode the saved answer is put into the field through string concatenation.
        if (uploadData!!.actionType.equals("EDIT")) {
            val etAnswer: AppCompatEditText = findViewById(R.id.etAnswer)
            etAnswer.setText("" + uploadData?.answer)
        }
        // Type 4 needs an answer, so skipping is not offered.
        if (uploadData?.mediaType?.equals(4)!!) {
            val btnSkip: AppCompatTextView = findViewById(R.id.btnSkip)
            btnSkip.visibility = View.GONE
        }
    }

    private fun validateAnswer(): Boolean {

        // Media type 4 requires a non-blank answer
        if (uploadData?.mediaType?.equals(4)!!) {
            val etAnswer: AppCompatEditText = findViewById(R.id.etAnswer)
            val text = etAnswer.text.toString()
            // Trimming makes a whitespace-only answer count as empty. The dialog has an empty
            // second label, and both callbacks only dismiss it, so the user stays on this screen.
            if (TextUtils.isEmpty(text.trim())) {
                DialogUtils.showConfirmDialog(this, this, getString(R.string.media_type_dialog), getString(R.string.ok), "", object : ConfirmListener {
                    override fun onConfirm() {
                        DialogUtils.dismissConfirmDialog(this@NewAnswerFreeTextActivity)
                    }

                    override fun onCancel() {
                        DialogUtils.dismissConfirmDialog(this@NewAnswerFreeTextActivity)
                    }

                })
                return false
            }
        }
        return true
    }

    /**
     * Created lazily on first lookup; maps a view id to its view.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Looks a view up once and keeps it by id
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = java.util.HashMap()
        }
        var v = viewCache!!.get(id)
        // A stored null cannot be told apart from a missing entry, so an id with no view is looked
        // up again on every call.
        if (v == null) {
            v = findViewById<View>(id)
            viewCache!!.put(id, v)
        }
        return v
    }

    private fun submitAnswer() {
        val etAnswer: AppCompatEditText = findViewById(R.id.etAnswer)
        val answer = etAnswer.text.toString()
        // The draft is put back on the app-wide instance with the new answer before the next
        // screen starts.
        uploadData!!.answer = answer
        AppClass.getInstance().answerUpload = uploadData!!
        NewAnswerSubmitActivity.companion.start(this)
    }


    companion object {
        /**
         * No extras are passed; all input comes through AppClass.answerUpload, so that draft must
         * be set before calling.
         */
        fun start(context: Context) {
            val starter = Intent(context, NewAnswerFreeTextActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_answer_free_text)
        uploadData = AppClass.getInstance().answerUpload
        setupViews()
        val ivToolbarSymbol: ImageView = findViewById(R.id.ivToolbarSymbol)
        ivToolbarSymbol.visibility = View.VISIBLE

        // answerAs 1 shows the expert symbol; any other value, including null, shows the
        // non-expert one.
        if (uploadData?.answerAs == 1)
            ivToolbarSymbol.setImageResource(R.drawable.ic_expert_symbol)
        else
            ivToolbarSymbol.setImageResource(R.drawable.ic_non_expert_symbol)


        registerPostSuccessObserver()


    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the observer stops NotificationCenter from holding a callback that calls finish
        // on this destroyed activity.
        unregisterPostSuccessObserver()
    }

    private fun registerPostSuccessObserver() {
        // The null check keeps a repeated call from adding a second observer.
        if (postSuccessObserver == null) {
            // Both arguments are ignored, so any post of this notification closes the screen.
            postSuccessObserver = Observer { o, arg -> finish() }
            NotificationCenter.getInstance().addObserver("ANSWER_POST_SUCCESSFULLY", postSuccessObserver!!)
        }
    }

    private fun unregisterPostSuccessObserver() {
        if (postSuccessObserver != null) {

            NotificationCenter.getInstance().removeObserver("ANSWER_POST_SUCCESSFULLY", postSuccessObserver!!)
            postSuccessObserver = null
        }
    }
}
