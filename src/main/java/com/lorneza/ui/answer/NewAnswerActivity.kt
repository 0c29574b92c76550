/*
 * The activity is the first step of writing or editing an answer, where the user attaches images,
 * one video, or no media. It works on a shared AnswerUpload draft kept by AppClass, which onCreate
 * fills from intent extras: the question id and answer-as role for a new answer, or an existing
 * AnswerResponse for an edit. Picker callbacks refresh the previews and set mediaType, and
 * onItemClick removes images while recording server media ids to delete. Next and Skip write the
 * draft back to AppClass and move to the audio step or the free-text step. In edit mode, Next
 * first adds any media that the new choice replaces to deleteMediaIds.
 */
package com.lorneza.ui.answer

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorneza.R
import com.lorneza.listener.ItemClickListener
import com.lorneza.media.ImagePickerDialog
import com.lorneza.media.ImagePickerDialog2
import com.lorneza.player.VideoThumbnailTask
import com.lorneza.retrofit.AnswerUpload
import com.lorneza.retrofit.model.DataImage
import com.lorneza.retrofit.response.AnswerResponse
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils
import kotlinx.android.synthetic.main.activity_new_answer_new.*
import java.io.Serializable

class NewAnswerActivity : BaseActivity(), View.OnClickListener, ImagePickerDialog.Callback2, ImagePickerDialog2.ImagePickerListener, ItemClickListener<DataImage> {
    /**
     * Cancelling the picker and changing the index need no handling on this screen.
     */
    override fun onPickerCancel() {
    }

    override fun onIndexChanged(index: Int) {
    }


    /**
     * This runs after compression succeeds, so it closes the dialog opened in
     * onCompressionStarted. It then shows a MINI_KIND thumbnail built from the local path. A video
     * replaces images, so the image previews are cleared and mediaType becomes 3.
     */
    override fun onVideoReady(requestId: Int, videoPath: String?) {
        progressDialog?.dismiss()
        val thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore
                .Images.Thumbnails.MINI_KIND)
        Glide.with(this).load(thumbnail)
                .into(iv_imageview_video)
        iv_imageview_image.visibility = View.VISIBLE
        imagePreviewAdapter.clearItems()
        imagePreviewAdapter.notifyDataSetChanged()
        answerUpload!!.videoUrl = videoPath
        answerUpload!!.mediaType = 3
    }

    /**
     * A single picked image switches the draft to image mode (mediaType 1). It resets the video
     * slot to its placeholder and appends the image to the preview list. filePath!! throws if the
     * picker returns null.
     */
    override fun onImageSelected(requestId: Int, filePath: String?, fileName: String?) {
        answerUpload!!.mediaType = 1
        Glide.with(this).load(R.drawable.ic_video_call_placeholder).into(iv_imageview_video)
        iv_imageview_video.visibility = View.VISIBLE
        rvImageList.visibility = View.VISIBLE
        iv_imageview_image.visibility = View.GONE
        // The media id is null because the image is local, so removing it later adds nothing to
        // deleteMediaIds.
        imagePreviewAdapter.addItem(DataImage(filePath!!, null))
    }

    /**
     * This does the same as onImageSelected for several paths. imagePathList!! throws if the list
     * is null.
     */
    override fun onImagesSelected(requestId: Int, imagePathList: ArrayList<String>?) {
        answerUpload!!.mediaType = 1
        Glide.with(this).load(R.drawable.ic_video_call_placeholder).into(iv_imageview_video)
        iv_imageview_video.visibility = View.VISIBLE
        rvImageList.visibility = View.VISIBLE
        iv_imageview_image.visibility = View.GONE

        for (filepath in imagePathList!!) {
            imagePreviewAdapter.addItem(DataImage(filepath, null))
        }
        // The scroll is posted so it runs after the RecyclerView has handled the added items and
        // lands on the last one.
        rvImageList.post {
            rvImageList.scrollToPosition(imagePreviewAdapter.itemCount - 1)
        }
    }

    /**
     * Only the remove icon acts; every other item click is ignored.
     */
    override fun onItemClick(view: View, position: Int, data: DataImage?) {
        if (view.id == R.id.ivRemove) {
            DialogUtils.showConfirmDialog(this, this, getString(R.string.delete_image_media_message),
                    getString(R.string.yes), getString(R.string.no), object : ConfirmListener {
                override fun onConfirm() {
                    DialogUtils.dismissConfirmDialog(this@NewAnswerActivity)
                    // Only images loaded from the server carry a mediaId (see fillFromResponse).
                    // Their ids are joined into a comma-separated list: removing id 12 and then 15
                    // gives "12,15".
                    if (!data?.mediaId.isNullOrBlank()) {
                        val deleteMediaIds = answerUpload?.deleteMediaIds
                        if (deleteMediaIds.isNullOrBlank()) {
                            answerUpload?.deleteMediaIds = data?.mediaId
                        } else {
                            answerUpload?.deleteMediaIds = "${deleteMediaIds},${data?.mediaId}"
                        }
                    }
                    imagePreviewAdapter.removeItem(position)
                    // The list is hidden when the last image is removed, which brings back the
                    // empty-state image view.
                    if (imagePreviewAdapter.itemCount == 0) {
                        rvImageList.visibility = View.GONE
                    }
                }

                override fun onCancel() {
                    DialogUtils.dismissConfirmDialog(this@NewAnswerActivity)
                }
            })
        }
    }

    /**
     * This is the shared draft taken from AppClass in onCreate. Most handlers use !! on it, so
     * they rely on it being set by then.
     */
    private var answerUpload: AnswerUpload? = null

    private lateinit var imagePreviewAdapter: ImagePreviewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_answer_new)
        // initViews must run before fillFromResponse, because that method uses
        // imagePreviewAdapter, which is lateinit and created in initViews.
        initViews()
        answerUpload = AppClass.getInstance().answerUpload
        if (intent != null && intent.hasExtra("ACTION")) {
            val action = intent.getStringExtra("ACTION")
            // Any ACTION other than "ADD" is handled as an edit.
            if (action == "ADD") {
                if (intent != null && intent.hasExtra("ARG_QUESTION_ID")) {
                    answerUpload?.questionId = intent.getStringExtra("ARG_QUESTION_ID")
                }
                if (intent != null && intent.hasExtra("ANSWER_AS_EXPERT")) {
                    // The default of 2 applies only if the extra exists but is not an Int.
                    answerUpload?.answerAs = intent.getIntExtra("ANSWER_AS_EXPERT", 2)
                }
            } else {

                if (intent != null && intent.hasExtra("ARG_QUESTION_ID")) {
                    answerUpload?.questionId = intent.getStringExtra("ARG_QUESTION_ID")
                }
                if (intent != null && intent.hasExtra("ANSWER_OBJECT")) {
                    fillFromResponse(intent.getSerializableExtra("ANSWER_OBJECT") as AnswerResponse)
                }
            }

        }
        ivToolbarSymbol.visibility = View.VISIBLE
        val answerAs = answerUpload?.answerAs
        // Only answerAs == 1 shows the expert symbol. A null value, which occurs when no role was
        // supplied, shows the non-expert symbol.
        ivToolbarSymbol.setImageResource(if (answerAs == 1) R.drawable.ic_expert_symbol else R.drawable.ic_non_expert_symbol)

    }

    /**
     * This copies an existing answer into the draft and sets actionType to "EDIT", which later
     * switches on deletion bookkeeping.
     */
    private fun fillFromResponse(answer: AnswerResponse) {
        answerUpload?.actionType = "EDIT"
        answerUpload?.answerId = answer.id?.toString()
        answerUpload?.videoUrl = answer.video
        answerUpload?.audioUrl = answer.audio
        answerUpload?.answer = answer.answer
        // 1 = answered as expert, 2 = answered as non-expert
        answerUpload?.answerAs = if (answer.isExpert) {
            1
        } else {
            2
        }
        // A blank id becomes 0, which the Next and voice-over code treat as "no existing media to
        // delete". A non-numeric id throws NumberFormatException.
        answerUpload?.videoMediaId = if (answer.videoId.isNullOrBlank()) 0 else answer.videoId!!.toInt()
        answerUpload?.audioMediaId = if (answer.audioId.isNullOrBlank()) 0 else answer.audioId!!.toInt()
        val images = ArrayList<DataImage>()
        // Each server media item keeps its id as a string. That id later identifies it as
        // server-side when it is removed or replaced. answer.media!! throws if media is null.
        for (media in answer.media!!) {
            images.add(DataImage(media.media.toString(), media.id.toString()))
        }
        answerUpload?.images = images
        // The three recognised types map to mediaType 2, 1 and 3. Any other type leaves mediaType
        // and the previews unchanged.
        if (answer.type == "Image-Audio") {
            answerUpload!!.mediaType = 2
            rvImageList.visibility = View.VISIBLE
            iv_imageview_image.visibility = View.GONE
            imagePreviewAdapter.addItems(images)
        } else if (answer.type == "Image") {
            rvImageList.visibility = View.VISIBLE
            iv_imageview_image.visibility = View.GONE
            answerUpload!!.mediaType = 1
            imagePreviewAdapter.addItems(images)
        } else if (answer.type == "Video") {
            answerUpload!!.mediaType = 3
            // The thumbnail for a remote video is loaded by VideoThumbnailTask instead of
            // ThumbnailUtils.
            VideoThumbnailTask(iv_imageview_video, answer.video!!).execute()
            imagePreviewAdapter.clearItems()
            imagePreviewAdapter.notifyDataSetChanged()
        }
    }


    private fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        tvToolbarTitle.text = getString(R.string.new_answer)
        // The step indicator shows step 1 of 4, formatted from the steps string through Html.
        tvToolbarStep.text = Html.fromHtml(getString(R.string.steps, "1", "4"))

        // The activity is the single click listener for all six buttons and dispatches them in
        // onClick.
        btnNext.setOnClickListener(this)
        btnSkip.setOnClickListener(this)

        tvGalleryImage.setOnClickListener(this)
        tvTakeNowImage.setOnClickListener(this)
        tvTakeNowVideo.setOnClickListener(this)
        btnGallaryVideo.setOnClickListener(this)

        imagePreviewAdapter = ImagePreviewAdapter(this)
        rvImageList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvImageList.adapter = imagePreviewAdapter
    }


    /**
     * The picker buttons return early. Only Skip and a Next that passes its checks reach the
     * shared hand-off at the end of the method.
     */
    override fun onClick(v: View?) {

        // Media types: 1 = images, 2 = images with audio, 3 = video, 4 = none
        when (v?.id) {
            // Skip selects no media (type 4) and goes straight to the free-text step.
            R.id.btnSkip -> {
                rvImageList.visibility = View.GONE
                iv_imageview_image.visibility = View.VISIBLE
                iv_imageview_video.visibility = View.VISIBLE
                answerUpload?.mediaType = 4
            }
            R.id.tvTakeNowVideo -> {
                // The two video buttons differ only in the last argument: 1 for take-now and 2 for
                // the gallery.
                ImagePickerDialog2.newInstance(2, System.currentTimeMillis().toString() + "", 1).showDialog(supportFragmentManager)
                return
            }
            R.id.btnGallaryVideo -> {
                ImagePickerDialog2.newInstance(2, System.currentTimeMillis().toString() + "", 2).showDialog(supportFragmentManager)
                return
            }
            R.id.tvGalleryImage -> {
                // At most 5 images are allowed. The gallery may add only the remaining count, so
                // with 3 selected it allows up to 2 more. Take-now adds exactly 1.
                if (imagePreviewAdapter.itemList.size < 5) {
                    val imagePicker = ImagePickerDialog.newInstance(1, "answer_", 3,
                            5 - imagePreviewAdapter.itemList.size)
                    imagePicker.setCallback(this)
                    imagePicker.showDialog(supportFragmentManager)
                } else {
                    DialogUtils.showMessage(this, getString(R.string.image_limit_message,
                            5.toString()))
                }
                return
            }
            R.id.tvTakeNowImage -> {
                if (imagePreviewAdapter.itemList.size < 5) {
                    val imagePicker = ImagePickerDialog.newInstance(1, "answer_", 1, 1)
                    imagePicker.setCallback(this)
                    imagePicker.showDialog(supportFragmentManager)
                } else {
                    DialogUtils.showMessage(this, getString(R.string.image_limit_message,
                            5.toString()))
                }
                return
            }


            R.id.btnNext -> {
                // With images selected, an edit queues any existing video id for deletion. It then
                // resets videoMediaId to 0, so a second Next does not queue the same id again.
                val type = answerUpload!!.mediaType
                if (type == 1 || type == 2) {
                    // Image mode with an empty list falls through. Since its type is not 3, it
                    // ends at the "please select" message.
                    if (imagePreviewAdapter.itemList.size > 0) {
                        if (answerUpload!!.actionType == "EDIT") {
                            if (answerUpload!!.videoMediaId == null || answerUpload!!.videoMediaId != 0) {
                                val deleteIds = answerUpload!!.deleteMediaIds
                                answerUpload!!.deleteMediaIds = if (deleteIds.isNullOrBlank()) { "${answerUpload!!.videoMediaId}" } else "${answerUpload!!.deleteMediaIds},${answerUpload!!.videoMediaId}"
                                answerUpload!!.videoMediaId = 0
                            }

                        }

                        showVoiceOverDialog()
                        return
                    }
                }
                val mediaType = answerUpload!!.mediaType
                // Choosing a video resets deleteMediaIds and rebuilds it. In edit mode every
                // server image id (not blank and not "0") and the existing audio id are queued.
                // For example, images 7 and 9 with audio 4 give "7,9,4".
                if (mediaType == 3) {
                    answerUpload!!.deleteMediaIds = ""
                    if (answerUpload!!.actionType == "EDIT") {
                        for (i in answerUpload!!.images!!.indices) {
                            if (!answerUpload!!.images!![i].mediaId.isNullOrBlank()&&answerUpload!!.images!![i].mediaId != "0") {
                                val deleteMediaIds = answerUpload!!.deleteMediaIds
                                answerUpload!!.deleteMediaIds = if (deleteMediaIds.isNullOrBlank()) { answerUpload!!.images!![i].mediaId } else "${answerUpload!!.deleteMediaIds},${answerUpload!!.images!![i].mediaId}"
                            }
                        }
                        if (answerUpload!!.audioMediaId == null || answerUpload!!.audioMediaId != 0) {
                            val deleteMediaIds = answerUpload!!.deleteMediaIds
                            answerUpload!!.deleteMediaIds = if (deleteMediaIds.isNullOrBlank()) { "${answerUpload!!.audioMediaId}" } else "${answerUpload!!.deleteMediaIds},${answerUpload!!.audioMediaId}"
                        }
                        answerUpload!!.images!!.clear()
                    }

                } else {
                    // Any type other than 3 that reaches this point stays on the screen with a
                    // message. That includes 1 or 2 with no images, and 4.
                    DialogUtils.showMessage(this, getString(R.string.please_select_video_or_image))
                    return
                }
            }
            else -> return
        }
        // The draft is stored back before the next activity starts, because that activity reads it
        // from AppClass.
        AppClass.getInstance().answerUpload = answerUpload!!
        NewAnswerFreeTextActivity.start(this)

    }


    /**
     * This is reached only from Next with at least one image.
     */
    private fun showVoiceOverDialog() {
        DialogUtils.showConfirmDialog(this, this, getString(R.string.want_to_do_voice_over_or_not),
                getString(R.string.yes), getString(R.string.no), object : ConfirmListener {
            override fun onConfirm() {
                DialogUtils.dismissConfirmDialog(this@NewAnswerActivity)
                // The adapter's current list becomes the draft's images, so removals made on this
                // screen carry forward.
                answerUpload!!.images = imagePreviewAdapter.itemList
                AppClass.getInstance().answerUpload = answerUpload!!
                startActivity(NewAnswerAudioActivity.Companion.createIntent(this@NewAnswerActivity))
            }

            override fun onCancel() {
                DialogUtils.dismissConfirmDialog(this@NewAnswerActivity)
                // Declining a voice-over in edit mode queues the existing audio for deletion. It
                // resets audioMediaId to 0, the same way Next handles the video id.
                if (answerUpload!!.actionType == "EDIT") {
                    if (answerUpload!!.audioMediaId == null || answerUpload!!.audioMediaId != 0) {
                        val deleteIds = answerUpload!!.deleteMediaIds
                        answerUpload!!.deleteMediaIds = if (deleteIds.isNullOrBlank()) {
                            "${answerUpload!!.audioMediaId}"
                        } else "${answerUpload!!.deleteMediaIds},${answerUpload!!.audioMediaId}"
                        answerUpload!!.audioMediaId = 0
                    }

                }
                // Without a voice-over the answer is images only.
                answerUpload!!.mediaType = 1
                answerUpload!!.images = imagePreviewAdapter.itemList
                AppClass.getInstance().answerUpload = answerUpload!!
                NewAnswerFreeTextActivity.start(this@NewAnswerActivity)

            }
        })
    }

    /**
     * The dialog cannot be cancelled. It is sized to the full screen width by copying the window
     * attributes and overriding width and height. onVideoReady or onVideoRejected dismisses it.
     */
    override fun onCompressionStarted() {
        progressDialog = Dialog(this)
        progressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog?.setCancelable(false)
        progressDialog?.setContentView(R.layout.video_compress_dialog)
        // The text view is kept so that onProgress can update the dialog while compression runs.
        progressText = progressDialog?.findViewById<View>(R.id.tv_text) as TextView
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(progressDialog?.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        progressDialog?.window!!.attributes = lp
        progressDialog?.show()
    }

    private var progressDialog: Dialog? = null
    private var progressText: TextView? = null
    override fun onProgress(text: String?) {
        progressText?.text = text
    }

    override fun onVideoRejected() {
        progressDialog?.dismiss()
    }

    /**
     * Both factories call clearAnswerUpload on AppClass before building the intent. onCreate
     * therefore reads the draft only after that call. The edit intent passes the answer as
     * Serializable, and onCreate casts it back to AnswerResponse.
     */
    companion object {
        fun createAddIntent(context: Context, questionId: String, answerAs: Int): Intent {
            AppClass.getInstance().clearAnswerUpload()
            val intent = Intent(context, NewAnswerActivity::class.java)
            intent.putExtra("ARG_QUESTION_ID", questionId)
            intent.putExtra("ANSWER_AS_EXPERT", answerAs)
            intent.putExtra("ACTION", "ADD")
            return intent
        }

        fun createEditIntent(context: Context, questionId: String, answer: AnswerResponse): Intent {
            AppClass.getInstance().clearAnswerUpload()
            val intent = Intent(context, NewAnswerActivity::class.java)
            intent.putExtra("ANSWER_OBJECT", answer as Serializable)
            intent.putExtra("ARG_QUESTION_ID", questionId)
            intent.putExtra("ACTION", "EDIT")
            return intent
        }
    }
}
