/*
 * Tests phone-side behaviour end to end: splash timing, runtime permission prompts and their
 * app-settings fallback, phone music that mirrors its volume to the unit, media keys, the map-app
 * chooser and the double-back exit. Every activity is built through start, which records its
 * controller, so tearDown can pause, stop and destroy all of them. tearDown then resets the
 * singletons PlaybackController, BluetoothFacade and MusicPlayerManager's play mode, which would
 * otherwise carry over into the next test. Permission prompts are answered by hand through answer,
 * which feeds a made-up result back into the asking activity. Time moves only through the main
 * looper, so delayed work runs when a test says.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.dialog.IOSDialogFragment;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.BleScanActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.MusicActivity;
import com.wellarix.soundboxblecontrol_android.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.BluetoothFacade;
import host.MediaLibraryStandIn;
import host.UnitStandIn;
import player.MusicPlayerManager;
import player.PlaybackController;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** The phone-side jobs (issue 7), one test each, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    /**
     * The four permissions in the order MainActivity asks for them; tests compare the asked names
     * to this order, and PERMS[0] and PERMS[1] are the two location ones.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * The action and extras of the platform's permission request intent: answer reads the asked
     * names from NAMES and writes the results under RESULTS.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Application app;
    private UnitStandIn unit;
    /**
     * Every controller start created, destroyed in creation order by tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any screen starts, so the app finds this unit from its first scan.
        unit = UnitStandIn.install(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        // The singletons outlive activities, so playback is released, devices cleared and the mode
        // set back to cycle for the next test.
        PlaybackController.getInstance().release();
        BluetoothFacade.getInstance().clear();
        MusicPlayerManager.getInstance().setPlayMode(MusicPlayerManager.MODE_CYCLE);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume, so its views are laid out
        // when this returns.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    private MainActivity startMain(boolean granted) {
        if (granted) {
            // Granted before start, so MainActivity's check at start-up finds them all and asks
            // nothing.
            shadowOf(app).grantPermissions(PERMS);
        }
        return start(MainActivity.class, null);
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void press(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs whatever the key handlers posted, so callers can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashShowsLayoutThenOpensMain() {
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = start(SplashActivity.class, null);
        // The content frame's first child is the inflated layout, and its second child holds the
        // app name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) layout.getChildAt(1)).getText());
        press(splash, KeyEvent.KEYCODE_BACK);
        // Idles to 999 ms after creation: if created is 100 and now is 120, this idles 979 ms to
        // 1099, one ms before a 1000 ms delay; the back press before it changes nothing.
        idle(created + 999 - SystemClock.uptimeMillis());
        assertFalse(splash.isFinishing());
        // The last millisecond reaches 1000, which starts MainActivity and finishes the splash
        // with its fade pair.
        idle(1);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(R.anim.main_fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.splash_fade_out, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
    }

    /** Answers the pending permission prompt (null: dismissed) and returns the names it asked for. */
    private String[] answer(Activity activity, Integer result) {
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ASK, ask.intent.getAction());
        String[] names = ask.intent.getStringArrayExtra(NAMES);
        // With a null result the reply carries no data, the way a dismissed prompt returns.
        Intent data = null;
        if (result != null) {
            int[] results = new int[names.length];
            Arrays.fill(results, result);
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Also granted on the application, so later permission checks agree with the
                // reported result.
                shadowOf(app).grantPermissions(names);
            }
            data = new Intent().putExtra(NAMES, names).putExtra(RESULTS, results);
        }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, data);
        return names;
    }

    @Test
    public void permissionsAskGrantDenyAndRecheck() {
        MainActivity main = startMain(false);
        // The start-up request covers all four, in PERMS order.
        assertEquals(Arrays.asList(PERMS), Arrays.asList(answer(main, null)));
        // each portal asks again while they are missing (the user dismisses each prompt)
        for (int id : new int[]{R.id.portal_bt_music, R.id.portal_radio, R.id.portal_aux, R.id.portal_usb,
                R.id.portal_sdcard, R.id.portal_eq, R.id.portal_light, R.id.portal_ble_search}) {
            click(main, id);
            // With none granted, each portal asks again, and each prompt is dismissed.
            answer(main, null);
        }
        // location granted, Bluetooth scan and connect denied: nothing starts
        click(main, R.id.portal_radio);
        IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(PERMS[0], PERMS[1]);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, PERMS)
                .putExtra(RESULTS, new int[]{0, 0, -1, -1}));
        idle(100);
        assertToast(R.string.tip_Permission_Denied);
        assertFalse(BluetoothFacade.getInstance().isScanning());
        // grant: the toast, and the app connects and scans (the unit is found)
        click(main, R.id.portal_radio);
        answer(main, PackageManager.PERMISSION_GRANTED);
        idle(100);
        assertToast(R.string.tip_Permission_Granted);
        // After the grant the app starts scanning and finds the unit at its default address.
        assertTrue(BluetoothFacade.getInstance().isScanning());
        assertNotNull(BluetoothFacade.getInstance().getDevice(UnitStandIn.DEFAULT_ADDRESS));
        // permanent denial: the toast, then the app-settings dialog (its screen is declared)
        shadowOf(app).denyPermissions(PERMS);
        click(main, R.id.portal_radio);
        answer(main, PackageManager.PERMISSION_DENIED);
        assertToast(R.string.tip_Permission_Denied);
        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Resolving the intent proves the settings holder activity is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(settings.intent, 0));
        // back from the app settings (123) still without them: the app asks to open the settings again
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Coming back without the permissions shows a dialog offering the settings again.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        ((androidx.appcompat.app.AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        settings = shadowOf(main).getNextStartedActivityForResult();
        // The settings round trip uses request code 123.
        assertEquals(123, settings.requestCode);
        // granted there this time: the re-check finds them
        shadowOf(app).grantPermissions(PERMS);
        // On this return the re-check finds them granted, shows the toast and closes the dialog.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertToast(R.string.tip_Permission_Granted);
        assertFalse(again.isShowing());
    }

    @Test
    public void phoneMusicPlaysAndDrivesUnitVolume() {
        // Installs a library of three tracks; index 0 lasts 3000 ms and index 1 lasts 5000 ms.
        MediaLibraryStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = startMain(true);
        idle(100);
        BluetoothFacade.getInstance().selectDevice(UnitStandIn.DEFAULT_ADDRESS);
        // 2500 ms of looper time lets the work posted by the selection run before a portal is
        // used.
        idle(2500);
        click(main, R.id.portal_bt_music);
        // Started with the exact intent MainActivity issued for the music portal.
        MusicActivity music = start(MusicActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = music.findViewById(R.id.list_view);
        assertEquals(3, list.getCount());
        assertEquals(MediaLibraryStandIn.TITLES[1], ((TextView) list.getChildAt(1).findViewById(R.id.music_name)).getText());
        MusicPlayerManager manager = MusicPlayerManager.getInstance();

        list.getChildAt(1).performClick();
        // One second into track 1: the label reads 00:01 and the seek bar counts whole seconds, so
        // progress 1 of max 5 for 5000 ms.
        idle(1000);
        assertTrue(manager.isPlaying());
        assertEquals(5000, manager.getDuration());
        SeekBar seek = music.findViewById(R.id.music_seekbar);
        assertEquals("00:01", ((TextView) music.findViewById(R.id.current_time)).getText().toString());
        assertEquals(1, seek.getProgress());
        assertEquals(5, seek.getMax());
        View playback = music.findViewById(R.id.playback);
        // The play button shows as selected while music plays.
        assertTrue(playback.isSelected());
        playback.performClick();
        assertFalse(manager.isPlaying());
        playback.performClick();
        assertTrue(manager.isPlaying());

        click(music, R.id.play_rightend);
        assertEquals(2, manager.getCurrentIndex());
        click(music, R.id.play_mode);
        assertEquals(MusicPlayerManager.MODE_ONE, manager.getPlayMode());
        // In MODE_ONE, previous stays on the current track, index 2.
        click(music, R.id.play_leftend);
        assertEquals(2, manager.getCurrentIndex());
        click(music, R.id.play_mode);
        // Two more clicks come back to cycle, so the button steps through three modes.
        click(music, R.id.play_mode);
        assertEquals(MusicPlayerManager.MODE_CYCLE, manager.getPlayMode());

        // The listener is called directly with fromUser true, as a drag would, to seek to second
        // 2.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2, true);
        idle(10);
        assertEquals(2, manager.getCurrentPosition() / 1000);
        // the track ends: the player goes on by the mode, the list follows the player's event
        idle(2500);
        // Index 2 is the last track, so cycle mode wraps to 0 when it ends, and the list marks row
        // 0.
        assertEquals(0, manager.getCurrentIndex());
        assertTrue(list.getChildAt(0).findViewById(R.id.music_name).isSelected());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(music, R.id.play_volume);
        SeekBar volume = music.findViewById(R.id.volume_seekbar);
        // Listener calls stand in for a drag to 80 percent followed by the release.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 80, true);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        idle(200);
        // With a phone maximum of 15, 80 percent rounds to step 12.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The unit receives twice the phone step here: 12 gives 24, and after the key 13 gives 26.
        assertEquals(24, unit.state().getVolume());
        press(music, KeyEvent.KEYCODE_VOLUME_UP);
        idle(200);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(26, unit.state().getVolume());

        click(music, R.id.record_btn);
        idle(200);
        // The record button toggles recording on the unit, on and then off again.
        assertTrue(unit.state().isRecording());
        click(music, R.id.record_btn);
        idle(200);
        assertFalse(unit.state().isRecording());
        // a device portal pauses the phone's music
        assertTrue(manager.isPlaying());
        click(main, R.id.portal_radio);
        // Opening a device portal pauses the phone's music.
        assertFalse(manager.isPlaying());
    }

    @Test
    public void mediaKeysOnScanScreenControlPhoneMusic() {
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        // Loaded before any library is installed, so the list is empty and the play key starts
        // nothing.
        manager.loadMusic(app);
        MainActivity main = startMain(true);
        click(main, R.id.portal_ble_search);
        BleScanActivity scan = start(BleScanActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        press(scan, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(manager.isPlaying());

        MediaLibraryStandIn.install(app);
        manager.loadMusic(app);
        // Reloaded after the install, so the three tracks are present and index 0 is current.
        manager.setCurrentIndex(0);
        press(scan, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(manager.isPlaying());
        press(scan, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(manager.isPlaying());
        press(scan, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, manager.getCurrentIndex());
        // Next moves to index 1, the 5000 ms track, and keeps playing.
        assertTrue(manager.isPlaying());
        assertEquals(5000, manager.getDuration());
        press(scan, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, manager.getCurrentIndex());
        assertEquals(3000, manager.getDuration());
    }

    @Test
    public void locationButtonOffersInstalledMapApps() {
        MainActivity main = startMain(true);
        View location = main.findViewById(R.id.location_btn);
        // No coordinates are saved yet, so the button only shows the toast.
        location.performClick();
        assertToast(R.string.car_map_location_nosave);

        app.getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("latitude", "31.230416").putString("longitude", "121.473701").commit();
        location.performClick();
        // With coordinates but no map app installed, a different toast shows.
        assertToast(R.string.car_map_no_installed);

        for (String pkg : new String[]{"com.autonavi.minimap", "com.google.android.apps.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Installing both packages makes the chooser list two entries.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        location.performClick();
        // Runs the pending fragment transaction, so the dialog tagged Maps can be found.
        main.getFragmentManager().executePendingTransactions();
        IOSDialogFragment menu = (IOSDialogFragment) main.getFragmentManager().findFragmentByTag("Maps");
        ListView items = ((AlertDialog) menu.getDialog()).getListView();
        assertEquals(2, items.getCount());
        assertEquals("Google Maps", items.getAdapter().getItem(1));
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // The navigation URI carries the saved latitude and longitude with drive mode and goes to
        // the chosen package.
        assertEquals("google.navigation:q=31.230416,121.473701&mode=d", nav.getDataString());
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        MainActivity main = startMain(true);
        press(main, KeyEvent.KEYCODE_BACK);
        // The first press only shows the exit toast.
        assertToast(R.string.app_exit);
        assertFalse(main.isFinishing());
        idle(3001);
        press(main, KeyEvent.KEYCODE_BACK);
        // 3001 ms is past the 3 s window, so this press only re-arms it.
        assertFalse(main.isFinishing());
        idle(2900);
        press(main, KeyEvent.KEYCODE_BACK);
        // 2900 ms after the re-armed press is inside the window, so this one finishes the
        // activity.
        assertTrue(main.isFinishing());
    }
}
