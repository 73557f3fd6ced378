package com.zenvador.zenvador;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start runner (README): starts the stand-in server on loopback, points the app at it, starts the
 * launcher WelcomeActivity in Robolectric and prints what its first screen shows.
 * Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println("Stand-in server: " + TestEnv.server().baseUrl());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.pump(6000);
        System.out.println("=== " + welcome.getClass().getSimpleName() + " ===");
        System.out.print(TestEnv.screenText(welcome));
    }
}
