/*
 * The start: Robolectric stands in for the device. It does the host's part only: the keystore,
 * storage and GPU stand-ins a device provides, the backend stand-in on a free loopback port, then
 * it launches StartupActivity as the launcher does and walks the first run as a user would
 * (privacy dialog, sign-in screen, registering with the e-mailed code, the viewer), writing what
 * each screen shows, its texts and a PNG of the window, under target/start/.
 * Run: mvn -q test -Dtest=WatcherStart
 */
package com.zalrira.watcher3d.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrira.watcher3d.backend.BackendStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app's first launch under Robolectric, after installing the keystore, a document folder
 * under target/start and a local backend whose URL goes into the watcher3d.authBaseUrl property.
 * Each later activity is built from the intent the previous one recorded, and the sign-in result
 * must reach the startup activity through receiveResult before the viewer intent appears. Each
 * capture writes numbered visible texts (hints in brackets) to screens.txt, plus a PNG with any
 * showing dialog centred over a darkened window. The until helper polls up to 2000 times at 5 ms
 * intervals, about ten seconds, and returns silently if the condition never holds.
 */
@RunWith(RobolectricTestRunner.class)
public class WatcherStart {
    private final File out = new File("target/start");
    private PrintWriter texts;
    private int screen;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        texts = new PrintWriter(new FileWriter(new File(out, "screens.txt")));
        KeyStoreHost.install();
        FolderDocumentsProvider.register(new File(out, "storage"));
        BackendStandIn backend = BackendStandIn.shared();
        System.setProperty("watcher3d.authBaseUrl", backend.baseUrl());

        Activity startup = Robolectric.buildActivity(Class.forName("com.zalrira.watcher3d.StartupActivity")
                .asSubclass(Activity.class), new Intent(Intent.ACTION_MAIN)).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        capture("privacy", startup.getWindow().getDecorView(), privacy);
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent signIn = Shadows.shadowOf(startup).getNextStartedActivityForResult().intent;
        Activity auth = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName())
                .asSubclass(Activity.class), signIn).setup().get();
        capture("sign-in", auth.getWindow().getDecorView(), null);

        // A user registers with the code the backend stand-in "e-mails" (it prints it).
        String phone = "13800000000", email = "demo@example.com";
        click(auth, "auth_tab_register");
        type(auth, "register_username", phone);
        type(auth, "register_email", email);
        click(auth, "register_send_code");
        until(() -> backend.codes.containsKey("register:" + email));
        type(auth, "register_code", backend.codes.get("register:" + email));
        type(auth, "register_password", "demo1234");
        click(auth, "role_design");
        capture("register", auth.getWindow().getDecorView(), null);
        click(auth, "register_submit");
        until(auth::isFinishing);

        Shadows.shadowOf(startup).receiveResult(signIn, Shadows.shadowOf(auth).getResultCode(), null);
        Intent viewerIntent = Shadows.shadowOf(startup).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(Class.forName(viewerIntent.getComponent().getClassName())
                .asSubclass(Activity.class), viewerIntent).setup().get();
        ShadowLooper.idleMainLooper();
        capture("viewer", viewer.getWindow().getDecorView(), ShadowDialog.getLatestDialog());
        texts.close();
        System.out.println("Screens written to " + out.getAbsolutePath());
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void click(Activity activity, String id) {
        activity.findViewById(id(activity, id)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity activity, String id, String text) {
        ((EditText) activity.findViewById(id(activity, id))).setText(text);
    }

    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Writes the screen's texts and a PNG of the window with the dialog, if any, drawn over it. */
    private void capture(String name, View window, Dialog dialog) throws Exception {
        String file = String.format("%02d-%s", ++screen, name);
        texts.println("== " + file);
        collect(window);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            texts.println("-- dialog");
            collect(top);
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            canvas.translate(Math.max(0, (window.getWidth() - top.getWidth()) / 2f), Math.max(0, (window.getHeight() - top.getHeight()) / 2f));
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream png = new FileOutputStream(new File(out, file + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        texts.flush();
    }

    private void collect(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.println(((TextView) view).getText());
        else if (view instanceof TextView && ((TextView) view).getHint() != null) texts.println("[" + ((TextView) view).getHint() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
    }
}
