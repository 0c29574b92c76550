/*
 * Checks how MediaUploadService drains the media queue read through MediaDao. Rows are inserted
 * straight into the table, and the service is started with ACTION_START_MEDIA_UPLOAD. The test
 * then waits until the service stops itself before it checks the table and the server. setUp signs
 * in and saves the token in PreferenceHelper, and takes the DAO from the app's DatabaseHelper. The
 * three tests cover a normal run, a second start during a run, and runs with an empty queue, no
 * network, or uploads that fail.
 */
package com.lorneza.service;

import static com.lorneza.ui.askquestion.AskQuestionTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorneza.TestApp;
import com.lorneza.database.dao.MediaDao;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;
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
import org.robolectric.android.controller.ServiceController;

/** MediaUploadService sends the queued tbl_media rows one by one. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadServiceTest {
    private String token;
    private MediaDao dao;

    @Before
    public void setUp() {
        TestApp.start();
        token = TestApp.server().signIn("9123456821");
        PreferenceHelper.Companion.getInstance().saveAuthToken(token);
        dao = DatabaseHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).getDatabase().mediaDao();
    }

    /**
     * Builds one queue row. mediaId is the id of the question or answer the file belongs to. As
     * the asserts across these tests show, fileType is 1 for images, 2 for video and 3 for audio,
     * and uploadType is 1 for a question and 2 for an answer.
     */
    private static MediaEntity row(String path, int fileType, String mediaId, int uploadType) {
        MediaEntity e = new MediaEntity();
        e.setFilePath(path);
        e.setFileType(fileType);
        e.setMediaId(mediaId);
        e.setUploadType(uploadType);
        e.setActionType("1");
        return e;
    }

    /**
     * Starts the service with start id 1 and returns only after it has called stopSelf, so every
     * check that follows sees a finished run.
     */
    private static MediaUploadService runService() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MediaUploadService.class)
                .setAction(MediaUploadService.ACTION_START_MEDIA_UPLOAD);
        MediaUploadService service = Robolectric.buildService(MediaUploadService.class, start).create().startCommand(0, 1).get();
        TestApp.await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void uploadsEachRowThenStopsAndFlagsOnlyTheLastFile() throws Exception {
        String id = TestApp.api("POST", "question/create/", token,
                "{\"type\":\"2\",\"question\":\"Hear this?\",\"tags\":\"a\",\"interest\":\"3\",\"asked_to\":1,\"experts\":\"\"}")
                .getAsJsonObject().get("id").getAsString();
        File mp3 = File.createTempFile("voice", ".mp3");
        Files.write(mp3.toPath(), new byte[4096]);
        // Two images and then one audio row, all for the same question, with the audio last.
        dao.insertAll(Arrays.asList(row(png("m1"), 1, id, 1), row(png("m2"), 1, id, 1), row(mp3.getPath(), 3, id, 1)));

        runService();
        // An empty getNotUploaded result means every row was marked as sent.
        assertTrue(dao.getNotUploaded().isEmpty());
        JsonObject q = TestApp.api("GET", "question/question_by_id/" + id, token, null).getAsJsonObject();
        // The two images land in the question's media array, and the mp3 becomes its audio URL.
        assertEquals(2, q.getAsJsonArray("media").size());
        assertTrue(q.get("audio").getAsString().startsWith("http"));
        // Counts this question's notifications of type "1". Exactly one means that only the final
        // file raised it, not each upload.
        int done = 0;
        for (JsonElement n : TestApp.api("GET", "notification/list/", token, null).getAsJsonArray()) {
            JsonObject note = n.getAsJsonObject();
            if (note.get("question_id").getAsString().equals(id) && note.get("notification_type").getAsString().equals("1")) done++;
        }
        assertEquals(1, done);
    }

    @Test
    public void aSecondStartWhileUploadingSendsEachRowOnce() throws Exception {
        String id = TestApp.api("POST", "question/create/", token,
                "{\"type\":\"1\",\"question\":\"Seen twice?\",\"tags\":\"a\",\"interest\":\"3\",\"asked_to\":1,\"experts\":\"\"}")
                .getAsJsonObject().get("id").getAsString();
        dao.insertAll(Arrays.asList(row(png("s1"), 1, id, 1), row(png("s2"), 1, id, 1)));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MediaUploadService.class)
                .setAction(MediaUploadService.ACTION_START_MEDIA_UPLOAD);
        ServiceController<MediaUploadService> service = Robolectric.buildService(MediaUploadService.class, start).create().startCommand(0, 1);
        // The second start arrives with id 2 before the first run has finished, and both starts
        // reach the same service instance.
        service.startCommand(0, 2);
        TestApp.await(() -> shadowOf(service.get()).isStoppedBySelf());

        // each upload that starts first saves its row as in flight
        long started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().filter(s -> s.getComponent() != null
                && s.getComponent().getClassName().equals(DatabaseOperationIntentService.class.getName())).count();
        // Two rows give two DatabaseOperationIntentService starts. If the second start had sent
        // the rows again, this count and the server's media count below would both be above 2.
        assertEquals(2, started);
        assertTrue(dao.getNotUploaded().isEmpty());
        assertEquals(2, TestApp.api("GET", "question/question_by_id/" + id, token, null).getAsJsonObject().getAsJsonArray("media").size());
    }

    @Test
    public void anEmptyQueueStopsAndOfflineOrFailedRunsKeepTheRows() throws Exception {
        // With nothing queued, the run must still end in stopSelf, or runService would keep
        // waiting.
        runService();

        // more rows than the upload queue once held
        List<MediaEntity> rows = new ArrayList<>();
        String image = png("r");
        // Every row points at media id "999999" with upload type 2 (answer).
        for (int i = 0; i < 101; i++) rows.add(row(image, 1, "999999", 2));
        dao.insertAll(rows);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline to the service.
        shadowOf(cm).setActiveNetworkInfo(null);
        runService();
        // Offline, the run ends without removing any row.
        assertEquals(101, dao.getNotUploaded().size());

        shadowOf(cm).setActiveNetworkInfo(online);
        runService();
        // With the network back, the uploads for media id 999999 fail, and all 101 rows stay
        // queued.
        assertEquals(101, dao.getNotUploaded().size());
    }
}
