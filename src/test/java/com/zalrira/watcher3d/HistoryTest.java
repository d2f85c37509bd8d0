/*
 * Follows a designer's quote requests from creation to a supplier's answer, sharing BACKEND's
 * records and one AuthSession that the test switches between accounts. Two quick quotes are saved,
 * and each is sent to suppliers after its platform fee is marked paid in BACKEND.payments. A CNC
 * supplier then posts an offer on the first over plain HTTP. Back as the owner, the test accepts
 * that offer and cancels the other request, then checks that a fresh supplier inbox shows both
 * outcomes.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Opens QuotationActivity with the history extra set; the test uses this screen as the owner's
     * list of saved quotes.
     */
    private static QuotationActivity history() {
        return Robolectric.buildActivity(QuotationActivity.class, new Intent().putExtra("history", true)).setup().get();
    }

    private static TextView row(android.app.Activity activity, String prefix) {
        // Waits for a text view starting with the prefix, then searches again to return it,
        // because until yields no value.
        Harness.until(() -> Harness.startingWith(activity.getWindow().getDecorView(), prefix) != null);
        return Harness.startingWith(activity.getWindow().getDecorView(), prefix);
    }

    private static void tap(android.app.Activity activity, String text) {
        Harness.until(() -> Harness.find(activity, text) != null);
        Harness.find(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void quotesAreSentToMatchingSuppliersWhoseOffersCanBeAcceptedOrTheRequestCancelled() throws Exception {
        JSONObject owner = Harness.signIn("DESIGN");
        QuotationActivity quote = QuotationTest.open();
        // Each of the two presses waits for a toast beyond the count taken before it, so the
        // second press starts only after the first save has been answered.
        for (int i = 0; i < 2; i++) {
            int toasts = ShadowToast.shownToastCount();
            ((Button) Harness.find(quote, "快速报价")).performClick();
            Harness.until(() -> ShadowToast.shownToastCount() > toasts);
        }
        List<String> ids = new ArrayList<>();
        // The owner's quote ids are taken from BACKEND and sorted, so ids.get(0) and ids.get(1)
        // name the same requests in every later step.
        for (JSONObject record : Harness.BACKEND.quotes.values()) if (record.optString("owner").equals(owner.getString("username"))) ids.add(record.getString("id"));
        ids.sort(null);

        QuotationActivity history = history();
        row(history, "box.stl\n");
        for (String id : ids) {
            String order = Harness.BACKEND.quotes.get(id).getString("orderNumber");
            row(history, "box.stl\n" + order).performClick();
            tap(history, "发送给供应商");
            Harness.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
            AlertDialog fee = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("平台服务费", shadowOf(fee).getTitle().toString());
            // Only this quote's payment, matched by businessId, is flipped to PAID, and this
            // happens before the fee dialog's neutral button is pressed.
            for (JSONObject payment : Harness.BACKEND.payments.values())
                if (id.equals(payment.optString("businessId"))) payment.put("state", "PAID");
            int toasts = ShadowToast.shownToastCount();
            fee.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Harness.until(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("已发送给匹配的供应商", ShadowToast.getTextOfLatestToast());
            // The bytes BACKEND stored for this quote must equal the box.stl file that
            // QuotationTest.open wrote to the cache directory.
            assertArrayEquals(Files.readAllBytes(new File(Harness.context().getCacheDir(), "box.stl").toPath()), Harness.BACKEND.models.get(id));
            row(history, order + " · 待供应商报价");
            history.onBackPressed();
        }

        // A CNC supplier sees both requests and answers the first.
        JSONObject supplier = Harness.signIn("MANUFACTURING", "CNC");
        SupplierInboxActivity inbox = Robolectric.buildActivity(SupplierInboxActivity.class).setup().get();
        // Waits only for the second request's order number to appear in the inbox before the offer
        // is posted.
        Harness.until(() -> Harness.startingWith(inbox.getWindow().getDecorView(), Harness.BACKEND.quotes.get(ids.get(1)).optString("orderNumber")) != null);
        java.net.HttpURLConnection offer = (java.net.HttpURLConnection) new java.net.URL(Harness.BACKEND.baseUrl() + "api/quotes/" + ids.get(0) + "/offers").openConnection();
        offer.setRequestMethod("POST");
        offer.setDoOutput(true);
        offer.setRequestProperty("Authorization", "Bearer " + supplier.getString("accessToken"));
        // 88800 cents and 9 days are what the owner's offer row shows below as "¥888.00 · 9天".
        offer.getOutputStream().write("{\"totalCents\":88800,\"deliveryDays\":9,\"note\":\"含税\"}".getBytes("UTF-8"));
        assertEquals(200, offer.getResponseCode());

        // The owner accepts that offer and cancels the other request.
        new AuthSession(inbox).save(owner);
        history = history();
        row(history, "box.stl\n" + Harness.BACKEND.quotes.get(ids.get(0)).getString("orderNumber")).performClick();
        row(history, "供应商报价：¥888.00 · 9天 · 供应商已报价").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(history, Harness.BACKEND.quotes.get(ids.get(0)).getString("orderNumber") + " · 已确认供应商");
        history.onBackPressed();
        row(history, "box.stl\n" + Harness.BACKEND.quotes.get(ids.get(1)).getString("orderNumber")).performClick();
        tap(history, "取消询价");
        row(history, Harness.BACKEND.quotes.get(ids.get(1)).getString("orderNumber") + " · 已取消");
        history.onBackPressed();
        // A cancelled request stays listed under its model name and order number.
        assertNotNull(row(history, "box.stl\n" + Harness.BACKEND.quotes.get(ids.get(1)).getString("orderNumber")));

        new AuthSession(inbox).save(supplier);
        SupplierInboxActivity again = Robolectric.buildActivity(SupplierInboxActivity.class).setup().get();
        // The supplier's new inbox must show both outcomes: the cancelled request and the
        // confirmed offer.
        Harness.until(() -> Harness.find(again, "已取消") != null && Harness.find(again, "报价已被确认") != null);
    }
}
