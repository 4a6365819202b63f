/*
 * Runs a music screen that lists local tracks and plays, pauses, seeks and skips them through the
 * shared MusicPlayerManager and PlaybackController singletons. It also mirrors phone volume and
 * recording state to a connected device. User actions write the wanted state into
 * MusicPlayerManager before calling PlaybackController. Event messages reaching onEventMainThread
 * read that state back to refresh the time labels, seek bar, play button, mode icon and
 * highlighted row. For seekSuppressMillis after each user seek, skip or play toggle, lastSeekTime
 * holds back those refreshes so stale player state cannot snap the controls back. The track list
 * is loaded only once storage read permission is held, either in onCreate or in the grant
 * callback.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;

import app.adapter.MusicListAdapter;
import model.MusicItem;
import player.MusicPlayerManager;
import player.PlaybackController;
import app.protocol.ByteUtil;
import util.EventType;
import util.Logger;
import util.TimeFormatter;
import util.ToastUtil;

import java.util.Comparator;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides being an activity, it receives row selections from the adapter and permission results
 * from EasyPermissions; the latter arrive only because onRequestPermissionsResult forwards the
 * system result to EasyPermissions.
 */
public class MusicActivity extends BaseStackActivity implements MusicListAdapter.OnMusicSelectedListener, EasyPermissions.PermissionCallbacks {

    private static final String LOG_TAG = "MusicActivity";

    /**
     * Checked in onCreate: if it is missing, the list is not loaded there and a request is made
     * instead.
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private SeekBar volumeSeekBar;
    private ListView musicListView;
    private MusicListAdapter musicAdapter;
    private ImageButton playModeButton;
    private ImageButton playbackButton;
    private FontTextView currentTimeText;
    private FontTextView musicTimeText;
    private SeekBar musicSeekBar;
    private View volumePanel;

    private ImageButton recordButton;
    private TextView recordPlayText;

    /**
     * Wall-clock millis of the last user seek, skip or play toggle. updateProgress and
     * updatePlaybackState skip seek bar and play button updates while less than seekSuppressMillis
     * (1000 ms) has passed since it.
     */
    private long lastSeekTime;
    private long seekSuppressMillis = 1000;

    /**
     * Assigned in onCreate before initVolumePanel, which reads the stream volume through it at
     * once.
     */
    private AudioManager audioManager = null;

    /**
     * Orders items by ascending id: ids 3 and 7 give -1, equal ids give 0.
     */
    private Comparator itemComparator = new Comparator<MusicItem>() {
        @Override
        public int compare(MusicItem a, MusicItem b) {
            if (a.getId() > b.getId()) {
                return 1;
            } else if (a.getId() < b.getId()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Last shown position and duration in whole seconds; updateProgress touches the views only
     * when one of them changes.
     */
    int currentSecond = 0;
    int totalSecond = 0;

    /**
     * modeIcons and modeValues are parallel and indexed by playMode: index i shows modeIcons[i]
     * and sends modeValues[i], so both must keep the same length and order.
     */
    private int[] modeIcons = {R.mipmap.icon_music_cycle, R.mipmap.icon_music_one, R.mipmap.icon_music_random};
    private int[] modeValues = {0, 1, 2};
    int playMode = 0;

    /**
     * Uses the manager's mode directly as an array index, so it must be 0 to 2. Because modeValues
     * maps each index to itself, the write-back leaves the manager's mode unchanged.
     */
    private void updatePlayModeIcon() {
        playMode = MusicPlayerManager.getInstance().getPlayMode();
        playModeButton.setImageResource(modeIcons[playMode]);
        MusicPlayerManager.getInstance().setPlayMode(modeValues[playMode]);
    }

    private void initVolumePanel() {

        volumePanel = findViewById(R.id.volume_panel);
        // Tapping the panel background dismisses it.
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        // setMin exists only from API 26; older versions always start at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(volumeToPercent(audioManager));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the phone volume, so setProgress calls made from
                // volumeToPercent do not feed back into setStreamVolume.
                if (fromUser) {
                    int seekVolume = percentToVolume(audioManager, progress);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekVolume, AudioManager.FLAG_PLAY_SOUND);
                    // While dragging, device commands go out only when connected. The value at
                    // release is sent by releaseVolumeSetting regardless.
                    if (MusicActivity.this.isConnected()) {
                        applyVolumeSetting(audioManager);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                releaseVolumeSetting(audioManager);
            }
        });
        recordButton = findViewById(R.id.record_btn);
        recordPlayText = findViewById(R.id.record_play_text);
    }

    /**
     * Phone volume as a percent of the stream maximum: 7 of 15 gives 46.67, which rounds to 47.
     */
    public int volumeToPercent(AudioManager audioManager) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return Math.round((float) currentVolume / maxVolume * 100);
    }

    /**
     * Inverse of volumeToPercent: 47% of 15 is 7.05, which rounds to 7, so a round trip returns
     * the same step.
     */
    public int percentToVolume(AudioManager audioManager, int percent) {

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return Math.round(((float) percent / 100) * maxVolume);
    }

    /**
     * Converts the player's millisecond position and duration to seconds and compares them with
     * the cached values. Every UI change is posted with runOnUiThread, so callers need not be on
     * the UI thread.
     */
    public void updateProgress() {
        int newSecond = Math.round(MusicPlayerManager.getInstance().getCurrentPosition() / 1000);
        int newTotalSecond = Math.round(MusicPlayerManager.getInstance().getDuration() / 1000);
        if (newSecond != currentSecond || newTotalSecond != totalSecond) {
            currentSecond = newSecond;
            totalSecond = newTotalSecond;
            final String formattedCur = TimeFormatter.format(currentSecond);
            final String formattedTotal = TimeFormatter.format(totalSecond);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentTimeText.setText(formattedCur);
                    musicTimeText.setText(formattedTotal);
                }
            });
            // The cached seconds and labels are already updated. Inside the suppression window,
            // seek bar and row sync are skipped until the next change in seconds.
            if (System.currentTimeMillis() - lastSeekTime < seekSuppressMillis) {
                return;
            }
            // The seek bar runs in seconds, so its maximum is the track length; the seek listener
            // multiplies back by 1000.
            if (totalSecond != musicSeekBar.getMax()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musicSeekBar.setMax(totalSecond);
                    }
                });
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    musicSeekBar.setProgress(currentSecond);
                }
            });
            // Moves the highlight when the player's index differs from the adapter's, for example
            // after the player advances on its own.
            if (musicAdapter.getSelectedPosition() != MusicPlayerManager.getInstance().getCurrentIndex()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musicAdapter.setSelectedPosition(MusicPlayerManager.getInstance().getCurrentIndex());
                        musicListView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
                    }
                });
            }
        }
    }

    public void updateRecordStatus() {
        // Nothing changes until isConnected(), so the labels keep their earlier state.
        if (isConnected()) {

            // Values are cast from whatever getDeviceValue holds, so these keys must store Boolean
            // and Integer or the casts throw.
            Boolean status = (Boolean) getDeviceValue("key_record_status");
            Boolean playStatus = (Boolean) getDeviceValue("key_record_play_status");
            Integer recordTime = (Integer) getDeviceValue("key_record_time");
            Integer recordPlayTime = (Integer) getDeviceValue("key_record_play_time");
            // Playing a recording wins over recording: if both flags are true, the button is
            // unselected and the play time is shown. A null time leaves the label text as it was.
            if (playStatus != null && playStatus) {
                recordButton.setSelected(false);
                if (recordPlayTime != null) {
                    recordPlayText.setText(String.format(getResources().getString(R.string.record_play_file) + "(%s)", TimeFormatter.format(recordPlayTime)));
                }
            } else if (status != null && status) {
                recordButton.setSelected(true);
                if (recordTime != null) {
                    recordPlayText.setText(String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.format(recordTime)));
                }
            } else {
                recordButton.setSelected(false);
                recordPlayText.setText(getResources().getString(R.string.record));
            }
        }
    }

    /**
     * Showing the panel resyncs the slider, since phone volume may have changed while it was
     * hidden.
     */
    public void setVolumePanelHidden(boolean hidden) {
        if (hidden) {
            volumePanel.setVisibility(View.INVISIBLE);
        } else {
            volumePanel.setVisibility(View.VISIBLE);
            volumeSeekBar.setProgress(volumeToPercent(audioManager));
        }
    }

    /**
     * Rescales the phone step to the device range reported under the max-volume key. For example,
     * 7 of 15 with a device max of 32 gives 14.93, which is sent as 15. Nothing is sent until that
     * maximum is known.
     */
    public void applyVolumeSetting(AudioManager audioManager) {
        Integer iMusicVolMax = (Integer) getDeviceValue("key_music_volume_max_temp");
        if (iMusicVolMax == null) {
            return;
        }

        final int maxVolume = iMusicVolMax.intValue();
        int baseVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int iMusicVolume = Math.round(((float) currentVolume / baseVolume) * maxVolume);
        sendCommand(ByteUtil.setVolume(iMusicVolume));
    }

    /**
     * Returns without sending until the device has reported its maximum volume.
     */
    public void releaseVolumeSetting(AudioManager audioManager) {
        Integer iMusicVolMax = (Integer) getDeviceValue("key_music_volume_max_temp");
        if (iMusicVolMax == null) {
            return;
        }

        final int maxVolume = iMusicVolMax.intValue();
        int baseVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int iMusicVolume = Math.round(((float) currentVolume / baseVolume) * maxVolume);
        // Same scaling as applyVolumeSetting. It runs when the volume drag ends or a volume key
        // moves the phone volume, and goes out
        // through sendFinalCommand, without the isConnected check used while dragging.
        sendFinalCommand(ByteUtil.setVolume(iMusicVolume));
    }


    /**
     * Moves phone music volume one step, clamped to 0..max, shows the panel and resyncs the
     * slider. It then always sends the result to the device, even when already at the limit (15
     * stays 15 and is still sent).
     */
    public void stepVolume(boolean up) {
        volumePanel.setVisibility(View.VISIBLE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (up) {
            currentVolume += 1;
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            volumeSeekBar.setProgress(volumeToPercent(audioManager));
        } else {
            currentVolume -= 1;
            if (currentVolume < 0) {
                currentVolume = 0;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            volumeSeekBar.setProgress(volumeToPercent(audioManager));
        }
        releaseVolumeSetting(audioManager);
    }


    /**
     * Thin static wrappers so the permission check and request can be made for any activity.
     */
    public static boolean hasPermissions(Activity act, String[] perms) {
        return EasyPermissions.hasPermissions(act, perms);
    }

    public static void requestPermissions(Activity act, String rationale, int rc, String[] perms) {

        EasyPermissions.requestPermissions(act, rationale, rc, perms);

    }

    /**
     * After a permanent denial the system prompt no longer appears, so the app settings dialog is
     * offered instead.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        ToastUtil.show(this, getResources().getString(R.string.tip_Permission_Denied));
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }

    }

    /**
     * Loads tracks and refreshes the adapter. This replaces the list onCreate handed over before
     * permission existed. requestCode is not checked.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        ToastUtil.show(this, getResources().getString(R.string.tip_Permission_Granted));
        MusicPlayerManager.getInstance().loadMusic(getApplicationContext());
        musicAdapter.setMusicList(MusicPlayerManager.getInstance().getMusicList());
    }


    /**
     * Sets the index on the manager first, because refreshPlayer plays whatever index the manager
     * holds.
     */
    @Override
    public void onMusicSelected(MusicItem item, int position) {
        Logger.log(LOG_TAG, "musicSelected:" + position);
        MusicPlayerManager.getInstance().setCurrentIndex(position);
        refreshPlayer();
    }


    /**
     * Views are found before listeners touch them. audioManager is set before initVolumePanel. The
     * adapter gets the manager's list even while permission is still pending.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_music);

        musicListView = findViewById(R.id.list_view);
        musicAdapter = new MusicListAdapter(this);
        musicListView.setAdapter(musicAdapter);
        musicAdapter.setOnMusicSelectedListener(this);

        playModeButton = findViewById(R.id.play_mode);
        playbackButton = findViewById(R.id.playback);
        currentTimeText = findViewById(R.id.current_time);
        musicTimeText = findViewById(R.id.music_time);
        currentTimeText.setText("00:00");
        musicTimeText.setText("00:00");

        musicSeekBar = findViewById(R.id.music_seekbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            musicSeekBar.setMin(0);
        }
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek at once in milliseconds (progress 75 gives 75000) and stamp
                // lastSeekTime so updateProgress won't move the thumb back mid-drag.
                if (fromUser) {
                    lastSeekTime = System.currentTimeMillis();
                    seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Shows the dropped position in the label straight away, instead of waiting for
                // the next player refresh.
                lastSeekTime = System.currentTimeMillis();
                String formattedCur = TimeFormatter.format(seekBar.getProgress());
                currentTimeText.setText(formattedCur);
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initVolumePanel();

        if (hasPermissions(this, PERMISSIONS)) {
            MusicPlayerManager.getInstance().loadMusic(getApplicationContext());
        } else {
            // Request code 2223 is only passed through; neither permission callback looks at it.
            requestPermissions(this, getResources().getString(R.string.tip_Permission_Music), 2223, PERMISSIONS);
        }
        // Runs whether or not permission was granted, so until onPermissionsGranted the adapter
        // shows whatever the manager currently holds.
        musicAdapter.setMusicList(MusicPlayerManager.getInstance().getMusicList());
        musicAdapter.setSelectedPosition(MusicPlayerManager.getInstance().getCurrentIndex());
        musicListView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
    }

    /**
     * Lifecycle overrides here and in onPause only delegate to the base class; nothing extra is
     * saved or released.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Dispatches bus messages by their what code. A music info refresh updates time, play button
     * and mode icon. All record events re-read device values. Unmatched codes go to the base
     * class.
     */
    @Override
    public void onEventMainThread(Message msg) {
        if (msg.what == EventType.AB_REFRESH_BT_MUSIC_INFO.toNumber()) {
            updateProgress();
            updatePlaybackState();
            updatePlayModeIcon();
        } else if (msg.what == EventType.AB_REFRESH_BT_MUSIC_LIST.toNumber()) {
            musicAdapter.setMusicList(MusicPlayerManager.getInstance().getMusicList());
            musicAdapter.setSelectedPosition(MusicPlayerManager.getInstance().getCurrentIndex());
            musicListView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
        } else if (msg.what == EventType.AB_AUX_PLAY_AND_RECORD_STATUS.toNumber()) {
            updatePlaybackState();
            updateRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_STATUS.toNumber()) {
            updateRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_PLAY_STATUS.toNumber()) {
            updateRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_TIME.toNumber()) {
            updateRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_PLAY_TIME.toNumber()) {
            updateRecordStatus();
        } else {
            super.onEventMainThread(msg);
        }
    }

    /**
     * Volume keys are consumed by returning true, so the system does not also apply them. Media
     * keys act here and are then still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log(LOG_TAG, "keyCode：" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                stepVolume(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                stepVolume(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE://暂停
                Logger.log(LOG_TAG, "KEYCODE_MEDIA_PAUSE");
                // The button state is set before the player call, so the UI shows the new state
                // even before the next info refresh.
                playbackButton.setSelected(false);
                pausePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY://播放
                Logger.log(LOG_TAG, "KEYCODE_MEDIA_PLAY");
                playbackButton.setSelected(true);
                startPlayback();
                break;
            // Play/pause toggle is only logged; the button and player are left unchanged.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Logger.log(LOG_TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Logger.log(LOG_TAG, "KEYCODE_MEDIA_PREVIOUS");
                playLeftendClick(null);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Logger.log(LOG_TAG, "KEYCODE_MEDIA_NEXT");
                playRightendClick(null);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs on every return to the screen: record controls follow current device support, the
     * volume panel starts hidden, and record labels are re-read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRecordVisibility();
        setVolumePanelHidden(true);
        updateRecordStatus();
    }

    private void updateRecordVisibility() {
        // Feature flag 0x0080 decides whether record controls show. INVISIBLE keeps their layout
        // space.
        if (!isFunctionSupported(0x0080)) {
            recordButton.setVisibility(View.INVISIBLE);
            recordPlayText.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            recordPlayText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Within the suppression window after a user toggle, the button is left alone so a
     * not-yet-updated isPlaying cannot flip it back.
     */
    private void updatePlaybackState() {
        if (System.currentTimeMillis() - lastSeekTime < seekSuppressMillis) {
            return;
        }
        boolean isPlaying = MusicPlayerManager.getInstance().isPlaying();
        playbackButton.setSelected(isPlaying);
    }

    private void refreshPlayer() {
        PlaybackController.getInstance().playCurrent();
    }

    /**
     * Each playback helper sets state on MusicPlayerManager before calling PlaybackController.
     */
    private void startPlayback() {
        MusicPlayerManager.getInstance().setPlaying(true);
        PlaybackController.getInstance().play();
    }

    @Override
    protected void pausePlayback() {
        MusicPlayerManager.getInstance().setPlaying(false);
        PlaybackController.getInstance().pause();
    }

    private void seekTo(int position) {
        MusicPlayerManager.getInstance().setSeekPosition(position);
        PlaybackController.getInstance().seek();
    }

    /**
     * Previous track via getAdjacentIndex(true). It returns early if the adapter does not exist
     * yet, since onKeyDown also calls it with a null view.
     */
    public void playLeftendClick(View view) {

        if (musicAdapter == null) {
            return;
        }

        lastSeekTime = System.currentTimeMillis();
        MusicPlayerManager.getInstance().setCurrentIndex(MusicPlayerManager.getInstance().getAdjacentIndex(true));
        if (musicAdapter.getSelectedPosition() != MusicPlayerManager.getInstance().getCurrentIndex()) {
            musicAdapter.setSelectedPosition(MusicPlayerManager.getInstance().getCurrentIndex());
            musicListView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
        }
        refreshPlayer();
    }

    /**
     * Cycles 0, 1, 2, 0. The negative branch only matters if playMode somehow went below zero.
     */
    public void playModeClick(View view) {
        playMode++;

        if (playMode >= modeIcons.length) {
            playMode = 0;
        } else if (playMode < 0) {
            playMode = modeIcons.length - 1;
        }

        playModeButton.setImageResource(modeIcons[playMode]);
        MusicPlayerManager.getInstance().setPlayMode(modeValues[playMode]);
    }

    public void playRightendClick(View view) {
        if (musicAdapter == null) {
            return;
        }

        lastSeekTime = System.currentTimeMillis();
        MusicPlayerManager.getInstance().setCurrentIndex(MusicPlayerManager.getInstance().getAdjacentIndex(false));
        if (musicAdapter.getSelectedPosition() != MusicPlayerManager.getInstance().getCurrentIndex()) {
            musicAdapter.setSelectedPosition(MusicPlayerManager.getInstance().getCurrentIndex());
            musicListView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
        }
        refreshPlayer();
    }

    /**
     * Showing through setVolumePanelHidden resyncs the slider before showPanel runs.
     */
    public void playVolumeClick(View view) {
        setVolumePanelHidden(false);
        volumePanel.setVisibility(View.VISIBLE);
        showPanel(volumePanel, true);
    }

    /**
     * The click flips the button, and the new selected state decides between start and pause.
     * lastSeekTime is stamped so updatePlaybackState doesn't undo the flip.
     */
    public void playbackClick(View view) {
        ImageButton btn = (ImageButton) view;
        btn.setSelected(!btn.isSelected());
        lastSeekTime = System.currentTimeMillis();
        if (btn.isSelected()) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * If supported, flips the button, sends the switch with its new state and sets the label at
     * once with time zero. Later record events overwrite it with device values.
     */
    public void recordBtnClick(View view) {
        if (!isFunctionSupported(0x0080)) {
            ToastUtil.show(this, getResources().getString(R.string.func_not_supported));
            return;
        }
        recordButton.setSelected(!recordButton.isSelected());
        sendCommand(ByteUtil.buildRecordSwitch(recordButton.isSelected()));
        if (recordButton.isSelected()) {
            recordPlayText.setText(String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.format(0)));
        } else {
            recordPlayText.setText(getResources().getString(R.string.record));
        }
    }

}
