/*
 * Builds the quotation screens in code. page() replaces the whole view, records the current screen
 * name, and then text, spinner, field and button append to the newest content container. The form
 * screen reads the model geometry through a payload reference and turns the form into a
 * QuoteCalculator.Input. Print quotes are sliced by FdmSlicer first. pay() then runs
 * checkout.prepare, and priced() computes the quote locally (after a server feature review for
 * detailed quotes), shows it and saves it, storing the local model path under the saved id. The
 * history and details screens list saved requests, accept supplier offers, cancel, or send a
 * request through fee, upload and dispatch. json and fill copy the public fields of the
 * calculator's types to and from JSON by reflection.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrira.watcher3d.quote.FdmPricing;
import com.zalrira.watcher3d.quote.QuoteCalculator;
import com.zalrira.watcher3d.quote.QuoteCatalog;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quick, detailed and 3D-print quotes of the open model, and the history of quote requests. */
public final class QuotationActivity extends Activity {
    /**
     * Parallel arrays: spinner index i gives the code PROCESSES[i] for the label
     * PROCESS_LABELS[i]. The precision labels pair with the factors 1.0, 1.3 and 1.6.
     */
    private static final String[] PROCESSES = {"CNC", "CAST", "PRINT", "SHEET", "OTHER"};
    private static final String[] PROCESS_LABELS = {"CNC加工", "铸造", "3D打印", "钣金", "其它工艺"};
    private static final String[] PRECISIONS = {"一般", "精密", "超精密"};
    private static final double[] PRECISION_FACTORS = {1.0, 1.3, 1.6};
    /**
     * These preferences map a saved quote id to the local model path, which send() later uploads.
     */
    private static final String MODELS = "quote_models";

    private AuthSession sessions;
    private AuthApi api;
    private QuoteCheckout checkout;
    private LinearLayout content;
    private TextView quota, result;
    private Spinner process, material, profile, finish, machine, precision;
    private EditText price, quantity, deliveryDays, difficulty, otherProcess;
    private JSONObject geometry;
    private String modelPath, printModelPath;
    private FdmSlicer slicer;
    /**
     * Holds "form", "history" or "details". Callbacks check it so that a late response does not
     * draw onto another page, and onBackPressed uses it.
     */
    private String screen = "form";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        sessions = new AuthSession(this);
        api = new AuthApi();
        // The busy text is written only once the form has created the result view.
        checkout = new QuoteCheckout(this, sessions, api,
                busy -> { if (result != null) result.setText(busy ? "正在确认服务费…" : ""); });
        // The history extra opens the request list directly, without reading a payload.
        if (getIntent().getBooleanExtra("history", false)) { history(); return; }
        modelPath = getIntent().getStringExtra("model");
        printModelPath = getIntent().getStringExtra("printModel");
        try {
            // A missing or unreadable payload shows a message page in place of the form.
            geometry = new JSONObject(new QuotePayloadStore(getCacheDir()).read(getIntent().getStringExtra("payload")));
        } catch (Exception unreadable) {
            page("form", "模型报价");
            text("报价数据不可用，请在查看器中重新打开模型后报价", 15);
            return;
        }
        form();
    }

    @Override
    protected void onDestroy() {
        checkout.destroy();
        // A running slicer is closed along with the screen.
        if (slicer != null) slicer.close();
        super.onDestroy();
    }

    /**
     * Back from the details page returns to the list; on any other page it leaves as usual.
     */
    @Override public void onBackPressed() { if ("details".equals(screen)) history(); else super.onBackPressed(); }

    /**
     * Converts dp to pixels; at a density of 2.0, 52 dp is 104 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * Every call builds a new root and repoints content, so anything added afterwards lands on the
     * newest page.
     */
    private void page(String id, String title) {
        screen = id;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F8);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFF253138);
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_quote_back); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("返回");
        back.setOnClickListener(v -> onBackPressed()); bar.addView(back, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView t = new TextView(this); t.setText(title); t.setTextSize(18); t.setTextColor(Color.WHITE);
        bar.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); root.addView(bar);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), dp(8), dp(16), dp(16));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xFF263238); view.setPadding(0, dp(6), 0, dp(6));
        content.addView(view); return view;
    }

    private Spinner spinner(String label, Object[] items, int selected) {
        text(label, 13).setTextColor(0xFF59666E);
        Spinner spinner = new Spinner(this, Spinner.MODE_DIALOG);
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); spinner.setSelection(selected); content.addView(spinner); return spinner;
    }

    private EditText field(String label, String value, boolean decimal) {
        text(label, 13).setTextColor(0xFF59666E);
        EditText field = new EditText(this); field.setSingleLine(true); field.setText(value);
        // Integer fields leave out the decimal flag, so only whole numbers can be typed there.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        content.addView(field); return field;
    }

    private void button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setOnClickListener(v -> action.run()); content.addView(button);
    }

    // ---- quote form ----

    private void form() {
        page("form", "模型报价");
        text(geometry.optString("modelName") + "\n外廓 " + QuoteDisplay.number(geometry.optDouble("x"), 2) + " × "
                + QuoteDisplay.number(geometry.optDouble("y"), 2) + " × " + QuoteDisplay.number(geometry.optDouble("z"), 2)
                + " mm · " + QuoteDisplay.label("volume") + " " + QuoteDisplay.number(geometry.optDouble("volume"), 2) + " mm³", 15);
        quota = text("正在获取免费额度", 13);
        process = spinner(QuoteDisplay.label("process"), PROCESS_LABELS, 0);
        // The material spinner starts at catalog index 1, while the other spinners start at 0.
        material = spinner(QuoteDisplay.label("material"), QuoteCatalog.MATERIALS, 1);
        profile = spinner(QuoteDisplay.label("profile"), FdmPricing.PROFILES, 0);
        price = field(QuoteDisplay.label("materialPrice") + "（元/kg）", "", true);
        finish = spinner(QuoteDisplay.label("finish"), QuoteCatalog.FINISHES, 0);
        machine = spinner(QuoteDisplay.label("machine"), QuoteCatalog.MACHINES, 0);
        precision = spinner(QuoteDisplay.label("precision"), PRECISIONS, 0);
        quantity = field(QuoteDisplay.label("quantity"), "1", false);
        deliveryDays = field(QuoteDisplay.label("deliveryDays") + "（天）", "7", false);
        difficulty = field(QuoteDisplay.label("difficulty") + "（铸造0–3，钣金0–2）", "0", false);
        otherProcess = field(QuoteDisplay.label("otherProcess"), "", false);
        otherProcess.setInputType(InputType.TYPE_CLASS_TEXT);
        // Changing the process, material or profile reloads the catalog price, which overwrites a
        // price the user typed.
        AdapterView.OnItemSelectedListener priceDefault = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { defaultPrice(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        process.setOnItemSelectedListener(priceDefault);
        material.setOnItemSelectedListener(priceDefault);
        profile.setOnItemSelectedListener(priceDefault);
        defaultPrice();
        button("快速报价", () -> quote(false));
        button("详细报价（AI 特征复核）", () -> quote(true));
        result = text("", 14);
        loadQuota();
    }

    /** The free quotas left today; loaded with the form and again once a quote is saved. */
    private void loadQuota() {
        api.quotationUsage(sessions, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject usage) {
                // Responses that arrive after the activity starts finishing are dropped, and so
                // are errors.
                if (isFinishing()) return;
                quota.setText(QuoteDisplay.quickQuotaText(usage.optLong("quickFreeRemaining", -1)) + "\n详细报价："
                        + QuoteDisplay.quotaText(true, usage.optBoolean("member"), usage.optLong("detailFreeRemaining", -1),
                        usage.optLong("detailFreeLimit"), usage.optLong("detailPriceCents")));
            }
            @Override public void onError(int code, String message) { if (!isFinishing()) quota.setText(message); }
        });
    }

    private boolean printing() { return "PRINT".equals(PROCESSES[process.getSelectedItemPosition()]); }

    /** The catalog price of the chosen material, which the user may change; empty where the catalog has none. */
    private void defaultPrice() {
        // For printing, the profile id is looked up among the catalog's material names; otherwise
        // the material's name is used. The last match wins, and no match leaves 0, which empties
        // the field.
        String name = printing() ? FdmPricing.PROFILES[profile.getSelectedItemPosition()].id
                : QuoteCatalog.MATERIALS[material.getSelectedItemPosition()].name;
        double value = 0;
        for (QuoteCatalog.Material item : QuoteCatalog.MATERIALS) if (item.name.equals(name)) value = item.price;
        price.setText(value > 0 ? QuoteDisplay.number(value, 2) : "");
    }

    private static int number(EditText field) {
        // Empty or non-integer text gives 0.
        try { return Integer.parseInt(field.getText().toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** The calculator's input from the model's geometry and the form. */
    private QuoteCalculator.Input input() throws Exception {
        // The geometry is filled in first, so the form values set below override any field of the
        // same name.
        QuoteCalculator.Input in = fill(geometry, new QuoteCalculator.Input());
        in.process = PROCESSES[process.getSelectedItemPosition()];
        int index = material.getSelectedItemPosition();
        QuoteCatalog.Material item = QuoteCatalog.MATERIALS[index];
        in.material = item.name; in.density = item.density; in.mrr = item.mrr; in.cuttingFactor = item.cutting; in.castingRate = item.casting;
        // A print quote uses the profile's name and density in place of the chosen material's.
        if (printing()) {
            FdmPricing.Profile fdm = FdmPricing.PROFILES[profile.getSelectedItemPosition()];
            in.material = fdm.name; in.density = fdm.density;
        }
        // A price that cannot be parsed becomes 0.
        try { in.materialPrice = Double.parseDouble(price.getText().toString().trim()); } catch (NumberFormatException e) { in.materialPrice = 0; }
        int tool = machine.getSelectedItemPosition();
        in.machine = QuoteCatalog.MACHINES[tool]; in.machineRate = QuoteCatalog.MACHINE_RATES[tool];
        // The two lathes turn: they use the material's turning removal rate where the catalog has one.
        if ((tool == 5 || tool == 6) && QuoteCatalog.TURNING_MRR[index] > 0) { in.mrr = QuoteCatalog.TURNING_MRR[index]; in.mrrMode = "车削粗加工"; }
        in.finish = QuoteCatalog.FINISHES[finish.getSelectedItemPosition()].id;
        in.precision = PRECISIONS[precision.getSelectedItemPosition()];
        in.precisionFactor = PRECISION_FACTORS[precision.getSelectedItemPosition()];
        in.quantity = number(quantity); in.deliveryDays = number(deliveryDays); in.difficulty = number(difficulty);
        in.otherProcess = otherProcess.getText().toString().trim();
        return in;
    }

    /**
     * The input is built and validated before anything else. Print quotes are sliced first; the
     * others go straight to the fee step.
     */
    private void quote(boolean detailed) {
        QuoteCalculator.Input in;
        try { in = input(); } catch (Exception error) { result.setText("报价数据不可用，请重新打开模型"); return; }
        try { QuoteCalculator.validate(in); } catch (IllegalArgumentException error) { result.setText(error.getMessage()); return; }
        String kind = detailed ? "DETAIL" : "QUICK";
        if (printing()) slice(kind, in); else pay(kind, in);
    }

    /** Slices the viewer's print export, then prices the print from the slicer's numbers. */
    private void slice(String kind, QuoteCalculator.Input in) {
        // printModelPath is null when the viewer's print export did not succeed.
        if (printModelPath == null) { result.setText("没有可打印的可见零件，请在查看器中显示零件后重新报价"); return; }
        FdmPricing.Profile fdm = FdmPricing.PROFILES[profile.getSelectedItemPosition()];
        FdmPricing.Settings settings = new FdmPricing.Settings();
        // The slicer settings are copied from the chosen profile. An invalid setting throws, and
        // the message is shown by the catch below.
        settings.profile = fdm.id; settings.calibration = fdm.calibration; settings.speed = fdm.speed; settings.infillSpeed = fdm.infillSpeed;
        settings.travelSpeed = fdm.travelSpeed; settings.perimeterSpeed = fdm.perimeterSpeed; settings.supportSpeed = fdm.supportSpeed;
        settings.coolingSeconds = fdm.cooling;
        try {
            FdmPricing.validateSettings(settings);
            // Any earlier slicer is closed before a new one starts.
            if (slicer != null) slicer.close();
            result.setText("正在切片…");
            slicer = new FdmSlicer(this, new File(printModelPath), json(settings), new FdmSlicer.Callback() {
                @Override public void progress(String stage, int percent) { result.setText(stage + " " + percent + "%"); }
                @Override public void failed(String message) { slicer = null; result.setText(message); }
                @Override public void complete(JSONObject sliced) {
                    slicer = null;
                    // The slicer's time, filament length and layer count are stored on the
                    // settings, which then become in.fdm. The input is validated again with them
                    // before the fee step.
                    settings.seconds = sliced.optDouble("seconds"); settings.filamentMm = sliced.optDouble("filamentMm"); settings.layers = sliced.optInt("layers");
                    in.fdm = settings;
                    try { QuoteCalculator.validate(in); } catch (IllegalArgumentException error) { result.setText(error.getMessage()); return; }
                    pay(kind, in);
                }
            });
        } catch (Exception error) {
            result.setText(error.getMessage());
        }
    }

    /** The fee step, then the quote: quick by the fixed formula, detailed after the AI feature review. */
    private void pay(String kind, QuoteCalculator.Input in) {
        JSONObject body;
        // The same JSON body goes to the checkout and, for detailed quotes, to the feature review.
        try { body = json(in); } catch (Exception error) { result.setText("报价数据不可用，请重新打开模型"); return; }
        // Each attempt gets a fresh UUID. The callback receives the payment id, which the saved
        // record and the feature review both carry.
        checkout.prepare(kind, UUID.randomUUID().toString(), body, null, (paymentId, key) -> {
            if (!"DETAIL".equals(kind)) { priced(kind, paymentId, in, () -> QuoteCalculator.calculate(in, in.modelName)); return; }
            result.setText("AI 特征复核中…");
            api.quotationAssistance(sessions, body, paymentId, new AuthApi.Callback() {
                @Override public void onSuccess(JSONObject review) {
                    if (isFinishing()) return;
                    // The server's review JSON is filled into a FeatureReview before the detailed
                    // calculation.
                    priced(kind, paymentId, in, () -> QuoteCalculator.calculateDetailed(in,
                            fill(review, new QuoteCalculator.FeatureReview()), in.modelName));
                }
                @Override public void onError(int code, String message) { if (!isFinishing()) result.setText(message); }
            });
        });
    }

    /**
     * Lets priced() run either calculation and report its exceptions in one place.
     */
    private interface Pricing { QuoteCalculator.Result run() throws Exception; }

    private void priced(String kind, String paymentId, QuoteCalculator.Input in, Pricing pricing) {
        QuoteCalculator.Result quote;
        try { quote = pricing.run(); } catch (Exception error) { result.setText(error.getMessage()); return; }
        StringBuilder text = new StringBuilder("合计：" + QuoteDisplay.money(quote.totalCents) + "\n单价：" + QuoteDisplay.money(quote.unitCents)
                + "\n材料费：" + QuoteDisplay.money(quote.materialCents) + " · 加工费：" + QuoteDisplay.money(quote.machiningCents)
                + " · 表面处理：" + QuoteDisplay.money(quote.finishCents));
        // The batch setup line appears only when it is positive.
        if (quote.batchBaseCents > 0) text.append("\n编程与装夹（整批）：").append(QuoteDisplay.money(quote.batchBaseCents));
        if (quote.fdm != null) text.append("\n").append(QuoteDisplay.label("printHours")).append("：").append(QuoteDisplay.number(quote.fdm.hours, 2))
                .append(" h · 耗材 ").append(QuoteDisplay.number(quote.fdm.filamentGrams, 1)).append(" g");
        for (QuoteCalculator.PartResult part : quote.parts)
            text.append("\n").append(part.name).append(" × ").append(part.count).append("：").append(QuoteDisplay.money(part.result.totalCents))
                    .append(part.result.featureReason.isEmpty() ? "" : " · AI 特征复核：" + QuoteDisplay.readable(part.result.featureReason));
        text.append("\n计价依据：").append(quote.basis);
        if (!quote.featureReason.isEmpty()) text.append("\nAI 特征复核：").append(QuoteDisplay.readable(quote.featureReason));
        // The quick reference is shown only for a detailed-basis result that has one.
        if (quote.quickReferenceAvailable && QuoteCalculator.DETAILED_BASIS.equals(quote.basis))
            text.append("\n快速报价参考：").append(QuoteDisplay.money(quote.quickReferenceCents));
        if (quote.reviewRequired) text.append("\n复核说明：").append(QuoteDisplay.readable(quote.reviewNote.trim()));
        result.setText(text);
        try {
            // The saved record bundles the kind, the payment id, the input JSON and the result
            // JSON.
            JSONObject record = new JSONObject().put("kind", kind).put("paymentId", paymentId).put("input", json(in)).put("result", json(quote));
            api.quotation(sessions, record, new AuthApi.Callback() {
                @Override public void onSuccess(JSONObject saved) {
                    // The model path is stored under the server's id even if the screen is
                    // closing, because send() needs it later.
                    if (modelPath != null) getSharedPreferences(MODELS, MODE_PRIVATE).edit().putString(saved.optString("id"), modelPath).apply();
                    // The quota is reloaded, since a saved quote may have used up a free one.
                    if (!isFinishing()) { toast("报价已保存：" + saved.optString("orderNumber")); loadQuota(); }
                }
                @Override public void onError(int code, String message) { if (!isFinishing()) toast(message); }
            });
        } catch (Exception error) {
            toast("报价记录保存失败");
        }
    }

    // ---- history ----

    private static String state(String value) {
        // Known states get labels; any other value is shown as it is.
        switch (value) {
            case "QUOTED": return "已报价";
            case "WAITING_SUPPLIER": return "待供应商报价";
            case "ACCEPTED": return "已确认供应商";
            case "CANCELLED": return "已取消";
            case "OFFERED": return "供应商已报价";
            default: return value;
        }
    }

    private void history() {
        page("history", "询价记录");
        TextView loading = text("加载中", 14);
        api.quotations(sessions, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // Ignored if the user has already left the list page.
                if (isFinishing() || !"history".equals(screen)) return;
                content.removeView(loading);
                JSONArray records = response.optJSONArray("records");
                if (records == null || records.length() == 0) { text("暂无询价记录", 15); return; }
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (record == null) continue;
                    JSONObject input = record.optJSONObject("input");
                    TextView row = text((input == null ? "" : input.optString("modelName")) + "\n" + record.optString("orderNumber") + " · "
                            + QuoteDisplay.time(record.optString("createdAt")) + "\n" + QuoteDisplay.money(record.optJSONObject("result") == null ? 0
                            : record.optJSONObject("result").optLong("totalCents")) + " · " + state(record.optString("state")), 15);
                    row.setBackgroundResource(android.R.drawable.list_selector_background);
                    row.setOnClickListener(v -> details(record.optString("id")));
                }
            }
            @Override public void onError(int code, String message) { if (!isFinishing()) loading.setText(message); }
        });
    }

    private void details(String id) {
        page("details", "询价详情");
        TextView loading = text("加载中", 14);
        api.quotation(sessions, id, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject record) {
                // Ignored if the user has left this details page.
                if (isFinishing() || !"details".equals(screen)) return;
                content.removeView(loading);
                // A missing input becomes an empty object, so the key loop below adds nothing.
                JSONObject input = record.optJSONObject("input") == null ? new JSONObject() : record.optJSONObject("input");
                StringBuilder text = new StringBuilder(record.optString("orderNumber") + " · " + state(record.optString("state")));
                // Only keys present in the input get a line, in this fixed order.
                for (String key : new String[] {"modelName", "process", "material", "precision", "finish", "machine", "quantity", "deliveryDays", "solidCount"})
                    if (input.has(key)) text.append("\n").append(QuoteDisplay.label(key)).append("：").append(input.optString(key));
                JSONObject quote = record.optJSONObject("result");
                if (quote != null) text.append("\n报价：").append(QuoteDisplay.money(quote.optLong("totalCents"))).append(" · ").append(quote.optString("basis"))
                        .append("\n").append(QuoteDisplay.readable(quote.optString("reviewNote")));
                text(text.toString(), 14);
                JSONArray offers = record.optJSONArray("offers");
                if (offers != null) for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.optJSONObject(i);
                    TextView row = text("供应商报价：" + QuoteDisplay.money(offer.optLong("totalCents")) + " · " + offer.optInt("deliveryDays") + "天 · "
                            + state(offer.optString("state")) + "\n" + offer.optString("note"), 15);
                    // An offer can be accepted, after confirmation, only when it is OFFERED and
                    // the request is still WAITING_SUPPLIER.
                    if ("WAITING_SUPPLIER".equals(record.optString("state")) && "OFFERED".equals(offer.optString("state")))
                        row.setOnClickListener(v -> new AlertDialog.Builder(QuotationActivity.this).setMessage("确认选择该供应商报价？")
                                .setPositiveButton("确认", (d, w) -> api.acceptSupplierOffer(sessions, id, offer.optString("id"), reload(id, "已确认供应商报价")))
                                .setNegativeButton(android.R.string.cancel, null).show());
                }
                // Only QUOTED requests can be sent. Cancel is offered unless the request is
                // CANCELLED or ACCEPTED.
                if ("QUOTED".equals(record.optString("state"))) button("发送给供应商", () -> send(record));
                if (!"CANCELLED".equals(record.optString("state")) && !"ACCEPTED".equals(record.optString("state")))
                    button("取消询价", () -> api.cancelQuotation(sessions, id, reload(id, "询价已取消")));
            }
            @Override public void onError(int code, String message) { if (!isFinishing()) loading.setText(message); }
        });
    }

    /**
     * On success, shows the message and rebuilds the details page, so it reflects the new state.
     */
    private AuthApi.Callback reload(String id, String done) {
        return new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) { if (!isFinishing()) { toast(done); details(id); } }
            @Override public void onError(int code, String message) { if (!isFinishing()) toast(message); }
        };
    }

    /** Platform fee, then the model upload, then dispatch to the suppliers whose processes match. */
    private void send(JSONObject record) {
        String id = record.optString("id");
        // Needs the model path stored when this quote was saved, and the file must still exist.
        String path = getSharedPreferences(MODELS, MODE_PRIVATE).getString(id, null);
        if (path == null || !new File(path).isFile()) { toast("本机未找到该询价的模型文件，请在查看器中打开模型后重新报价"); return; }
        // The order is fee, then upload, then dispatch. An upload error stops before dispatch.
        checkout.prepare("SUPPLIER", UUID.randomUUID().toString(), record.optJSONObject("input"), id, (paymentId, key) ->
                api.uploadQuotationModel(sessions, id, new File(path), new AuthApi.Callback() {
                    @Override public void onSuccess(JSONObject uploaded) { api.dispatchQuotation(sessions, id, reload(id, "已发送给匹配的供应商")); }
                    @Override public void onError(int code, String message) { if (!isFinishing()) toast(message); }
                }));
    }

    // ---- JSON of the calculator's public fields ----

    static JSONObject json(Object value) throws Exception {
        // Copies each non-null public instance field, including inherited ones. Strings, numbers
        // and booleans stay as they are, arrays become JSONArrays and other objects are converted
        // recursively.
        JSONObject json = new JSONObject();
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            Object item = field.get(value);
            if (item != null) json.put(field.getName(), jsonValue(item));
        }
        return json;
    }

    private static Object jsonValue(Object item) throws Exception {
        if (item instanceof String || item instanceof Number || item instanceof Boolean) return item;
        if (!item.getClass().isArray()) return json(item);
        JSONArray array = new JSONArray();
        // Each element goes through jsonValue, so nested arrays become nested JSONArrays.
        for (int i = 0; i < Array.getLength(item); i++) array.put(jsonValue(Array.get(item, i)));
        return array;
    }

    /** Sets the target's public fields that the JSON names; arrays hold objects of the field's element type. */
    static <T> T fill(JSONObject json, T target) throws Exception {
        for (Field field : target.getClass().getFields()) {
            // Fields that the JSON does not name keep their current values.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) continue;
            Class<?> type = field.getType();
            String name = field.getName();
            // The typed getters throw JSONException on a value of the wrong type. input() lets
            // that propagate, and quote() reports it as unavailable data.
            if (type == double.class) field.setDouble(target, json.getDouble(name));
            else if (type == int.class) field.setInt(target, json.getInt(name));
            else if (type == long.class) field.setLong(target, json.getLong(name));
            else if (type == boolean.class) field.setBoolean(target, json.getBoolean(name));
            else if (type == String.class) field.set(target, json.getString(name));
            else if (type.isArray()) {
                JSONArray items = json.getJSONArray(name);
                // Each element is created with the component type's no-argument constructor and
                // filled from the matching JSON object. Every item must therefore be a JSON
                // object.
                Object array = Array.newInstance(type.getComponentType(), items.length());
                for (int i = 0; i < items.length(); i++)
                    Array.set(array, i, fill(items.getJSONObject(i), type.getComponentType().getDeclaredConstructor().newInstance()));
                field.set(target, array);
            }
        }
        return target;
    }
}
