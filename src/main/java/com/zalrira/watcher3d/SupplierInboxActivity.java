/*
 * Shows a manufacturing-role user the quotation requests sent to them, opens a detail dialog for
 * each one, and lets them submit a price or save the order's model file. onCreate checks the
 * stored session, builds a top bar over a scrolling list, and calls load, which fetches the inbox
 * through AuthApi and rebuilds every row. Tapping a row stores its record in selected before
 * opening details, because onActivityResult later reads selected to know which order's model to
 * download. editOffer converts the entered yuan to cents before sending and reloads the list once
 * the offer is accepted by the server.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupplierInboxActivity extends Activity {
    /**
     * One client instance serves the inbox, offer and model-download requests.
     */
    private final AuthApi api = new AuthApi();
    private LinearLayout content;
    /**
     * Session store loaded in onCreate and passed to every api call.
     */
    private AuthSession sessions;
    /**
     * Record most recently tapped; it survives recreation through onSaveInstanceState and is read
     * when the directory picker returns.
     */
    private JSONObject selected;
    /**
     * Blocks overlapping inbox requests; both callbacks clear it.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        sessions = new AuthSession(this);
        AuthSession.Session session = sessions.load();
        // Only a saved session whose data has role MANUFACTURING may use this screen; a missing
        // session or any other role closes the activity before any view is built.
        if (session == null || !"MANUFACTURING".equals(session.data.optString("role"))) {
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_quote_back); back.setContentDescription("返回"); back.setOnClickListener(v -> finish());
        bar.addView(back,new LinearLayout.LayoutParams(dp(48),dp(52)));
        bar.addView(label("收到的询价",18),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        ImageButton refresh = new ImageButton(this); refresh.setImageResource(android.R.drawable.ic_popup_sync); refresh.setContentDescription("刷新询价"); refresh.setOnClickListener(v -> load());
        bar.addView(refresh,new LinearLayout.LayoutParams(dp(48),dp(52)));
        root.addView(bar);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),0,dp(20),dp(20));
        scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // Restores selected from the JSON string written in onSaveInstanceState so a pending
        // directory pick can still resolve its order; a parse failure leaves selected null and the
        // pick result is then ignored.
        if (state != null) {
            try { selected = new JSONObject(state.getString("selected", "{}")); } catch (Exception ignored) { }
        }
        load();
    }

    private void load() {
        // A refresh tap while a request is in flight is dropped, not queued.
        if (busy) return; busy = true;
        api.supplierInbox(sessions, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // Rows are cleared only after a successful response, so on error the previous list
                // stays visible.
                busy = false; if (isFinishing() || isDestroyed()) return; content.removeAllViews();
                JSONArray records = response.optJSONArray("records");
                if (records == null || records.length() == 0) { content.addView(label("暂无匹配的询价订单",15)); return; }
                for (int index = 0; index < records.length(); index++) {
                    // Entries that are not objects or lack an input object are skipped silently;
                    // the empty-state label appears only when the array is missing or has no
                    // entries.
                    JSONObject record = records.optJSONObject(index); JSONObject input = record == null ? null : record.optJSONObject("input");
                    if (input == null) continue;
                    LinearLayout row = new LinearLayout(SupplierInboxActivity.this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0,dp(16),0,dp(16));
                    row.addView(label(input.optString("modelName"),16));
                    // The unit word depends on solidCount: more than one solid reads as sets,
                    // otherwise pieces, so quantity 3 with solidCount 2 shows "3 套".
                    TextView summary = label(record.optString("orderNumber")+"\n"+input.optString("material")+" · "+input.optInt("quantity")+(input.optInt("solidCount")>1?" 套 · ":" 件 · ")+input.optInt("deliveryDays")+" 天",13); summary.setTextColor(0xff64717a); row.addView(summary);
                    JSONObject offer = record.optJSONObject("offer");
                    // Status is tested in order: a cancelled record wins over any offer state,
                    // then an accepted offer, then an offered one, otherwise it awaits a reply.
                    row.addView(label("CANCELLED".equals(record.optString("state"))?"已取消":offer!=null&&"ACCEPTED".equals(offer.optString("state"))?"报价已被确认":offer!=null&&"OFFERED".equals(offer.optString("state"))?"已报价":"待回复",14));
                    row.setBackgroundResource(android.R.drawable.list_selector_background);
                    // selected is assigned before the dialog opens so the save-model path
                    // downloads this record's model.
                    row.setOnClickListener(v -> { selected = record; details(record); });
                    content.addView(row); View divider=new View(SupplierInboxActivity.this); divider.setBackgroundColor(0xffe8edef); content.addView(divider,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(1)));
                }
            }
            @Override public void onError(int status,String message) { busy=false; toast(message); }
        });
    }

    private void details(JSONObject record) {
        JSONObject input = record.optJSONObject("input"); if (input == null) return;
        JSONObject offer = record.optJSONObject("offer");
        String message = "订单编号："+record.optString("orderNumber")+"\n模型名称："+input.optString("modelName")+"\n数量："+input.optInt("quantity")+"\n材质："+input.optString("material")+"\n交付期："+input.optInt("deliveryDays")+"天\n发送日期："+QuoteDisplay.time(record.optString("createdAt"));
        // Offer lines appear only when totalCents is positive; the amount is formatted from cents
        // by QuoteDisplay.money.
        if (offer != null && offer.optLong("totalCents") > 0) message += "\n我的报价："+QuoteDisplay.money(offer.optLong("totalCents"))+"\n承诺交期："+offer.optInt("deliveryDays")+"天\n"+offer.optString("note");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("询价订单").setMessage(message).setNegativeButton("关闭",null);
        // Request code 64: directory chosen for saving the model, handled in onActivityResult.
        if (!"CANCELLED".equals(record.optString("state"))) builder.setNeutralButton("保存模型",(dlg,which)->DocumentSaveHelper.pickDirectory(this,64));
        // Offers can be submitted only while the record is in state WAITING_SUPPLIER.
        if ("WAITING_SUPPLIER".equals(record.optString("state"))) builder.setPositiveButton("提交报价",(dlg,which)->editOffer(record));
        builder.show();
    }

    private void editOffer(JSONObject record) {
        LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20),0,dp(20),dp(12));
        EditText amount=field(form,"合同总价（元）",true), days=field(form,"承诺交期（天）",false); EditText note=new EditText(this); note.setHint("报价备注"); note.setTextSize(14); form.addView(note);
        // Prefill shows existing cents as yuan with scale 2, so 12345 becomes "123.45"; with no
        // priced offer, only the delivery days are prefilled from the request.
        JSONObject offer=record.optJSONObject("offer"); if(offer!=null&&offer.optLong("totalCents")>0){amount.setText(BigDecimal.valueOf(offer.optLong("totalCents"),2).toPlainString());days.setText(""+offer.optInt("deliveryDays"));note.setText(offer.optString("note"));} else days.setText(""+record.optJSONObject("input").optInt("deliveryDays"));
        ScrollView scroll=new ScrollView(this); scroll.addView(form);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("供应商报价").setView(scroll).setNegativeButton("取消",null).setPositiveButton("提交",null).create(); dialog.show();
        // The click listener is set after show so it replaces the default dismiss, keeping the
        // dialog open when input is invalid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                // movePointRight(2) turns yuan into cents and longValueExact throws on a fraction
                // left over, so "1.234" (123.4 cents) is rejected just like non-numeric text,
                // landing in the catch toast.
                long total=new BigDecimal(amount.getText().toString().trim()).movePointRight(2).longValueExact(); int deliveryDays=Integer.parseInt(days.getText().toString().trim());
                // Zero or negative totals and days below 1 reach the same toast; the button is
                // disabled only after validation, and the error callback re-enables it for another
                // attempt.
                if(total<=0||deliveryDays<1) throw new IllegalArgumentException(); button.setEnabled(false);
                // On success the dialog closes and the inbox reloads to show the new status.
                api.supplierOffer(sessions,record.optString("id"),total,deliveryDays,note.getText().toString().trim(),new AuthApi.Callback(){@Override public void onSuccess(JSONObject response){if(isFinishing())return;dialog.dismiss();toast("报价已提交");load();}@Override public void onError(int status,String message){button.setEnabled(true);toast(message);}});
            } catch (Exception error) { toast("请填写有效金额（最多两位小数）和交付天数"); }
        });
    }

    /**
     * Adds a hint label and a single-line numeric field to parent; only the amount field allows a
     * decimal point.
     */
    private EditText field(LinearLayout parent,String hint,boolean decimal){parent.addView(label(hint,14));EditText value=new EditText(this);value.setSingleLine(true);value.setTextSize(16);value.setInputType(InputType.TYPE_CLASS_NUMBER|(decimal?InputType.TYPE_NUMBER_FLAG_DECIMAL:0));parent.addView(value);return value;}
    private TextView label(String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextColor(0xff263238);view.setTextSize(size);view.setPadding(0,dp(5),0,dp(5));return view;}
    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Toasts are skipped once the activity is finishing, since api callbacks can arrive after the
     * user has left.
     */
    private void toast(String message){if(!isFinishing())Toast.makeText(this,message,Toast.LENGTH_LONG).show();}

    /**
     * Acts only on request 64 with RESULT_OK, a returned uri and a selected record; anything else
     * is ignored.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=64||result!=Activity.RESULT_OK||data==null||data.getData()==null||selected==null)return;
        JSONObject input=selected.optJSONObject("input");if(input==null)return;
        // The order id is read now, so the download targets the record selected when the directory
        // was chosen.
        String orderId=selected.optString("id");
        // DocumentSaveHelper.save gets the chosen directory and a download step; the api result is
        // relayed to its completion as success or a failure message.
        DocumentSaveHelper.save(this,data,"application/octet-stream",input.optString("modelName"),(uri,completion)->api.downloadQuotationModel(sessions,orderId,this,uri,new AuthApi.Callback(){@Override public void onSuccess(JSONObject response){completion.success();}@Override public void onError(int status,String message){completion.failure(message);}}));
    }
    /**
     * selected is stored as a JSON string because a Bundle cannot hold a JSONObject directly.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);if(selected!=null)state.putString("selected",selected.toString());}
}
