/*
 * Plays one scripted session of the app under Robolectric. run parses the actions and hands each
 * to perform, then report. launch and finish keep stack and started, a back stack with the intent
 * behind each screen. settle loops until a pass finds nothing to do, running the looper and then
 * handling a permission prompt, a started screen or a finishing screen. Once that work runs out it
 * draws one frame.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import map.LocationStore;

/**
 * The host (Android) and the user, played on Robolectric; the README's start command runs it:
 * mvn -q test -Dtest=AppHost -Dhost.actions="click:portal_radio;wait:500" [-Dhost.png=target/screens].
 * It brings up the stand-ins, starts the launcher screen the manifest names, follows each screen the
 * app starts and each result it returns, answers permission prompts as the user chooses, performs the
 * user's actions and prints the foreground screen after each one. It holds no part of the app.
 * Actions (split by ';', or by ',' before an action; views by id name): click:id longclick:id
 * seek:id=value item:id=pos drag:id=dx/dy tab:id=pos key:back|play|pause|playpause|next|previous|
 * volup|voldown wait:ms start:Screen deny denyforever png:name unit time:HH:MM maps:pkg,..
 * parked:lat,lon eject:usb|tf.
 * None: wait:2000. After each step every window is laid out and drawn, as a phone does each frame;
 * with host.png set, each step is also drawn to NN-Screen.png.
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

    /** The back stack, and the intent that started each screen (requestCode >= 0: for a result). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, IntentForResult> started = new HashMap<>();
    private final Set<String> deniedForever = new HashSet<>();
    private String answer = "allow";
    private Application app;
    private int toasts;
    private int step;
    private Canvas offscreen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user works the phone by touch, so its windows are in touch mode as on a phone.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        UnitStandIn.install(app);
        MediaLibraryStandIn.install(app);
        // Actions are split at ';', and at ',' where an action follows (maps: and parked: take commas).
        List<String> actions = Arrays.asList(System.getProperty("host.actions", "").trim()
                .split("\\s*(;|,(?=\\s*[a-z]+(:|\\s*[;,]|\\s*$)))\\s*"));
        // Leading choices answer the first prompt; a leading start:X replaces the launcher.
        int at = 0;
        while (at < actions.size() && actions.get(at).matches("deny|denyforever")) {
            answer = actions.get(at++);
        }
        boolean named = at < actions.size() && actions.get(at).startsWith("start:");
        launch(named ? screenIntent(actions.get(at++).substring(6))
                : app.getPackageManager().getLaunchIntentForPackage(PKG), -1);
        report("start");
        actions = actions.subList(at, actions.size());
        for (String action : actions.isEmpty() || actions.get(0).isEmpty() ? Arrays.asList("wait:2000") : actions) {
            perform(action);
            report(action);
        }
    }

    private void perform(String action) throws Exception {
        String verb = action.replaceAll(":.*", "");
        String arg = action.substring(verb.length()).replaceFirst("^:", "").trim();
        String name = arg.replaceAll("=.*", "");
        int value = arg.contains("=") && !verb.equals("drag") ? Integer.parseInt(arg.substring(name.length() + 1).trim()) : 0;
        View view = verb.matches("click|longclick|seek|item|tab|drag") ? name.isEmpty() ? tabBar(top().getWindow().getDecorView()) : find(name) : null;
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
        } else if (verb.equals("unit")) {
            say("  unit: " + UnitStandIn.current().state().describe().replace("\n", "\n        "));
        } else if (verb.equals("time")) {
            List<Dialog> shown = dialogs();
            Dialog picker = shown.isEmpty() ? null : shown.get(shown.size() - 1);
            if (picker instanceof TimePickerDialog) {
                String[] hm = arg.split(":");
                ((TimePickerDialog) picker).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
            } else {
                say("  ! no time picker on screen");
            }
        } else if (verb.equals("maps")) {
            for (String pkg : arg.split("\\s*,\\s*")) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        } else if (verb.equals("parked")) {
            // Stands for the part of the app that saves the car's location, which this code doesn't hold.
            String[] at = arg.split("\\s*,\\s*");
            app.getSharedPreferences(LocationStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(LocationStore.KEY_LATITUDE, at[0])
                    .putString(LocationStore.KEY_LONGITUDE, at[1]).commit();
        } else if (verb.equals("eject") && arg.matches("usb|tf")) {
            if (arg.equals("usb")) {
                UnitStandIn.current().setUDiskPresent(false);
            } else {
                UnitStandIn.current().setTfCardPresent(false);
            }
            // Pulling a medium takes longer than the unit takes to report it.
            ShadowLooper.idleMainLooper(UnitStandIn.ANSWER_MS, TimeUnit.MILLISECONDS);
        } else if (view == null || !view.isShown() || !view.isEnabled()) {
            say("  ! " + (verb.matches("click|longclick|seek|item|tab|drag") ? "'" + name + "' is "
                    + (view == null ? "not on screen" : view.isShown() ? "disabled" : "hidden") : "unknown action"));
        } else if (verb.equals("click")) {
            view.performClick();
        } else if (verb.equals("longclick")) {
            view.performLongClick();
        } else if (verb.equals("seek")) {
            // A drag: the touch starts, the bar moves to the value as a user change, the touch ends.
            Method[] drag = {SeekBar.class.getDeclaredMethod("onStartTrackingTouch"), ProgressBar.class
                    .getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class),
                    SeekBar.class.getDeclaredMethod("onStopTrackingTouch")};
            for (Method m : drag) {
                m.setAccessible(true);
            }
            drag[0].invoke(view);
            drag[1].invoke(view, value, true, false);
            drag[2].invoke(view);
        } else if (verb.equals("item")) {
            pick((AdapterView<?>) view, value);
        } else if (verb.equals("drag")) {
            String[] by = arg.substring(name.length() + 1).split("/");
            drag(view, Float.parseFloat(by[0]), Float.parseFloat(by[1]));
        } else {
            ((TabLayout) view).getTabAt(value).select();
        }
        settle();
    }

    /** A finger put on the middle of the view, moved by (dx, dy) pixels in ten steps, then lifted. */
    private void drag(View view, float dx, float dy) {
        // The eleven events go back to back to the parent; their times step by 10 ms, but the
        // looper and clock don't advance between them, as they would in a real gesture.
        View parent = (View) view.getParent();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            parent.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i,
                    i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * i / 10, y + dy * i / 10, 0));
        }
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

    /**
     * Only a clickable view with click listeners counts as hit, and it gets performClick, not
     * touch events; on Android a clickable view takes the touch even without a listener, so the
     * tap would not fall through to the item click.
     */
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
    private void key(String name) {
        int i = KEYS.indexOf(name);
        List<Dialog> dialogs = dialogs();
        long down = SystemClock.uptimeMillis();
        for (int action = KeyEvent.ACTION_DOWN; i >= 0 && top() != null && action <= KeyEvent.ACTION_UP; action++) {
            KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, KEY_CODES[i], 0);
            if (dialogs.isEmpty()) {
                top().dispatchKeyEvent(event);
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

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app's pending work and plays the host's part until nothing more happens. */
    private void settle() throws Exception {
        boolean drawn = false;
        for (int guard = 0; guard < 200; guard++) {
            ShadowLooper.idleMainLooper();
            IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            ActivityController<? extends Activity> done = null;
            for (ActivityController<? extends Activity> screen : stack) {
                done = screen.get().isFinishing() ? screen : done;
            }
            if (next != null && ASK.equals(next.intent.getAction())) {
                prompt(next);
            } else if (next != null) {
                launch(next.intent, next.requestCode);
            } else if (done != null) {
                finish(done);
            } else if (!drawn) {
                frame();
                drawn = true;
            } else {
                return;
            }
        }
    }

    /** One frame, as a phone draws each: every window measured, laid out and drawn (scrolls move on). */
    private void frame() {
        // Android lays out and draws on every vsync; here it happens once per settle, after no
        // screen, result or prompt is pending, and each time onto the same bitmap without clearing
        // it.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        offscreen = offscreen != null ? offscreen
                : new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        for (View w : windows()) {
            int x = w.getWidth() > 0 ? w.getWidth() : width;
            int y = w.getHeight() > 0 ? w.getHeight() : height;
            w.measure(View.MeasureSpec.makeMeasureSpec(x, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(y, View.MeasureSpec.EXACTLY));
            w.layout(w.getLeft(), w.getTop(), w.getLeft() + x, w.getTop() + y);
            w.draw(offscreen);
        }
    }

    /** Starts the screen the intent names on top of the stack, as Android does. */
    private void launch(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> cls = component == null || !PKG.equals(component.getPackageName()) ? null
                : Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A screen in another app is never started; a caller waiting for a result gets
        // RESULT_CANCELED at once and is only paused and resumed, whereas on Android the other app
        // would come up and the caller would be stopped.
        if (cls == null) {
            say("  -> leaves the app: " + intent.toUri(0) + " (the user comes back)");
            if (below != null && requestCode >= 0) {
                shadowOf(below.pause().get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                below.resume();
            }
            return;
        }
        say("  -> opens " + cls.getSimpleName());
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent);
        stack.add(screen);
        started.put(screen.get(), new IntentForResult(intent, requestCode));
        screen.setup();
        if (below != null) {
            below.saveInstanceState(new Bundle()).stop();
        }
    }

    /** A finished screen leaves; the one below comes back and gets the result it asked for. */
    private void finish(ActivityController<? extends Activity> screen) {
        Activity activity = screen.get();
        IntentForResult call = started.remove(activity);
        say("  <- " + activity.getClass().getSimpleName() + " finished");
        boolean wasTop = activity == top();
        stack.remove(screen);
        if (wasTop) {
            screen.pause();
            if (top() != null) {
                stack.get(stack.size() - 1).restart();
                if (call.requestCode >= 0) {
                    shadowOf(top()).receiveResult(call.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                stack.get(stack.size() - 1).resume().windowFocusChanged(true);
            }
            screen.stop();
        }
        screen.destroy();
    }

    /** The permission prompt: granted and forever-denied ones are answered without asking. */
    private void prompt(IntentForResult request) {
        // Android's dialog would wait for the user; here the scripted answer applies at once and
        // returns to allow after any prompt that asked something, so deny covers one prompt. The
        // rationale flag is set directly.
        String[] perms = request.intent.getStringArrayExtra(NAMES);
        int[] results = new int[perms.length];
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < perms.length; i++) {
            results[i] = app.checkSelfPermission(perms[i]);
            if (results[i] == PackageManager.PERMISSION_GRANTED || deniedForever.contains(perms[i])) {
                continue;
            }
            asked.add(perms[i].replace("android.permission.", ""));
            if (answer.equals("allow")) {
                shadowOf(app).grantPermissions(perms[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else if (answer.equals("denyforever") && deniedForever.add(perms[i])) {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[i], false);
            } else {
                // Android asks again, after a rationale, unless the user denied for good.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[i], true);
            }
        }
        ActivityController<? extends Activity> screen = stack.get(stack.size() - 1);
        if (!asked.isEmpty()) {
            say("  ? permission prompt " + asked + ": the user answers " + answer);
            answer = "allow";
            screen.pause();
        }
        Intent data = new Intent().putExtra(NAMES, perms).putExtra(RESULTS, results);
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, data);
        if (!asked.isEmpty()) {
            screen.resume();
        }
    }

    /** The dialogs shown over the foreground screen (or over none), oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>(new LinkedHashSet<>(ShadowDialog.getShownDialogs()));
        for (Dialog d : new ArrayList<>(showing)) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (!d.isShowing() || c instanceof Activity && c != top()) {
                showing.remove(d);
            }
        }
        return showing;
    }

    /** The windows from the bottom up: the screens of the stack, then the dialogs shown. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (ActivityController<? extends Activity> screen : stack) {
            windows.add(screen.get().getWindow().getDecorView());
        }
        for (Dialog d : dialogs()) {
            windows.add(d.getWindow().getDecorView());
        }
        return windows;
    }

    /** The view with that id name, in the top window that holds one; a shown one first. */
    private View find(String name) {
        List<View> windows = windows();
        List<View> found = new ArrayList<>();
        // The app's id first, then Android's (its own dialogs use it, e.g. select_dialog_listview).
        for (String pkg : new String[]{PKG, "android"}) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            for (int i = windows.size() - 1; i >= 0 && id != 0 && i >= stack.size() - 1 && found.isEmpty(); i--) {
                walk(windows.get(i), id, found, null);
            }
        }
        for (View v : found) {
            if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return v;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first tab bar on screen, for `tab:=N` where the bar has no id. */
    private static View tabBar(View v) {
        for (View child : children(v)) {
            View bar = child instanceof TabLayout && child.isShown() ? child : tabBar(child);
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    private static List<View> children(View v) {
        List<View> children = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            children.add(((ViewGroup) v).getChildAt(i));
        }
        return children;
    }

    /** Collects the views with the id, and the texts on screen as the user reads them (e.g. in caps). */
    private static void walk(View v, int id, List<View> found, List<String> texts) {
        if (v.getId() == id) {
            found.add(v);
        }
        texts = v.getVisibility() == View.VISIBLE ? texts : null;
        if (v instanceof TextView && texts != null && v.getGlobalVisibleRect(new Rect())) {
            TextView tv = (TextView) v;
            TransformationMethod shown = tv.getTransformationMethod();
            String text = (shown == null ? tv.getText() : shown.getTransformation(tv.getText(), tv)).toString();
            if (!text.trim().isEmpty()) {
                texts.add(text.trim().replaceAll("\\s+", " "));
            }
        }
        for (View c : children(v)) {
            walk(c, id, found, texts);
        }
    }

    /** Prints the foreground screen, its texts, any dialog shown and a new toast. */
    private void report(String label) throws Exception {
        settle();
        say("[" + label + "] " + (top() == null ? "(no screen: the app has closed)"
                : top().getClass().getSimpleName()));
        List<View> windows = windows();
        for (int i = Math.max(0, stack.size() - 1); i < windows.size(); i++) {
            List<String> texts = new ArrayList<>();
            walk(windows.get(i), 0, new ArrayList<View>(), texts);
            say((i < stack.size() ? "  texts: " : "  dialog: ") + String.join(" | ", texts));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!System.getProperty("host.png", "").trim().isEmpty() && top() != null) {
            png(String.format("%02d-%s", step, top().getClass().getSimpleName()));
        }
        step++;
    }

    /** Draws the windows (a smaller one centred, dialogs over a dim) into host.png/name.png. */
    private void png(String name) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            View w = windows.get(i);
            if (i >= stack.size()) {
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
