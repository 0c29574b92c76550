/*
 * Drives the ask-a-question flow. AskQuestionActivity takes images or a video,
 * AskQuestionAudioActivity a voice-over, and AskQuestionDetailActivity the caption, tags and
 * interests. AskQuestionSubmitActivity chooses who sees the question, and ExpertListActivity is
 * used when only experts should. A finished ask returns to MainActivity, queues its media rows,
 * starts MediaUploadService and leaves the question on the server. The question being built is
 * read through AppClass.getQuestionUpload. The public static helpers are shared with the answer
 * and upload tests, so any change to them affects those tests too.
 */
package com.lorneza.ui.askquestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;
import com.lorneza.player.PlayerManager;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.service.MediaUploadService;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.expert.ExpertListActivity;
import com.lorneza.util2.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Asking a question (media, voice-over, caption/tags/interests, who sees it, experts) and editing one. */
@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest {
    private String token;
    private Application app;

    @Before
    public void setUp() {
        TestApp.start();
        app = RuntimeEnvironment.getApplication();
        token = TestApp.server().signIn("9123456801");
        PreferenceHelper.Companion.getInstance().saveAuthToken(token);
        PreferenceHelper.Companion.getInstance().saveProfile(new Gson().fromJson(
                TestApp.api("GET", "profile/manage/", token, null), ProfileResponse.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Writes a real 40×30 PNG to a new temp file and returns its path, so decoding and upload get
     * valid image data. The name only prefixes the file name, and each call creates a distinct
     * file.
     */
    public static String png(String name) throws Exception {
        File file = File.createTempFile("img" + name, ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Waits for the next started activity that names a component, then asserts its class. Intents
     * without a component, such as picker requests, are consumed and dropped along the way, so
     * they cannot be read afterwards.
     */
    public static Intent next(Activity activity, Class<?> expected) {
        // pickers' requests (no component) are passed over
        Intent intent = TestApp.await(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            while (i != null && i.getComponent() == null) i = shadowOf(activity).getNextStartedActivity();
            return i;
        });
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the framework message view of the latest dialog. confirm instead reads the app's own
     * tvNoData view.
     */
    public static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The app's confirm dialog: checks its text, then taps Yes or No. */
    public static void confirm(String message, boolean yes) {
        // Assumes the most recent dialog is the app's confirm dialog. Any dialog shown after it
        // would be checked instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tvNoData)).getText().toString());
        dialog.findViewById(yes ? R.id.tvYes : R.id.tvNo).performClick();
    }

    /** Picks an audio file through the screen's own picker (its button, the chooser's result). */
    public static void pickAudio(Activity screen, int button) throws Exception {
        // 2048 zero bytes with an .mp3 name. The screen is only handed the file's Uri through the
        // chooser result.
        File mp3 = File.createTempFile("voice", ".mp3");
        java.nio.file.Files.write(mp3.toPath(), new byte[2048]);
        screen.findViewById(button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
    }

    /**
     * Measures the list and lays it out in a tall 1080×6000 box so the first rows exist as view
     * holders. Without layout, findViewHolderForAdapterPosition can return null.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Step 3: caption, tags and interests (refusing an empty caption and a fourth interest). */
    private Intent describe(Intent toDetail, String caption) {
        AskQuestionDetailActivity detail = Robolectric.buildActivity(AskQuestionDetailActivity.class, toDetail).setup().get();
        RecyclerView grid = detail.findViewById(R.id.rvInterest);
        // Waits for more than four interests, so the fourth tap below has a row to hit.
        TestApp.await(() -> grid.getAdapter().getItemCount() > 4);
        detail.findViewById(R.id.btnNext).performClick();
        // Checks run in order: an empty caption is refused before anything else is looked at.
        assertEquals(detail.getString(R.string.validate_bio), alert());
        ((EditText) detail.findViewById(R.id.etCaption)).setText(caption);
        // The counter shows the characters left out of 150. For example, "Which telescope?" has 16
        // characters, so it shows "134".
        assertEquals(String.valueOf(150 - caption.length()), ((TextView) detail.findViewById(R.id.tvCaptionCounter)).getText().toString());
        ((EditText) detail.findViewById(R.id.tvTags)).setText("space,#stars");
        // With a caption and the tags "space,#stars" but no interest, the next refusal is the
        // category check. The tags end up stored as ["space","stars"].
        detail.findViewById(R.id.btnNext).performClick();
        assertEquals(detail.getString(R.string.validate_category), alert());
        // The fourth tap is refused with an alert, leaving three interests selected, which the
        // server later reports.
        for (int i = 0; i < 4; i++) tapRow(grid, i);
        assertEquals(detail.getString(R.string.manimum_3_interest), alert());
        detail.findViewById(R.id.btnNext).performClick();
        return next(detail, AskQuestionSubmitActivity.class);
    }

    public static List<MediaEntity> queued() {
        return DatabaseHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).getDatabase().mediaDao().getNotUploaded();
    }

    @Test
    public void anImageQuestionWithAPickedVoiceOverIsAskedOfAllUsers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View fab = main.findViewById(R.id.ivFabAdd);
        // The add button is driven with a raw down/up touch pair 50 ms apart instead of
        // performClick.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AskQuestionActivity media = Robolectric.buildActivity(AskQuestionActivity.class, next(main, AskQuestionActivity.class)).setup().get();
        media.findViewById(R.id.btnNext).performClick();
        assertEquals(media.getString(R.string.please_select_video_or_image), toast());
        ArrayList<String> images = new ArrayList<>();
        // Five images is the limit, so tapping the gallery again only shows the limit toast with
        // "5".
        for (int i = 0; i < 5; i++) images.add(png("q" + i));
        media.onImagesSelected(1, images);
        media.findViewById(R.id.tvGalleryImage).performClick();
        assertEquals(media.getString(R.string.image_limit_message, "5"), toast());
        media.findViewById(R.id.btnNext).performClick();
        confirm(media.getString(R.string.want_to_do_voice_over_or_not), true);

        AskQuestionAudioActivity voice = Robolectric.buildActivity(AskQuestionAudioActivity.class,
                next(media, AskQuestionAudioActivity.class)).setup().get();
        voice.findViewById(R.id.btnNext).performClick();
        assertEquals(voice.getString(R.string.select_or_record_audio), toast());
        pickAudio(voice, R.id.btnGallaryAudio);
        voice.findViewById(R.id.btnNext).performClick();

        AskQuestionSubmitActivity submit = Robolectric.buildActivity(AskQuestionSubmitActivity.class,
                describe(next(voice, AskQuestionDetailActivity.class), "What lies past the stars?")).setup().get();
        submit.findViewById(R.id.btnPostQuestion).performClick();
        // Confirms the who-sees dialog with its default choice, which the server stores as
        // asked_to "1". Choosing rbExpertsOnly gives "2".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNext).performClick();
        next(submit, MainActivity.class);

        List<MediaEntity> rows = queued();
        // Six rows: the audio first (file type 3), then the five images. Every row carries the
        // question id, and the last one has action type "1" and upload type 1.
        assertEquals(6, rows.size());
        String id = rows.get(0).getMediaId();
        assertEquals(3, (int) rows.get(0).getFileType());
        assertEquals("1", rows.get(5).getActionType());
        assertEquals(1, (int) rows.get(5).getUploadType());
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(s -> s.getComponent() != null
                && s.getComponent().getClassName().equals(MediaUploadService.class.getName())));
        JsonObject q = TestApp.api("GET", "question/question_by_id/" + id, token, null).getAsJsonObject();
        assertEquals("Image-Audio", q.get("type").getAsString());
        assertEquals("What lies past the stars?", q.get("question").getAsString());
        assertEquals("[\"space\",\"stars\"]", q.get("tags").toString());
        assertEquals(3, q.getAsJsonArray("interests").size());
        assertEquals("1", q.get("asked_to").getAsString());
    }

    @Test
    public void aCompressedVideoQuestionIsAskedOfAChosenExpert() throws Exception {
        // A second user with interest 1 gives the expert list someone to show and to ask.
        String expert = TestApp.server().signIn("9000000002");
        TestApp.api("POST", "interest/set/", expert, "{\"interest\":\"1\"}");
        int expertId = TestApp.api("GET", "profile/manage/", expert, null).getAsJsonObject().get("id").getAsInt();
        File video = File.createTempFile("clip", ".mp4");
        // setLength makes a 16 MiB file of zeros without writing any data, large enough for the
        // video path to compress it.
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            f.setLength(16 * 1024 * 1024);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");

        AskQuestionActivity media = Robolectric.buildActivity(AskQuestionActivity.class,
                AskQuestionActivity.Companion.createAddIntent(app)).setup().get();
        media.findViewById(R.id.btnGallaryVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(media).getNextStartedActivityForResult().intent;
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // A duration of 61000 ms is refused with a toast that names 59.
        assertEquals(media.getString(R.string.maximum_video_time_size, "59"), toast());
        // At 30000 ms the same file is accepted. The media type turns 3 only after compression
        // ends, hence the wait.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        media.findViewById(R.id.btnGallaryVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gallery = shadowOf(media).getNextStartedActivityForResult().intent;
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        TestApp.await(() -> Integer.valueOf(3).equals(AppClass.Companion.getInstance().getQuestionUpload().getMediaType()));
        media.findViewById(R.id.btnNext).performClick();

        AskQuestionSubmitActivity submit = Robolectric.buildActivity(AskQuestionSubmitActivity.class,
                describe(next(media, AskQuestionDetailActivity.class), "Which telescope?")).setup().get();
        submit.findViewById(R.id.btnPostQuestion).performClick();
        Dialog who = ShadowDialog.getLatestDialog();
        who.findViewById(R.id.rbExpertsOnly).performClick();
        who.findViewById(R.id.btnNext).performClick();

        ExpertListActivity experts = Robolectric.buildActivity(ExpertListActivity.class, next(submit, ExpertListActivity.class)).setup().get();
        RecyclerView list = experts.findViewById(R.id.recyclerView);
        TestApp.await(() -> list.getAdapter().getItemCount() > 0);
        experts.findViewById(R.id.btnPostQuestion).performClick();
        // Posting with no expert selected is refused with a toast.
        assertEquals(experts.getString(R.string.please_select_atlist_one_expert), toast());
        experts.findViewById(R.id.tvSelectAll).performClick();
        experts.findViewById(R.id.btnPostQuestion).performClick();
        confirm(experts.getString(R.string.post_queastion_conformation_mesaage), true);
        next(experts, MainActivity.class);

        List<MediaEntity> rows = queued();
        assertEquals(1, rows.size());
        assertEquals(2, (int) rows.get(0).getFileType());
        // The queued path is a new file of the same length as the picked video, so the row points
        // at the compressed copy and not at the original.
        assertTrue(new File(rows.get(0).getFilePath()).length() == video.length() && !rows.get(0).getFilePath().equals(video.getPath()));
        JsonObject q = TestApp.api("GET", "question/question_by_id/" + rows.get(0).getMediaId(), expert, null).getAsJsonObject();
        // Asked of experts, the question has asked_to "2", the expert may answer it, and it heads
        // that expert's question list.
        assertEquals("2", q.get("asked_to").getAsString());
        assertTrue(q.get("can_answer").getAsBoolean());
        assertEquals(Integer.parseInt(rows.get(0).getMediaId()), TestApp.api("GET", "question/experts_question_list/" + expertId, expert, null)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void turningTheScreenWhileAVideoCompressesDropsThatVideo() throws Exception {
        File video = File.createTempFile("turn", ".mp4");
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            f.setLength(16 * 1024 * 1024);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        // Takes a snapshot of the files already in the video directory, so the new compressed file
        // can be told apart. listFiles returns null if the directory does not exist yet.
        File[] before = new File(com.lorneza.media.StorageManager.videoDirectory).listFiles();
        List<File> earlier = before == null ? new ArrayList<>() : java.util.Arrays.asList(before);
        ActivityController<AskQuestionActivity> screen = Robolectric.buildActivity(AskQuestionActivity.class,
                AskQuestionActivity.Companion.createAddIntent(app)).setup();
        screen.get().findViewById(R.id.btnGallaryVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The screen is recreated while compression is still running.
        screen.recreate();
        // Waits until compression writes a new file the size of the source.
        TestApp.await(() -> java.util.Arrays.stream(new File(com.lorneza.media.StorageManager.videoDirectory).listFiles())
                .anyMatch(f -> !earlier.contains(f) && f.length() == video.length()));
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreation the finished video is not attached, so the draft's media type stays
        // null.
        assertEquals(null, AppClass.Companion.getInstance().getQuestionUpload().getMediaType());
    }

    @Test
    public void withNoExpertForItsInterestsTheQuestionIsDiscardedAfterAsking() {
        com.lorneza.retrofit.response.Interest unclaimed = new com.lorneza.retrofit.response.Interest();
        unclaimed.setId(12); // no test gives an expert interest 12
        com.lorneza.retrofit.QuestionUpload question = AppClass.Companion.getInstance().getQuestionUpload();
        // Expert-only, with an interest that no expert has, so the list loads empty.
        question.setAsked_to(2);
        question.setInterests(new ArrayList<>(java.util.Collections.singletonList(unclaimed)));
        ExpertListActivity experts = Robolectric.buildActivity(ExpertListActivity.class).setup().get();
        // Select All hides once the empty result has loaded, and the no-data view shows instead.
        TestApp.await(() -> experts.findViewById(R.id.tvSelectAll).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, experts.findViewById(R.id.tvNoData).getVisibility());
        experts.findViewById(R.id.btnDiscardQuestion).performClick();
        confirm(experts.getString(R.string.discard_queastion_conformation_mesaage), false);
        // Answering No to the discard leaves the screen without navigating anywhere.
        assertEquals(null, shadowOf(experts).getNextStartedActivity());
        experts.findViewById(R.id.btnDiscardQuestion).performClick();
        confirm(experts.getString(R.string.discard_queastion_conformation_mesaage), true);
        next(experts, MainActivity.class);
        // A confirmed discard replaces the draft in AppClass with a new object.
        assertTrue(question != AppClass.Companion.getInstance().getQuestionUpload());
    }

    /** Picks a voice-over, plays it and pauses it with the player's own button, then records one and taps Next. */
    public static void pauseAPickedVoiceOverThenRecord(Activity voice, Supplier<PlayerManager> audio) throws Exception {
        pickAudio(voice, R.id.btnGallaryAudio);
        View play = voice.findViewById(R.id.btnStartUploadAudio);
        play.performClick();
        // If the first tap has not yet created a player, a second tap is made so that one exists.
        if (audio.get().getPlayer() == null) play.performClick();
        assertTrue(audio.get().getPlayer().getPlayWhenReady());
        // Pauses with ExoPlayer's own control, not a button of the screen.
        voice.findViewById(com.google.android.exoplayer2.ui.R.id.exo_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.get().getPlayer().getPlayWhenReady());

        // Switches to recording, starts a recording, then taps Next. The caller checks that the
        // recording replaced the picked file.
        voice.findViewById(R.id.btnRecordAudio).performClick();
        voice.findViewById(R.id.btnStartRecordAudio).performClick();
        voice.findViewById(R.id.btnNext).performClick();
    }

    @Test
    public void theVoiceOverScreenPausesAndTakesAQuestionWithNoActionType() throws Exception {
        // A null action type must not stop the voice-over screen from working.
        AppClass.Companion.getInstance().getQuestionUpload().setActionType(null);
        AskQuestionAudioActivity voice = Robolectric.buildActivity(AskQuestionAudioActivity.class).setup().get();
        pauseAPickedVoiceOverThenRecord(voice, voice::getAudioPlayer);
        next(voice, AskQuestionDetailActivity.class);
        assertTrue(AppClass.Companion.getInstance().getQuestionUpload().getAudioUrl().contains("/REC_"));
    }

    @Test
    public void theStorageRationaleKeepsThePickerUntilTheUserAnswers() {
        // Storage is denied and a rationale is due, so tapping video shows the rationale instead
        // of opening the gallery.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AskQuestionActivity media = Robolectric.buildActivity(AskQuestionActivity.class,
                AskQuestionActivity.Companion.createAddIntent(app)).setup().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        media.findViewById(R.id.btnGallaryVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        assertEquals(media.getString(R.string.permission_for_storage), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        Fragment picker = media.getSupportFragmentManager().findFragmentByTag("ImagePickerDialog");
        // The picker dialog fragment stays added while the rationale waits for an answer.
        assertTrue(picker != null && picker.isAdded());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens this app's settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(media).getNextStartedActivity().getAction());
    }

    @Test
    public void anEditedQuestionIsUpdated() {
        // The question is created through the API as text only, with interest 2.
        int id = TestApp.api("POST", "question/create/", token,
                "{\"type\":\"1\",\"question\":\"Old words\",\"tags\":\"old\",\"interest\":\"2\",\"asked_to\":1,\"experts\":\"\"}")
                .getAsJsonObject().get("id").getAsInt();
        AllQuestionResponse question = new Gson().fromJson(TestApp.api("GET", "question/question_by_id/" + id, token, null), AllQuestionResponse.class);
        AskQuestionActivity media = Robolectric.buildActivity(AskQuestionActivity.class,
                AskQuestionActivity.Companion.createEditIntent(app, question)).setup().get();
        // An edit skips the media step: the media screen finishes at once and opens the detail
        // screen.
        assertTrue(media.isFinishing());
        AskQuestionDetailActivity detail = Robolectric.buildActivity(AskQuestionDetailActivity.class,
                next(media, AskQuestionDetailActivity.class)).setup().get();
        // The caption is prefilled from the question.
        assertEquals("Old words", ((EditText) detail.findViewById(R.id.etCaption)).getText().toString());
        RecyclerView grid = detail.findViewById(R.id.rvInterest);
        TestApp.await(() -> grid.getAdapter().getItemCount() > 4);
        ((EditText) detail.findViewById(R.id.etCaption)).setText("New words");
        detail.findViewById(R.id.btnNext).performClick();

        AskQuestionSubmitActivity submit = Robolectric.buildActivity(AskQuestionSubmitActivity.class,
                next(detail, AskQuestionSubmitActivity.class)).setup().get();
        assertEquals(submit.getString(R.string.update_question), ((TextView) submit.findViewById(R.id.btnPostQuestion)).getText().toString());
        // An update skips the who-sees dialog and goes straight back to MainActivity.
        submit.findViewById(R.id.btnPostQuestion).performClick();
        next(submit, MainActivity.class);
        JsonObject q = TestApp.api("GET", "question/question_by_id/" + id, token, null).getAsJsonObject();
        assertEquals("New words", q.get("question").getAsString());
        // The edit keeps interest 2.
        assertEquals(2, q.getAsJsonArray("interests").get(0).getAsJsonObject().get("interest_id").getAsInt());
        // A text-only edit queues no media.
        assertTrue(queued().isEmpty());
    }
}
