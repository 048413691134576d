/*
 * Publishes the running Application in a static field so any code can reach a context, a
 * main-thread Handler and a single shared Toast. attachBaseContext publishes the instance and
 * onCreate then creates the Handler. The toast helpers post through that Handler, so before
 * onCreate they silently do nothing.
 */
package ru.dornezo.zflasherstm32;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InvalidObjectException;

public class ZApp extends Application {

    private static Context appContext = null;
    private static Toast toast = null;
    private Handler handler;

    /**
     * Returns fallback only while no application instance has been published.
     */
    public static Context resolveContext(Context fallback) {
        if (appContext == null)
            return fallback;
        return appContext;
    }

    public static ZApp getInstance() {
        return (ZApp) appContext;
    }

    public static Handler getHandler() throws InvalidObjectException {
        if (appContext == null)
            throw new InvalidObjectException("App context is NULL");
        return ((ZApp) appContext).handler;
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void showToastResource(int resId, final int duration) {
        try {
            showToast(appContext.getResources().getString(resId), duration);
        } catch (Exception ignored) {
        }
    }

    public static void showToast(final String text, final int duration) {
        try {
            // Posting to the main looper lets callers on any thread show a toast. The previous
            // toast is cancelled first, so new toasts replace rather than queue, and any failure
            // is swallowed.
            getHandler().post(new Runnable() {
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(appContext, text, duration);
                    toast.show();
                }
            });

        } catch (Exception ignored) {
        }
    }

    protected void attachBaseContext(Context base) {
        appContext = this;
        super.attachBaseContext(base);
    }

    public void onCreate() {
        appContext = this;
        handler = new Handler(Looper.getMainLooper());
        super.onCreate();
    }

    public void onTerminate() {
        super.onTerminate();
        cancelToast();
        appContext = this;
    }
}
