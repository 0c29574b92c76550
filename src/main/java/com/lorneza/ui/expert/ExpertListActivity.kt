/*
 * Lets a user choose experts for a question drafted on earlier screens, then sends the question to
 * the server and queues its media for upload. onCreate reads the shared QuestionUpload from
 * AppClass and sets up the toolbar and empty-state text from its asked_to value. It then joins the
 * interest ids into a comma-separated string and loads the matching experts into
 * ExpertListAdapter. The post button collects the selected expert ids and asks for confirmation.
 * It then calls the create or update endpoint, depending on actionType. After the server answers,
 * media without a server id are saved to the local database; each successful finish clears the
 * shared draft and opens MainActivity.
 */
package com.lorneza.ui.expert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Html
import android.util.Log
import android.view.View
import com.google.gson.JsonObject
import com.lorneza.R
import com.lorneza.adapter.FilterRecyclerView
import com.lorneza.database.ResultCallback
import com.lorneza.database.helper.MediaEntity
import com.lorneza.database.tasks.InsertAllMediaTask
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.QuestionUpload
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.AskQuestionRequest
import com.lorneza.retrofit.request.ExpertRequest
import com.lorneza.retrofit.response.AskQuestionResponse
import com.lorneza.retrofit.response.ExpertListResponse
import com.lorneza.service.MediaUploadService
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.MainActivity
import com.lorneza.ui.profile.ProfileQuestionActivity
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils

/**
 * Serves as the click listener for the screen's buttons and as the item click listener for adapter
 * rows, so setupViews passes this to both the adapter and the buttons.
 */
class ExpertListActivity : BaseActivity(),
        View.OnClickListener,
        ItemClickListener<ExpertListResponse> {

    /**
     * Comma-separated user_id values of the checked experts, sent as request.experts. For example,
     * checking experts 7 and 12 gives "7,12".
     */
    private var selectedExperts: String = ""
    private lateinit var adapter: ExpertListAdapter
    /**
     * Shared question draft, read from AppClass in onCreate. setupViews tolerates null, but
     * onCreate and submitPendingQuestion dereference it with !!.
     */
    private var questionUpload: QuestionUpload? = null
    /**
     * Toggle state of the select-all button, changed only in the tvSelectAll branch of onClick. It
     * decides whether the next tap checks or unchecks every row.
     */
    private var allSelected: Boolean = false

    /**
     * Must run after setContentView, because every lookup here expects views from
     * activity_expert_list. asked_to 2 keeps the expert-only title and shows the discard button.
     * asked_to 3 switches the title and hides the discard button. Any other value keeps the
     * default title and the layout's own visibility.
     */
    private fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = getString(R.string.experts_only)

        if (questionUpload?.asked_to == 2) {
            supportActionBar?.title = getString(R.string.experts_only)
            (findViewById<AppCompatTextView>(R.id.btnDiscardQuestion)).visibility = View.VISIBLE

            (findViewById<AppCompatTextView>(R.id.tvNoData)).text = Html.fromHtml(getString(R.string.expert_only_expert_not_available_message))
        } else if (questionUpload?.asked_to == 3) {
            supportActionBar?.title = getString(R.string.all_users_experts)
            (findViewById<AppCompatTextView>(R.id.btnDiscardQuestion)).visibility = View.GONE

            (findViewById<AppCompatTextView>(R.id.tvNoData)).text = Html.fromHtml(getString(R.string.expert_not_available_message))
        }


        // Created before loadExperts runs, because this lateinit field is read in the expert
        // response callback and in onClick.
        adapter = ExpertListAdapter(this)

        // The no-data text view becomes the recycler view's empty-message holder. onExpertsLoaded
        // also toggles its visibility directly.
        findViewById<FilterRecyclerView>(R.id.recyclerView).setEmptyMsgHolder(findViewById(R.id.tvNoData))
        findViewById<FilterRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<FilterRecyclerView>(R.id.recyclerView).adapter = adapter

        findViewById<AppCompatTextView>(R.id.tvSelectAll).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.btnPostQuestion).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.btnDiscardQuestion).setOnClickListener(this)
    }


    /**
     * Shows progress that each failure callback hides. On success, progress is hidden later, in
     * buildMediaRecords or insertMediaRecords. upload.interests must be non-null, or the !!
     * throws.
     */
    private fun submitQuestion(upload: QuestionUpload) {
        DialogUtils.showProgress(this)

        var interestString: String = ""

        // Joins interest ids with commas. For example, ids 4, 9 and 15 become "4,9,15"; an empty
        // list leaves the string empty.
        if (upload.interests!!.isNotEmpty()) {
            for (i in 0..(upload.interests!!.size - 1)) {
                if (interestString.isEmpty()) {
                    interestString = "" + upload.interests!![i].id
                } else {
                    interestString += "," + upload.interests!![i].id
                }
            }
        }

        // Each field is prefixed with "" so it becomes a String. A null value turns into the text
        // "null".
        val request = AskQuestionRequest().askQuestionRequest
        request.type = "" + upload.mediaType
        request.interest = "" + interestString
        request.tags = "" + upload.tags
        request.question = "" + upload.question
        request.asked_to = upload.asked_to
        // selectedExperts was filled by the post-button click before the confirmation dialog led
        // here.
        request.experts = selectedExperts

        // "EDIT" updates the existing question by its id and also sends the ids of removed media.
        // Any other actionType creates a new question.
        if (upload.actionType.equals("EDIT")) {
            request.deleted_media = upload.deleteMediaIds
            WebAPIManager.newInstance().updateQuestion("" + upload.id, request, object : RemoteCallback<JsonObject>() {
                override fun onInternetFailed() {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showNoInternet(this@ExpertListActivity)
                }

                override fun onFailed(throwable: Throwable) {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showMessage(this@ExpertListActivity, throwable.message!!)
                }

                override fun onEmptyResponse() {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showMessage(this@ExpertListActivity, R.string.no_data_available)
                }

                override fun onSuccess(response: JsonObject) {
                    onUpdated(response)
                }

                // The error message is shown before logoutToLogin leaves the screen.
                override fun onUnauthorized(throwable: Throwable) {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showMessage(this@ExpertListActivity, throwable.message!!)
                    logoutToLogin()
                }

                // The response body is ignored; media records are tied to the draft's own id,
                // converted with toInt.
                fun onUpdated(result: JsonObject?) {
                    buildMediaRecords(if (upload.id != null) upload.id?.toInt() else null, upload)
                }
            })
        } else {
            // The create path uses the same failure handling as the update path but parses an
            // AskQuestionResponse.
            WebAPIManager.newInstance().askQuestion(request, object : RemoteCallback<AskQuestionResponse>() {
                override fun onInternetFailed() {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showNoInternet(this@ExpertListActivity)
                }

                override fun onFailed(throwable: Throwable) {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showMessage(this@ExpertListActivity, throwable.message!!)
                }

                override fun onEmptyResponse() {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showMessage(this@ExpertListActivity, R.string.no_data_available)
                }

                override fun onSuccess(response: AskQuestionResponse) {
                    onAsked(response)

                }

                override fun onUnauthorized(throwable: Throwable) {
                    DialogUtils.hideProgress(this@ExpertListActivity)
                    DialogUtils.showMessage(this@ExpertListActivity, throwable.message!!)
                    logoutToLogin()
                }

                // A new question gets its id from the server response, and every media record
                // built next carries that id.
                fun onAsked(response: AskQuestionResponse?) {
                    buildMediaRecords(response!!.id, upload)
                }
            })
        }


    }

    /**
     * Collects only the files that still need uploading and stamps each with the question id in
     * mediaId. Images get fileType 1, audio gets 3 and video gets 2. Each record's actionType is
     * "1" when the draft's actionType is "ADD", otherwise "2".
     */
    private fun buildMediaRecords(id: Int?, uploadRequest: QuestionUpload) {

        val mediaList = ArrayList<MediaEntity>()

        // add images to media list, only if their media id is not present
        if (uploadRequest.images != null) {
            for (i in 0..(uploadRequest.images!!.size - 1)) {
                // A null or "0" mediaId marks an image not yet on the server. For example, an edit
                // that keeps an old image with mediaId "55" and adds a new one produces one
                // entity.
                if (uploadRequest.images!![i]?.mediaId == null ||
                        uploadRequest.images!![i]?.mediaId.equals("0")) {
                    val entity = MediaEntity()
                    entity.filePath = uploadRequest.images!![i]!!.imagePath
                    entity.fileType = 1
                    entity.mediaId = "" + id
                    entity.uploadType = 1
                    entity.actionType = if (uploadRequest.actionType.equals("ADD")) "1" else "2"
                    mediaList.add(entity)
                }
            }
        }

        // add audio file to mediaList, if it has no media id yet and the question is an audio question
        if (uploadRequest.mediaType != null &&
                uploadRequest.mediaType == 2 &&
                (uploadRequest.audioMediaId == null || uploadRequest.audioMediaId == 0)) {

            val entity = MediaEntity()
            entity.filePath = uploadRequest.audioUrl
            entity.fileType = 3
            entity.mediaId = "" + id
            entity.uploadType = 1
            entity.actionType = if (uploadRequest.actionType.equals("ADD")) "1" else "2"
            mediaList.add(entity)
        }

        // add video file to mediaList, if it has no media id yet and the question is a video question
        if (uploadRequest.mediaType != null &&
                uploadRequest.mediaType == 3 &&
                (uploadRequest.videoMediaId == null || uploadRequest.videoMediaId == 0)) {

            val entity = MediaEntity()
            entity.filePath = uploadRequest.videoUrl
            entity.fileType = 2
            entity.mediaId = "" + id
            entity.uploadType = 1
            entity.actionType = if (uploadRequest.actionType.equals("ADD")) "1" else "2"
            mediaList.add(entity)
        }

        // With nothing to upload, the flow finishes here. Otherwise insertMediaRecords hides
        // progress and navigates once the database insert succeeds.
        if (mediaList.size > 0) {
            insertMediaRecords(mediaList)
        } else {
            DialogUtils.hideProgress(this@ExpertListActivity)
            // clear previous question package
            AppClass.getInstance().clearQuestionUpload()
            startActivity(MainActivity.companion.createIntent(this@ExpertListActivity))
        }
    }


    /**
     * interests is the comma-separated id string built in onCreate. On internet failure, server
     * failure or an empty response, progress is hidden and a message is shown. Unauthorized
     * additionally logs out.
     */
    private fun loadExperts(interests: String) {
        val expertRequest = ExpertRequest()
        expertRequest.ids = "" + interests
        DialogUtils.showProgress(this@ExpertListActivity)
        WebAPIManager.newInstance().getExpertList(expertRequest, object : RemoteCallback<List<ExpertListResponse>>() {
            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@ExpertListActivity)
                DialogUtils.showNoInternet(this@ExpertListActivity)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@ExpertListActivity)
                DialogUtils.showMessage(this@ExpertListActivity, "" + throwable.message)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@ExpertListActivity)
                DialogUtils.showMessage(this@ExpertListActivity, R.string.no_data_available)
            }

            override fun onSuccess(response: List<ExpertListResponse>) {
                onExpertsLoaded(response)
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@ExpertListActivity)
                DialogUtils.showMessage(this@ExpertListActivity, "" + throwable.message)
                logoutToLogin()
            }

            fun onExpertsLoaded(response: List<ExpertListResponse>?) {
                // Replaces the adapter items with the server list. Empty and non-empty results
                // below set the no-data, select-all and discard views to opposite visibilities.
                adapter.setItems(response as ArrayList<ExpertListResponse?>)
                DialogUtils.hideProgress(this@ExpertListActivity)

                // No experts means the user can only discard, or post with asked_to reset in
                // onClick. Otherwise select-all is offered and discard is hidden.
                if (adapter.itemList.size == 0) {
                    (findViewById<AppCompatTextView>(R.id.tvNoData)).visibility = View.VISIBLE
                    (findViewById<AppCompatTextView>(R.id.tvSelectAll)).visibility = View.GONE

                    (findViewById<AppCompatTextView>(R.id.btnDiscardQuestion)).visibility = View.VISIBLE

                } else {
                    (findViewById<AppCompatTextView>(R.id.tvNoData)).visibility = View.GONE
                    (findViewById<AppCompatTextView>(R.id.tvSelectAll)).visibility = View.VISIBLE

                    (findViewById<AppCompatTextView>(R.id.btnDiscardQuestion)).visibility = View.GONE
                }

            }


        })
    }

    /**
     * Inserts all media records into the database.
     *
     * @param mediaList list of media to insert into the database
     */
    private fun insertMediaRecords(mediaList: ArrayList<MediaEntity>) {
        // Logs each file path before the insert.
        var i = 0
        while (i < mediaList.size) {
            Log.v("AskQuestionSubmit", "insertIntoDb" + mediaList[i].filePath)
            i++
        }

        // The task starts with execute(). On success it hides progress, clears the draft, starts
        // MediaUploadService and opens MainActivity. On error it only hides progress, so the user
        // stays on this screen with the draft kept.
        InsertAllMediaTask(this, mediaList, object : ResultCallback<MediaEntity> {
            override fun onSuccess(result: MediaEntity?) {

                DialogUtils.hideProgress(this@ExpertListActivity)
                // clear previous question package
                AppClass.getInstance().clearQuestionUpload()
                // start media upload service
                MediaUploadService.startMediaUpload(this@ExpertListActivity)
                startActivity(MainActivity.companion.createIntent(this@ExpertListActivity))
            }

            override fun onError(throwable: Throwable) {
                DialogUtils.hideProgress(this@ExpertListActivity)
            }
        })
                .execute()
    }


    /**
     * Only the positive answer continues to submitPendingQuestion; cancelling just closes the
     * dialog and keeps the selection.
     */
    private fun showPostConfirmation() {
        DialogUtils.showConfirmDialog(this,
                this,
                getString(R.string.post_queastion_conformation_mesaage),
                getString(R.string.yes),
                getString(R.string.no),
                object : ConfirmListener {
                    override fun onConfirm() {
                        DialogUtils.dismissConfirmDialog(this@ExpertListActivity)
                        submitPendingQuestion()
                    }

                    override fun onCancel() {
                        DialogUtils.dismissConfirmDialog(this@ExpertListActivity)
                    }
                })

    }

    /**
     * Confirming a discard clears the shared draft and returns to MainActivity without any server
     * call.
     */
    private fun showDiscardConfirmation() {
        DialogUtils.showConfirmDialog(this,
                this,
                getString(R.string.discard_queastion_conformation_mesaage),
                getString(R.string.yes),
                getString(R.string.no),
                object : ConfirmListener {
                    override fun onConfirm() {
                        DialogUtils.dismissConfirmDialog(this@ExpertListActivity)
                        // clear previous question package
                        AppClass.getInstance().clearQuestionUpload()
                        startActivity(MainActivity.companion.createIntent(this@ExpertListActivity))
                    }

                    override fun onCancel() {
                        DialogUtils.dismissConfirmDialog(this@ExpertListActivity)
                    }
                })

    }

    /**
     * Depends on questionUpload having been loaded in onCreate.
     */
    private fun submitPendingQuestion() {
        submitQuestion(questionUpload!!)

    }

    //<===================================================================================>
    //                                 ADAPTER CALLBACK
    //<===================================================================================>
    override fun onIndexChanged(index: Int) {

    }

    /**
     * Taps on a row's photo or name open that expert's profile by user_id. Other views in the row
     * are not handled here.
     */
    override fun onItemClick(view: View, index: Int, response: ExpertListResponse?) {

        when (view.id) {
            R.id.ivProfilePic, R.id.tvName -> {
                ProfileQuestionActivity.start(this, "PROFILE_TYPE_OTHER", response!!.user_id.toString())
            }

        }
    }

    //<===================================================================================>
    //                                 SCREEN CLICK CALLBACK
    //<===================================================================================>
    override fun onClick(view: View?) {
        when (view?.id) {
            // Sets every row's isSelected to the opposite of allSelected, then swaps the adapter's
            // items so rows redraw. With an empty list the range 0..-1 is empty, so only the flag
            // and text colour flip.
            R.id.tvSelectAll -> {
                val items = ArrayList<ExpertListResponse?>()
                for (i in 0..(adapter.itemList.size - 1)) {
                    val expert = adapter.itemList[i]
                    if (allSelected) {
                        (findViewById<AppCompatTextView>(R.id.tvSelectAll)).setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                        expert?.isSelected = false
                    } else {
                        (findViewById<AppCompatTextView>(R.id.tvSelectAll)).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                        expert?.isSelected = true
                    }
                    items.add(expert!!)
                }
                // The rebuilt list holds the same objects, now with updated flags, and is
                // reinstalled after clearing.
                adapter.clearItems()
                adapter.setItems(items)
                if (allSelected) {
                    allSelected = false
                    (findViewById<AppCompatTextView>(R.id.tvSelectAll)).setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                } else {
                    allSelected = true
                    (findViewById<AppCompatTextView>(R.id.tvSelectAll)).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                }

            }

            R.id.btnPostQuestion -> {

                // Reset before rebuilding, so ids from an earlier tap are not added twice.
                selectedExperts = ""

                for (i in 0..(adapter.itemList.size - 1)) {
                    val expert = adapter.itemList[i]
                    if (expert!!.isSelected) {
                        if (selectedExperts.isNullOrBlank()) {
                            selectedExperts = "" + expert.user_id
                        } else {
                            selectedExperts = selectedExperts + "," + expert.user_id
                        }
                    }
                }
                // If experts are listed but none is checked, posting stops with a message. If no
                // experts exist at all, asked_to becomes 1 and posting continues with an empty
                // expert list.
                if (adapter.itemList.size > 0) {
                    // experts available
                    if (selectedExperts.isNullOrBlank()) {
                        DialogUtils.showMessage(this, getString(R.string.please_select_atlist_one_expert))
                        return
                    }
                } else {
                    // no experts available
                    questionUpload?.asked_to = 1
                }


                showPostConfirmation()
            }
            R.id.btnDiscardQuestion -> {
                showDiscardConfirmation()
            }
        }
    }

    //<===================================================================================>
    //                                 LIFE CYCLE METHODS
    //<===================================================================================>
    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: layout first, then the draft, then views, then the expert request. The
        // draft and its interests must be non-null here, or the !! throws.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_list)
        questionUpload = AppClass.getInstance().questionUpload
        setupViews()

        // Same comma join as in submitQuestion; for example, interests 4 and 9 give "4,9".
        var interestString: String = ""

        if (questionUpload?.interests!!.isNotEmpty()) {
            for (i in 0..(questionUpload?.interests!!.size - 1)) {
                if (interestString.isEmpty()) {
                    interestString = "" + questionUpload!!.interests!![i].id
                } else {
                    interestString += "," + questionUpload!!.interests!![i].id
                }
            }
        }

        loadExperts(interestString)

    }


    //<===================================================================================>
    //                                 COMPANION INSTANCE
    //<===================================================================================>
    companion object {
        /**
         * Returns an intent that opens ExpertListActivity.
         */
        fun getIntent(context: Context): Intent {
            // The intent carries no extras. The screen reads its data from AppClass, so the caller
            // must store the draft there before starting it.
            return Intent(context, ExpertListActivity::class.java)
        }
    }
}
