/*
 * Exercises MediaDao against the app's Room database. It inserts single and batched rows, reads
 * pending rows newest first, counts one question's rows, and checks the counts that update and
 * delete return.
 */
package com.lorneza.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorneza.TestApp;
import com.lorneza.database.dao.MediaDao;
import com.lorneza.database.helper.DatabaseHelper;
import com.lorneza.database.helper.MediaEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media upload queue (tbl_media) through the app's own Room database. */
@RunWith(RobolectricTestRunner.class)
public class MediaQueueTest {

    /**
     * Every row built here has fileType 1 and uploadType 1; only the path, media id and action
     * differ.
     */
    private static MediaEntity media(String path, String questionId, String action) {
        MediaEntity e = new MediaEntity();
        e.setFilePath(path);
        e.setMediaId(questionId);
        e.setActionType(action);
        e.setFileType(1);
        e.setUploadType(1);
        return e;
    }

    @Before
    public void setUp() {
        // Clears the cached DatabaseHelper, so the database is built on this test's application.
        TestApp.freshSingletons();
    }

    @Test
    public void queueKeepsPendingRowsNewestFirstAndCountsAGroup() {
        MediaDao dao = DatabaseHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).getDatabase().mediaDao();
        long first = dao.insert(media("/a.jpg", "7", "1"));
        List<Long> ids = dao.insertAll(Arrays.asList(media("/b.jpg", "7", "1"), media("/c.mp3", "8", "1")));
        assertEquals(2, ids.size());
        // Ids grow with insertion, so the batch's first id is larger than the single insert's.
        assertTrue(ids.get(0) > first);

        List<MediaEntity> pending = dao.getNotUploaded();
        // Newest first: c.mp3 was inserted last, so it comes first.
        assertEquals(Arrays.asList("/c.mp3", "/b.jpg", "/a.jpg"),
                Arrays.asList(pending.get(0).getFilePath(), pending.get(1).getFilePath(), pending.get(2).getFilePath()));
        // Question 7 has two rows. With 2 as the first argument, no row matches.
        assertEquals(2, dao.countMatching(1, "7", "1"));
        assertEquals(0, dao.countMatching(2, "7", "1"));

        MediaEntity uploading = pending.get(1);
        uploading.setUploading(true);
        assertEquals(1, dao.update(uploading));
        // Marking b.jpg as uploading takes it out of the pending list, so two of the three rows
        // remain.
        assertEquals(2, dao.getNotUploaded().size());

        assertEquals(1, dao.delete(pending.get(2)));
        // Deleting a.jpg leaves 1, because countMatching still counts b.jpg even though it is
        // uploading.
        assertEquals(1, dao.countMatching(1, "7", "1"));
        MediaEntity gone = media("/x", "9", "1");
        gone.setId(999);
        // No row has id 999, so the delete affects nothing and returns 0.
        assertEquals(0, dao.delete(gone));
    }
}
