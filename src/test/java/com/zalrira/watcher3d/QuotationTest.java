/*
 * Drives the quotation screen, opened from the viewer for a 10 × 20 × 30 mm box, and compares what
 * it shows with prices the test computes from the pricing classes. Quick quotes are checked
 * against QuoteCalculator until the daily free quota runs out. Detailed quotes go through the fee
 * dialog, whose payment the test marks paid in BACKEND.payments. 3D-print quotes receive slicer
 * results through the page's JavaScript bridge and are checked against FdmPricing. A two-solid
 * model and an out-of-range quantity cover per-part reasons and the calculator's validation
 * message.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrira.watcher3d.quote.FdmPricing;
import com.zalrira.watcher3d.quote.QuoteCalculator;
import com.zalrira.watcher3d.quote.QuoteCatalog;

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
public class QuotationTest {
    private JSONObject account;
    private QuotationActivity quotation;

    /**
     * Each test gets a new signed-in designer and a quotation screen for the box; the two-solid
     * test replaces that screen with its own.
     */
    @Before public void setUp() throws Exception {
        account = Harness.signIn("DESIGN");
        quotation = open();
    }

    /** The quotation screen as the viewer's quotation tool opens it for a 10 × 20 × 30 mm box. */
    static QuotationActivity open() throws Exception {
        return open(Harness.write("box.stl", Harness.binaryStl(Harness.box(10, 20, 30, 0))));
    }

    /**
     * The quotation button's started intent is replayed into a new QuotationActivity, because
     * Robolectric records started activities without launching them.
     */
    static QuotationActivity open(java.io.File model) {
        OcctJniActivity viewer = Harness.viewer(model);
        viewer.findViewById(R.id.quotation).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        return Robolectric.buildActivity(QuotationActivity.class, intent).setup().get();
    }

    /**
     * Returns the index-th view of the type in a pre-order walk, or null when there are fewer
     * matches; for example, index 1 with EditText gives the second EditText in layout order.
     */
    static <T extends View> T child(View view, Class<T> type, int index) {
        // A one-element array lets every recursive call share and advance the same count of
        // matches.
        int[] seen = {0};
        return type.cast(walk(view, type, index, seen));
    }

    private static View walk(View view, Class<?> type, int index, int[] seen) {
        // The count rises only for views of the requested type, and the post-increment compares
        // before counting, so index 0 is the first match.
        if (type.isInstance(view) && seen[0]++ == index) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = walk(((ViewGroup) view).getChildAt(i), type, index, seen);
            if (found != null) return found;
        }
        return null;
    }

    private View root() { return quotation.getWindow().getDecorView(); }
    private String result() { return Harness.find(root(), "详细报价（AI 特征复核）") == null ? "" : lastText(); }
    private String lastText() {
        // The result text is taken as the last child of the layout holding the quick-quote button,
        // so it depends on the result view staying last there.
        ViewGroup content = (ViewGroup) Harness.find(root(), "快速报价").getParent();
        return ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString();
    }
    private void quick() { ((Button) Harness.find(root(), "快速报价")).performClick(); ShadowLooper.idleMainLooper(); }
    private void detailed() { ((Button) Harness.find(root(), "详细报价（AI 特征复核）")).performClick(); ShadowLooper.idleMainLooper(); }

    /** Marks the detailed quote's fee paid, as a test alone may, and refreshes the fee dialog. */
    private void payDetailFee() throws Exception {
        // Waits for the 报价服务费 fee dialog, then marks this account's DETAIL payments PAID before
        // pressing the dialog's neutral button.
        Harness.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && "报价服务费".contentEquals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        for (JSONObject payment : Harness.BACKEND.payments.values())
            if (payment.optString("owner").equals(account.getString("username")) && "DETAIL".equals(payment.optString("kind"))) payment.put("state", "PAID");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    /** Picks 3D printing, presses the button and hands the slicer's numbers over its bridge; returns FdmPricing's unit price for them. */
    private long sliceBox(Runnable button) throws Exception {
        // Selecting position 2 on the first spinner and pressing the button must lead to a WebView
        // that exposes the WatcherFdm interface.
        child(root(), Spinner.class, 0).setSelection(2);
        ShadowLooper.idleMainLooper();
        button.run();
        Object bridge = shadowOf(child(root(), WebView.class, 0)).getJavascriptInterface("WatcherFdm");
        // The bridge's methods are found reflectively by name and signature; progress("切片", 40)
        // must show as "切片 40%" in the result view before complete delivers the slice figures.
        bridge.getClass().getMethod("progress", String.class, int.class).invoke(bridge, "切片", 40);
        ShadowLooper.idleMainLooper();
        assertEquals("切片 40%", lastText());
        bridge.getClass().getMethod("complete", String.class).invoke(bridge, "{\"seconds\":3600,\"filamentMm\":5000,\"layers\":150}");
        // The expected price reuses the same 3600 seconds, 5000 mm of filament and 150 layers,
        // with the first profile's calibration, cooling and density.
        FdmPricing.Settings settings = new FdmPricing.Settings();
        FdmPricing.Profile pla = FdmPricing.PROFILES[0];
        settings.calibration = pla.calibration; settings.coolingSeconds = pla.cooling;
        settings.seconds = 3600; settings.filamentMm = 5000; settings.layers = 150;
        return FdmPricing.calculate(settings, 1, 7, pla.density, 25).unitCents;
    }

    /** The calculator's input for the box, as the form's defaults give it. */
    private static QuoteCalculator.Input box(String process) {
        QuoteCalculator.Input input = new QuoteCalculator.Input();
        input.modelName = "box.stl"; input.process = process;
        // Figures for the test box: volume 10 × 20 × 30 = 6000, surface 2 × (200 + 600 + 300) =
        // 2200, and the 12 triangles of one solid.
        input.x = 10; input.y = 20; input.z = 30; input.volume = 6000; input.area = 2200; input.solidCount = 1; input.faceCount = 12;
        // Material index 1 and machine index 0 supply the catalogue values; they must match the
        // form's initial selections for the totals to agree.
        QuoteCatalog.Material material = QuoteCatalog.MATERIALS[1];
        input.material = material.name; input.density = material.density; input.materialPrice = material.price;
        input.mrr = material.mrr; input.cuttingFactor = material.cutting; input.castingRate = material.casting;
        input.machine = QuoteCatalog.MACHINES[0]; input.machineRate = QuoteCatalog.MACHINE_RATES[0];
        return input;
    }

    @Test public void quickCncQuoteIsTheCalculatorsTotalAndIsSavedUntilTheFreeQuotaEnds() throws Exception {
        long total = QuoteCalculator.calculate(box("CNC"), "box.stl").totalCents;
        // Each free quick quote must toast a save, show the calculator's total first, and update
        // the remaining-quota line to the quota minus the quotes made so far.
        for (int i = 1; i <= QuoteCatalog.DAILY_FREE_QUICK_QUOTES; i++) {
            int toasts = ShadowToast.shownToastCount();
            quick();
            Harness.until(() -> ShadowToast.shownToastCount() > toasts);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("报价已保存"));
            assertTrue(lastText(), lastText().startsWith("合计：" + QuoteDisplay.money(total) + "\n"));
            String left = QuoteDisplay.quickQuotaText(QuoteCatalog.DAILY_FREE_QUICK_QUOTES - i);
            Harness.until(() -> Harness.startingWith(root(), left) != null);
        }
        // Exactly the free quota's number of quotes must be stored for this account in BACKEND.
        long saved = Harness.BACKEND.quotes.values().stream().filter(q -> q.optString("owner").equals(account.optString("username"))).count();
        assertEquals(QuoteCatalog.DAILY_FREE_QUICK_QUOTES, saved);
        // The next quick quote of the day stops at the fee.
        quick();
        Harness.until(() -> ShadowAlertDialog.getLatestDialog() != null
                && "报价服务费".contentEquals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
    }

    @Test public void detailedQuoteWithAPaidFeeShowsTheDetailedBasisAndTheReviewsReason() throws Exception {
        detailed();
        Harness.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog fee = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("报价服务费", shadowOf(fee).getTitle().toString());
        fee.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Pressing the neutral button before any payment is marked must only toast 支付尚未完成.
        Harness.until(() -> "支付尚未完成".equals(ShadowToast.getTextOfLatestToast()));
        payDetailFee();
        Harness.until(() -> lastText().contains("计价依据：" + QuoteCalculator.DETAILED_BASIS));
        assertTrue(lastText().contains("AI 特征复核：按模型分析的候选值或已输入值复核"));
    }

    @Test public void printQuoteFromTheSlicersNumbersIsFdmPricingsUnitPrice() throws Exception {
        long unit = sliceBox(this::quick);
        // The total and the unit price both equal FdmPricing's unit cents, so the form's quantity
        // yields one unit's price.
        Harness.until(() -> lastText().startsWith("合计：" + QuoteDisplay.money(unit) + "\n单价：" + QuoteDisplay.money(unit)));
    }

    @Test public void aDetailedPrintQuoteIsPricedFromTheSlicersNumbersToo() throws Exception {
        long unit = sliceBox(this::detailed);
        payDetailFee();
        Harness.until(() -> lastText().contains("计价依据：" + QuoteCalculator.DETAILED_BASIS));
        assertTrue(lastText(), lastText().startsWith("合计：" + QuoteDisplay.money(unit) + "\n"));
    }

    @Test public void aDetailedQuoteOfTwoSolidsShowsEachPartsReviewReason() throws Exception {
        quotation = open(Harness.twoSolids());
        detailed();
        payDetailFee();
        // Each part line, matched across line breaks by (?s), pairs the solid name and "× 1" with
        // the analysed-candidate review reason.
        Harness.until(() -> lastText().contains("计价依据："));
        for (String part : new String[] {"left", "right"})
            assertTrue(lastText(), lastText().matches("(?s).*\n" + part + " × 1：[^\n]* · AI 特征复核：按模型分析的候选值.*"));
    }

    @Test public void aBadQuantityShowsTheCalculatorsMessage() {
        // The second EditText in layout order is set to 0, outside the calculator's allowed range
        // of 1 to 1000000.
        child(root(), EditText.class, 1).setText("0");
        quick();
        assertEquals("数量须为1-1000000件，交货期须为1-3650天", lastText());
    }
}
