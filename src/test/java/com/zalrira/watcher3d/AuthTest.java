/*
 * Robolectric tests for AuthActivity's login, register and reset forms, and for StartupActivity's
 * routing of a stored session. Each test types into form fields by view id, taps a button and
 * idles the main looper. It then reads the visible error line, the toast, the activity's result
 * and the AuthSession stored on the device. Harness supplies accounts, the backend's e-mail codes
 * and its token maps. Server answers are awaited with Harness.until, while local form rules are
 * checked right after the tap.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Built fresh for each test in setUp, after Harness.context().
     */
    private AuthActivity activity;

    @Before public void setUp() {
        Harness.context();
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    private void type(int id, String text) { ((EditText) activity.findViewById(id)).setText(text); }
    /**
     * Idling after the click runs work the click posted to the main looper, so local validation
     * messages can be read as soon as tap returns.
     */
    private void tap(int id) { activity.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }
    /**
     * A hidden error line reads as empty, so waiting for a non-empty error means waiting for a
     * shown message.
     */
    private String error() {
        TextView error = activity.findViewById(R.id.auth_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test public void logInStoresTheSessionAndAWrongPasswordShowsTheServerMessage() throws Exception {
        JSONObject account = Harness.register("DESIGN", "");
        type(R.id.login_username, account.getString("username"));
        // A wrong password shows the server's message. The password the test uses for
        // Harness.register accounts then logs in, finishes the activity with RESULT_OK and stores
        // the session.
        type(R.id.login_password, "wrong-pass1");
        tap(R.id.login_submit);
        Harness.until(() -> !error().isEmpty());
        assertEquals("手机号或密码错误", error());
        type(R.id.login_password, "secret123");
        tap(R.id.login_submit);
        Harness.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(account.getString("username"), new AuthSession(activity).load().username);
    }

    /**
     * The rules are checked one at a time, each read straight after its tap with no wait: a
     * 5-digit username, a bad e-mail before sending a code, a letters-only password, a non-numeric
     * code and a missing role. AuthValidation is also called directly: a number starting with 2 is
     * not a phone, and a digits-only or six-character password is refused.
     */
    @Test public void formRulesShowTheirMessages() {
        type(R.id.login_username, "12345");
        type(R.id.login_password, "secret123");
        tap(R.id.login_submit);
        assertEquals(activity.getString(R.string.auth_invalid_login), error());
        tap(R.id.auth_tab_register);
        type(R.id.register_username, "13912345678");
        type(R.id.register_email, "not-an-email");
        tap(R.id.register_send_code);
        assertEquals(activity.getString(R.string.auth_invalid_email), error());
        type(R.id.register_email, "a@example.com");
        type(R.id.register_password, "onlyletters");
        tap(R.id.register_submit);
        assertEquals(activity.getString(R.string.auth_invalid_password), error());
        type(R.id.register_password, "secret123");
        type(R.id.register_code, "12ab");
        tap(R.id.register_submit);
        assertEquals(activity.getString(R.string.auth_invalid_code), error());
        type(R.id.register_code, "123456");
        tap(R.id.register_submit);
        assertEquals("请选择用户或供应商", error());
        assertTrue(AuthValidation.isPhone("13912345678"));
        assertFalse(AuthValidation.isPhone("23912345678"));
        assertFalse(AuthValidation.isPassword("12345678"));
        assertFalse(AuthValidation.isPassword("abc123"));
    }

    @Test public void registerAsSupplierWithAnInvitersCodeUnlocksTheInviter() throws Exception {
        JSONObject inviter = Harness.register("DESIGN", "");
        String phone = Harness.newPhone(), email = phone + "@example.com";
        tap(R.id.auth_tab_register);
        type(R.id.register_username, phone);
        type(R.id.register_email, email);
        tap(R.id.register_send_code);
        // The sent code is kept in BACKEND under "register:" plus the e-mail, and the send button
        // stays disabled after sending.
        Harness.until(() -> Harness.BACKEND.codes.containsKey("register:" + email));
        assertFalse(activity.findViewById(R.id.register_send_code).isEnabled());
        type(R.id.register_code, Harness.BACKEND.codes.get("register:" + email));
        type(R.id.register_password, "secret123");
        // Choosing the manufacturing role opens a process picker; items 0 and 6 give the shown
        // text CNC精密加工、3D打印 and the stored list ["CNC","PRINT_3D"].
        tap(R.id.role_manufacturing);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(0);
        shadowOf(picker).clickOnItem(6);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("CNC精密加工、3D打印", ((TextView) activity.findViewById(R.id.register_processes)).getText().toString());
        // An unknown inviter code is refused and leaves the e-mail code for the corrected try.
        type(R.id.register_inviter, inviter.getString("registrationCode").equals("0000000000000") ? "1111111111111" : "0000000000000");
        tap(R.id.register_submit);
        Harness.until(() -> !error().isEmpty());
        assertEquals("邀请注册码不存在", error());
        // The corrected inviter code is submitted with the same e-mail code, with no new one
        // requested.
        type(R.id.register_inviter, inviter.getString("registrationCode"));
        tap(R.id.register_submit);
        Harness.until(activity::isFinishing);
        AuthSession sessions = new AuthSession(activity);
        AuthSession.Session supplier = sessions.load();
        assertEquals(phone, supplier.username);
        assertEquals("MANUFACTURING", supplier.data.getString("role"));
        assertEquals("[\"CNC\",\"PRINT_3D\"]", supplier.data.getJSONArray("manufacturingProcesses").toString());
        // A new account gets a 13-digit registration code and starts with featuresUnlocked false.
        assertTrue(supplier.registrationCode.matches("\\d{13}"));
        assertFalse(supplier.featuresUnlocked);

        // Saving the inviter's account makes it the stored session. Its features stay locked until
        // refreshProfile fetches the profile that now counts one invite.
        sessions.save(inviter);
        assertFalse(sessions.load().featuresUnlocked);
        // A one-element array lets the anonymous callback flag completion, since a captured local
        // must be effectively final; onError fails the test with the server message.
        boolean[] done = new boolean[1];
        new AuthApi().refreshProfile(sessions, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) { done[0] = true; }
            @Override public void onError(int statusCode, String message) { throw new AssertionError(message); }
        });
        Harness.until(() -> done[0]);
        assertTrue(sessions.load().featuresUnlocked);
        assertEquals(1, sessions.load().data.getInt("inviteCount"));
    }

    @Test public void resetPasswordByEmailCodeThenLogInWithTheNewOne() throws Exception {
        JSONObject account = Harness.register("DESIGN", "");
        tap(R.id.auth_tab_reset);
        type(R.id.reset_email, account.getString("email"));
        tap(R.id.reset_send_code);
        String key = "reset:" + account.getString("email");
        Harness.until(() -> Harness.BACKEND.codes.containsKey(key));
        // The typed code is chosen to differ from the real one, 111111 if the sent code is 000000
        // and otherwise 000000, so the first submit must fail.
        type(R.id.reset_code, "000000".equals(Harness.BACKEND.codes.get(key)) ? "111111" : "000000");
        type(R.id.reset_password, "newpass456");
        tap(R.id.reset_submit);
        Harness.until(() -> !error().isEmpty());
        assertEquals("验证码错误或已失效", error());
        type(R.id.reset_code, Harness.BACKEND.codes.get(key));
        tap(R.id.reset_submit);
        Harness.until(() -> activity.getString(R.string.auth_reset_done).equals(ShadowToast.getTextOfLatestToast()));
        // A finished reset returns the flipper to child 0, the login form that the test then uses
        // with the new password.
        assertEquals(0, ((android.widget.ViewFlipper) activity.findViewById(R.id.auth_forms)).getDisplayedChild());
        type(R.id.login_username, account.getString("username"));
        type(R.id.login_password, "newpass456");
        tap(R.id.login_submit);
        Harness.until(activity::isFinishing);
        assertEquals(account.getString("username"), new AuthSession(activity).load().username);
    }

    @Test public void startupRoutesAStoredSessionByTheServersAnswer() throws Exception {
        // Privacy is marked accepted before any startup run.
        AppPrivacy.setAccepted(activity, true);
        AuthSession sessions = new AuthSession(activity);
        // A valid session goes to the viewer.
        JSONObject account = Harness.signIn("DESIGN");
        // startupTarget builds a fresh StartupActivity on each call, so each call reads the stored
        // session again.
        assertEquals(OcctJniActivity.class.getName(), startupTarget());
        // An expired access token is refreshed first.
        Harness.BACKEND.accessTokens.get(account.getString("accessToken")).put("expiresAt", 0);
        assertEquals(OcctJniActivity.class.getName(), startupTarget());
        assertNotEquals(account.getString("accessToken"), sessions.load().accessToken);
        // A refused refresh clears the session and asks for sign-in.
        Harness.BACKEND.accessTokens.get(sessions.load().accessToken).put("expiresAt", 0);
        // Both token lookups use the session saved by the previous refresh, not the original
        // account.
        Harness.BACKEND.refreshTokens.remove(sessions.load().refreshToken);
        assertEquals(AuthActivity.class.getName(), startupTarget());
        assertNull(sessions.load());
    }

    /**
     * Returns the class name of the first activity that StartupActivity starts, once one has been
     * started.
     */
    private String startupTarget() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Harness.until(() -> shadowOf(startup).peekNextStartedActivity() != null);
        return shadowOf(startup).getNextStartedActivity().getComponent().getClassName();
    }
}
