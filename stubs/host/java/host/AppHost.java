package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The host (Android) and the user, played on Robolectric; the README's start command runs it:
 * mvn -q test -Dtest=AppHost -Dhost.actions="click:portal_radio;wait:500" [-Dhost.png=target/screens].
 * It brings up the stand-ins, starts the launcher screen the manifest names, follows each screen the
 * app starts and each result it returns, answers permission prompts as the user chooses, performs the
 * user's actions and prints the foreground screen after each one. It holds no part of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    private static final String PKG = "com.wellarix.bluetrum.car_audio";
    private static final String SCREENS = "com.wellarix.soundboxblecontrol_android.activity.";
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final List<String> KEYS = Arrays.asList("back", "play", "pause", "playpause", "next",
            "previous", "volup", "voldown");
    private static final int[] KEY_CODES = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};

    /** One entry of the back stack; requestCode >= 0 when its caller waits for a result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Set<String> deniedForever = new HashSet<>();
    private String answer = "allow";
    private Application app;
    private int toasts;
    private int step;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UnitStandIn.install(app);
        MediaLibraryStandIn.install(app);
        List<String> actions = new ArrayList<>();
        for (String a : System.getProperty("host.actions", "").split("[;,]")) {
            if (!a.trim().isEmpty()) {
                actions.add(a.trim());
            }
        }
        if (actions.isEmpty()) {
            actions.add("wait:2000");
        }
        // Leading choices answer the first prompt; a leading start:X replaces the launcher.
        Intent first = app.getPackageManager().getLaunchIntentForPackage(PKG);
        while (!actions.isEmpty() && actions.get(0).matches("deny|denyforever|start:.*")) {
            String a = actions.remove(0);
            if (a.startsWith("start:")) {
                first = screenIntent(a.substring(6));
                break;
            }
            answer = a;
        }
        launch(first, -1);
        report("start");
        for (String action : actions) {
            perform(action);
            report(action);
        }
    }

    private void perform(String action) throws Exception {
        String verb = action.replaceAll(":.*", "");
        String arg = action.substring(verb.length()).replaceFirst("^:", "").trim();
        String name = arg.replaceAll("=.*", "");
        int value = arg.contains("=") ? Integer.parseInt(arg.substring(name.length() + 1).trim()) : 0;
        if (verb.equals("deny") || verb.equals("denyforever")) {
            answer = verb;
        } else if (verb.equals("wait")) {
            for (long left = Long.parseLong(arg); left > 0; left -= 100) {
                ShadowLooper.idleMainLooper(Math.min(100, left), TimeUnit.MILLISECONDS);
                settle();
            }
        } else if (verb.equals("start")) {
            launch(screenIntent(arg), -1);
        } else if (verb.equals("png")) {
            png(arg);
        } else if (verb.equals("key")) {
            key(arg);
        } else {
            View view = find(name);
            if (view == null || !view.isShown() || !view.isEnabled()) {
                say("  ! '" + name + "' is " + (view == null ? "not on screen" : view.isShown() ? "disabled" : "hidden"));
            } else if (verb.equals("click")) {
                view.performClick();
            } else if (verb.equals("longclick")) {
                view.performLongClick();
            } else if (verb.equals("seek")) {
                // A drag: touch starts, the bar moves to the value as a user change, touch ends.
                Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class,
                        boolean.class);
                set.setAccessible(true);
                method(view, "onStartTrackingTouch").invoke(view);
                set.invoke(view, value, true, false);
                method(view, "onStopTrackingTouch").invoke(view);
            } else if (verb.equals("item")) {
                pick((AdapterView<?>) view, value);
            } else if (verb.equals("tab")) {
                ((TabLayout) view).getTabAt(value).select();
            } else {
                say("  ! unknown action " + action);
            }
        }
        settle();
    }

    private static Method method(Object target, String name) throws NoSuchMethodException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A tap on the middle of item pos: the clickable view under the finger, else the item itself. */
    private void pick(AdapterView<?> list, int pos) {
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        View item = list.getChildAt(pos - list.getFirstVisiblePosition());
        View hit = item == null ? null : hit(item, item.getWidth() / 2, item.getHeight() / 2);
        if (item == null) {
            say("  ! no item " + pos + " (" + list.getCount() + " items)");
        } else if (hit != null) {
            hit.performClick();
        } else {
            list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        }
    }

    private static View hit(View v, int x, int y) {
        if (v.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
            return null;
        }
        List<View> children = children(v);
        for (int i = children.size() - 1; i >= 0; i--) {
            View c = children.get(i);
            View h = hit(c, x - c.getLeft() + v.getScrollX(), y - c.getTop() + v.getScrollY());
            if (h != null) {
                return h;
            }
        }
        return v.isClickable() && v.hasOnClickListeners() ? v : null;
    }

    /** A key press (down, up) to the dialog on top, else to the foreground screen. */
    private void key(String name) throws Exception {
        int i = KEYS.indexOf(name);
        List<Dialog> dialogs = dialogs();
        long down = SystemClock.uptimeMillis();
        for (int action = KeyEvent.ACTION_DOWN; i >= 0 && !stack.isEmpty() && action <= KeyEvent.ACTION_UP; action++) {
            KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, KEY_CODES[i], 0);
            if (dialogs.isEmpty()) {
                top().controller.get().dispatchKeyEvent(event);
            } else {
                dialogs.get(dialogs.size() - 1).dispatchKeyEvent(event);
            }
            ShadowLooper.idleMainLooper();
        }
        if (i < 0) {
            say("  ! unknown key " + name + ", one of " + KEYS);
        }
    }

    private Intent screenIntent(String name) throws ClassNotFoundException {
        return new Intent(app, Class.forName(name.contains(".") ? name : SCREENS + name));
    }

    /** Runs the app's pending work and plays the host's part until nothing more happens. */
    private void settle() throws Exception {
        for (int guard = 0; guard < 200; guard++) {
            ShadowLooper.idleMainLooper();
            IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            Screen done = null;
            for (Screen s : stack) {
                done = s.controller.get().isFinishing() ? s : done;
            }
            if (next != null && ASK.equals(next.intent.getAction())) {
                prompt(next);
            } else if (next != null) {
                launch(next.intent, next.requestCode);
            } else if (done != null) {
                finish(done);
            } else {
                return;
            }
        }
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts the screen the intent names on top of the stack, as Android does. */
    private void launch(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> cls = null;
        try {
            cls = component == null || !PKG.equals(component.getPackageName()) ? null
                    : Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // a screen of another app
        }
        Screen below = top();
        if (cls == null) {
            say("  -> leaves the app: " + intent + " (the user comes back)");
            if (below != null && requestCode >= 0) {
                below.controller.pause();
                shadowOf(below.controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                below.controller.resume();
            }
            return;
        }
        say("  -> opens " + cls.getSimpleName());
        if (below != null) {
            below.controller.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent), intent, requestCode);
        stack.add(screen);
        screen.controller.setup();
        if (below != null) {
            below.controller.saveInstanceState(new Bundle()).stop();
        }
    }

    /** A finished screen leaves; the one below comes back and gets the result it asked for. */
    private void finish(Screen screen) {
        Activity activity = screen.controller.get();
        say("  <- " + activity.getClass().getSimpleName() + " finished");
        boolean wasTop = screen == top();
        stack.remove(screen);
        Screen below = top();
        if (wasTop) {
            screen.controller.pause();
        }
        if (wasTop && below != null) {
            below.controller.restart();
            if (screen.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            below.controller.resume().windowFocusChanged(true);
        }
        if (wasTop) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    /** The permission prompt: granted and forever-denied ones are answered without asking. */
    private void prompt(IntentForResult request) {
        String[] perms = request.intent.getStringArrayExtra(NAMES);
        int[] results = new int[perms.length];
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < perms.length; i++) {
            results[i] = app.checkSelfPermission(perms[i]);
            if (results[i] != PackageManager.PERMISSION_GRANTED && !deniedForever.contains(perms[i])) {
                asked.add(perms[i]);
            }
        }
        Screen screen = top();
        String choice = answer;
        if (!asked.isEmpty()) {
            answer = "allow";
            say("  ? permission prompt " + asked.toString().replace("android.permission.", "")
                    + ": the user answers " + choice);
            screen.controller.pause();
        }
        for (int i = 0; i < perms.length; i++) {
            if (asked.contains(perms[i]) && choice.equals("allow")) {
                shadowOf(app).grantPermissions(perms[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else if (asked.contains(perms[i])) {
                shadowOf(app).denyPermissions(perms[i]);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[i],
                        choice.equals("deny"));
                if (choice.equals("denyforever")) {
                    deniedForever.add(perms[i]);
                }
            }
        }
        Intent data = new Intent().putExtra(NAMES, perms).putExtra(RESULTS, results);
        shadowOf(screen.controller.get()).receiveResult(request.intent, Activity.RESULT_OK, data);
        if (!asked.isEmpty()) {
            screen.controller.resume();
        }
    }

    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !showing.contains(d)) {
                showing.add(d);
            }
        }
        return showing;
    }

    /** The view with that id name: in the dialogs on top first, then the screen; a shown one first. */
    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", PKG);
        id = id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        List<View> found = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            views(dialogs.get(i).getWindow().getDecorView(), id, found);
        }
        if (top() != null) {
            views(top().controller.get().getWindow().getDecorView(), id, found);
        }
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        return id == 0 || found.isEmpty() ? null : found.get(0);
    }

    private static List<View> children(View v) {
        List<View> children = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            children.add(((ViewGroup) v).getChildAt(i));
        }
        return children;
    }

    private static void views(View v, int id, List<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        for (View c : children(v)) {
            views(c, id, found);
        }
    }

    /** The visible texts as the user reads them (after all-caps and other transformations). */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            TransformationMethod shown = tv.getTransformationMethod();
            CharSequence text = shown == null ? tv.getText() : shown.getTransformation(tv.getText(), tv);
            if (text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replaceAll("\\s+", " "));
            }
        }
        for (View c : children(v)) {
            texts(c, out);
        }
    }

    /** Prints the foreground screen, its texts, any dialog shown and a new toast. */
    private void report(String label) throws Exception {
        settle();
        Screen screen = top();
        say("[" + label + "] " + (screen == null ? "(no screen: the app has closed)"
                : screen.controller.get().getClass().getSimpleName()));
        List<String> out = new ArrayList<>();
        if (screen != null) {
            texts(screen.controller.get().getWindow().getDecorView(), out);
            say("  texts: " + String.join(" | ", out));
        }
        for (Dialog d : dialogs()) {
            out.clear();
            texts(d.getWindow().getDecorView(), out);
            say("  dialog: " + String.join(" | ", out));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!System.getProperty("host.png", "").trim().isEmpty() && screen != null) {
            png(String.format("%02d-%s", step, screen.controller.get().getClass().getSimpleName()));
        }
        step++;
    }

    /** Draws the screens (a smaller window centred over the one below) and dialogs into host.png/name.png. */
    private void png(String name) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = new ArrayList<>();
        for (Screen s : stack) {
            windows.add(s.controller.get().getWindow().getDecorView());
        }
        int screens = windows.size();
        for (Dialog d : dialogs()) {
            windows.add(d.getWindow().getDecorView());
        }
        for (int i = 0; i < windows.size(); i++) {
            View w = windows.get(i);
            if (i >= screens) {
                canvas.drawColor(0x99000000);
            }
            canvas.save();
            canvas.translate((width - w.getWidth()) / 2f, (height - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        String dir = System.getProperty("host.png", "").trim();
        File file = new File(dir.isEmpty() ? "target/screens" : dir, name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("  png: " + file.getPath());
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
