/*
 * Gives the Robolectric tests one place to reach the app's device and server side. A static block
 * installs KeyStoreHost, takes the shared BACKEND and points the watcher3d.authBaseUrl property at
 * it before any Harness method returns. call posts JSON straight to that server; register and
 * signIn build on call to create accounts, and signIn also saves the reply through AuthSession.
 * box, asciiSolid, binaryStl, twoSolids and write produce STL files in the cache directory, which
 * viewer and viewerController open in OcctJniActivity. until drives the main looper while tests
 * wait for replies, and find, startingWith, tapRow and tap locate and press views.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zalrira.watcher3d.backend.BackendStandIn;
import com.zalrira.watcher3d.host.KeyStoreHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up: the host stand-ins a device provides and the backend stand-in the app talks to. */
final class Harness {
    /**
     * Tests read its codes, quotes, payments and models maps directly, both to check what the app
     * sent and to change records such as payment states.
     */
    static final BackendStandIn BACKEND;
    /**
     * Counter behind newPhone; it is touched only inside the synchronized newPhone, so concurrent
     * calls get distinct counts.
     */
    private static int phones;

    static {
        // Runs once, when the class first loads, so KeyStoreHost is installed and the server
        // address is set before any helper here is used.
        try {
            KeyStoreHost.install();
            BACKEND = BackendStandIn.shared();
            // The property can only be set once BACKEND exists, because its value is BACKEND's own
            // base URL.
            System.setProperty("watcher3d.authBaseUrl", BACKEND.baseUrl());
        } catch (Exception failure) {
            // A static initializer cannot throw checked exceptions, so any failure is wrapped; the
            // class then fails to load and every later use of Harness errors.
            throw new ExceptionInInitializerError(failure);
        }
    }

    private Harness() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's server replies arrive. */
    static void until(BooleanSupplier condition) {
        // Polls the condition for at most 15 seconds, idling the main looper and sleeping 5 ms
        // between checks. A condition that already holds returns at once without idling, and a
        // passed deadline fails the test through assertTrue.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static synchronized String newPhone() {
        // Builds an 11-character number starting with 139: the counter plus a nanosecond remainder
        // times 10000, zero-padded to eight digits. For example, counter 1 and remainder 123 give
        // 1230001, so "13901230001".
        return String.format("139%08d", ++phones + (int) (System.nanoTime() % 1000) * 10000);
    }

    static JSONObject call(String path, JSONObject body) throws Exception {
        // Posts the JSON body without any Authorization header; paths are passed without a leading
        // slash and appended directly to the base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        // Codes below 300 are read from the input stream and all others from the error stream, so
        // a failing reply is returned as JSON rather than thrown; a body that is not a JSON object
        // makes the JSONObject constructor throw.
        byte[] reply = (connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    /** Registers an account with the backend as the sign-in screen does and returns its session reply. */
    static JSONObject register(String role, String inviterCode, String... processes) throws Exception {
        String phone = newPhone(), email = phone + "@example.com";
        // The code request must come first, because its result is read back from BACKEND.codes
        // under "register:" plus the email; the registration call sends that code with the fixed
        // password "secret123".
        call("api/auth/register/code", new JSONObject().put("email", email));
        return call("api/auth/register", new JSONObject().put("username", phone).put("email", email).put("password", "secret123")
                .put("code", BACKEND.codes.get("register:" + email)).put("role", role)
                .put("manufacturingProcesses", new JSONArray(processes)).put("inviterCode", inviterCode));
    }

    /** A closed box mesh, from the origin to (x, y, z) shifted by dx along X, as STL facets. */
    static float[][] box(double x, double y, double z, double dx) {
        double[][] c = new double[8][];
        // Bit 0 of the corner index picks 0 or x (then shifted by dx), bit 1 picks 0 or y, and bit
        // 2 picks 0 or z; for box(10, 20, 30, 0), corner 5 (binary 101) is (10, 0, 30).
        for (int i = 0; i < 8; i++) c[i] = new double[] {((i & 1) == 0 ? 0 : x) + dx, (i & 2) == 0 ? 0 : y, (i & 4) == 0 ? 0 : z};
        // Two triangles per box side, twelve in all, each listing three corner indices.
        int[][] faces = {{0, 2, 3}, {0, 3, 1}, {4, 5, 7}, {4, 7, 6}, {0, 1, 5}, {0, 5, 4}, {2, 6, 7}, {2, 7, 3}, {0, 4, 6}, {0, 6, 2}, {1, 3, 7}, {1, 7, 5}};
        float[][] triangles = new float[12][9];
        // Each triangle row holds its three corners flattened as x, y, z, x, y, z, x, y, z, the
        // order that asciiSolid and binaryStl read back.
        for (int t = 0; t < 12; t++) for (int k = 0; k < 3; k++) for (int a = 0; a < 3; a++) triangles[t][k * 3 + a] = (float) c[faces[t][k]][a];
        return triangles;
    }

    static String asciiSolid(String name, float[][] triangles) {
        StringBuilder text = new StringBuilder("solid " + name + "\n");
        for (float[] t : triangles) {
            // Every facet gets a zero normal, so only the vertices carry geometry.
            text.append(" facet normal 0 0 0\n  outer loop\n");
            for (int k = 0; k < 3; k++) text.append("   vertex ").append(t[k * 3]).append(' ').append(t[k * 3 + 1]).append(' ').append(t[k * 3 + 2]).append('\n');
            text.append("  endloop\n endfacet\n");
        }
        // The closing line repeats the solid's name, so two solids can be concatenated into one
        // file, as twoSolids does.
        return text.append("endsolid ").append(name).append('\n').toString();
    }

    /** An ASCII STL with a 10 × 20 × 30 box "left" and a 5 mm cube "right" 40 mm along X. */
    static java.io.File twoSolids() throws Exception {
        return write("two.stl", (asciiSolid("left", box(10, 20, 30, 0)) + asciiSolid("right", box(5, 5, 5, 40)))
                .getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] binaryStl(float[][] triangles) {
        // Binary STL layout: an 80-byte header left zero, a little-endian 4-byte facet count, then
        // 50 bytes per facet (three normal floats, nine vertex floats and a 2-byte attribute);
        // twelve triangles give 84 + 600 = 684 bytes.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(84 + 50 * triangles.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.position(80);
        buffer.putInt(triangles.length);
        for (float[] t : triangles) {
            buffer.putFloat(0).putFloat(0).putFloat(0);
            for (float v : t) buffer.putFloat(v);
            buffer.putShort((short) 0);
        }
        return buffer.array();
    }

    static java.io.File write(String name, byte[] content) throws Exception {
        java.io.File file = new java.io.File(context().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), content);
        return file;
    }

    /** The viewer as StartupActivity forwards a VIEW intent to it, once the model has opened or failed. */
    static OcctJniActivity viewer(java.io.File model) {
        return viewerController(model).get();
    }

    /** The same viewer's controller, for tests that pause, resume or hand it a new intent. */
    static org.robolectric.android.controller.ActivityController<OcctJniActivity> viewerController(java.io.File model) {
        // The viewer_guide "shown" flag is committed synchronously before the activity is built,
        // so the viewer starts with it already set.
        context().getSharedPreferences("viewer_guide", Context.MODE_PRIVATE).edit().putBoolean("shown", true).commit();
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.fromFile(model));
        org.robolectric.android.controller.ActivityController<OcctJniActivity> controller =
                org.robolectric.Robolectric.buildActivity(OcctJniActivity.class, intent).setup();
        // Waits for status_view to become visible; tests then read the outcome from its text
        // through status.
        until(() -> controller.get().findViewById(R.id.status_view).getVisibility() == android.view.View.VISIBLE);
        return controller;
    }

    static String status(android.app.Activity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.status_view)).getText().toString();
    }

    static OcctJniRenderer renderer(OcctJniActivity viewer) throws Exception {
        // Reads the activity's private myRenderer field by reflection, so renaming that field
        // breaks this helper at run time rather than at compile time.
        java.lang.reflect.Field field = OcctJniActivity.class.getDeclaredField("myRenderer");
        field.setAccessible(true);
        return (OcctJniRenderer) field.get(viewer);
    }

    /** The first visible text view whose text is the given one, or null. */
    static android.widget.TextView find(android.view.View view, String text) {
        // Searches depth-first in pre-order and compares only type and text, so visibility does
        // not affect the match and the first match in child order wins.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return (android.widget.TextView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first text view whose text starts with the prefix, or null. */
    static android.widget.TextView startingWith(android.view.View view, String prefix) {
        // Same depth-first walk as find, but matches on the text's leading characters; HistoryTest
        // relies on this for rows whose text begins with the model name and order number.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().startsWith(prefix)) return (android.widget.TextView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.TextView found = startingWith(((android.view.ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static android.widget.TextView find(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the account-style row titled with the text, once it shows. */
    static void tapRow(android.app.Activity activity, String title) {
        // After the title shows, the click goes to the title view's grandparent, so this works
        // only while each row nests its title two levels below the clickable row view.
        until(() -> find(activity, title) != null);
        ((android.view.View) find(activity, title).getParent().getParent()).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static void tap(android.view.View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Sends a down event and an up event at the same point 50 ms apart, with no move between
        // them, so the view sees a single tap at view coordinates (x, y).
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Signs a new account in on this device, as a finished login leaves it. */
    static JSONObject signIn(String role, String... processes) throws Exception {
        // Registers with an empty inviter code and stores the whole reply through AuthSession, so
        // activities built afterwards start signed in as this account.
        JSONObject session = register(role, "", processes);
        new AuthSession(context()).save(session);
        return session;
    }
}
