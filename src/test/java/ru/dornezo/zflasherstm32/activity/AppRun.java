package ru.dornezo.zflasherstm32.activity;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts MainActivity as the launcher does, and waits for the app's worker thread
 * and for the results it queues on the main looper.
 */
public final class AppRun {
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    private AppRun() {
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /** Clicks the view and waits until the operation it starts has ended and its messages are shown. */
    public static void click(MainActivity activity, int viewId) throws InterruptedException {
        assertTrue(activity.findViewById(viewId).performClick());
        Thread worker = MainActivity.flashThread;
        if (worker != null) {
            worker.join(30000);
        }
        idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Pauses what a test left resumed, so it stops listening on Flasher.messageQueue; call it in @After. */
    public static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        launched.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
