/*
 * Runs the first step of asking or editing a question, where the user picks either up to five
 * images or one video. All choices are kept in a shared QuestionUpload held by AppClass. Each
 * intent factory clears that object first, and onCreate reads it back, after an edit intent has
 * already filled it from an AllQuestionResponse. The picker callbacks fill the preview adapter and
 * set mediaType: 1 for images, 2 for images with audio and 3 for video. On Next, server media ids
 * that are no longer wanted are appended to the comma-separated deleteMediaIds, the object is
 * written back to AppClass, and control moves to the audio or detail screen.
 */
package com.lorneza.ui.askquestion

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorneza.R
import com.lorneza.listener.ItemClickListener
import com.lorneza.media.ImagePickerDialog
import com.lorneza.media.ImagePickerDialog2
import com.lorneza.retrofit.QuestionUpload
import com.lorneza.retrofit.model.DataImage
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.ui.AppClass
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.answer.ImagePreviewAdapter
import com.lorneza.util.ConfirmListener
import com.lorneza.util.DialogUtils
import com.lorneza.util2.SpannableUtils
import kotlinx.android.synthetic.main.activity_ask_question_new.*
import java.io.Serializable

class AskQuestionActivity : BaseActivity(), View.OnClickListener, ImagePickerDialog.Callback2, ImagePickerDialog2.ImagePickerListener, ItemClickListener<DataImage> {

    companion object {
        /**
         * Clears the shared upload so a new question starts empty; onCreate treats any ACTION
         * other than "EDIT" as adding.
         */
        fun createAddIntent(context: Context): Intent {
            AppClass.getInstance().clearQuestionUpload()
            val intent = Intent(context, AskQuestionActivity::class.java)
            intent.putExtra("ACTION", "ADD")
            return intent
        }

        /**
         * Also clears the shared upload; onCreate then refills it from the Serializable question
         * passed here.
         */
        fun createEditIntent(context: Context, question: AllQuestionResponse): Intent {
            AppClass.getInstance().clearQuestionUpload()
            val intent = Intent(context, AskQuestionActivity::class.java)
            intent.putExtra("QUESTION_OBJECT", question as Serializable)
            intent.putExtra("ACTION", "EDIT")
            return intent
        }
    }

    /**
     * Created in initViews, which onCreate calls before populateFromResponse, so the edit path can
     * add items to it.
     */
    lateinit var imagePreviewAdapter: ImagePreviewAdapter
    /**
     * Assigned in onCreate from AppClass; the handlers read it with !!, so they rely on onCreate
     * having run.
     */
    private var questionUpload: QuestionUpload? = null
    /**
     * Created in onCompressionStarted and dismissed by onVideoReady or onVideoRejected; dialogText
     * is its tv_text label, which onProgress updates.
     */
    private var progressDialog: Dialog? = null
    private var dialogText: TextView? = null

    override fun onPickerCancel() {
    }

    override fun onIndexChanged(index: Int) {

    }

    /**
     * A ready video replaces any chosen images: the preview list is emptied and mediaType becomes
     * 3, the mode that the Next button sends straight to the detail screen.
     */
    override fun onVideoReady(requestCode: Int, path: String?) {
        progressDialog?.dismiss()
        Log.v("AskQuestionActivity", "onVideoSelected : $path")

        // Builds the preview from the local file path at mini-thumbnail size.
        val thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)
        Glide.with(this).load(thumbnail).into(iv_imageview_video)
        iv_imageview_image.visibility = View.VISIBLE
        imagePreviewAdapter.clearItems()
        imagePreviewAdapter.notifyDataSetChanged()
        questionUpload!!.videoUrl = path
        questionUpload!!.mediaType = 3
    }

    /**
     * Picking an image switches to images mode and resets the video slot to its placeholder; the
     * null id means that removing this item later queues nothing for deletion.
     */
    override fun onImageSelected(requestCode: Int, path: String?, fileName: String?) {
        questionUpload!!.mediaType = 1
        Glide.with(this).load(R.drawable.ic_video_call_placeholder).into(iv_imageview_video)
        iv_imageview_video.visibility = View.VISIBLE
        rvImageList.visibility = View.VISIBLE
        iv_imageview_image.visibility = View.GONE
        imagePreviewAdapter.addItem(DataImage(path!!, null))
    }

    override fun onImagesSelected(requestCode: Int, imagePathList: ArrayList<String>?) {
        questionUpload!!.mediaType = 1
        Glide.with(this).load(R.drawable.ic_video_call_placeholder).into(iv_imageview_video)
        iv_imageview_video.visibility = View.VISIBLE
        rvImageList.visibility = View.VISIBLE
        iv_imageview_image.visibility = View.GONE
        for (path in imagePathList!!) {
            imagePreviewAdapter.addItem(DataImage(path, null))
        }
        // Posting the scroll lets it run after the list has laid out the new rows, so with 3 items
        // it lands on position 2.
        rvImageList.post { rvImageList.scrollToPosition(imagePreviewAdapter.itemCount - 1) }
    }

    /**
     * Only taps on the remove icon are handled, and each removal is confirmed first.
     */
    override fun onItemClick(view: View, position: Int, data: DataImage?) {
        if (view.id == R.id.ivRemove) {
            DialogUtils.showConfirmDialog(this, this, getString(R.string.delete_image_media_message), getString(R.string.yes), getString(R.string.no), object : ConfirmListener {
                override fun onConfirm() {
                    DialogUtils.dismissConfirmDialog(this@AskQuestionActivity)
                    // Media already stored on the server is queued for deletion
                    if (!data?.mediaId.isNullOrBlank()) {
                        // Builds a comma list: an empty value becomes "12", then a second removal
                        // gives "12,15".
                        if (questionUpload?.deleteMediaIds.isNullOrBlank()) {
                            questionUpload?.deleteMediaIds = data?.mediaId
                        } else {
                            questionUpload?.deleteMediaIds = questionUpload?.deleteMediaIds + "," + data?.mediaId
                        }
                    }
                    // The item is removed after its id is queued; when none are left, the image
                    // placeholder is shown again.
                    imagePreviewAdapter.removeItem(position)
                    if (imagePreviewAdapter.itemCount == 0) {
                        rvImageList.visibility = View.GONE
                        iv_imageview_image.visibility = View.VISIBLE
                    }
                }

                override fun onCancel() {
                    DialogUtils.dismissConfirmDialog(this@AskQuestionActivity)
                }
            })
        }
    }

    /**
     * Before any compression has started dialogText is null, so progress text is ignored.
     */
    override fun onProgress(progress: String?) {
        dialogText?.text = progress
    }

    override fun onVideoRejected() {
        progressDialog?.dismiss()
    }

    /**
     * Builds a new dialog on each call that cannot be cancelled by the user and stays until the
     * video callbacks dismiss it.
     */
    override fun onCompressionStarted() {
        progressDialog = Dialog(this)
        progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setContentView(R.layout.video_compress_dialog)
        dialogText = progressDialog!!.findViewById(R.id.tv_text) as TextView
        // Copies the current window attributes so that only the width and height change.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(progressDialog!!.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        progressDialog!!.window!!.attributes = layoutParams
        progressDialog!!.show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnNext -> {
                // Both image modes need at least one image in the preview before moving on.
                if (questionUpload!!.mediaType == 1 || questionUpload!!.mediaType == 2) {
                    if (imagePreviewAdapter.itemList.size > 0) {
                        if (questionUpload!!.actionType == "EDIT") {
                            // In edit mode the old video is queued for deletion unless its id is
                            // exactly 0; setting it to 0 afterwards stops a second press from
                            // queuing it again. For example, "12" with id 40 becomes "12,40".
                            if (questionUpload!!.videoMediaId == null || questionUpload!!.videoMediaId != 0) {
                                if (questionUpload!!.deleteMediaIds.isNullOrBlank()) {
                                    questionUpload!!.deleteMediaIds = questionUpload!!.videoMediaId.toString()
                                } else {
                                    questionUpload!!.deleteMediaIds = questionUpload!!.deleteMediaIds + "," + questionUpload!!.videoMediaId
                                }
                                questionUpload!!.videoMediaId = 0
                            }
                        }
                        // The next screen depends on whether the user wants a voice-over.
                        showVoiceOverPrompt()
                    } else {
                        DialogUtils.showMessage(this, getString(R.string.please_select_video_or_image))
                    }
                } else {
                    if (questionUpload!!.mediaType == 3) {
                        // Reset so that ids queued by earlier image removals are not kept; in edit
                        // mode every stored image is queued again below.
                        questionUpload?.deleteMediaIds = ""
                        if (questionUpload!!.actionType == "EDIT") {
                            // Switching to a video marks the earlier images and audio for deletion
                            for (i in questionUpload!!.images!!.indices) {
                                // Ids that are blank or "0" belong to images not yet on the
                                // server, so there is nothing to delete.
                                if (!questionUpload!!.images!![i].mediaId.isNullOrBlank() && questionUpload!!.images!![i].mediaId != "0") {
                                    if (questionUpload!!.deleteMediaIds.isNullOrBlank()) {
                                        questionUpload!!.deleteMediaIds = questionUpload!!.images!![i].mediaId
                                    } else {
                                        questionUpload!!.deleteMediaIds = questionUpload!!.deleteMediaIds + "," + questionUpload!!.images!![i].mediaId
                                    }
                                }
                            }
                            // Existing audio is dropped as well, because a video question carries
                            // no separate audio.
                            if (questionUpload!!.audioMediaId == null || questionUpload!!.audioMediaId != 0) {
                                if (questionUpload!!.deleteMediaIds.isNullOrBlank()) {
                                    questionUpload!!.deleteMediaIds = questionUpload!!.audioMediaId.toString()
                                } else {
                                    questionUpload!!.deleteMediaIds = questionUpload!!.deleteMediaIds + "," + questionUpload!!.audioMediaId.toString()
                                }
                            }
                            // Clears the images so that the upload carries only the video.
                            questionUpload!!.images!!.clear()
                        }
                        // Written back before the next screen starts, since that screen reads the
                        // shared object.
                        AppClass.getInstance().questionUpload = questionUpload!!
                        AskQuestionDetailActivity.start(this)
                    } else {
                        DialogUtils.showMessage(this, getString(R.string.please_select_video_or_image))
                    }
                }
            }
            R.id.tvTakeNowVideo -> {
                // Both video buttons open ImagePickerDialog2 and differ only in the last argument.
                ImagePickerDialog2.newInstance(2, "question_", 1).showDialog(supportFragmentManager)
            }
            R.id.btnGallaryVideo -> {
                ImagePickerDialog2.newInstance(2, "question_", 2).showDialog(supportFragmentManager)
            }
            R.id.tvTakeNowImage -> {
                // Enforces the five-image cap; the camera adds one image at a time.
                if (imagePreviewAdapter.itemList.size < 5) {
                    val imagePickerDialog = ImagePickerDialog.newInstance(1, "question_", 1, 1)
                    imagePickerDialog.setCallback(this)
                    imagePickerDialog.showDialog(supportFragmentManager)
                } else {
                    DialogUtils.showMessage(this, getString(R.string.image_limit_message, "5"))
                }
            }
            R.id.tvGalleryImage -> {
                if (imagePreviewAdapter.itemList.size < 5) {
                    // The gallery may add only the remaining slots: with 2 shown, up to 3 more.
                    val imagePickerDialog = ImagePickerDialog.newInstance(1, "question_", 3, 5 - imagePreviewAdapter.itemList.size)
                    imagePickerDialog.setCallback(this)
                    imagePickerDialog.showDialog(supportFragmentManager)
                } else {
                    DialogUtils.showMessage(this, getString(R.string.image_limit_message, "5"))
                }
            }
            R.id.btnSkip -> {
                // Leaves without writing the upload back to AppClass.
                finish()
            }
        }
    }

    /**
     * The views are set up first because populateFromResponse touches the adapter and layout; on
     * the edit path that call also finishes this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_question_new)
        initViews()
        if (intent?.extras?.getString("ACTION") == "EDIT") {
            // The extra is cast back to the same type it was stored as in createEditIntent.
            val questionData = intent?.extras?.getSerializable("QUESTION_OBJECT") as AllQuestionResponse?
            populateFromResponse(questionData)
        }
        questionUpload = AppClass.getInstance().questionUpload
    }

    /**
     * Copies a server question into the shared upload and forwards straight to the detail step, so
     * an edit never waits on this screen. A blank videoId or audioId becomes 0, the value the
     * delete checks skip, while an audioId of "57" becomes 57. Tags are joined, so ["a","b"] gives
     * "a,b". Each media entry keeps its server id, so removing it later queues a deletion.
     */
    private fun populateFromResponse(questionData: AllQuestionResponse?) {
        var tags = ""
        var previousInterest: ArrayList<Int>
        var images: ArrayList<DataImage>
        Log.v("AskQuestionActivity", "setDataInAppClass" + questionData?.id)
        val uploadQuestion = AppClass.getInstance().questionUpload
        uploadQuestion?.actionType = "EDIT"
        uploadQuestion?.id = questionData?.id?.toString()
        uploadQuestion?.videoUrl = questionData?.video

        if (questionData?.videoId.isNullOrBlank()) {
            uploadQuestion?.videoMediaId=0

        } else {
            uploadQuestion?.videoMediaId = questionData?.videoId?.toInt()
        }

        if (questionData?.audioId.isNullOrBlank()) {
            uploadQuestion?.audioMediaId =0
        } else {
            uploadQuestion?.audioMediaId = questionData?.audioId?.toInt()
        }
        uploadQuestion?.audioUrl = questionData?.audio
        uploadQuestion?.question = questionData?.question
        for (str in questionData!!.tags!!) {
            if (tags.isEmpty()) tags = str else tags = "$tags,$str"
        }
        uploadQuestion?.tags = tags
        uploadQuestion?.description = ""

        previousInterest = ArrayList()
        for (i in questionData.interests!!) {
            previousInterest.add(i.interestId)
        }
        uploadQuestion?.prviousInterestsIds = previousInterest

        images = ArrayList()
        for (i in questionData.media!!) {
            images.add(DataImage("${i.media}", "${i.id}"))
        }
        Log.v("AskQuestionActivity", "array size " + images.size)
        uploadQuestion?.images = images

        // Maps the server type to mediaType: "Image-Audio" gives 2, "Image" gives 1 and "Video"
        // gives 3. Any other type leaves mediaType unchanged.
        if (questionData.type == "Image-Audio") {
            uploadQuestion!!.mediaType = 2
            rvImageList.visibility = View.VISIBLE
            iv_imageview_image.visibility = View.GONE
            imagePreviewAdapter.addItems(images)
        } else if (questionData.type == "Image") {
            rvImageList.visibility = View.VISIBLE
            iv_imageview_image.visibility = View.GONE
            uploadQuestion!!.mediaType = 1
            imagePreviewAdapter.addItems(images)
        } else if (questionData.type == "Video") {
            uploadQuestion!!.mediaType = 3
            // Concatenating with "" passes the video as a String path.
            val thumbnail = ThumbnailUtils.createVideoThumbnail("" + questionData.video, MediaStore.Video.Thumbnails.MINI_KIND)
            Glide.with(this).load(thumbnail).into(iv_imageview_video)
            imagePreviewAdapter.clearItems()
            imagePreviewAdapter.notifyDataSetChanged()
        }

        // Writes back only when AppClass returned an object.
        if (uploadQuestion != null) {
            AppClass.getInstance().questionUpload = uploadQuestion
        }
        // Moves on to the detail step and closes this screen.
        AskQuestionDetailActivity.start(this)
        finish()
    }

    private fun initViews() {
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        tvToolbarTitle.text = getString(R.string.ask_a_question)
        // The step text is passed through Html.fromHtml, so markup in the string resource is
        // rendered; this screen is step 1 of 4.
        tvToolbarStep.text = Html.fromHtml(getString(R.string.steps, "1", "4"))
        btnNext.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
        tvGalleryImage.setOnClickListener(this)
        tvTakeNowImage.setOnClickListener(this)
        tvTakeNowVideo.setOnClickListener(this)
        btnGallaryVideo.setOnClickListener(this)

        // Highlights the " *" part of the medium prompt text.
        SpannableUtils.getInstance().highlightText(tvChooseMediumText, " *")

        imagePreviewAdapter = ImagePreviewAdapter(this)

        // Shows the image previews in a vertical list.
        rvImageList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvImageList.adapter = imagePreviewAdapter
    }

    /**
     * Yes saves the chosen images and opens the audio screen. No queues any existing audio for
     * deletion when editing, then goes to the detail step.
     */
    private fun showVoiceOverPrompt() {
        DialogUtils.showConfirmDialog(this, this, getString(R.string.want_to_do_voice_over_or_not), getString(R.string.yes), getString(R.string.no), object : ConfirmListener {

            override fun onConfirm() {
                DialogUtils.dismissConfirmDialog(this@AskQuestionActivity)
                // Stores the adapter's list as the upload's images before the shared object is
                // handed on.
                questionUpload!!.images = imagePreviewAdapter.itemList
                AppClass.getInstance().questionUpload = questionUpload!!
                startActivity(AskQuestionAudioActivity.Companion.createIntent(this@AskQuestionActivity))

            }

            override fun onCancel() {
                if (questionUpload!!.actionType == "EDIT") {
                    // Same rule as for the video: queued unless the id is exactly 0, then zeroed
                    // so that it is queued only once.
                    if (questionUpload!!.audioMediaId == null || questionUpload!!.audioMediaId != 0) {
                        if (questionUpload!!.deleteMediaIds.isNullOrBlank()) {
                            questionUpload!!.deleteMediaIds = questionUpload!!.audioMediaId.toString()
                        } else {
                            questionUpload!!.deleteMediaIds = questionUpload!!.deleteMediaIds + "," + questionUpload!!.audioMediaId
                        }
                        questionUpload!!.audioMediaId = 0
                    }
                }
                DialogUtils.dismissConfirmDialog(this@AskQuestionActivity)
                // Sets the images and writes the upload back, as the Yes branch does, before the
                // detail screen reads it.
                questionUpload!!.images = imagePreviewAdapter.itemList
                AppClass.getInstance().questionUpload = questionUpload!!
                AskQuestionDetailActivity.start(this@AskQuestionActivity)

            }
        })
    }

    /**
     * Up navigation behaves like the back button.
     */
    override fun onNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
