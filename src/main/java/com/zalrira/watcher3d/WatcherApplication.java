/*
 * Registers the application for activity lifecycle callbacks to show a full-screen splash ad
 * dialog over the viewer or account activity. When appOpen.started() reports true, the started
 * activity is marked pending. On its resume, a dialog with the startup layout opens and its ad
 * container goes to PangleAds.showSplash, provided no splash is open and privacy and ad consent
 * are given. The splash closes through the ad callback or when its owner stops or is destroyed.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public final class WatcherApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final AppOpenState appOpen = new AppOpenState();
    /**
     * splashOwner hosts the open splash; pending is the activity that should get a splash on its
     * next resume.
     */
    private Activity splashOwner, pending;
    private Dialog splash;

    /**
     * Both helpers reach the single AppOpenState held by the application through the application
     * context.
     */
    static void skipExternalReturn(Context context) {
        ((WatcherApplication) context.getApplicationContext()).appOpen.skipExternalReturn();
    }

    static void clearExternalReturn(Context context) {
        ((WatcherApplication) context.getApplicationContext()).appOpen.clearExternalReturn();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!appOpen.started()) return;
        if (activity instanceof OcctJniActivity || activity instanceof AccountActivity) pending = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof OcctJniActivity || activity instanceof AccountActivity) appOpen.clearExternalReturn();
        // Only the activity marked in onActivityStarted continues, and it is cleared first so
        // later resumes do not show the splash again.
        if (pending != activity) return;
        pending = null;
        if (splash != null || !AppPrivacy.accepted(activity) || !PangleAds.hasAdConsent(activity)) return;
        splashOwner = activity;
        splash = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        splash.setContentView(R.layout.activity_startup);
        splash.setCancelable(false);
        splash.show();
        splash.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The callback closes only if this dialog is still the current splash, so a late callback
        // from an earlier splash cannot close a newer one.
        Dialog shown = splash;
        PangleAds.showSplash(activity, splash.findViewById(R.id.splash_ad_container), () -> {
            if (splash == shown) closeSplash();
        });
    }

    private void closeSplash() {
        if (splash != null) splash.dismiss();
        splash = null;
        splashOwner = null;
    }

    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {
        if (splashOwner == activity) closeSplash();
        appOpen.stopped(activity.isChangingConfigurations());
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {
        // Drops the reference to a destroyed activity so it is not matched on a later resume.
        if (pending == activity) pending = null;
        if (splashOwner == activity) closeSplash();
    }
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
}
