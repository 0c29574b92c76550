/*
 * Runs the answer flow screen by screen: NewAnswerActivity for media, NewAnswerAudioActivity for a
 * voice-over, NewAnswerFreeTextActivity for text, then NewAnswerSubmitActivity to confirm. The
 * flow returns to QuestionDetailActivity. Each screen is built from the Intent the previous one
 * started, taken with AskQuestionTest.next. Results are checked in the server's answer list and in
 * the queue of rows not yet uploaded. setUp has one user ask a question and a second user answer
 * it, and grants storage and audio permissions so the pickers and recording proceed without
 * prompts.
 */
package com.lorneza.ui.answer;

import static com.lorneza.ui.askquestion.AskQuestionTest.confirm;
import static com.lorneza.ui.askquestion.AskQuestionTest.next;
import static com.lorneza.ui.askquestion.AskQuestionTest.pauseAPickedVoiceOverThenRecord;
import static com.lorneza.ui.askquestion.AskQuestionTest.pickAudio;
import static com.lorneza.ui.askquestion.AskQuestionTest.png;
import static com.lorneza.ui.askquestion.AskQuestionTest.queued;
import static com.lorneza.ui.askquestion.AskQuestionTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.database.helper.MediaEntity;
import com.lorneza.retrofit.response.AnswerResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.service.MediaUploadService;
import com.lorneza.ui.feed.QuestionDetailActivity;
import com.lorneza.util2.PreferenceHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Answering a question (text only, or images with a voice-over) and editing an answer. */
@RunWith(RobolectricTestRunner.class)
public class NewAnswerTest {
    private Application app;
    private String token;
    private String questionId;

    @Before
    public void setUp() {
        TestApp.start();
        app = RuntimeEnvironment.getApplication();
        // A different user asks the question, so the signed-in user is answering someone else's
        // question.
        String asker = TestApp.server().signIn("9123456811");
        questionId = TestApp.api("POST", "question/create/", asker,
                "{\"type\":\"1\",\"question\":\"Why is the sky blue?\",\"tags\":\"sky\",\"interest\":\"2\",\"asked_to\":1,\"experts\":\"\"}")
                .getAsJsonObject().get("id").getAsString();
        token = TestApp.server().signIn("9123456812");
        PreferenceHelper.Companion.getInstance().saveAuthToken(token);
        // The saved profile is fetched from the server for the same token, so the stored profile
        // and token belong to one user.
        PreferenceHelper.Companion.getInstance().saveProfile(new Gson().fromJson(
                TestApp.api("GET", "profile/manage/", token, null), ProfileResponse.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** From the answer text to the posted answer, after which the question's detail opens. */
    private void writeAndPost(Intent toText, String text, int button) {
        // A null text leaves whatever the screen already holds, such as prefilled text on an edit
        // or no text when media is the answer.
        NewAnswerFreeTextActivity write = Robolectric.buildActivity(NewAnswerFreeTextActivity.class, toText).setup().get();
        if (text != null) ((EditText) write.findViewById(R.id.etAnswer)).setText(text);
        // The button is btnNext when text is written, or btnSkip to post the media alone.
        write.findViewById(button).performClick();
        NewAnswerSubmitActivity preview = Robolectric.buildActivity(NewAnswerSubmitActivity.class,
                next(write, NewAnswerSubmitActivity.class)).setup().get();
        preview.findViewById(R.id.tvComment).performClick();
        // Tapping Yes in this confirm is what posts the answer.
        confirm(preview.getString(R.string.post_answer_conformation_mesaage), true);
        Intent detail = next(preview, QuestionDetailActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing detail screen and closes the answer
        // screens stacked above it.
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(questionId, detail.getStringExtra("QUESTION_ID"));
    }

    private JsonObject firstAnswer() {
        // Each test posts or edits a single answer, so the first item of the list is that answer.
        return TestApp.api("GET", "question/answer_list/" + questionId + "/", token, null).getAsJsonArray().get(0).getAsJsonObject();
    }

    @Test
    public void aTextAnswerIsPostedFromTheDetailAndEdited() {
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
                QuestionDetailActivity.Companion.createIntent(app, questionId)).setup().get();
        // The Answer button appears only once the detail has loaded, so the test waits for it
        // before tapping.
        TestApp.await(() -> detail.findViewById(R.id.btnAnswer).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnAnswer).performClick();
        NewAnswerActivity media = Robolectric.buildActivity(NewAnswerActivity.class, next(detail, NewAnswerActivity.class)).setup().get();
        media.findViewById(R.id.btnNext).performClick();
        // Next with no media is refused with a toast, and Skip moves on to the text screen
        // instead.
        assertEquals(media.getString(R.string.please_select_video_or_image), toast());
        media.findViewById(R.id.btnSkip).performClick();

        Intent toText = next(media, NewAnswerFreeTextActivity.class);
        NewAnswerFreeTextActivity empty = Robolectric.buildActivity(NewAnswerFreeTextActivity.class, toText).setup().get();
        // On a text screen reached without media, Skip is gone.
        assertEquals(View.GONE, empty.findViewById(R.id.btnSkip).getVisibility());
        // Next with empty text raises the media_type_dialog confirm. After Yes, writeAndPost opens
        // a fresh text screen from the same intent and posts text.
        empty.findViewById(R.id.btnNext).performClick();
        confirm(empty.getString(R.string.media_type_dialog), true);
        writeAndPost(toText, "Rayleigh scattering.", R.id.btnNext);
        JsonObject answer = firstAnswer();
        assertEquals("Rayleigh scattering.", answer.get("answer").getAsString());
        // A text-only answer is stored with type "Text".
        assertEquals("Text", answer.get("type").getAsString());

        // The edit intent carries the answer parsed from the server's JSON into AnswerResponse.
        NewAnswerActivity edit = Robolectric.buildActivity(NewAnswerActivity.class, NewAnswerActivity.Companion.createEditIntent(
                app, questionId, new Gson().fromJson(answer, AnswerResponse.class))).setup().get();
        edit.findViewById(R.id.btnSkip).performClick();
        Intent toEdit = next(edit, NewAnswerFreeTextActivity.class);
        NewAnswerFreeTextActivity text = Robolectric.buildActivity(NewAnswerFreeTextActivity.class, toEdit).setup().get();
        // The edit prefills the current answer text.
        assertEquals("Rayleigh scattering.", ((EditText) text.findViewById(R.id.etAnswer)).getText().toString());
        writeAndPost(toEdit, "Rayleigh scattering of sunlight.", R.id.btnNext);
        assertEquals("Rayleigh scattering of sunlight.", firstAnswer().get("answer").getAsString());
    }

    @Test
    public void aVideoWithNoSizeOrRotationDataIsPreviewedAndPosted() throws Exception {
        File video = File.createTempFile("answer", ".mp4");
        Files.write(video.toPath(), new byte[4096]);
        // Only a duration of 20000 ms is registered. There are no width, height or rotation keys,
        // which is the case this test covers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        NewAnswerActivity media = Robolectric.buildActivity(NewAnswerActivity.class,
                NewAnswerActivity.Companion.createAddIntent(app, questionId, 2)).setup().get();
        media.findViewById(R.id.btnGallaryVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(media).getNextStartedActivityForResult().intent;
        // The gallery request is answered with the video file's Uri, as a picker would answer it.
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The video is processed off the click, so the test waits until the answer's media type
        // becomes 3.
        TestApp.await(() -> Integer.valueOf(3).equals(com.lorneza.ui.AppClass.Companion.getInstance().getAnswerUpload().getMediaType()));
        media.findViewById(R.id.btnNext).performClick();
        writeAndPost(next(media, NewAnswerFreeTextActivity.class), null, R.id.btnSkip);
        assertEquals("Video", firstAnswer().get("type").getAsString());
        // The queued row has file type 2 (video), while the answer being built had media type 3.
        // The two fields use different numbers for video.
        assertEquals(2, (int) queued().get(0).getFileType());
    }

    @Test
    public void theVoiceOverScreenPausesAndTakesAnAnswerWithNoActionType() throws Exception {
        // A null action type must not stop the voice-over screen from working.
        com.lorneza.ui.AppClass.Companion.getInstance().getAnswerUpload().setActionType(null);
        NewAnswerAudioActivity voice = Robolectric.buildActivity(NewAnswerAudioActivity.class).setup().get();
        // Passing voice::getAudioPlayer lets the helper read the player after the screen creates
        // it.
        pauseAPickedVoiceOverThenRecord(voice, voice::getAudioPlayer);
        next(voice, NewAnswerFreeTextActivity.class);
        // The recorded file's path contains "/REC_", and that path replaces the picked file as the
        // voice-over.
        assertTrue(com.lorneza.ui.AppClass.Companion.getInstance().getAnswerUpload().getAudioUrl().contains("/REC_"));
    }

    /** Two pictures and a picked voice-over, posted without text. */
    private void postImagesWithVoiceOver() throws Exception {
        NewAnswerActivity media = Robolectric.buildActivity(NewAnswerActivity.class,
                NewAnswerActivity.Companion.createAddIntent(app, questionId, 2)).setup().get();
        // Hands two images straight to the screen's callback, skipping the picker.
        media.onImagesSelected(1, new ArrayList<>(Arrays.asList(png("a1"), png("a2"))));
        media.findViewById(R.id.btnNext).performClick();
        // Yes leads to the voice-over screen; No skips it, as the edit test shows.
        confirm(media.getString(R.string.want_to_do_voice_over_or_not), true);

        NewAnswerAudioActivity voice = Robolectric.buildActivity(NewAnswerAudioActivity.class,
                next(media, NewAnswerAudioActivity.class)).setup().get();
        voice.findViewById(R.id.btnNext).performClick();
        // Next with no audio picked or recorded is refused with a toast.
        assertEquals(voice.getString(R.string.select_or_record_audio), toast());
        pickAudio(voice, R.id.btnGallaryAudio);
        voice.findViewById(R.id.btnNext).performClick();
        writeAndPost(next(voice, NewAnswerFreeTextActivity.class), null, R.id.btnSkip);
    }

    @Test
    public void anImageAnswerWithAVoiceOverQueuesItsMedia() throws Exception {
        postImagesWithVoiceOver();
        JsonObject answer = firstAnswer();
        assertEquals("Image-Audio", answer.get("type").getAsString());
        List<MediaEntity> rows = queued();
        // Three rows: the audio first (file type 3), then the two images. The last row belongs to
        // this answer, with upload type 2, the answer's id and action type "1".
        assertEquals(3, rows.size());
        assertEquals(3, (int) rows.get(0).getFileType());
        assertEquals(2, (int) rows.get(2).getUploadType());
        assertEquals(answer.get("id").getAsString(), rows.get(2).getMediaId());
        assertEquals("1", rows.get(2).getActionType());
    }

    @Test
    public void decliningTheVoiceOverOnAnEditLeavesAnImageAnswer() throws Exception {
        postImagesWithVoiceOver();
        // The upload service is run and the queue is drained first, so the edit starts from media
        // that is already on the server.
        Robolectric.buildService(MediaUploadService.class, new Intent(app, MediaUploadService.class)
                .setAction(MediaUploadService.ACTION_START_MEDIA_UPLOAD)).create().startCommand(0, 1);
        TestApp.await(() -> queued().isEmpty());
        NewAnswerActivity edit = Robolectric.buildActivity(NewAnswerActivity.class, NewAnswerActivity.Companion.createEditIntent(
                app, questionId, new Gson().fromJson(firstAnswer(), AnswerResponse.class))).setup().get();
        edit.findViewById(R.id.btnNext).performClick();
        // Declining the voice-over on an edit drops it.
        confirm(edit.getString(R.string.want_to_do_voice_over_or_not), false);
        writeAndPost(next(edit, NewAnswerFreeTextActivity.class), null, R.id.btnSkip);

        // Nothing new is queued, and the answer keeps its two uploaded images with type "Image".
        assertTrue(queued().isEmpty());
        JsonObject answer = firstAnswer();
        assertEquals("Image", answer.get("type").getAsString());
        assertEquals(2, answer.getAsJsonArray("media").size());
    }
}
