/*
 * Runs the music screen for a connected Bluetooth device: a track list, play/pause, previous/next,
 * a seek bar, a play-mode button and a volume panel. Device state is read from attributes on the
 * DeviceConnection for the last address, such as the track map, current index, times and volume,
 * and is re-applied whenever onEventMainThread receives a matching event. User actions build
 * packets with ByteUtil and pass them to the inherited sendCommand or sendFinalCommand. The field
 * lastSeekTime is shared by both sides: every user interaction stamps it, and
 * updatePlaybackProgress leaves the seek bar and the selection alone for refreshIntervalMs
 * afterwards, so incoming updates do not pull them away from what the user just did.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;

import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;

import app.adapter.MusicListAdapter;

import app.protocol.ByteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import model.MusicItem;

import util.EventType;
import util.Logger;
import util.TimeFormatter;

/**
 * Implements OnMusicSelectedListener so that a tap on a row of the list adapter reaches
 * onMusicSelected.
 */
public class UActivity extends BaseStackActivity implements MusicListAdapter.OnMusicSelectedListener {
    private static final String TAG = "UActivity";


    private SeekBar musicSeekBar;

    /**
     * Long-press flags. onLongClick sets one, and the matching ACTION_UP handler reads it and
     * clears it to send the release form of the seek command.
     */
    private boolean leftLongPressed;
    private boolean rightLongPressed;

    private ListView listView;
    private MusicListAdapter musicListAdapter;
    /**
     * The same list instance is handed to the adapter, and refreshMusicList clears and refills it
     * in place. The positions used by getNextIndex and the adapter selection are indexes into this
     * list.
     */
    private List<MusicItem> musicList = new ArrayList<MusicItem>();

    //record current play time
    private FontTextView currentTimeText;

    //music duration
    private FontTextView musicTimeText;

    private View volumePanel;
    private SeekBar volumeSeekBar;

    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Quiet window in milliseconds. If a drag ends at t=10000, an update at 10400 changes only the
     * time labels, while one at 11000 also moves the bar and the selection.
     */
    private long refreshIntervalMs = 1000;
    /**
     * Wall-clock millis of the latest user interaction. It is compared against refreshIntervalMs
     * in updatePlaybackProgress.
     */
    private long lastSeekTime;


    /**
     * Sorts ascending by getId(). Comparing with < and > avoids the overflow a subtraction
     * could give for far-apart ints.
     */
    private Comparator musicComparator = new Comparator<MusicItem>() {

        @Override
        public int compare(MusicItem lhs, MusicItem rhs) {
            if (lhs.getId() > rhs.getId()) {
                return 1;
            } else if (lhs.getId() < rhs.getId()) {
                return -1;
            }
            return 0;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_u);

        listView = findViewById(R.id.list_view);
        // The adapter must be attached and its listener registered before the reset at the end of
        // onCreate calls setMusicList and setSelectedPosition on it.
        musicListAdapter = new MusicListAdapter(this);

        listView.setAdapter(musicListAdapter);
        musicListAdapter.setOnMusicSelectedListener(this);

        playModeButton = findViewById(R.id.play_mode);
        playbackButton = findViewById(R.id.playback);
        leftEndButton = findViewById(R.id.play_leftend);
        rightEndButton = findViewById(R.id.play_rightend);

        leftLongPressed = false;
        leftEndButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playLeftendClick(v);
            }
        });
        // Returning true consumes the long press, so Android does not also deliver onClick and
        // skip to another track. The seek starts with the flag false.
        leftEndButton.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                leftLongPressed = true;
                sendSeekCommand(ByteUtil.seekBackward(), false);
                return true;
            }
        });
        // Returns false for every event except the release that ends a long press, so the normal
        // click and long-click detection still runs. That release sends the same seek packet with
        // true and is consumed.
        leftEndButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP ){
                    if( leftLongPressed ){ sendSeekCommand(ByteUtil.seekBackward(), true); leftLongPressed = false; return true;}
                }
                return false;
            }
        });
        rightLongPressed = false;
        rightEndButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playRightendClick(v);
            }
        });

        rightEndButton.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                rightLongPressed = true;
                sendSeekCommand(ByteUtil.seekForward(), false);
                return true;
            }
        });
        rightEndButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP ){
                    // This mirrors the left button: seekForward is sent with false on long press
                    // and with true on ACTION_UP, and the flag is cleared so the next plain tap
                    // sends no release.
                    if( rightLongPressed ){ sendSeekCommand(ByteUtil.seekForward(), true); rightLongPressed = false; return true;}
                }
                return false;
            }
        });
        //初始化时长
        currentTimeText = findViewById(R.id.current_time);
        musicTimeText = findViewById(R.id.music_time);
        currentTimeText.setText("00:00");
        musicTimeText.setText("00:00");

        musicSeekBar = findViewById(R.id.music_seekbar);
        // SeekBar.setMin exists only from API 26. On older versions the minimum is already 0.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            musicSeekBar.setMin(0);
        }
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // When the drag ends, the label is set at once from the local progress rather than
            // waiting for the device. The stamp keeps the next device refresh from snapping the
            // bar back within refreshIntervalMs.
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
                int progress = seekBar.getProgress();
                String time = TimeFormatter.format(progress);
                currentTimeText.setText(time);
                sendCommand(ByteUtil.seekTo(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user-driven changes stamp the time. The setProgress calls in
                // updatePlaybackProgress also fire this callback, with fromUser false.
                if (fromUser) {
                    lastSeekTime = System.currentTimeMillis();
                }
            }
        });


        volumePanel = findViewById(R.id.volume_panel);

        // A tap on the panel's own area hides it again.
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });



        volumeSeekBar = findViewById(R.id.volume_seekbar);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            volumeSeekBar.setMin(0);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value at release is always sent through sendFinalCommand, so the final
                // position is sent even when canSendCommand suppressed some of the intermediate
                // values.
                sendFinalCommand(ByteUtil.setVolume(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    lastSeekTime = System.currentTimeMillis();
                    // While dragging, volume packets are sent only when canSendCommand allows.
                    // Skipped values are not resent; only the release value is.
                    if( canSendCommand() ) {
                        sendCommand(ByteUtil.setVolume(seekBar.getProgress()));
                    }
                }
            }
        });


        // Reset the music list when entering this view
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        // Creates the cached track map if the connection has none, or empties it otherwise, so
        // tracks from an earlier visit are not shown.
        if (connection != null) {
            Object list = connection.getAttribute("key_musics_temp");
            if (list == null) {
                connection.putAttribute("key_musics_temp", new HashMap());
            }else{
                HashMap<Integer, MusicItem> map = (HashMap<Integer, MusicItem>) list;
                map.clear();
            }
        }
        musicList.clear();
        musicListAdapter.setMusicList( musicList );
        // Selection -1 means that no row is selected. getNextIndex and the checks in
        // updatePlaybackProgress handle that case.
        musicListAdapter.setSelectedPosition(-1);
        listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
        // Refresh Music List
        refreshMusicList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends switchMode(0, 0) to the device as the screen is destroyed, after the base class
        // has run its own teardown.
        sendCommand(ByteUtil.switchMode(0, 0));
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops any pending refresh timer while the screen is not in the foreground.
        cancelRefreshTimer();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On resume, the volume is reloaded with the panel hidden, so it does not pop open by
        // itself.
        updateVolume(true);
    }


    @Override
    public void onEventMainThread(Message msg) {
        // Maps event ids to UI refreshes. AB_REFRESH_MUSIC_INFO and AB_REFRESH_MUSIC_INFO_1 both
        // refresh progress, and any id not matched here goes to the base class.
        if( EventType.AB_REFRESH_MUSICS.toNumber() == msg.what ){
            refreshMusicList();
        }else if( EventType.AB_REFRESH_MUSIC_INFO.toNumber() == msg.what ){
            refreshPlaybackInfo();
        }else if( EventType.AB_REFRESH_MUSIC_INFO_PLAYINDEX.toNumber() == msg.what ){
            scrollToCurrentMusic();
        }else if( EventType.AB_REFRESH_MUSIC_INFO_1.toNumber() == msg.what ){
            refreshPlaybackInfo();
        }else if( EventType.AB_REFRESH_MUSIC_PLAYBACK_MODE.toNumber() == msg.what){
            restoreTempState();
        }else if( EventType.AB_REFRESH_MUSIC_PLAYBACK.toNumber() == msg.what ){
            restorePlayStatus();
        }else if( EventType.AB_REFRESH_MUSIC_PLAYMODE.toNumber() == msg.what ){
            restorePlayMode();
        }else if( EventType.AB_VOLUME_INFO.toNumber() == msg.what ){
            updateVolume(false);
        }else {
            super.onEventMainThread(msg);
        }
    }

    @Override
    public void onMusicSelected(MusicItem musicItem, int pos) {
        // The device is addressed by the track id, not by the row position. The two differ when
        // ids are not consecutive from 0.
        int num = musicItem.getId();
        byte[] data = ByteUtil.playMusic(num);
        sendCommand(data);
    }

    /**
     * Cycles the mode 0 → 1 → 2 → 0 over the three icons. The negative branch matters only if
     * playMode was already below -1. For example, -5 becomes -4 and then resets to 2.
     */
    public void playModeClick(View v) {
        this.playMode++;
        if (this.playMode >= playModeIcons.length) {
            this.playMode = 0;
        } else if (this.playMode < 0) {
            this.playMode = this.playModeIcons.length - 1;
        }
        this.playModeButton.setImageResource(this.playModeIcons[this.playMode]);
        byte[] packetMode = ByteUtil.setPlayMode(this.playMode);
        sendCommand(packetMode);

        // After the mode change, a playback query is sent as the final command of this action.
        byte[] packetBytes = ByteUtil.queryPlayback();
        sendFinalCommand(packetBytes);
    }


    public void playLeftendClick(View v) {
        DeviceConnection c = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        // Nothing happens without a live connection or with an empty list, which also keeps
        // musicList.get from being called on an empty list.
        if (c == null) {
            return;
        }
        if( null == musicList || 0 == musicList.size() )
            return;
        int index = getNextIndex(true);
        MusicItem mi = musicList.get(index);

        if ( null != mi ) {
            byte[] data = ByteUtil.playMusic(mi.getId());
            this.sendCommand(data);
            // The row is selected locally before the device confirms the change. The stamp below
            // stops updatePlaybackProgress from reselecting the old track during the next
            // refreshIntervalMs.
            listView.smoothScrollToPosition(index);
            musicListAdapter.setSelectedPosition(index);
        }
        lastSeekTime = System.currentTimeMillis();
    }

    public void playbackClick(View v) {
        // Flips the selected state first and then sends the new state, so a selected button means
        // that setPlayback(true) was sent.
        ImageButton button = (ImageButton) v;
        if (!button.isSelected()) {
            button.setSelected(true);
        } else {
            button.setSelected(false);
        }
        this.lastSeekTime = System.currentTimeMillis();
        this.sendCommand(ByteUtil.setPlayback(button.isSelected()));
    }

    public void playRightendClick(View v) {
        DeviceConnection c = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (c == null) {
            return;
        }

        if( null == musicList || 0 == musicList.size() )
            return;
        // Same flow as playLeftendClick, with the next position instead of the previous one.
        int index = getNextIndex(false);
        MusicItem mi = musicList.get(index);

        if ( null != mi ) {
            byte[] data = ByteUtil.playMusic(mi.getId());
            this.sendCommand(data);
            listView.smoothScrollToPosition(index);
            musicListAdapter.setSelectedPosition(index);
        }
        lastSeekTime = System.currentTimeMillis();
    }

    public void playVolumeClick(View v) {
        // Sets the panel visible before showPanel is called to present it.
        volumePanel.setVisibility(View.VISIBLE);
        showPanel(volumePanel, true);
    }

    /**
     * Mode 1 keeps the current selection, or 0 when none. Mode 2 picks a random position. Otherwise the previous
     * or next position is clamped, not wrapped. With 3 items, next from position 2 stays 2, and
     * previous from -1 gives 0.
     */
    private int getNextIndex(Boolean backward) {
        int index = 0;
        if( 1 == this.playMode ) {
            index = musicListAdapter.getSelectedPosition();
            if (index < 0) {
                index = 0;
            }
        }else if( 2 == this.playMode ){
            // round((n-1)*random) yields 0..n-1, with each end half as likely as an inner value.
            // With 3 items, values in [0,0.5) give 0, [0.5,1.5) give 1 and [1.5,2) give 2.
            index = (int)Math.round((musicList.size()-1)*Math.random());
        } else {
            if(backward){
                int total = musicList.size();
                // With no selection (-1), this gives -2, which is clamped to 0. The upper clamp
                // covers a selection beyond the end of a list that has shrunk.
                index = musicListAdapter.getSelectedPosition() - 1;
                if (index >= total) {
                    index = total - 1;
                }
                if (index < 0) {
                    index = 0;
                }
                return index;
            }else {
                int total = musicList.size();
                // With no selection, -1 + 1 gives 0, the first row. With 3 items and position 2,
                // the result 3 is clamped back to 2.
                index = musicListAdapter.getSelectedPosition() + 1;
                if (index >= total) {
                    index = total - 1;
                }
                if (index < 0) {
                    index = 0;
                }
                return index;
            }
        }
        return index;
    }

    /**
     * Cancels and nulls both fields, so a repeated call, as happens on every onPause, does
     * nothing.
     */
    private void cancelRefreshTimer(){
        if( null != refreshTimer ) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if( null != refreshTask ){
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private ImageButton playModeButton;

    // playModeIcons
    private int[] playModeIcons = new int[]{R.mipmap.icon_music_cycle, R.mipmap.icon_music_one, R.mipmap.icon_music_random};

    /**
     * Current play mode, kept in the range 0..playModeIcons.length-1 by playModeClick and
     * restorePlayMode.
     */
    int playMode = 0;

    private ImageButton rightEndButton;

    private ImageButton leftEndButton;

    private ImageButton playbackButton;

    private void restorePlayMode() {
        if (!isConnected()) {
            return;
        }
        Integer mode = (Integer) getDeviceValue("key_music_play_mode_temp");
        // A stored mode outside the icon range is ignored, so it can never index past
        // playModeIcons.
        if (null != mode && mode >= 0 && mode < playModeIcons.length) {
            playMode = mode;
            playModeButton.setImageResource(playModeIcons[playMode]);
        }
    }


    private void restorePlayStatus() {
        if (!isConnected()) {
            return;
        }
        Integer status = (Integer) getDeviceValue("key_music_play_status_temp");
        // Status 1 shows the not-selected button and 2 the selected one. Any other value leaves
        // the button unchanged. A selected button means playing, as playbackClick sends
        // setPlayback(isSelected()).
        if (null != status && (status == 1 || status == 2)) {
            // Status 1 shows the not-selected button and 2 the selected one. Any other value
            // leaves the button unchanged. Because playbackClick sends setPlayback(isSelected()),
            // a selected button means playing.
            if (status == 1) {
                playbackButton.setSelected(false);
            } else {
                playbackButton.setSelected(true);
            }
        }
    }


    /**
     * Applies both the cached play status and the play mode, but only while connected. Each helper
     * also checks the connection itself.
     */
    public void restoreTempState() {
        // Restore state from temporary
        if (isConnected()) {
            restorePlayStatus();
            restorePlayMode();
        }
    }


    public void refreshPlaybackInfo(){
        updatePlaybackProgress();
    }

    public void refreshMusicList(){

        DeviceConnection c = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (c == null) {
            return;
        }
        // The map is keyed by Integer, and its values are copied into musicList and sorted by id,
        // so the row order follows the track id.
        HashMap<Integer, MusicItem> list = (HashMap<Integer, MusicItem>) c.getAttribute("key_musics_temp");
        musicList.clear();
        if( null != list ) {
            musicList.addAll(list.values());
            Collections.sort(musicList, musicComparator);
        }
        musicListAdapter.setMusicList( musicList );
        Integer musicIndex, total;
        musicIndex = (Integer) c.getAttributes().get("key_music_index_temp");
        total = (Integer) c.getAttributes().get("key_music_total_temp");
        Logger.log(TAG, "musicIndex:"+musicIndex+"    musictotal:"+total+"    list.Size:"+musicList.size());
        // The selection is restored only once the list size equals the total reported by the
        // device. With 10 of 25 tracks loaded, the list updates but no row is selected.
        if( null != musicIndex && null != total && musicList.size() == total  ){
            musicListAdapter.selectByMusicId(musicIndex);
            listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
        }
    }

    public void scrollToCurrentMusic(){
        DeviceConnection c = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (c == null) {
            return;
        }
        // Unlike refreshMusicList, this selects the current track without comparing the list size
        // to the total.
        Integer musicIndex = (Integer) c.getAttributes().get("key_music_index_temp");
        if( null != musicIndex ){
            musicListAdapter.selectByMusicId(musicIndex);
            listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
        }
    }

    public void updatePlaybackProgress(){
        DeviceConnection c = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (c == null) {
            return;
        }
        Integer musicIndex, currentTime, musicTime;

        musicIndex = (Integer) c.getAttributes().get( "key_music_index_temp" );
        currentTime = (Integer) c.getAttributes().get( "key_music_current_time_temp" );
        musicTime = (Integer) c.getAttributes().get( "key_music_time_temp" );
        // A missing time is treated as 0, so both labels still receive the formatted value of 0.
        if (null == currentTime) {
            currentTime = 0;
        }
        if (null == musicTime) {
            musicTime = 0;
        }

        // Get duration string
        String current_time_Str = TimeFormatter.format(currentTime);
        String music_time_Str = TimeFormatter.format(musicTime);
        Logger.log(TAG,"current_time_Str:"+current_time_Str+"  music_time_Str:"+music_time_Str);

        currentTimeText.setText(current_time_Str);
        musicTimeText.setText(music_time_Str);

        currentTimeText.invalidate();
        musicTimeText.invalidate();

        long currentTimeMillis = System.currentTimeMillis();
        // The labels above are always updated. The selection and seek bar move only when
        // refreshIntervalMs has passed since the last user interaction.
        if( currentTimeMillis - lastSeekTime >= refreshIntervalMs) {

            // Reselects only when nothing is selected or the selected id differs from the device
            // index. This avoids a scroll on every progress tick.
            if( null != musicIndex && ( null == musicListAdapter.getSelectedMusic() ||
                    ( null != musicListAdapter.getSelectedMusic() && musicIndex != musicListAdapter.getSelectedMusic().getId() ) ) ){
                musicListAdapter.selectByMusicId(musicIndex);
                listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
            }
            // The max is set before the progress so the new position is not clamped to the old
            // max. For example, with an old max of 100, a new track of 240 and a position of 150,
            // setting the progress first would give 100.
            if (musicTime != musicSeekBar.getMax()) {
                musicSeekBar.setMax(musicTime);
            }
            musicSeekBar.setProgress(currentTime);
        }

    }

    /**
     * Called with true from onResume to hide the panel and load values silently. Called with false
     * for AB_VOLUME_INFO, which also shows the panel.
     */
    public void updateVolume(boolean hidePanel){
        if( hidePanel ){
            volumePanel.setVisibility(View.INVISIBLE);
        }
        if (isConnected()) {
            // Restore the volume from the device values
            Integer maxVolume = (Integer) getDeviceValue("key_music_volume_max_temp");
            Integer currentVolume = (Integer) getDeviceValue("key_music_volume_current_temp");
            // The seek bar is set only when both the max and the current volume are stored.
            // Otherwise it keeps its previous values.
            if (maxVolume != null && currentVolume != null) {
                volumeSeekBar.setMax(maxVolume);
                volumeSeekBar.setProgress(currentVolume);
            }

            if(false == hidePanel ){
                if( volumePanel.getVisibility() != View.VISIBLE ) {
                    volumePanel.setVisibility(View.VISIBLE);
                }
                showPanel(volumePanel, false);
            }
        }
    }
}
