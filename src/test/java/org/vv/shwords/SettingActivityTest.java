/*
 * Checks SettingActivity's two delete actions on the app cache dir and the FileProvider that
 * shares cache files. cacheFile writes each file with its own name as content, so reads can be
 * compared with the name. Each delete asks first: the negative button leaves the files, and the
 * positive one deletes.
 */
package org.vv.shwords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Overwrites any existing file of that name in the cache dir.
     */
    private static File cacheFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Ui.idle();
    }

    /**
     * iv_del removes only the cached .mp3 audio, and iv_del2 removes only record.amr; other.txt
     * shows that neither action empties the whole directory.
     */
    @Test
    public void clearsCachedAudioAndDeletesTheRecordingAfterTheConfirm() throws Exception {
        File nong = cacheFile("nong.mp3");
        File ala = cacheFile("ala.mp3");
        File record = cacheFile("record.amr");
        File other = cacheFile("other.txt");
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);

        activity.findViewById(R.id.iv_del).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(nong.exists());
        activity.findViewById(R.id.iv_del).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(nong.exists() || ala.exists());
        assertTrue(record.exists() && other.exists());
        assertEquals("已经清除所以缓存语音", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.iv_del2).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(record.exists());
        activity.findViewById(R.id.iv_del2).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(record.exists());
        assertTrue(other.exists());
        assertEquals("已删除录音文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesACacheFileThroughTheFileProvider() throws Exception {
        File record = cacheFile("record.amr");
        // getUriForFile throws unless the file lies under a path configured for this authority;
        // reading the bytes back through the content resolver proves the URI resolves to
        // record.amr.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "org.vv.shwords.fileprovider", record);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals("record.amr".getBytes(), in.readAllBytes());
        }
    }
}
