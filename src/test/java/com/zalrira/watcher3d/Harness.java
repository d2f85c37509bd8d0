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
    static final BackendStandIn BACKEND;
    private static int phones;

    static {
        try {
            KeyStoreHost.install();
            BACKEND = BackendStandIn.shared();
            System.setProperty("watcher3d.authBaseUrl", BACKEND.baseUrl());
        } catch (Exception failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private Harness() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's server replies arrive. */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static synchronized String newPhone() {
        return String.format("139%08d", ++phones + (int) (System.nanoTime() % 1000) * 10000);
    }

    static JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        byte[] reply = (connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    /** Registers an account with the backend as the sign-in screen does and returns its session reply. */
    static JSONObject register(String role, String inviterCode, String... processes) throws Exception {
        String phone = newPhone(), email = phone + "@example.com";
        call("api/auth/register/code", new JSONObject().put("email", email));
        return call("api/auth/register", new JSONObject().put("username", phone).put("email", email).put("password", "secret123")
                .put("code", BACKEND.codes.get("register:" + email)).put("role", role)
                .put("manufacturingProcesses", new JSONArray(processes)).put("inviterCode", inviterCode));
    }

    /** Signs a new account in on this device, as a finished login leaves it. */
    static JSONObject signIn(String role, String... processes) throws Exception {
        JSONObject session = register(role, "", processes);
        new AuthSession(context()).save(session);
        return session;
    }
}
