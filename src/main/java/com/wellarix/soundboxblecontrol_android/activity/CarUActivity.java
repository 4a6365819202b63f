/*
 * Drives a music-playback screen for a connected Bluetooth device. It shows the device's track
 * list, playback position, play mode, play/pause state and volume, and sends commands built by
 * ByteUtil back through sendCommand and sendFinalCommand. Device state arrives as attributes on
 * the DeviceConnection for the last used address, and onEventMainThread hands each event code to
 * the method that re-reads the matching attributes and updates the views. In the other direction,
 * list taps, previous/next clicks, long-press seeking, the two seek bars and the mode and playback
 * buttons each send a command and update the UI locally. Seek bar drags, previous/next and
 * play/pause stamp lastInteractionTime, and updateProgressUi holds back device-driven selection
 * and seek bar changes for refreshIntervalMs after that stamp. onCreate must run first, since it
 * binds every view and empties the stored track map before the first reload.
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

import model.MusicItem;

import app.protocol.ByteUtil;

import util.EventType;
import util.Logger;
import util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the adapter's selection callback so a tapped row becomes a play command; the view
 * fields below are bound once in onCreate and used by the refresh methods afterwards.
 */
public class CarUActivity extends BaseStackActivity  implements MusicListAdapter.OnMusicSelectedListener  {

    private static final String logTag = CarUActivity.class.getSimpleName();


    private ListView listView;
    private MusicListAdapter adapter ;


    private Timer timer;
    private TimerTask timerTask;

    /**
     * Wall-clock millis of the last local seek bar drag, previous/next or play/pause action;
     * updateProgressUi compares it with refreshIntervalMs so device reports arriving just
     * afterwards don't overwrite what the user just set.
     */
    private long lastInteractionTime;

    private ImageButton playModeButton;
    private ImageButton playbackButton;
    private ImageButton leftEndButton;
    private ImageButton rightEndButton;
    /**
     * True only between a long press on the matching end button and its release, so the touch
     * listener knows whether ACTION_UP ends a held seek.
     */
    private boolean leftHeld;
    private boolean rightHeld;

private FontTextView currentTimeText;
private FontTextView musicTimeText;
    private SeekBar musicSeekBar;

    private View volumePanel;
    private SeekBar volumeSeekBar;

    /**
     * Tracks sorted by id; positions in this list are the positions the adapter and
     * computeTargetIndex use, and reloadMusicList clears and refills it in place.
     */
    private List<MusicItem> musics = new ArrayList<>();

    //刷新时间间隔控制
    private long refreshIntervalMs = 1000;

    @Override
    public void onMusicSelected(final MusicItem music, final int position) {

        // Only sends the play request with the track's id; no selection or scrolling is changed
        // here.
        sendCommand(ByteUtil.playMusic(music.getId()));
    }


    //从小到大排序比较
    private Comparator musicComparator = new Comparator<MusicItem>() {
                @Override
                public int compare(MusicItem o1, MusicItem o2) {
                    // Explicit comparisons instead of subtraction, so ids far apart can't overflow
                    // the result; equal ids return 0 and keep their order under Collections.sort,
                    // which is stable.
                    if (o1.getId() > o2.getId()) {
                        return 1;
                    } else if (o1.getId() < o2.getId()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            };


    //循环三种图片
    private int[] modeIcons = new int[]{
            R.mipmap.icon_music_cycle,
            R.mipmap.icon_music_one,
            R.mipmap.icon_music_random
    };
    //playMode播放模式标志
    int playMode = 0; //0:列表循环，1：单曲循环，2：随机播放
    //按播放模式计算目标索引
    private int computeTargetIndex(Boolean back){//参数back：true往回  false往前
        int targetIndex = 0;
        // Single-track loop returns the current position, so previous and next both restart the
        // same track regardless of direction.
        if(playMode == 1){
            targetIndex = adapter.getSelectedPosition();
        }else{
            if(playMode == 2){
                // Random mode ignores direction: with 5 tracks lastIndex is 4, and rounding
                // random() times 4 yields a position from 0 to 4.
                double lastIndex = musics.size() - 1;
                targetIndex = (int)Math.round(lastIndex * Math.random());
            }else{
                if(back){
                    // List loop steps one position and stops at the ends instead of wrapping: with
                    // 5 tracks, previous from position 0 gives 0.
                    targetIndex = adapter.getSelectedPosition() - 1 >= musics.size() ? musics.size() - 1 : adapter.getSelectedPosition() - 1;
                    targetIndex = targetIndex < 0 ? 0 : targetIndex;
                }else{
                    // With 5 tracks, next from position 4 gives 4 again; with no selection (-1)
                    // next lands on 0.
                    targetIndex = adapter.getSelectedPosition() + 1 >= musics.size() ? musics.size() - 1 : adapter.getSelectedPosition() + 1;
                    targetIndex = targetIndex < 0 ? 0 : targetIndex;
                }
            }
        }
        // Final clamp covers single-track loop with no selection (-1) and random mode on an empty
        // list, where lastIndex is -1; both callers return early on an empty list anyway.
        targetIndex = targetIndex < 0 ? 0 : targetIndex;
        return targetIndex;
    }

    /**
     * Cancels both and drops the references so any later start has to create fresh ones; called
     * from onPause.
     */
    private void stopTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void restorePlayMode(){//update模式
        if (!isConnected()) {
            return;
        }
        Integer temp = (Integer) this.getDeviceValue("key_music_play_mode_temp");
        // Only values inside 0..2, the range of modeIcons, are accepted, so an unexpected code
        // cannot index past the array and leaves the current mode unchanged.
        if(temp!=null && temp >= 0 && temp < modeIcons.length){
            playMode = temp;
            playModeButton.setImageResource(modeIcons[playMode]);
        }
    }

    private void restorePlayStatus(){
        if (!isConnected() ) {
            return;
        }
        Integer temp = (Integer) this.getDeviceValue("key_music_play_status_temp");
        if(temp!=null) {
            // Status 1 clears the button's selected state and 2 sets it, the same state
            // playbackClick sets before sending setPlayback(true); any other value leaves the
            // button as it is.
            if(temp == 1 || temp == 2) {
                if(temp == 1) {
                    playbackButton.setSelected(false);
                }else{
                    playbackButton.setSelected(true);
                }
            }
        }
    }

    /**
     * Both playback info events route here.
     */
    public void refreshPlaybackInfo() {
        updateProgressUi();
    }
    /**
     * 按时间间隔刷新播放进度 但是当此时正在seekbar上拖动或者刚刚拖动过，
     * 为了避免被拉回旧位置和避免跳动，设立刷新忽略时间间隔
     */
    public void updateProgressUi(){ //实时更新进度

        // Reads attributes straight from the connection for the last used address; with no
        // connection nothing on screen changes.
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (connection != null) {

            Integer musicIndex   = (Integer)connection.getAttributes().get("key_music_index_temp");
            Integer currentTime  = (Integer)connection.getAttributes().get("key_music_current_time_temp");
            Integer time         = (Integer)connection.getAttributes().get("key_music_time_temp");
            // Missing times are treated as 0 so the formatter and the seek bar never receive null.
            currentTime = currentTime == null ? 0 : currentTime;
            time        = time == null ? 0 : time;


            String current_time_Str = TimeFormatter.format(currentTime);
            String music_time_Str = TimeFormatter.format(time);
            Logger.log(logTag,"current_time_Str:"+current_time_Str + "  music_time_Str:" + music_time_Str);
            currentTimeText.setText(current_time_Str);
            musicTimeText.setText(music_time_Str);
            currentTimeText.invalidate();
            musicTimeText.invalidate();
            //上次同进度条交互时间
            if (System.currentTimeMillis() - lastInteractionTime < refreshIntervalMs){
                return;
            }
            // Re-select only when the device has reported an index and nothing is selected or the
            // index differs from the selected id, so the list is not scrolled on every tick.
            if(musicIndex != null && (adapter.getSelectedMusic() == null || adapter.getSelectedMusic() != null && musicIndex != adapter.getSelectedMusic().getId())){
                //同步选中
                adapter.selectByMusicId(musicIndex);
                listView.smoothScrollToPosition(adapter.getSelectedPosition()); //跳到指定位置
            }

            // Max is set before progress because SeekBar clamps progress to its current max; a
            // position in a longer new track would otherwise be cut to the old length.
            if(time != musicSeekBar.getMax()){
                musicSeekBar.setMax(time);
            }
            musicSeekBar.setProgress(currentTime);


        }
    }


    /**
     * 重新加载歌曲列表
     */
    public void reloadMusicList() {
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (connection != null) {
            // The attribute maps Integer keys to tracks; its values are copied out because map
            // order is not track order, then sorted by id.
            HashMap<Integer, MusicItem> temp = (HashMap<Integer, MusicItem>)connection.getAttribute("key_musics_temp");

            musics.clear();
            if (temp != null) {
                musics.addAll(temp.values());
                Collections.sort(musics,musicComparator);
            }

            
            // The list is passed on even when it ends up empty, so the adapter is given the new
            // contents on every reload.
            adapter.setMusicList(musics); //对musicAdapter设置歌曲列表
            Integer musicIndex   = (Integer)connection.getAttributes().get("key_music_index_temp");
            Integer musictotal   = (Integer)connection.getAttributes().get("key_music_total_temp");
            Logger.log(logTag ,"musicIndex:" + musicIndex + "    musictotal:" + musictotal+ "    list.Size:" + musics.size());
            // Selection is synced only once the device has reported both index and total and the
            // loaded count equals that total, so a partly received list is not scrolled to a
            // position that can still shift as tracks arrive.
            if (musicIndex == null || musictotal == null) {
                return;
            }else if(musics.size() != musictotal) {
                return;
            }
                //同步选中
                adapter.selectByMusicId(musicIndex);
                listView.smoothScrollToPosition(adapter.getSelectedPosition());
        }
    }


    /**
     * 恢复播放状态
     */
    public void restorePlaybackState() {
        if (!isConnected()) {
            return;
        }
        // Each helper repeats the connection check, so either can also be called on its own from
        // onEventMainThread.
        restorePlayStatus();
        restorePlayMode();
    }

    /**
     * Handles the index-only event: selects and scrolls without touching times or the seek bar,
     * and without the refreshIntervalMs window that updateProgressUi applies.
     */
    public void syncCurrentIndex(){
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (connection != null) {
            Integer musicIndex   = (Integer)connection.getAttributes().get("key_music_index_temp");

            if (musicIndex == null) {
                return;
            }
                //同步选中
                adapter.selectByMusicId(musicIndex);
                listView.smoothScrollToPosition(adapter.getSelectedPosition());
        }

    }

   //音量更新
    public void updateVolumeUi(boolean hidePanel) {
        // Hiding happens before the connection check, so the panel closes even when no device is
        // attached.
        if (hidePanel) {
            volumePanel.setVisibility(View.INVISIBLE);
        }
        if (!isConnected()) {
            return;
        }
        Integer max = (Integer) this.getDeviceValue("key_music_volume_max_temp");
        Integer current = (Integer) this.getDeviceValue("key_music_volume_current_temp");
        // Range and level are applied only together; if either is missing the bar keeps its
        // previous values.
        if (max != null && current != null) {
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgress(current);
        }
        // Device volume reports pass false and open the panel; onResume passes true to only hide
        // it and sync the bar.
        if (!hidePanel) {
            if (volumePanel.getVisibility() != View.VISIBLE) {
                volumePanel.setVisibility(View.VISIBLE);
            }
            showPanel(volumePanel, false);
        }
    }




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_u);
        listView = findViewById(R.id.list_view);
        adapter = new MusicListAdapter(this);
        listView.setAdapter(adapter); //对象list适配器
        // Row taps reach onMusicSelected through this listener.
        adapter.setOnMusicSelectedListener(this);
        playModeButton = findViewById(R.id.play_mode);
        playbackButton = findViewById(R.id.playback); //播放状态按钮
        leftEndButton = findViewById(R.id.play_leftend); 
        rightEndButton = findViewById(R.id.play_rightend); 
        // 设置按钮点击事件
        // 设置左端按钮点击事件（包括单击和长按）
        leftHeld = false;
        leftEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理左端按钮点击事件
                playLeftendClick(v);
            }
        });

        // A long press starts a backward seek with false, and the release handled below sends the
        // same command with true, so the two calls bracket a held seek.
        leftEndButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 处理左端按钮长按事件
                // 设置标记位为长按
                leftHeld = true;
                sendSeekCommand(ByteUtil.seekBackward(),false);
                return true; // 返回true表示事件被处理
            }
        });
        leftEndButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP is inspected; returning false for every other action lets the
                // view's own click and long-press detection run.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // After a long press the release is consumed, so the view's own handling of
                    // that ACTION_UP does not run and no previous-track click follows the seek;
                    // after a short tap this returns false and the click listener fires.
                    boolean consumed = leftHeld;
                    if (leftHeld) {
                        sendSeekCommand(ByteUtil.seekBackward(),true);
                    }
                    leftHeld = false;

                    // 仅在长按后松开时消费事件，普通单击交给点击事件处理
                    return consumed;
                }
                return false;
            }
        });
        // 设置右端按钮点击事件
        rightHeld = false;
        rightEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理右端按钮点击事件
                playRightendClick(v);
            }
        });

        // Mirror of the left button: a held forward seek, started with false and ended with true
        // on release.
        rightEndButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 处理右端按钮长按事件
                rightHeld = true;
                sendSeekCommand(ByteUtil.seekForward(),false);
                return true; // 返回true表示事件被处理
            }
        });
        rightEndButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean consumed = rightHeld;
                    if (rightHeld) {
                        sendSeekCommand(ByteUtil.seekForward(),true);
                    }
                    rightHeld = false;
                    return consumed;
                }
                return false;
            }
        });

        //播放时间显示
        currentTimeText = findViewById(R.id.current_time);
        musicTimeText = findViewById(R.id.music_time);
        currentTimeText.setText("00:00");
        musicTimeText.setText("00:00");
        musicSeekBar = findViewById(R.id.music_seekbar);
        // setMin exists only from API 26; on older versions the SeekBar minimum is already 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            musicSeekBar.setMin(0);
        }
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only stamps the time; nothing is sent until release, so the device gets
                // one seek per drag.
                if (fromUser) { //用户拖动改变进度
                    lastInteractionTime = System.currentTimeMillis();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastInteractionTime = System.currentTimeMillis();
            }

            // The label is set from the bar at once so it matches the release point before the
            // device reports back, and then the position is sent with seekTo.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { //停止滑动，最终数据
                lastInteractionTime = System.currentTimeMillis();
                int progress = seekBar.getProgress(); //获取进度
                //更新时间
                String time = TimeFormatter.format(progress);
                currentTimeText.setText(time);
                //发送最终数据
                sendCommand(ByteUtil.seekTo(progress)); 
            }
        });

        //音量调节
        volumePanel = findViewById(R.id.volume_panel);
        // Tapping the panel itself dismisses it.
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            volumeSeekBar.setMin(0);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    lastInteractionTime = System.currentTimeMillis();
                // While dragging, volume is sent only when canSendCommand allows it. On release
                // the final value goes through sendFinalCommand without that check.
                if (canSendCommand()) {
                    sendCommand(ByteUtil.setVolume(value));
                }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastInteractionTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendFinalCommand(ByteUtil.setVolume(seekBar.getProgress()));
            }
        });

        //初始化列表
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());

        // The stored track map is emptied, or created empty, so tracks from an earlier visit do
        // not reappear; entries added to it later show up when AB_REFRESH_MUSICS triggers
        // reloadMusicList.
        if (connection != null) {
            HashMap<Integer, MusicItem> temp = (HashMap<Integer, MusicItem>)connection.getAttribute("key_musics_temp");
            if( temp == null){
                connection.putAttribute("key_musics_temp", new HashMap<Integer, MusicItem>());
            }else{
                temp.clear();
            }
        }

        // The local list and selection are reset before the first reload, which then shows
        // whatever the map holds at that moment.
        musics.clear();
        adapter.setMusicList(musics);
        adapter.setSelectedPosition(-1);
        listView.smoothScrollToPosition(adapter.getSelectedPosition());
        reloadMusicList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends switchMode(0,0) to the device as the screen is destroyed, after the base class
        // teardown.
        sendCommand(ByteUtil.switchMode(0,0));
    }

    @Override
    public void onEventMainThread(Message ev) {
        // Each handled code calls the method that re-reads its attributes;
        // AB_REFRESH_MUSIC_PLAYBACK_MODE restores both status and mode, and any code not listed
        // goes to the base activity.
        if (EventType.AB_REFRESH_MUSICS.toNumber() == ev.what) {
            reloadMusicList();
        } else if (EventType.AB_REFRESH_MUSIC_INFO.toNumber() == ev.what) {
            refreshPlaybackInfo();
        } else if (EventType.AB_REFRESH_MUSIC_INFO_PLAYINDEX.toNumber() == ev.what) {
            syncCurrentIndex();
        } else if (EventType.AB_REFRESH_MUSIC_INFO_1.toNumber() == ev.what){
            refreshPlaybackInfo();
        } else if (EventType.AB_REFRESH_MUSIC_PLAYBACK_MODE.toNumber() == ev.what){
            restorePlaybackState();
        } else if (EventType.AB_REFRESH_MUSIC_PLAYBACK.toNumber() == ev.what){
            restorePlayStatus();
        } else if (EventType.AB_REFRESH_MUSIC_PLAYMODE.toNumber() == ev.what){
            restorePlayMode();
        } else if (EventType.AB_VOLUME_INFO.toNumber() == ev.what){
            updateVolumeUi(false);
        } else {
            super.onEventMainThread(ev);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.stopTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing true hides any open volume panel and syncs the bar with the stored volume
        // without reopening the panel.
        this.updateVolumeUi(true);
    }


    //播放上一首
    public void playLeftendClick(View view){
        BluetoothFacade facade = BluetoothFacade.getInstance();
        DeviceConnection connection = facade.getDevice(facade.getLastAddress());

        if (connection == null) {
            return;
        }

        // An empty list stops here, so computeTargetIndex and musics.get never run on an empty
        // list.
        if(musics == null) {
            return;
        } else if(musics.size() == 0)
            return;

        int targetIndex = computeTargetIndex(true);
        MusicItem music = musics.get(targetIndex);

        if (music != null) {
            //连续播放
            sendCommand(ByteUtil.playMusic(music.getId())); //发送播放去
            listView.smoothScrollToPosition(targetIndex);
            // Selection is set locally right away, and the stamp below keeps updateProgressUi from
            // moving it back for refreshIntervalMs while the device may still report the old
            // index.
            adapter.setSelectedPosition(targetIndex);
        }
        lastInteractionTime = System.currentTimeMillis();
    }

    // 播放模式
    public void playModeClick(View view) {
        // Cycles 0, 1, 2 and back to 0: from 2 the increment gives 3, which wraps to 0; only a
        // value below -1 beforehand would reach the negative branch.
        playMode++;
        if ( playMode >= modeIcons.length) {
            playMode = 0;
        }else  if ( playMode < 0) {
            playMode = modeIcons.length - 1;
        }
        playModeButton.setImageResource(modeIcons[playMode]); //图片切换
        this.sendCommand(ByteUtil.setPlayMode(playMode));
        this.sendFinalCommand(ByteUtil.queryPlayback());
    }

    //播放下一首
    public void playRightendClick(View view){ 
        BluetoothFacade facade = BluetoothFacade.getInstance();
        DeviceConnection connection = facade.getDevice(facade.getLastAddress());

        if (connection == null) {
            return;
        }

        if(musics == null) {
            return;
        } else if(musics.size() == 0)
            return;

        // Same path as previous, but forward; in list-loop mode the last track replays itself
        // instead of wrapping to the first.
        int targetIndex = computeTargetIndex(false);
        MusicItem music = musics.get(targetIndex);
        if (music != null) {
            //连续播放
            sendCommand(ByteUtil.playMusic(music.getId())); //发送播放去
            listView.smoothScrollToPosition(targetIndex);
            adapter.setSelectedPosition(targetIndex);
        }
        lastInteractionTime = System.currentTimeMillis();

    }

    //音量
    public void playVolumeClick(View view) {

        // Opens the panel with showPanel and true, while device volume reports pass false.
        volumePanel.setVisibility(View.VISIBLE);
        showPanel(volumePanel, true);
    }

    // 播放或暂停
    public void playbackClick(View view) {
        ImageButton button = (ImageButton) view;

        // The selected state stands for playing: a tap on an unselected button selects it and
        // sends setPlayback(true), and the next tap sends false.
        boolean isPlaying = !button.isSelected();
        button.setSelected(isPlaying);

        lastInteractionTime = System.currentTimeMillis();

        // The button flips before the device answers; a later AB_REFRESH_MUSIC_PLAYBACK runs
        // restorePlayStatus, which sets it again from the device's reported status.
        this.sendCommand(ByteUtil.setPlayback(isPlaying));
    }


}
