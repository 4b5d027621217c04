package stubs.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.idl.main.facesdk.constant.Constant;
import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine: it plays the terminal's touch screen and keys. It starts the
 * stand-in server, then the app under Robolectric from its launcher activity, and plays a person's
 * actions read from a file (or standard input), one a line, printing after each what the screen shows.
 * Actions: tap ID|TEXT, text ID VALUE, card CODE (keyboard-wedge reader: the keys then Enter),
 * key NAME (KEYCODE_NAME), back, wait SECONDS, show, shot FILE.png, restart, pref KEY VALUE,
 * network off|on, expire (the server ends every cashier session), open CLASS (starts that activity, as a
 * technician's am start -n does: BindingFaceActivity has no menu entry), # comment, and the devices'
 * actions (Devices).
 */
public class Start {

    /** The activities the driver has started, bottom first, with the request code each was started for. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Integer> requestCodes = new ArrayList<>();
    /** The devices at the terminal, plugged in before the app starts. */
    public final Devices devices = new Devices();
    /** The system's download service. */
    final Downloads downloads = new Downloads();
    /** The latest intent the app sent to another app (the package installer, say). */
    public Intent otherApp;
    private Toast lastToast;
    private String lastSpoken;
    /** The speech of each activity opened, with how many texts it had spoken when last looked at. */
    private final Map<TextToSpeech, Integer> voices = new LinkedHashMap<>();
    private String spoken;
    /** The stand-in server of a start run, started inside the run so that actions reach it. */
    static StubServer server;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("start.actions", args[0]);
        }
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric run that hosts the app. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void play() throws Exception {
            server = StubServer.start(Integer.parseInt(System.getProperty("stubs.server.port", "8090")));
            Start start = new Start();
            SPUtils.getInstance().put(Constant.KEY_DEV_SERVER, "http://127.0.0.1:" + server.port() + "/");
            String path = System.getProperty("start.actions");
            BufferedReader in = new BufferedReader(path == null
                    ? new InputStreamReader(System.in) : new FileReader(path));
            start.launch();
            start.settle(1000);
            start.show();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    start.act(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
            start.closeAll();
            start.devices.stop();
            server.stop();
        }
    }

    public void launch() {
        // A touch screen: a person's taps keep the screens in touch mode, where buttons take no focus
        // that the reader's Enter key would then click.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(intent, -1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public void act(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            case "tap":
                View v = find(arg);
                if (v == null) {
                    System.out.println("! no view shows " + arg);
                } else {
                    while (!v.isClickable() && v.getParent() instanceof View) {
                        v = (View) v.getParent();
                    }
                    v.performClick();
                }
                break;
            case "text":
                TextView t = (TextView) find(w[1]);
                t.requestFocus();
                t.setText(w.length > 2 ? w[2] : "");
                break;
            case "card":
                KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray());
                for (KeyEvent e : events) {
                    press(e);
                }
                key(KeyEvent.KEYCODE_ENTER);
                break;
            case "key":
                key(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                break;
            case "shot":
                shot(new File(arg));
                break;
            case "restart":
                closeAll();
                launch();
                break;
            case "pref":
                // Stored as the type already stored under the key; a new key: a number, a flag or text.
                String value = w.length > 2 ? w[2] : "";
                Object stored = SPUtils.getInstance().getAll().get(w[1]);
                if (stored instanceof Integer || stored == null && value.matches("-?\\d+")) {
                    SPUtils.getInstance().put(w[1], Integer.parseInt(value));
                } else if (stored instanceof Boolean || stored == null && value.matches("true|false")) {
                    SPUtils.getInstance().put(w[1], Boolean.parseBoolean(value));
                } else {
                    SPUtils.getInstance().put(w[1], value);
                }
                break;
            case "network":
                network(arg.equals("on"));
                // The app hears of the change a second after the system's broadcast.
                settle(1000);
                break;
            case "expire":
                server.expireSessions();
                break;
            case "open":
                open(new Intent().setClassName(RuntimeEnvironment.getApplication(), arg), -1);
                break;
            case "show":
                break;
            default:
                if (!devices.act(w[0], arg)) {
                    System.out.println("! unknown action " + w[0]);
                    return;
                }
        }
        settle(600);
        show();
    }

    /** Drops the terminal's network or brings its Wi-Fi back, and broadcasts the change as the system does. */
    void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void key(int code) {
        press(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        press(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A key goes to the window in front on the terminal's own screen: a popup, or else the activity. */
    void press(KeyEvent e) {
        View front = null;
        for (View root : roots()) {
            if (root.getDisplay() == null || root.getDisplay().getDisplayId() == android.view.Display.DEFAULT_DISPLAY) {
                front = root;
            }
        }
        if (front != null && front != top().getWindow().getDecorView()) {
            front.dispatchKeyEvent(e);
        } else {
            top().dispatchKeyEvent(e);
        }
    }

    /** Lets the given real time pass with the main looper running, following the activities started and finished. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
        } while (System.currentTimeMillis() < end);
    }

    /** Plays the activity manager: opens the activities asked for and closes the finished ones. */
    void follow() {
        downloads.follow();
        boolean changed = true;
        while (changed) {
            changed = false;
            // A screen started just before its starter finishes goes on top first, as Android does:
            // the screen under the finished one is then not resumed.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                int requestCode = -1;
                if (top() != null) {
                    ShadowActivity.IntentForResult r = shadowOf(top()).peekNextStartedActivityForResult();
                    if (r != null && r.intent == next) {
                        requestCode = shadowOf(top()).getNextStartedActivityForResult().requestCode;
                    }
                }
                open(next, requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    ActivityController<? extends Activity> c = stack.remove(i);
                    int requestCode = requestCodes.remove(i);
                    close(c);
                    if (wasTop && !stack.isEmpty()) {
                        ShadowActivity finished = shadowOf(a);
                        if (requestCode >= 0) {
                            shadowOf(top()).receiveResult(new Intent(a.getIntent()),
                                    finished.getResultCode(), finished.getResultIntent());
                        }
                        // One that started another as it finished leaves the one below stopped under it.
                        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
                            stack.get(stack.size() - 1).restart().resume();
                        }
                    }
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    void open(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            System.out.println("(intent for another app: " + intent.getAction() + " " + intent.getData() + ")");
            otherApp = intent;
            return;
        }
        Class<? extends Activity> cls;
        int launchMode;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            launchMode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (Exception e) {
            System.out.println("(no activity " + intent.getComponent() + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeAll();
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        for (int i = stack.size() - 1; clearTop && i >= 0; i--) {
            if (stack.get(i).get().getClass() == cls) {
                while (stack.size() > i + 1) {
                    requestCodes.remove(stack.size() - 1);
                    close(stack.remove(stack.size() - 1));
                }
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isResumed()) {
                    c.pause().newIntent(intent).resume();
                } else {
                    c.newIntent(intent).restart().resume();
                }
                return;
            }
        }
        if (top() != null && top().isResumed()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(requestCode);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (voice != null) {
            voices.putIfAbsent(voice, 0);
        }
    }

    void close(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (a.isDestroyed()) {
            return;
        }
        try {
            if (!a.isFinishing()) {
                a.finish();
            }
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.out.println("(closing " + a.getClass().getSimpleName() + ": " + e + ")");
        }
    }

    public void closeAll() {
        while (!stack.isEmpty()) {
            requestCodes.remove(stack.size() - 1);
            close(stack.remove(stack.size() - 1));
        }
    }

    /** The root views of the windows on screen, in the order they opened: the top activity's, dialogs and popups. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<View> covered = new ArrayList<>();
        for (int i = 0; i < stack.size() - 1; i++) {
            covered.add(stack.get(i).get().getWindow().getDecorView());
        }
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View v = WindowManagerGlobal.getInstance().getRootView(name);
            if (v != null && v.isShown() && v.getWindowToken() != null && !covered.contains(v)) {
                roots.add(v);
            }
        }
        return roots;
    }

    /** The shown view with this id name, or else the one showing this text; dialogs on top come first. */
    public View find(String idOrText) {
        List<View> roots = roots();
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idOrText, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id != 0 ? roots.get(i).findViewById(id) : null;
            if (v != null && v.isShown()) {
                return v;
            }
            v = withText(roots.get(i), idOrText);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private View withText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the activity on top, the texts shown in each window with their view ids, and the latest toast and speech. */
    public void show() {
        Activity top = top();
        System.out.println("== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()) + " ==");
        for (View root : roots()) {
            StringBuilder sb = new StringBuilder();
            print(root, sb);
            if (root != (top == null ? null : top.getWindow().getDecorView())) {
                System.out.println("-- window --");
            }
            System.out.print(sb);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("toast: " + latestToast());
            lastToast = toast;
        }
        String spoken = latestSpoken();
        if (spoken != null && !spoken.equals(lastSpoken)) {
            System.out.println("spoken: " + spoken);
        }
        lastSpoken = spoken;
    }

    /** The text of the latest toast shown, whether a plain one or one with its own view. */
    public String latestToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        if (text == null && ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null) {
            StringBuilder sb = new StringBuilder();
            print(ShadowToast.getLatestToast().getView(), sb);
            text = sb.toString().trim();
        }
        return text == null ? null : text.toString();
    }

    /** The text last spoken by the app's speech, whichever screen spoke it. */
    public String latestSpoken() {
        for (Map.Entry<TextToSpeech, Integer> e : voices.entrySet()) {
            List<String> said = shadowOf(e.getKey()).getSpokenTextList();
            if (said.size() > e.getValue()) {
                spoken = said.get(said.size() - 1);
                e.setValue(said.size());
            }
        }
        return spoken;
    }

    private void print(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
                ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString().replace('\n', ' ').trim();
            if (v instanceof EditText) {
                CharSequence hint = ((EditText) v).getHint();
                sb.append("[").append(id).append("] edit: ").append(text)
                        .append(text.isEmpty() && hint != null ? "(" + hint + ")" : "").append('\n');
            } else if (!text.isEmpty()) {
                sb.append(id == null ? "" : "[" + id + "] ").append(text)
                        .append(v instanceof android.widget.CompoundButton
                                ? (((android.widget.CompoundButton) v).isChecked() ? " (on)" : " (off)") : "")
                        .append('\n');
            }
        } else if (id != null && v.isClickable() && !(v instanceof ViewGroup)) {
            sb.append("[").append(id).append("] (button)\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Saves the screen, the activity with its dialogs drawn over it, as a PNG file. */
    public void shot(File file) throws Exception {
        List<View> roots = roots();
        View base = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int save = canvas.save();
            if (root != base) {
                canvas.drawColor(0x66000000);
                canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}
