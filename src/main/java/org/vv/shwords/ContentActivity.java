/*
 * Shows one category's word list and plays each word's pronunciation from an mp3 in the app cache
 * directory, named after the word's sound field and fetched first when missing. The list is loaded
 * on a background thread using the id from the launching Intent. Background work never touches
 * views: loading and downloads post messages to the handler, whose callback swaps the list, drives
 * the progress dialog and refreshes the adapter on the main thread. One MediaPlayer serves both
 * word playback and the recording play button, while a MediaRecorder writes the user's voice to a
 * fixed cache file; record() and stop() flip isRecording, which blocks the play button. The menu
 * offers bulk caching behind a Wi-Fi check and switches output between speaker and earpiece.
 */
package org.vv.shwords;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.vv.business.NetworkDetector;
import org.vv.business.OKHttpUtils;
import org.vv.vo.Word;

public class ContentActivity extends AppCompatActivity {
    ListView lvContent;
    MediaPlayer mediaPlayer;
    MediaRecorder mediaRecorder;

    ProgressDialog progressDialog;
    NetworkDetector detector;
    MyAdapter adapter;

    /**
     * Message codes handled by MyHandlerCallback; worker threads and download callbacks send them
     * so that UI updates happen on the main thread.
     */
    private static final int LOAD_START = 0x2000;
    private static final int LOAD_COMPLETE = 0x2001;
    private static final int DOWNLOAD_All_START = 0x2004;
    private static final int DOWNLOAD_All_STEP = 0x2005;
    private static final int DOWNLOAD_All_COMPLETE = 0x2006;
    private static final int DOWNLOAD_COMPLETE = 0x2008;
    private static final int DOWNLOAD_FAILURE = 0x2010;
    /**
     * Request code passed with the microphone permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD = 1023;

    //录音机
    ImageButton ibPlay;
    Button btnRecord;
    /**
     * True only from a successful prepare and start in record() until stop() or the recorder's
     * error listener; while true, the play button ignores clicks.
     */
    boolean isRecording = false;
    File recordFile;
    /**
     * Holds the start time in milliseconds while recording, then is overwritten with the elapsed
     * duration when recording stops.
     */
    long recordTime;

    /**
     * Category id, replaced in onCreate by the Intent extra before loadData reads it.
     */
    String id = "1";
    /**
     * Set by cancelling the progress dialog or by onDestroy; the bulk download loop checks it
     * before each word and skips the rest once it is set.
     */
    boolean cancelDownload = false;
    /**
     * Replaced as a whole when LOAD_COMPLETE is handled; the adapter and downloadAll read
     * whichever list is current.
     */
    List<Word> list = new ArrayList<>();
    /**
     * True from the start of the bulk download thread until DOWNLOAD_All_COMPLETE is handled; the
     * menu uses it to reopen the progress dialog instead of starting a second run.
     */
    boolean isDownloading = false;

    /**
     * Created during field initialisation on the main thread, so its callback runs on the main
     * looper.
     */
    Handler handler = new Handler(new MyHandlerCallback());

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_download) {
            // Both starting a bulk cache and reopening a running one need a network; without one
            // the item is consumed with a toast.
            if (!detector.detect(ContentActivity.this)) {
                Toast.makeText(ContentActivity.this, "无可用的网络", Toast.LENGTH_SHORT).show();
                return true;
            }
            // A run is already in progress, so the start message only shows the progress dialog
            // again; the handler also clears cancelDownload, which lets the running loop carry on.
            if (isDownloading) {
                handler.sendEmptyMessage(DOWNLOAD_All_START);
            } else {
                new AlertDialog.Builder(ContentActivity.this)
                        .setTitle("缓存本栏目的所有语音，缓存后可离线阅读，是否缓存？")
                        .setPositiveButton("缓存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On Wi-Fi the download begins at once; otherwise a second dialog
                                // warns about mobile data first.
                                if (detector.isWifi(ContentActivity.this)) {
                                    downloadAll();
                                } else {
                                    showWifiConfirm();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
        } else if (id == R.id.action_sound_mode) {
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // With the speakerphone off it is switched on in normal mode; with it on, output moves
            // to the earpiece through in-call mode.
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Toast.makeText(ContentActivity.this, "切换成正常播放模式", Toast.LENGTH_SHORT).show();
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                Toast.makeText(ContentActivity.this, "切换成听筒播放模式", Toast.LENGTH_SHORT).show();
            }
        }


        // Every branch except the no-network case ends here with the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.content, menu);
        return true;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);
        ActionBar actionBar = getSupportActionBar();
        // Relies on the theme supplying an action bar; the up arrow is handled as finish() in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        lvContent = findViewById(R.id.lv_content);
        detector = new NetworkDetector();

        mediaPlayer = new MediaPlayer();
        // When playback ends, refreshing the list lets getView reset the row icon that playSound
        // changed, and the record play button shows play again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                adapter.notifyDataSetChanged();
                ibPlay.setImageResource(R.drawable.ic_media_play);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("下载进度");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog only sets the flag; the worker thread notices it at its next word.
        progressDialog.setOnCancelListener(dialog -> cancelDownload = true);

        //从Intent取出参数
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // Must be set before loadData() at the end of onCreate, because that method reads this
        // field on its worker thread.
        id = intent.getStringExtra("id");

        actionBar.setTitle(title);

        // A click plays the cached mp3 when it exists; otherwise, with a network, download()
        // fetches it and the DOWNLOAD_COMPLETE message then plays it.
        lvContent.setOnItemClickListener((parent, view, position, id1) -> {
            Word word = (Word) (parent.getAdapter().getItem(position));

            final File file = new File(getCacheDir(), word.getSound() + ".mp3");
            if (file.exists()) {
                playSound(word.getSound(), file);
            } else {
                if (detector.detect(ContentActivity.this)) {
                    download(word, file);
                } else {
                    Toast.makeText(ContentActivity.this, "无可用的网络", Toast.LENGTH_SHORT).show();
                }

            }
        });

        ibPlay = findViewById(R.id.ib_play);
        btnRecord = findViewById(R.id.btnRecord);

        // Does nothing while recording; otherwise it stops and resets the player if it is playing,
        // or else prepares and starts the file written by record().
        ibPlay.setOnClickListener(view -> {
            if (isRecording) return;

            if (recordFile != null && recordFile.exists()) {
                if (mediaPlayer.isPlaying()) {
                    adapter.notifyDataSetChanged();
                    mediaPlayer.reset();
                    ibPlay.setImageResource(R.drawable.ic_media_play);
                } else {
                    mediaPlayer.reset();
                    try {
                        Log.d("", recordFile.getAbsolutePath());
                        mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                        mediaPlayer.prepare();
                    } catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
                        e.printStackTrace();
                        return;
                    }
                    mediaPlayer.start();
                    ibPlay.setImageResource(R.drawable.ic_media_stop);
                }
            } else
                Toast.makeText(ContentActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
        });

        btnRecord.setOnClickListener(view -> {
            // Runtime permission applies from API 23; without a grant the click only asks for it,
            // so recording begins on a later click once permission is held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(ContentActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, the explanation is shown first and its button
                    // makes the request.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        new AlertDialog.Builder(ContentActivity.this)
                                .setTitle("授权录音权限")
                                .setMessage("朗读录音需要录音权限，仅作为录音回放功能。")
                                .setPositiveButton("确定", (dialog, which) -> ActivityCompat.requestPermissions(ContentActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD))
                                .create()
                                .show();
                        return;
                    } else {
                        ActivityCompat.requestPermissions(ContentActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
                        return;
                    }
                }
            }
            // record() leaves isRecording false when prepare fails, so the label and timer change
            // only after a real start.
            if (!isRecording) {
                this.record();
                if (!isRecording) return;
                btnRecord.setText(R.string.record_stop);
                recordTime = System.currentTimeMillis();
            } else {
                //停止录音
                this.stop();
                btnRecord.setText(R.string.record_start);
                // For example, starting at 10000 ms and stopping at 11500 ms gives 1500, which is
                // under 2000, so the short-recording tip is shown.
                recordTime = System.currentTimeMillis() - recordTime;
                if (recordTime < 2000)
                    Toast.makeText(ContentActivity.this, R.string.record_tip1, Toast.LENGTH_SHORT).show();
            }
        });

        // Every recording overwrites this one cache file, and record() deletes it first.
        recordFile = new File(getCacheDir(), "record.amr");
        mediaRecorder = new MediaRecorder();
        adapter = new MyAdapter();
        lvContent.setAdapter(adapter);
        // Started last, after the adapter exists, because the LOAD_COMPLETE handler calls
        // adapter.notifyDataSetChanged().
        loadData();
    }

    /**
     * Stops any playback, then, if recording, stops and releases the recorder and sets it to null
     * so the next record() gets a fresh one from settings(). The RuntimeException that
     * MediaRecorder.stop() can throw is caught so that release still runs.
     */
    private void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        if (isRecording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException exception) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder.release();
            mediaRecorder = null;
            //录音完成播放录音按钮
            ibPlay.setEnabled(true);
            isRecording = false;
        }
    }

    /**
     * Stops any playback, deletes the old recording, configures the recorder, then prepares and
     * starts it; isRecording turns true only once start is reached.
     */
    private void record() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            adapter.notifyDataSetChanged();
            ibPlay.setImageResource(R.drawable.ic_media_play);
        }
        if (recordFile.exists()) {
            recordFile.delete();
        }
        this.settings();

        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // A recorder that failed to prepare cannot be reused; settings() builds a new one.
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        mediaRecorder.start();
        ibPlay.setEnabled(false);
        isRecording = true;
    }

    /**
     * Builds a recorder if the previous one was released, then sets source, format, encoder and
     * output in the order MediaRecorder requires: source before output format, and format before
     * encoder and output file.
     */
    private void settings() {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
        // On a recorder error the recorder is discarded and the play button enabled again, the
        // same state stop() leaves.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                isRecording = false;
                ibPlay.setEnabled(true);
            }
        });
    }

    private void showWifiConfirm() {
        new AlertDialog.Builder(ContentActivity.this)
                .setTitle("注意，目前为非WIFI网络，下载将产生流量，是否继续？")
                .setPositiveButton("继续下载", (dialog, which) -> downloadAll())
                .setNegativeButton("取消", (dialog, which) -> {
                })
                .create()
                .show();
    }

    /**
     * Fetches one file asynchronously; on success it posts the word with DOWNLOAD_COMPLETE so the
     * handler refreshes icons and plays it on the main thread.
     */
    private void download(Word word, File file) {
        String url = "http://audio.dict.cn/mp3.php?q=" + word.getSound();
        OKHttpUtils.get().downloadSmallFileAsynchronous(url, file, new OKHttpUtils.OnDownloadSmallListener() {
            @Override
            public void onDownloadSuccess() {
                Message message = handler.obtainMessage(DOWNLOAD_COMPLETE);
                message.obj = word;
                handler.sendMessage(message);
            }

            @Override
            public void onDownloadFailed() {
                Toast.makeText(ContentActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The worker walks the current list in order and downloads only files that are missing or
     * empty. The first failure posts DOWNLOAD_FAILURE and ends the loop, and DOWNLOAD_All_COMPLETE
     * is posted after the loop whether it ended by cancel, failure or finishing.
     */
    private void downloadAll() {
        // Cleared here, before the thread starts, so a cancel of an earlier download skips nothing.
        cancelDownload = false;
        handler.sendEmptyMessage(DOWNLOAD_All_START);

        new Thread(new Runnable() {
            @Override
            public void run() {
                isDownloading = true;
                for (int i = 0; i < list.size(); i++) {
                    if (!cancelDownload) {
                        Word word = list.get(i);
                        String url = "http://audio.dict.cn/mp3.php?q=" + word.getSound();
                        File file = new File(getCacheDir(), word.getSound() + ".mp3");
                        // A zero-length file counts as missing, so an earlier empty write is
                        // fetched again.
                        if (!file.exists() || file.length() == 0) {
                            //下载文件
                            boolean success = OKHttpUtils.get().downloadSmallFileSynchronous(url, file);
                            if (!success) {
                                handler.sendEmptyMessage(DOWNLOAD_FAILURE);
                                break;
                            } else {
                                Message message = ContentActivity.this.handler.obtainMessage(DOWNLOAD_All_STEP);
                                // Progress counts list positions, not downloads: with 20 words and
                                // the 5th fetched, the bar shows 5 of 20. Cached words send no
                                // step, so the bar can jump.
                                message.arg1 = list.size();
                                message.arg2 = i + 1;
                                handler.sendMessage(message);
                            }
                        }
                    }
                }
                handler.sendEmptyMessage(DOWNLOAD_All_COMPLETE);
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    private void loadData() {
        new Thread(() -> {
            XmlLoader xmlLoader = new XmlLoader();
            // The whole list is replaced, not filled in place, on the main thread when the
            // LOAD_COMPLETE message is handled, so the adapter sees it with the notification.
            ContentActivity.this.handler.obtainMessage(LOAD_COMPLETE, xmlLoader.readWords(id)).sendToTarget();
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops playback and recording and resets the button label, so that
        // returning never finds a recorder still running.
        this.stop();
        btnRecord.setText(R.string.record_start);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Setting the flag lets a running bulk loop skip its remaining words.
        cancelDownload = true;
        progressDialog.dismiss();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    /**
     * Finds the row icon by the tag that getView set to the sound name; rows scrolled off-screen
     * have no view, so only a visible row is marked as playing. The completion listener restores
     * the icons later through notifyDataSetChanged.
     */
    private void playSound(String fileName, File file) {
        ImageView ivState = lvContent.findViewWithTag(fileName);
        if (ivState != null)
            ivState.setImageResource(R.drawable.ic_playing);

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            ibPlay.setImageResource(R.drawable.ic_media_play);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the activity's current list, recycling row views through ViewHolder.
     */
    class MyAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public MyAdapter() {
            inflater = LayoutInflater.from(ContentActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            Word word = list.get(position);
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.content_lv_item, null, false);
                holder.tvSh = view.findViewById(R.id.tv_sh);
                holder.tvCh = view.findViewById(R.id.tv_ch);
                holder.ivState = view.findViewById(R.id.iv_state);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Tagging the icon with the sound name is what lets playSound find this row with
            // findViewWithTag.
            holder.ivState.setTag(word.getSound());
            holder.tvSh.setText(word.getSh());
            holder.tvCh.setText(word.getCh());
            File file = new File(ContentActivity.this.getCacheDir(), word.getSound() + ".mp3");
            // The icon shows whether the word's mp3 is already cached, so a notifyDataSetChanged
            // after a download updates it.
            if (file.exists()) {
                holder.ivState.setImageResource(R.drawable.ic_play_normal);
            } else {
                holder.ivState.setImageResource(R.drawable.ic_play);
            }
            return view;
        }
    }

    static class ViewHolder {
        TextView tvSh;
        TextView tvCh;
        ImageView ivState;
    }

    /**
     * Runs on the main thread; every view and list update from background work passes through
     * here.
     */
    class MyHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LOAD_START:
                    break;
                case LOAD_COMPLETE:
                    // The worker sends the list returned by XmlLoader.readWords, and this cast
                    // relies on that.
                    list = (List<Word>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                case DOWNLOAD_All_START:
                    // The dialog is shown only when hidden, to avoid showing it twice; clearing
                    // the flag here means that reopening the dialog during a run undoes an earlier
                    // cancel.
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                        cancelDownload = false;
                    }
                    break;
                case DOWNLOAD_All_STEP:
                    // Max is reset on every step from the list size the worker saw.
                    progressDialog.setMax(msg.arg1);
                    progressDialog.setProgress(msg.arg2);
                    break;
                case DOWNLOAD_All_COMPLETE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    adapter.notifyDataSetChanged();
                    isDownloading = false;
                    break;
                case DOWNLOAD_FAILURE:
                    Toast.makeText(ContentActivity.this, "下载失败，请检查网络状态", Toast.LENGTH_SHORT).show();
                    break;
                // Sent by download() for a single word: the refresh shows its icon as cached, then
                // the word is played.
                case DOWNLOAD_COMPLETE:
                    adapter.notifyDataSetChanged();
                    Word word = (Word) msg.obj;
                    File file = new File(getCacheDir(), word.getSound() + ".mp3");
                    playSound(word.getSound(), file);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
