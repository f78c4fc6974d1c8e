package com.fenlavik.qaapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.chat.option_tab.list.AssociateTabsActivity;
import com.fenlavik.qaapp.chat.socket.SocketClient;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.http.HttpServiceClient;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.Constants;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import standin.BackendServer;
import standin.OssServer;
import standin.State;

/**
 * Hosts the app under Robolectric for the tests and the launcher: starts the stand-in servers once,
 * points the app's address settings at them, and drives activities as the app starts them.
 */
public final class AppHost {

    public static BackendServer server;
    public static OssServer oss;

    private AppHost() {
    }

    /** Starts the backend (with its chat socket) and the OSS stand-in, once per test JVM sandbox. */
    public static synchronized BackendServer startServers() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            oss = OssServer.start(0);
        }
        System.setProperty("qaapp.server", server.url());
        System.setProperty("qaapp.socket.host", "127.0.0.1");
        System.setProperty("qaapp.socket.port", String.valueOf(server.socketPort()));
        System.setProperty("qaapp.oss.endpoint", oss.url());
        return server;
    }

    /** Runs the main looper (moving its clock) until the condition holds; fails after 60 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued work and network answers arrive for about the given real time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final List<Intent> sStarted = new ArrayList<>();

    /** The next activity the app starts, of the given class, built and shown as the system would. */
    public static <T extends Activity> T next(Class<T> cls) {
        return cls.cast(nextOf(cls));
    }

    /** Builds an activity from an intent and brings it to the front with window focus. */
    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Robolectric keeps one class loader for all tests, so the app's singletons outlive the test that
     * made them. A real start is a new process: close the old chat socket and forget every static
     * field that holds one of the app's own objects (but the application, which Robolectric makes
     * anew for each test), so the next start builds them again.
     */
    public static void newProcess() throws Exception {
        // Requests of the last start still running would answer its screens in this one: cancel
        // them, and let their endings run while that start's objects still stand.
        Dispatcher requests = HttpServiceClient.getClient().dispatcher();
        for (int quiet = 0; quiet < 2; ) {
            requests.cancelAll();
            settle(100);
            quiet = requests.runningCallsCount() + requests.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
        SocketClient.getInstance().reset(true, true);
        File root = new File(AppHost.class.getClassLoader().getResource("com/fenlavik/qaapp/R.class").toURI()).getParentFile();
        List<File> files = new ArrayList<>();
        listClasses(root, files);
        String base = root.getParentFile().getParentFile().getParentFile().getPath() + File.separator;
        for (File f : files) {
            String name = f.getPath().substring(base.length(), f.getPath().length() - 6).replace(File.separatorChar, '.');
            Class<?> cls = Class.forName(name, false, AppHost.class.getClassLoader());
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType().getName().startsWith("com.fenlavik.qaapp.")
                        && !Application.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The app's folder names become absolute paths at start; give them back their names, and
        // let FileProvider read its roots again, then start the process as IApplication does.
        for (Field field : Constants.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class) {
                String path = (String) field.get(null);
                if (path != null && path.contains(File.separator)) field.set(null, new File(path).getName());
            }
        }
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ((IApplication) RuntimeEnvironment.getApplication()).onCreate();
        ActivityReceivers.install();
        sStarted.clear();
    }

    private static void listClasses(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) listClasses(f, out);
            else if (f.getName().endsWith(".class") && !f.getName().startsWith("R$") && !f.getName().equals("R.class")) out.add(f);
        }
    }

    /** Starts the app through the manifest's launcher intent and follows it to MainActivity. */
    public static MainActivity launch() throws Exception {
        startServers();
        newProcess();
        IApplication app = (IApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> splash = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        show(splash, launcher);
        // A first installation asks for consent: press its confirm button as a user does.
        PopupWindow privacy = shadowOf(app).getLatestPopupWindow();
        if (privacy != null && privacy.isShowing()) {
            click(privacy.getContentView().findViewById(R.id.confirm_btn));
        }
        Activity next = nextOf(AssociateTabsActivity.class, MainActivity.class);
        if (next instanceof AssociateTabsActivity) {
            click(next.findViewById(R.id.ignore_tv));
            next = next(MainActivity.class);
        }
        return (MainActivity) next;
    }

    /**
     * Starts the app and signs in by SMS from the Home tab's name as the owner of this phone does;
     * when the SMS screen closes, MainActivity comes back to the front (pauses and resumes).
     */
    public static MainActivity signIn(String phone) throws Exception {
        return signIn(launch(), phone);
    }

    /** Signs in by SMS from the Home tab of this (launched, guest) MainActivity; see {@link #signIn(String)}. */
    public static MainActivity signIn(MainActivity main, String phone) {
        click(tab(main, 4).findViewById(R.id.name_tv));
        SmsLoginActivity sms = next(SmsLoginActivity.class);
        smsForm(sms, phone, true);
        await("sign-in", () -> {
            if (!sms.isFinishing()) return false;
            synchronized (server.state) {
                State.UserRec user = server.state.userByPhone(Long.parseLong(phone));
                User self = UserProvider.getInstance().getSelfUser();
                return user != null && self.getUserID() == user.id && self.getAccount().logged;
            }
        });
        settle(300);
        returnTo(main);
        return main;
    }

    /**
     * Fills an SMS form (login, bind phone, validate): the phone, asks for a code and sends the form with
     * the code the server made for that phone (or a wrong one), ticking the terms where the form shows them.
     */
    public static void smsForm(Activity screen, String phone, boolean rightCode) {
        ((EditText) screen.findViewById(R.id.input_phone_layout).findViewById(R.id.number_text)).setText(phone);
        int asked = server.hits("/user/request_sms_code");
        click(screen.findViewById(R.id.sms_tv));
        await("SMS code", () -> server.hits("/user/request_sms_code") > asked);
        String code = server.smsCodeFor(phone);
        ((EditText) screen.findViewById(R.id.input_sms_layout).findViewById(R.id.number_text))
                .setText(rightCode ? code : (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        if (screen.findViewById(R.id.privacy_iv).isShown()) click(screen.findViewById(R.id.privacy_iv));
        click(screen.findViewById(R.id.next_rl));
    }

    /** Hands a finished screen's result to the screen that started it for a result, as the system does. */
    public static void deliverResult(Activity finished, Activity starter) {
        await("finish of " + finished.getClass().getSimpleName(), finished::isFinishing);
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle(300);
    }

    /** The user comes back to this screen from another one: it pauses and resumes. */
    public static void returnTo(Activity activity) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "returned"));
        settle(500);
    }

    /** Selects a tab of the main screen (0 conversations, 2 videos, 4 home...) and returns its fragment's view. */
    public static View tab(MainActivity main, int index) {
        TabLayout tabs = main.findViewById(R.id.navigation_tl);
        tabs.getTabAt(index).select();
        settle(300);
        // the tabs' pages share the activity's fragment manager (and its "f" + position tags) with
        // pages that the tabs hold, so take the page from MainActivity's own list
        List<Fragment> pages = ReflectionHelpers.getField(main, "mFragmentList");
        return pages.get(index).getView();
    }

    /** The next activity the app starts, whichever of the given classes it is. */
    @SafeVarargs
    public static Activity nextOf(Class<? extends Activity>... classes) {
        Intent[] found = new Intent[1];
        List<Class<? extends Activity>> cls = new ArrayList<>();
        await("start of the next screen", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                sStarted.add(intent);
            }
            for (Intent i : sStarted) {
                for (Class<? extends Activity> c : classes) {
                    if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        cls.add(c);
                        sStarted.clear();
                        return true;
                    }
                }
            }
            return false;
        });
        return show(cls.get(0), found[0]);
    }

    public static void click(View view) {
        assertNotNull("no such view", view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
