/*
 * Drives ContentActivity under Robolectric against a local AudioServer that serves mp3 files from
 * a temporary folder. The JVM-wide http.proxyHost and http.proxyPort are pointed at that server,
 * so plain HTTP requests go to it. open launches section 1 and checks that all six rows are
 * present. Helpers write cache files, register paths with ShadowMediaPlayer as playable and swap
 * the active network. The tests cover the list and its cache icons, tap-to-play with download,
 * download-all with its dialogs, speaker mode, recording, and playback of the recording.
 */
package org.vv.shwords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import audioserver.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 1 holds nong, ala, yi, yila, xiaonoe and sanin, in that order; the screen shows all six. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContentActivityTest {
    /**
     * Sound names of section 1 in list order: index i is row i, and each name is also the base
     * name of its cache file.
     */
    private static final String[] SECTION = {"nong", "ala", "yi", "yila", "xiaonoe", "sanin"};

    /**
     * The folder is the audio server's document root, and JUnit deletes it after each test, so
     * served files never leak between tests.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private HttpServer audioServer;
    private ActivityController<ContentActivity> controller;
    private ContentActivity activity;
    private ListView lv;

    @Before
    public void startAudioServer() throws Exception {
        // The second argument 0 asks for any free port, which is why the port is read back from
        // getAddress below.
        audioServer = AudioServer.start(server.getRoot(), 0);
        // These properties hold for the whole JVM, so stopAudioServer must clear them, or later
        // tests would send requests through a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(audioServer.getAddress().getPort()));
        // Every sound's cache path is registered up front, including files that only appear after
        // a download, so the shadow player accepts whichever one a test ends up playing.
        for (String sound : SECTION) {
            playable(cached(sound));
        }
    }

    @After
    public void stopAudioServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // stop(0) closes the server without waiting for exchanges still in progress.
        audioServer.stop(0);
    }

    /**
     * getChildAt only reaches rows that are laid out on screen, which is why the class asks for an
     * 800dp-high screen; the condition given to Ui.waitFor is all six rows being present.
     */
    private void open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("title", "人称").putExtra("id", "1");
        controller = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        activity = controller.get();
        lv = activity.findViewById(R.id.lv_content);
        Ui.waitFor(() -> lv.getChildCount() == SECTION.length);
    }

    /**
     * Only builds the path sound + ".mp3" in the app cache dir; it does not create the file.
     */
    private static File cached(String sound) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), sound + ".mp3");
    }

    /**
     * MediaInfo(1000, 0) describes a 1000 ms clip with no preparation delay; ShadowMediaPlayer
     * needs such info for a data source before it will play it.
     */
    private static void playable(File file) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Writes the file the server serves as sound + ".mp3"; a sound that is never served is missing
     * there, which the tests use to make a download fail.
     */
    private void serve(String sound, byte[] bytes) throws Exception {
        Files.write(new File(server.getRoot(), sound + ".mp3").toPath(), bytes);
    }

    /**
     * Replaces the active network for every ConnectivityManager lookup in the app, so
     * NetworkDetector reports whatever the test sets; null means no network at all.
     */
    private static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * A connected, available Wi-Fi NetworkInfo with subtype 0, which passes both detect and
     * isWifi.
     */
    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * Resource id of a row's state icon, taken from the drawable's creation resource through its
     * shadow; row is a child index, so only visible rows can be read.
     */
    private int icon(int row) {
        return drawable(lv.getChildAt(row).findViewById(R.id.iv_state));
    }

    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog, so it answers whichever
     * dialog appeared last.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /**
     * True only when the activity's player is playing and its data source is this file's path,
     * which tells apart which cached file is being played.
     */
    private boolean playing(File file) {
        return activity.mediaPlayer.isPlaying()
                && shadowOf(activity.mediaPlayer).getDataSource().equals(DataSource.toDataSource(file.getAbsolutePath()));
    }

    /**
     * Only ala is cached, so row 0 (nong) shows ic_play and row 1 shows ic_play_normal: the icon
     * tells uncached rows from cached ones.
     */
    @Test
    public void listsTheSectionsWordsWithTheirCacheState() throws Exception {
        // Written before open, so the activity sees ala as cached from the start.
        Files.write(cached("ala").toPath(), new byte[]{1});
        open();

        assertEquals("人称", activity.getSupportActionBar().getTitle());
        assertEquals(SECTION.length, lv.getCount());
        // Row 0 holds section 1's first word, with its sh and ch texts in two views.
        assertEquals("侬", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_sh)).getText().toString());
        assertEquals("你", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_ch)).getText().toString());
        assertEquals(R.drawable.ic_play, icon(0));
        assertEquals(R.drawable.ic_play_normal, icon(1));

        // The action bar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * Covers four paths of a tap. nong is cached and plays at once with the playing icon. ala is
     * only on the server, so it is downloaded byte for byte into the cache and then played. yi is
     * on neither, so the download fails with a toast and leaves no file. With no network, yila is
     * not fetched at all.
     */
    @Test
    public void tapPlaysCachedAudioOrDownloadsItFirst() throws Exception {
        byte[] audio = {1, 2, 3, 4};
        Files.write(cached("nong").toPath(), audio);
        serve("ala", audio);
        open();

        shadowOf(lv).performItemClick(0);
        assertTrue(playing(cached("nong")));
        assertEquals(R.drawable.ic_playing, icon(0));

        shadowOf(lv).performItemClick(1);
        // Playback of ala can only begin once its download has finished, so the test cannot assert
        // it right after the click.
        Ui.waitFor(() -> playing(cached("ala")));
        assertArrayEquals(audio, Files.readAllBytes(cached("ala").toPath()));

        shadowOf(lv).performItemClick(2);
        Ui.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached("yi").exists());

        // From here on there is no active network, so the tap is refused before any download
        // starts.
        network(null);
        shadowOf(lv).performItemClick(3);
        assertEquals("无可用的网络", ShadowToast.getTextOfLatestToast());
        assertFalse(cached("yila").exists());
    }

    /**
     * On Wi-Fi a single confirm starts download-all, with no data-use warning. Every file not yet
     * cached is fetched, the cached nong is left as it is, and each fetched row switches to the
     * cached icon.
     */
    @Test
    public void downloadAllOnWifiFetchesWhatIsNotCached() throws Exception {
        network(wifi());
        // The server lacks nong: fetching it again would fail.
        Files.write(cached("nong").toPath(), "kept".getBytes());
        for (int i = 1; i < SECTION.length; i++) {
            serve(SECTION[i], SECTION[i].getBytes());
        }
        open();

        Ui.tapMenu(activity, R.id.action_download);
        confirm();
        Ui.waitFor(() -> !activity.isDownloading && cached("sanin").exists());

        // The progress dialog is still the newest dialog, so nothing, such as an error dialog, was
        // shown after it.
        assertSame(activity.progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(activity.progressDialog.isShowing());
        // Progress reaches 6, the whole section, even though nong was skipped as cached, so
        // skipped files count toward the progress.
        assertEquals(SECTION.length, activity.progressDialog.getProgress());
        assertEquals("kept", new String(Files.readAllBytes(cached("nong").toPath())));
        for (int i = 1; i < SECTION.length; i++) {
            // Each served file's content is its own sound name, so this check ties every cache
            // file to the right sound.
            assertEquals(SECTION[i], new String(Files.readAllBytes(cached(SECTION[i]).toPath())));
            assertEquals(R.drawable.ic_play_normal, icon(i));
        }

        // Back on the progress dialog cancels; the next download-all still fetches what is missing.
        Ui.tapMenu(activity, R.id.action_download);
        // Unlike confirm, the press is followed by stepping the main looper one task at a time
        // until the progress dialog shows, so the back press lands while the download-all is still
        // running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (!activity.progressDialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(Ui.until(() -> activity.isDownloading));
        activity.progressDialog.onBackPressed();
        Ui.waitFor(() -> !activity.isDownloading);
        // delete returns true only if sanin was still there, so removing it leaves the next run
        // exactly one file to fetch.
        assertTrue(cached("sanin").delete());
        Ui.tapMenu(activity, R.id.action_download);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only one main-looper task runs here; sanin reappearing shows that this run was not
        // blocked by the cancelled one.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Ui.until(() -> cached("sanin").exists()));
        Ui.waitFor(() -> !activity.isDownloading);
    }

    /**
     * With no network, download-all only shows a toast and opens no dialog. On mobile data the
     * first confirm is followed by a second, data-use warning. Confirming that starts the
     * download, which fails because nothing is served, so it ends with the network-failure toast
     * and no nong file.
     */
    @Test
    public void downloadAllNeedsANetworkAndConfirmsOffWifi() throws Exception {
        open();
        network(null);
        Ui.tapMenu(activity, R.id.action_download);
        assertEquals("无可用的网络", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Ui.tapMenu(activity, R.id.action_download);
        confirm();
        // The second dialog's title is the non-Wi-Fi traffic warning, reached only because the
        // type is TYPE_MOBILE.
        assertEquals("注意，目前为非WIFI网络，下载将产生流量，是否继续？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        Ui.waitFor(() -> "下载失败，请检查网络状态".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached("nong").exists());
    }

    /**
     * Each tap flips between speaker on with MODE_NORMAL and speaker off with MODE_IN_CALL, and
     * the toast names the mode just entered.
     */
    @Test
    public void soundModeTogglesTheSpeakerphone() throws Exception {
        open();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Ui.tapMenu(activity, R.id.action_sound_mode);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals("切换成正常播放模式", ShadowToast.getTextOfLatestToast());
        Ui.tapMenu(activity, R.id.action_sound_mode);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
        assertEquals("切换成听筒播放模式", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without the permission, a press only requests RECORD_AUDIO. Once the rationale flag is set,
     * a press shows an explanation first. After the grant, presses alternate between starting and
     * stopping the MediaRecorder, relabelling the button each time. Pausing the activity also
     * stops a recording.
     */
    @Test
    public void recordAsksForThePermissionThenStartsAndStops() throws Exception {
        open();
        Button btnRecord = activity.findViewById(R.id.btnRecord);
        btnRecord.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isRecording);

        // Denied once: the explanation comes first, and its button asks again.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        btnRecord.performClick();
        confirm();
        // The check compares request objects, not permission names, so a new object proves a
        // second request was made for the same permission.
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        btnRecord.performClick();
        // Once granted, the same press records at once, with no further request or dialog.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.mediaRecorder).getState());
        assertEquals(activity.getString(R.string.record_stop), btnRecord.getText().toString());

        btnRecord.performClick();
        assertFalse(activity.isRecording);
        assertEquals(activity.getString(R.string.record_start), btnRecord.getText().toString());
        assertEquals(activity.getString(R.string.record_tip1), ShadowToast.getTextOfLatestToast());

        btnRecord.performClick();
        // controller.pause() runs onPause, which must end the recording and reset the label.
        controller.pause();
        assertFalse(activity.isRecording);
        assertEquals(activity.getString(R.string.record_start), btnRecord.getText().toString());
    }

    /**
     * With no record.amr in the cache dir, a toast says so. An empty file does not start playback
     * and keeps the play icon. A one-byte registered file plays with the stop icon, and a second
     * press stops it.
     */
    @Test
    public void playBackTheRecording() throws Exception {
        open();
        ImageButton ibPlay = activity.findViewById(R.id.ib_play);
        ibPlay.performClick();
        assertEquals("录音文件不存在", ShadowToast.getTextOfLatestToast());

        File record = new File(activity.getCacheDir(), "record.amr");
        // The file exists but is empty, which is still refused as nothing to play.
        Files.write(record.toPath(), new byte[0]);
        ibPlay.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_media_play, drawable(ibPlay));

        Files.write(record.toPath(), new byte[]{1});
        // Registering the path is what lets the shadow player start this recording.
        playable(record);
        ibPlay.performClick();
        assertTrue(playing(record));
        assertEquals(R.drawable.ic_media_stop, drawable(ibPlay));
        ibPlay.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_media_play, drawable(ibPlay));
    }
}
