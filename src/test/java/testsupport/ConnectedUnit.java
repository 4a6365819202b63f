/*
 * Drives the app's screens from a test. start brings up MainActivity, installs a UnitStandIn and
 * selects its address, and must run first, since main and unit are set only there. open and launch
 * tap a portal on the home screen and build whatever screen the click started. Every controller
 * goes into screens, so close and tearDown can take them down. Each helper ends with
 * UnitLink.idle, which moves the paused main looper's clock, so the unit's answers reach the app
 * before the test asserts.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.UnitLink.idle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import app.device.BluetoothFacade;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import host.UnitStandIn;
import util.ToastUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The home screen with the unit stand-in selected as the scan screen selects it; opens and closes screens. */
public class ConnectedUnit {

    public final Application app = RuntimeEnvironment.getApplication();
    public UnitStandIn unit;
    public ActivityController<MainActivity> main;
    /**
     * Every controller this object built, oldest first; MainActivity is entry 0 once start has
     * run.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public ConnectedUnit start() {
        // Granted before MainActivity is built, so the activity already holds them when its setup
        // runs.
        shadowOf(app).grantPermissions(MainActivity.scanPermissions);
        unit = UnitStandIn.install(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        BluetoothFacade.getInstance().selectDevice(unit.getAddress());
        idle(3000); // the link, then the app's info, state and init queries after 2 s
        return this;
    }

    /** Taps a portal and lets the screen it opens settle for half a second. */
    public <T extends Activity> T open(int portal, Class<T> screen) {
        T opened = launch(portal, screen);
        // A null result means the tap started no screen; the last controller is then an older
        // screen, which must not be made visible again.
        if (opened != null) {
            screens.get(screens.size() - 1).visible();
        }
        idle(500);
        return opened;
    }

    /**
     * Taps a portal; the screen it starts is created and resumed once the app's pending work has run,
     * as on Android, and nothing more runs (not yet shown).
     */
    public <T extends Activity> T launch(int portal, Class<T> screen) {
        main.get().findViewById(portal).performClick();
        // idle(0) runs only work already due, so the click's posted work can start the activity
        // while no later timed work runs.
        idle(0);
        // getNextStartedActivity consumes the intent, so a later launch reads only its own click's
        // intent.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built from the intent the app sent, so its extras reach the screen; visible() is left to
        // open, so a launched screen has no window attached yet.
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).create().start()
                .postCreate(null).resume();
        screens.add(controller);
        return controller.get();
    }

    /** The user leaves the screen (back). */
    public void close(Activity screen) {
        // Matched by identity; the break matters, because removing from the list inside this
        // for-each loop would make the next iteration throw ConcurrentModificationException.
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                screens.remove(c);
                break;
            }
        }
        idle(100);
    }

    public void tearDown() {
        // Newest first, so each screen goes down before the one beneath it, MainActivity last.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
        UnitLink.reset();
        ToastUtil.cancel();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle(100);
    }

    /** A drag on the bar: the touch starts, the bar moves to value as a user change, the touch ends. */
    public static void drag(SeekBar bar, int value) {
        try {
            // These framework methods aren't public, hence reflection; setProgressInternal's
            // arguments are progress, fromUser true and animate false, so the change listener sees
            // a user change.
            Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class,
                    boolean.class);
            set.setAccessible(true);
            Method start = SeekBar.class.getDeclaredMethod("onStartTrackingTouch");
            Method stop = SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
            start.setAccessible(true);
            stop.setAccessible(true);
            // Start, change, stop in this order, as in a real drag, so a screen that acts only
            // when the touch ends still sees the new value.
            start.invoke(bar);
            set.invoke(bar, value, true, false);
            stop.invoke(bar);
        } catch (ReflectiveOperationException e) {
            // A framework without these methods fails the test rather than skipping the drag.
            throw new AssertionError(e);
        }
        idle(100);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
