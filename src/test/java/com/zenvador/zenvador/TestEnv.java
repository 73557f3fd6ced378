package com.zenvador.zenvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.utils.Preferences;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in server on loopback, the main looper run in real time, a screen's texts. */
public class TestEnv {
    private static ApiServer server;

    /** Starts the stand-in server once and points the app's base-URL setting at it. */
    public static synchronized ApiServer server() {
        if (server == null) {
            server = ApiServer.start(0);
            // Retrofit posts its callbacks to the main looper only on a device, which it knows by
            // java.vm.name; elsewhere they run on OkHttp's threads (no dialogs, no Picasso there).
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform", true, TestEnv.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        }
        System.setProperty("zenvador.baseUrl", server.baseUrl());
        // Preferences keeps the first Context for the life of the process: each test's new
        // application gets its own, as a new app process would.
        try {
            Field instance = Preferences.class.getDeclaredField("instance");
            Field context = Preferences.class.getDeclaredField("_context");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object prefs = instance.get(null);
            if (prefs != null && context.get(prefs) != RuntimeEnvironment.getApplication()) instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Runs the main looper until cond holds or timeoutMs passes; returns cond's last value. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for ms of real time. */
    public static void pump(long ms) {
        waitFor(() -> false, ms);
    }

    /** The visible texts of an activity's screen, buttons marked as [text]. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String t = ((TextView) v).getText().toString();
            sb.append(v instanceof Button ? "[" + t + "]" : t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
