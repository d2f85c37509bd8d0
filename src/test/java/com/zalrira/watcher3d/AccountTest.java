/*
 * Robolectric tests that drive AccountActivity and SupplierInboxActivity through their rows and
 * dialogs, checked against the backend state that Harness exposes as the static BACKEND. Each test
 * signs in or registers through Harness, builds the activity, taps labelled rows and answers the
 * latest AlertDialog. It then checks the screen text, the toast, the stored AuthSession and the
 * backend's user, quote and model maps. Asynchronous results are awaited with Harness.until, and
 * ShadowLooper.idleMainLooper is run where a button's follow-up work has to happen before the next
 * step.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalrira.watcher3d.host.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every dialog check goes through the most recently shown AlertDialog, so a step that opens a
     * new dialog changes what the next dialog() call returns.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /**
     * contentEquals compares the expected String with the dialog's CharSequence title, which
     * String.equals would not match unless the title were itself a String.
     */
    private static void untilDialog(String title) {
        Harness.until(() -> dialog() != null && title.contentEquals(shadowOf(dialog()).getTitle()));
    }

    @Test public void homeShowsTheMaskedPhoneAndRoleAndASupplierRoleIsSaved() throws Exception {
        JSONObject account = Harness.signIn("DESIGN");
        String phone = account.getString("username");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The phone is shown masked: for an 11-digit number such as 13912345678, substring(0, 3) +
        // "****" + substring(7) gives 139****5678.
        assertNotNull(Harness.find(activity, phone.substring(0, 3) + "****" + phone.substring(7)));
        assertNotNull(Harness.find(activity, "个人中心"));
        assertNotNull(Harness.find(activity, "用户"));
        // Picking item 1 of the account type dialog and confirming switches to the supplier role,
        // which first asks for processes; idling the looper lets that second dialog appear.
        Harness.tapRow(activity, "账号类型");
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        untilDialog("选择加工方式（可多选）");
        AlertDialog processes = dialog();
        // Confirming with nothing checked only toasts the at-least-one rule, so the same dialog
        // object is still used for the real choice below.
        processes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请至少选择一种加工方式", ShadowToast.getTextOfLatestToast());
        shadowOf(processes).clickOnItem(1);
        processes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new role is checked in three places: the supplier centre and chosen process on
        // screen, the locally stored session, and the backend user record.
        Harness.until(() -> "账号资料已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Harness.find(activity, "供应商中心"));
        assertNotNull(Harness.find(activity, "铸造"));
        assertEquals("MANUFACTURING", new AuthSession(activity).load().data.getString("role"));
        assertEquals("MANUFACTURING", Harness.BACKEND.users.get(phone).getString("role"));
    }

    @Test public void theMessageLogInTheHelpCentreListsTheViewersMessages() throws Exception {
        Harness.signIn("DESIGN");
        // Opening a binary STL box in the viewer is what puts the model-opened line into the
        // message log that the help centre shows.
        Harness.viewer(Harness.write("logged.stl", Harness.binaryStl(Harness.box(1, 2, 3, 0))));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Harness.tapRow(activity, "帮助中心");
        Harness.tapRow(activity, "消息记录");
        untilDialog("消息记录");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("模型已打开：logged.stl"));
    }

    @Test public void referralsCopiesTheCodeAndSharesTheInstallerWithIt() throws Exception {
        JSONObject account = Harness.signIn("DESIGN");
        String code = account.getString("registrationCode");
        // The activity is started with the referrals extra set, and tapping the registration code
        // row must put exactly the account's code on the clipboard.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("referrals", true)).setup().get();
        Harness.tapRow(activity, "我的注册码");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An extra activity that accepts ACTION_SEND of the APK MIME type is registered with the
        // shadow package manager, so the share flow has a target for the installer.
        android.content.ComponentName other = new android.content.ComponentName("com.example.chat", "com.example.chat.Receive");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
        Harness.tapRow(activity, "分享邀请");
        // Picking item 0 of the share dialog and then item 3 of the latest dialog ends in a
        // started activity whose EXTRA_INTENT holds the send intent, the way a chooser intent
        // wraps its target.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(3);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        android.net.Uri installer = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared installer is named after the code, as Watcher3D-<code>.apk, and its content
        // must equal the app's own APK at sourceDir byte for byte.
        assertEquals("Watcher3D-" + code + ".apk", installer.getLastPathSegment());
        try (java.io.InputStream apk = activity.getContentResolver().openInputStream(installer)) {
            assertArrayEquals(Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath()), apk.readAllBytes());
        }
    }

    @Test public void membershipOrdersCompleteWithAFullCouponOrStayPendingAndCancel() throws Exception {
        JSONObject account = Harness.signIn("DESIGN");
        // A coupon worth 1990 cents with no minimum spend is added straight to the backend user,
        // which covers the ¥19.90 monthly membership in full, so the first order reaches the
        // completed state.
        Harness.BACKEND.users.get(account.getString("username")).getJSONArray("coupons").put(new JSONObject()
                .put("id", "C1").put("title", "月卡兑换券").put("valueCents", 1990).put("minSpendCents", 0).put("state", "AVAILABLE")
                .put("expiresAt", "2099-01-01T00:00:00Z"));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Harness.tapRow(activity, "会员中心");
        Harness.tapRow(activity, "月度会员");
        // Item 1 is the coupon and item 0 is no coupon; the order dialog's message is awaited
        // until its status line reads completed.
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.until(() -> shadowOf(dialog()).getMessage() != null && shadowOf(dialog()).getMessage().toString().contains("状态：已完成"));
        dialog().dismiss();
        activity.onBackPressed();
        // A completed membership order leaves vipExpiresAt on the backend user.
        assertTrue(new JSONObject(Harness.BACKEND.users.get(account.getString("username")).toString()).has("vipExpiresAt"));

        Harness.tapRow(activity, "会员中心");
        Harness.tapRow(activity, "月度会员");
        assertEquals(1, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.until(() -> shadowOf(dialog()).getMessage() != null && shadowOf(dialog()).getMessage().toString().contains("状态：待支付"));
        // Confirming the pending order dialog cancels it, after which a row starting with the
        // cancelled status and ¥19.90 appears.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The coupon was used by the first order, so only "no coupon" was offered; the cancelled order lists as such.
        Harness.until(() -> Harness.startingWith(activity.getWindow().getDecorView(), "已取消 · ￥19.90") != null);
    }

    @Test public void logoutClearsTheSessionAndReturnsToStart() throws Exception {
        Harness.signIn("DESIGN");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Harness.tapRow(activity, "设置");
        Harness.tapRow(activity, "退出登录");
        // Confirming logout and idling the looper must both clear the stored session, so load()
        // returns null, and start StartupActivity.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(new AuthSession(activity).load());
        assertEquals(StartupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aSupplierAnswersAMatchingRequestAndSavesItsModel() throws Exception {
        // The request owner is a separate designer account. The quote below is placed directly in
        // BACKEND, waiting for a supplier, already dispatched and with process CNC, so a supplier
        // signed in with CNC sees it in the inbox.
        JSONObject owner = Harness.register("DESIGN", "");
        byte[] model = Harness.binaryStl(Harness.box(10, 20, 30, 0));
        String id = "R-inbox-" + System.nanoTime();
        Harness.BACKEND.quotes.put(id, new JSONObject().put("id", id).put("owner", owner.getString("username"))
                .put("orderNumber", "XJ0001").put("state", "WAITING_SUPPLIER").put("dispatched", true).put("createdAt", "2026-12-01T08:00:00Z")
                .put("input", new JSONObject().put("modelName", "bracket.stl").put("process", "CNC").put("material", "6061-T6")
                        .put("quantity", 2).put("deliveryDays", 7).put("solidCount", 1)).put("offers", new JSONArray()));
        // The model bytes are stored under the quote id; the save step at the end must write them
        // out unchanged.
        Harness.BACKEND.models.put(id, model);
        Harness.signIn("MANUFACTURING", "CNC");
        SupplierInboxActivity inbox = Robolectric.buildActivity(SupplierInboxActivity.class).setup().get();
        // The clickable row is the parent of the name text, so the click goes to the parent; the
        // positive button of the detail dialog then opens the offer form.
        Harness.until(() -> Harness.find(inbox, "bracket.stl") != null);
        ((android.view.View) Harness.find(inbox, "bracket.stl").getParent()).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog offer = dialog();
        // The form sits in a ScrollView whose first child is a LinearLayout, and that layout's
        // child 1 is the amount field.
        LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(offer).getView()).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("12.345");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请填写有效金额（最多两位小数）和交付天数", ShadowToast.getTextOfLatestToast());
        ((EditText) form.getChildAt(1)).setText("1234.50");
        // 1234.50 is accepted and stored as 1234.50 × 100 = 123450 totalCents on the first offer,
        // whereas 12.345 above failed for its third decimal.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.until(() -> "报价已提交".equals(ShadowToast.getTextOfLatestToast()));
        Harness.until(() -> Harness.find(inbox, "已报价") != null);
        assertEquals(123450, Harness.BACKEND.quotes.get(id).getJSONArray("offers").getJSONObject(0).getLong("totalCents"));

        File folder = Files.createTempDirectory("supplier").toFile();
        // The temp folder is registered with FolderDocumentsProvider. The row dialog's neutral
        // button starts a folder picker, which is answered with the provider's root tree, and the
        // next dialog's positive button saves the model there as bracket.stl.
        FolderDocumentsProvider.register(folder);
        ((android.view.View) Harness.find(inbox, "bracket.stl").getParent()).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(inbox).getNextStartedActivityForResult();
        shadowOf(inbox).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.tree("")));
        ShadowLooper.idleMainLooper();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.until(() -> "已保存：bracket.stl".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(model, Files.readAllBytes(new File(folder, "bracket.stl").toPath()));
    }
}
