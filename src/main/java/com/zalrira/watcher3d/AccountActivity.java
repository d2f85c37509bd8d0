/*
 * Builds an account centre whose screens are drawn entirely in code. Each screen method first
 * calls page(), which replaces the whole content view and records the screen id, and then appends
 * rows and section headings into the new list. The screen field is shared state: back navigation,
 * the 30-second poll and every asynchronous callback read it to decide whether to redraw, and so
 * whether a late response may still touch the views. Profile data is read fresh from the session
 * store each time it is needed. Membership tabs fetch from the server and cache the response, and
 * coupon choice and order creation are built from that cached response.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountActivity extends Activity {
    /**
     * Session store, reloaded through session() instead of keeping a copy, so each screen and each
     * callback sees whatever was last written to it.
     */
    private AuthSession sessions;
    private AuthApi api;
    private LinearLayout content;
    /**
     * Id of the screen now shown: "home", "profile", "referrals", "help", "changeLog", "settings",
     * or a membership tab name. Callbacks compare against it to drop responses meant for a screen
     * the user has left.
     */
    private String screen = "home";
    /**
     * Blocks overlapping refreshProfile calls. Both callbacks clear it, so a failed refresh does
     * not block later ones.
     */
    private boolean refreshing;
    /**
     * Blocks a second profile save, and stops the edit dialogs from opening, until the pending
     * update returns.
     */
    private boolean savingProfile;
    /**
     * Last successful membership response from any tab. chooseCoupon reads its coupons, and it is
     * only reachable from plan rows drawn after this field has been set.
     */
    private JSONObject membershipData;

    /**
     * Parallel to PROCESS_LABELS by index: codes are what gets stored and sent, labels are what
     * gets shown. Both arrays must keep the same length and order.
     */
    private static final String[] PROCESS_CODES={"CNC","CASTING","SHEET_METAL","WIRE_CUT","LASER","GRINDING","PRINT_3D","SURFACE","POWDER_METALLURGY","OTHER"};
    private static final String[] PROCESS_LABELS={"CNC精密加工","铸造","钣金","线切割","激光","磨削","3D打印","表面处理","粉末冶金","其它"};
    /**
     * Bound to the main looper, so the poll runs on the UI thread and may rebuild views directly.
     */
    private final Handler profileHandler=new Handler(Looper.getMainLooper());
    /**
     * Silent refresh loop. onResume starts it at once, and it then re-posts itself every 30000 ms
     * until onPause removes it. Because onPause removes any pending post, at most one chain is
     * queued.
     */
    private final Runnable profilePoll=new Runnable(){
        @Override public void run(){
            if(isFinishing()) return;
            if("home".equals(screen)||"referrals".equals(screen)) refresh(false);
            // Re-posts even while another screen is shown, so polling picks up again as soon as
            // the user returns to home or referrals, without needing another onResume.
            profileHandler.postDelayed(this,30000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessions=new AuthSession(this);
        api=new AuthApi();
        // An intent extra picks the first screen. Each screen loads the session itself.
        if(getIntent().getBooleanExtra("referrals",false)) referrals(); else home();
    }

    @Override
    protected void onResume(){
        super.onResume();
        profileHandler.post(profilePoll);
    }

    @Override
    protected void onPause(){
        profileHandler.removeCallbacks(profilePoll);
        super.onPause();
    }

    /**
     * Every screen is one level below home, so back from any of them returns to home and not to
     * the screen before. Back from home leaves the activity.
     */
    @Override public void onBackPressed(){ if(!"home".equals(screen)) home(); else super.onBackPressed(); }
    private AuthSession.Session session(){ return sessions.load(); }
    /**
     * Converts dp to pixels by truncation. At density 2.75, dp(52) gives 143 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density); }

    /**
     * Must run before any row() or section() call. It discards the old view tree and creates the
     * content list that they append to. The new ScrollView also means a redraw starts at the top
     * again.
     */
    private void page(String id,String title){
        screen=id;
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F8);
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFF253138);
        ImageButton back=new ImageButton(this); back.setImageResource(android.R.drawable.ic_media_previous); back.setColorFilter(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("返回");
        back.setOnClickListener(v->onBackPressed()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(52)));
        TextView t=new TextView(this); t.setText(title); t.setTextSize(18); t.setTextColor(Color.WHITE);
        bar.addView(t,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); root.addView(bar);
        ScrollView scroll=new ScrollView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
    }
    /**
     * A null or empty subtitle is left out. A null action leaves the row without an arrow and not
     * clickable. Each row is followed by a 1 dp divider, so every row adds two children to
     * content.
     */
    private void row(String title,String subtitle,int icon,Runnable action){
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundColor(Color.WHITE); row.setPadding(dp(16),dp(12),dp(16),dp(12)); row.setMinimumHeight(dp(60));
        ImageView iconView=new ImageView(this); iconView.setImageResource(icon); iconView.setColorFilter(0xFF397C8A); row.addView(iconView,new LinearLayout.LayoutParams(dp(26),dp(26)));
        LinearLayout text=new LinearLayout(this); text.setPadding(dp(16),0,dp(8),0); text.setOrientation(LinearLayout.VERTICAL);
        TextView titleView=new TextView(this); titleView.setText(title); titleView.setTextColor(0xFF20282D); titleView.setTextSize(16); text.addView(titleView);
        if(subtitle!=null&&!subtitle.isEmpty()){
            TextView subtitleView=new TextView(this); subtitleView.setText(subtitle); subtitleView.setTextColor(0xFF59666E); subtitleView.setTextSize(13); subtitleView.setPadding(0,dp(4),0,0); text.addView(subtitleView);
        }
        row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        if(action!=null){
            ImageView arrow=new ImageView(this); arrow.setImageResource(android.R.drawable.ic_media_next); arrow.setColorFilter(0xFF71808A); row.addView(arrow,new LinearLayout.LayoutParams(dp(18),dp(18))); row.setFocusable(true);
            row.setClickable(true);
            row.setOnClickListener(v->action.run());
        }
        content.addView(row); View line=new View(this); line.setBackgroundColor(0xFFE5EAED); content.addView(line,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(1)));
    }

    /**
     * With no stored session the account centre cannot show anything, so the activity closes.
     */
    private void home(){
        AuthSession.Session session=session();
        if(session==null){ finish(); return; }
        String role=session.data.optString("role");
        boolean supplier="MANUFACTURING".equals(role);
        page("home",supplier?"供应商中心":"个人中心");
        String phone=session.username;
        // Masks an 11-character login name: "12345678901" becomes "123****8901". Names of any
        // other length are shown unchanged.
        row(phone.length()==11?phone.substring(0,3)+"****"+phone.substring(7):phone,
                session.email,android.R.drawable.ic_menu_myplaces,this::profile);
        // MANUFACTURING maps to supplier, DESIGN maps to user, and any other role value shows as
        // not filled in.
        row("账号类型",
                supplier?"供应商":"DESIGN".equals(role)?"用户":"未填写",
                android.R.drawable.ic_menu_myplaces,this::editProfile);
        section(supplier?"供应商业务":"我的询价");
        if(supplier){
            row("收到的询价",null,android.R.drawable.ic_menu_agenda,()->startActivity(new Intent(this,SupplierInboxActivity.class)));
            // Loads the session again at tap time, so the picker starts from the stored state and
            // not from the copy this screen was drawn with.
            row("加工方式",processNames(session),android.R.drawable.ic_menu_manage,()->editProcesses(session()));
        }
        row(supplier?"我发起的询价":"询价记录",null,android.R.drawable.ic_menu_recent_history,()->startActivity(new Intent(this,QuotationActivity.class).putExtra("history",true)));
        section("会员与服务");
        row("会员中心",null,android.R.drawable.star_big_on,()->membership("membership"));
        row("会员订单",null,android.R.drawable.ic_menu_agenda,()->membership("orders"));
        row("优惠券",null,android.R.drawable.ic_menu_week,()->membership("coupons"));
        row("消息中心",null,android.R.drawable.ic_dialog_info,()->membership("messages"));
        section("账号与设置");
        String registrationStatus=session.featuresUnlocked?"已解锁":"待邀请好友注册解锁";
        row("功能权限",registrationStatus,android.R.drawable.ic_lock_lock,this::referrals);
        // An empty registration code marks the offline test account.
        row("我的注册码",session.registrationCode.isEmpty()?"离线测试账号":session.registrationCode,android.R.drawable.ic_menu_share,this::referrals);
        row("帮助中心",null,android.R.drawable.ic_menu_help,this::help);
        row("推荐给好友",null,R.drawable.ic_share_chat,this::shareInvite);
        row("刷新账号状态",null,android.R.drawable.ic_popup_sync,()->refresh(true));
        row("设置",null,android.R.drawable.ic_menu_preferences,this::settings);
    }

    private void section(String title){
        TextView text=new TextView(this);text.setText(title);text.setTextSize(13);text.setTextColor(0xFF59666E);text.setPadding(dp(16),dp(16),dp(16),dp(8));
        // Accessibility headings exist only from API 28, so older devices get plain text.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)text.setAccessibilityHeading(true);content.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Walks the stored codes in their stored order and maps each one to its label. Unknown codes
     * are skipped and a repeated code appears twice. For example, ["LASER","CNC"] becomes
     * "激光、CNC精密加工". An absent or empty array, or one holding only unknown codes, gives the "未设置"
     * placeholder.
     */
    private String processNames(AuthSession.Session value){JSONArray values=value.data.optJSONArray("manufacturingProcesses");List<String> names=new ArrayList<>();if(values!=null)for(int index=0;index<values.length();index++)for(int i=0;i<PROCESS_CODES.length;i++)if(PROCESS_CODES[i].equals(values.optString(index)))names.add(PROCESS_LABELS[i]);return names.isEmpty()?"未设置":TextUtils.join("、",names);}

    private void profile(){
        // Unlike home(), a missing session here just leaves the current screen in place.
        AuthSession.Session value=session(); if(value==null)return; page("profile","账号资料");
        row("手机号",value.username,android.R.drawable.ic_menu_call,null); row("邮箱",value.email,android.R.drawable.ic_dialog_email,null);
        String role=value.data.optString("role"); row("账号类型","DESIGN".equals(role)?"用户":"MANUFACTURING".equals(role)?"供应商":"未填写",android.R.drawable.ic_menu_myplaces,null);
        if("MANUFACTURING".equals(role))row("加工方式",processNames(value),android.R.drawable.ic_menu_manage,null);
        row("修改账号类型与加工方式",null,android.R.drawable.ic_menu_edit,this::editProfile);
    }
    /**
     * A user choice saves at once with no processes. A supplier choice goes on to the process
     * picker, and the save happens there. An unrecognised role preselects -1, so nothing is
     * checked and the OK button only shows a hint.
     */
    private void editProfile(){
        AuthSession.Session value=session(); if(value==null||savingProfile)return;
        if(AuthSession.isOfflineTest(value)){toast("离线测试账号不能修改服务器资料");return;}
        // Single-element array: the click lambdas need an effectively final holder they can still
        // write to.
        int[]selection=new int[1];selection[0]="DESIGN".equals(value.data.optString("role"))?0:"MANUFACTURING".equals(value.data.optString("role"))?1:-1;
        new AlertDialog.Builder(this).setTitle("账号类型").setSingleChoiceItems(new String[]{"用户","供应商"},selection[0],(d,which)->selection[0]=which).
                setPositiveButton("确定",(d,which)->{
                    if(selection[0]==0)saveProfile("DESIGN",Collections.emptyList());
                    else if(selection[0]==1)editProcesses(value);
                    else toast("请选择用户或供应商");
                }).setNegativeButton(android.R.string.cancel,null).show();
    }
    /**
     * The value parameter may be null when called from home, so it is checked here as well as the
     * save guard.
     */
    private void editProcesses(AuthSession.Session value){
        if(value==null||savingProfile)return; if(AuthSession.isOfflineTest(value)){toast("离线测试账号不能修改服务器资料");return;}
        boolean[]checked=new boolean[PROCESS_CODES.length];JSONArray existing=value.data.optJSONArray("manufacturingProcesses");
        if(existing!=null)for(int i=0;i<existing.length();i++)for(int j=0;j<PROCESS_CODES.length;j++)if(PROCESS_CODES[j].equals(existing.optString(i)))checked[j]=true;
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("选择加工方式（可多选）").setMultiChoiceItems(PROCESS_LABELS,checked,(d,which,isChecked)->checked[which]=isChecked).setPositiveButton("保存",null).setNegativeButton(android.R.string.cancel,null).create();
        // The save listener is attached after show(), because getButton returns null before then.
        // Attaching it this way also stops the default auto-dismiss, so an empty selection keeps
        // the dialog open. Codes are collected in PROCESS_CODES order, whatever order they were
        // ticked in.
        dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{List<String>codes=new ArrayList<>();for(int i=0;i<checked.length;i++)if(checked[i])codes.add(PROCESS_CODES[i]);if(codes.isEmpty()){toast("请至少选择一种加工方式");return;}dialog.dismiss();saveProfile("MANUFACTURING",codes);});
    }
    /**
     * Sets the guard before calling. The callback clears it on both paths and redraws from the
     * stored session only if the user is still on profile or home.
     */
    private void saveProfile(String role,List<String>codes){
        if(savingProfile)return;savingProfile=true;
        api.updateProfile(sessions,role,codes,new AuthApi.Callback(){@Override public void onSuccess(JSONObject data){savingProfile=false;if(isFinishing())return;if("profile".equals(screen))profile();else if("home".equals(screen))home();toast("账号资料已保存");}@Override public void onError(int code,String message){savingProfile=false;if(!isFinishing())toast(message);}});
    }

    /**
     * Copying is offered only when a registration code exists. For the offline account the row has
     * no action.
     */
    private void referrals(){
        AuthSession.Session value=session(); if(value==null)return; page("referrals","邀请好友");
        row("我的注册码",value.registrationCode.isEmpty()?"离线测试账号暂无注册码":value.registrationCode,android.R.drawable.ic_menu_info_details,
                value.registrationCode.isEmpty()?null:()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("注册码",value.registrationCode));toast("注册码已复制");});
        // A missing inviteCount shows as 0.
        row("成功邀请",value.data.optLong("inviteCount",0)+" 位",android.R.drawable.ic_menu_myplaces,null);
        String featureStatus=value.featuresUnlocked?"测距、剖面、称重、信息汇总已解锁":"等待好友填写注册码并成功注册";
        row("功能权限",featureStatus,android.R.drawable.ic_lock_lock,null);
        row("分享邀请",null,R.drawable.ic_share_chat,this::shareInvite);
        row("刷新解锁状态",null,android.R.drawable.ic_popup_sync,()->refresh(true));
    }
    private void shareInvite(){ShareActions.invite(this);}

    private void help(){
        page("help","帮助中心");
        // Reads the shared log each time the row is tapped. An empty log shows a placeholder.
        row("消息记录",null,android.R.drawable.ic_menu_recent_history,()->{String messages=OcctJniLogger.getMessages();explain("消息记录",messages.isEmpty()?"暂无记录":messages);});
        row("打开与保存模型",null,android.R.drawable.ic_menu_save,()->explain("打开与保存模型","从文件夹选择模型，或在微信、QQ中选择用 Watcher3D 打开。成功导入的模型会保留本地副本，可从最近文件再次打开。保存和分享为独立入口；保存时在系统窗口选择位置并确认授权。"));
        row("邀请解锁",null,android.R.drawable.ic_lock_lock,()->explain("邀请解锁","好友注册时填写你的注册码并成功注册后，你的测距、剖面、称重和信息汇总功能会解锁。仅分享邀请码不会解锁。返回模型页面或点击刷新解锁状态可同步权限。"));
        row("账号与密码",null,android.R.drawable.ic_menu_myplaces,()->explain("账号与密码","手机号作为登录名称，注册和找回密码使用邮箱验证码。离线测试账号不支持服务器注册、邀请、订单及优惠券。"));
        row("会员与订单",null,android.R.drawable.ic_menu_agenda,()->explain("会员与订单","套餐和优惠券以服务器数据为准。当前未开放真实支付，待支付订单不会开通会员，30分钟后到期；取消或到期后释放占用的优惠券。"));
        row("新手引导",null,android.R.drawable.ic_menu_help,()->ViewerGuide.show(this));
    }
    private void explain(String title,String body){
        new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("关闭",null).show();
    }
    /**
     * Reached from the about row in settings. Back from here goes to home, not to settings.
     */
    private void changeLog(){page("changeLog","更新日志");row("2026-09-26 · V2本地测试版","注册角色与加工方式、邀请码解锁、最近文件本地副本、保存与分享、BREP入口、首次引导、协议全文、个人中心及会员订单优惠券。",android.R.drawable.ic_menu_recent_history,null);row("当前安装版本",BuildConfig.VERSION_NAME+" ("+BuildConfig.VERSION_CODE+")",android.R.drawable.ic_menu_info_details,null);}
    /**
     * The session snapshot is taken before the call, so the callback can compare old and new
     * state. Polling passes feedback=false, and the refresh row passes true.
     */
    private void refresh(boolean feedback){
        AuthSession.Session previous=session(); if(refreshing||previous==null)return; refreshing=true;
        api.refreshProfile(sessions,new AuthApi.Callback(){
            @Override public void onSuccess(JSONObject data){
                refreshing=false; if(isFinishing()) return;
                AuthSession.Session current=session(); if(current==null) return;
                // Compares only the fields these screens show: unlock flag, role, process labels,
                // invite count and registration code. Changes in unknown process codes therefore
                // go unnoticed, because they map to no label.
                boolean changed=previous.featuresUnlocked!=current.featuresUnlocked
                        ||!previous.data.optString("role").equals(current.data.optString("role"))
                        ||!processNames(previous).equals(processNames(current))
                        ||previous.data.optLong("inviteCount",0)!=current.data.optLong("inviteCount",0)
                        ||!previous.registrationCode.equals(current.registrationCode);
                // Silent polls redraw only when something shown has changed. Without this check
                // each 30-second tick would rebuild the page and jump the list back to the top.
                if(!feedback&&!changed) return;
                // Redraws only if the user is still on one of the two screens that show this data.
                if("home".equals(screen))home(); if("referrals".equals(screen))referrals();
                if(feedback)toast(AuthSession.isOfflineTest(session())?"当前为离线测试账号":"账号状态已更新");
            }
            // A 401 logs out even during a silent poll, whereas other errors are shown only when
            // the user asked for the refresh.
            @Override public void onError(int code,String message){ refreshing=false; if(feedback&&!isFinishing())toast(message); if(code==401)logout();}
        });
    }

    private void settings(){
        page("settings","设置");
        row("修改密码",null,android.R.drawable.ic_lock_lock,()->startActivity(new Intent(this,AuthActivity.class).putExtra("resetPassword",true)));
        // An empty support string keeps the row tappable, but a tap only shows a toast.
        String support=getString(R.string.support_email);
        row("联系我们",support.isEmpty()?"客服邮箱尚未开通":support,android.R.drawable.ic_dialog_email,()->{
            if(support.isEmpty()){toast("客服邮箱尚未开通");return;}
            Intent mail=new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+support));
            // Checking resolveActivity first avoids the exception that starting an intent with no
            // handler would throw.
            if(mail.resolveActivity(getPackageManager())!=null){WatcherApplication.skipExternalReturn(this);startActivity(mail);}
            else toast("未找到邮件应用");
        });
        row("鼓励一下","应用上架后开放评分",android.R.drawable.btn_star_big_off,null);
        // Deleting files runs on a separate thread. The toast is posted back to the UI thread
        // because Toast must be shown there.
        row("清除缓存",null,android.R.drawable.ic_menu_delete,()-> new AlertDialog.Builder(this).setMessage("清理临时缓存？已保存的最近模型和账号不会删除。")
                .setPositiveButton("清理",(d,w)->new Thread(()->{clearCache(getCacheDir(),getCacheDir());runOnUiThread(()->toast("可清理的缓存已清理"));},"clear-cache").start())
                .setNegativeButton(android.R.string.cancel,null).show());
        row("用户隐私权政策",null,android.R.drawable.ic_menu_info_details,()->startActivity(new Intent(this,LegalActivity.class).putExtra("privacy",true)));
        // Clears the stored consent before closing every activity in the task, so the next launch
        // asks again.
        row("隐私设置",null,android.R.drawable.ic_lock_lock,()->new AlertDialog.Builder(this).setTitle("撤回同意").setMessage("撤回同意后将退出应用，再次进入时需要重新确认。")
                .setPositiveButton("撤回并退出",(d,w)->{AppPrivacy.setAccepted(this,false);finishAffinity();finishAndRemoveTask();})
                .setNegativeButton(android.R.string.cancel,null).show());
        row("用户服务协议",null,android.R.drawable.ic_menu_info_details,()->startActivity(new Intent(this,LegalActivity.class).putExtra("privacy",false)));
        row("关于 Watcher3D",BuildConfig.VERSION_NAME+" ("+BuildConfig.VERSION_CODE+")",android.R.drawable.ic_menu_info_details,this::changeLog);
        row("退出登录",null,android.R.drawable.ic_lock_power_off,()->new AlertDialog.Builder(this).setMessage("确认退出当前账号？")
                .setPositiveButton("退出",(d,w)->logout()).setNegativeButton(android.R.string.cancel,null).show());
    }
    /**
     * The local session is cleared first, so logout goes ahead whatever the network does. Only
     * server accounts send the refresh token to the server, and its result is ignored. The
     * clear-task flags make the startup screen the only activity left.
     */
    private void logout(){
        AuthSession.Session current=session();
        sessions.clear();
        if(current!=null&&!AuthSession.isOfflineTest(current)) api.logout(current.refreshToken,new AuthApi.Callback(){@Override public void onSuccess(JSONObject data){}@Override public void onError(int code,String message){}});
        Intent login=new Intent(this,StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(login); finish();
    }
    /**
     * Recursive delete under root, depth first, so a directory is already empty when its own
     * delete runs. Canonical paths resolve links, so an entry whose real location lies outside
     * root is skipped along with everything under it. Root itself is kept. An IOException abandons
     * only that entry.
     */
    private static void clearCache(File root,File file){
        try{
            String path=file.getCanonicalPath(), base=root.getCanonicalPath();
            // Adding the separator stops sibling prefixes from matching. With root "/x/cache", the
            // path "/x/cache2/a" fails this test, while "/x/cache/a" passes.
            if(!(path.startsWith(base+File.separator)||file.equals(root)))return;
            File[] children=file.listFiles(); if(children!=null)for(File child:children)clearCache(root,child);
            if(!file.equals(root))file.delete();
        } catch(IOException ignored){}
    }
    private void toast(String text){ Toast.makeText(this,text,Toast.LENGTH_LONG).show(); }

    /**
     * Shows a loading row while the request is pending. The same request feeds all four tabs, and
     * tab only selects how the result is drawn.
     */
    private void membership(String tab){
        page(tab,"orders".equals(tab)?"会员订单":"coupons".equals(tab)?"优惠券":"messages".equals(tab)?"消息中心":"VIP会员");
        row("加载中",null,android.R.drawable.ic_popup_sync,null);
        api.membership(sessions,new AuthApi.Callback(){
            @Override public void onSuccess(JSONObject data){
                // Dropped if the user has moved to another screen in the meantime.
                if(isFinishing()||!screen.equals(tab))return;
                membershipData=data;
                // Removes the loading row and its divider before drawing the result.
                content.removeAllViews();
                renderMembership(tab,data);
            }
            @Override public void onError(int code,String message){
                if(isFinishing()||!screen.equals(tab))return;
                content.removeAllViews();
                // Tapping the error row runs the whole request again.
                row("暂时无法获取",message,android.R.drawable.ic_dialog_alert,()->membership(tab));
            }
        });
    }

    /**
     * Any tab other than messages, membership and orders is drawn as the coupon list.
     */
    private void renderMembership(String tab,JSONObject data){
        if("messages".equals(tab)){
            AuthSession.Session current=session();
            if(current!=null&&current.featuresUnlocked)row("邀请解锁成功","已成功邀请"+current.data.optLong("inviteCount",0)+"位好友，四项模型检查功能已解锁。",android.R.drawable.ic_lock_lock,this::referrals);
            if(data.optBoolean("vipActive"))row("会员状态","会员有效期至"+date(data.optString("vipExpiresAt")),android.R.drawable.star_big_on,()->membership("membership"));
            JSONArray orders=data.optJSONArray("orders");
            if(orders!=null)for(int i=0;i<orders.length();i++){JSONObject order=orders.optJSONObject(i);if(order!=null)row(order.optString("title"),state(order.optString("state"))+" · "+date(order.optString("createdAt")),android.R.drawable.ic_menu_agenda,()->orderDetails(order));}
            // The count is reliable only because content was emptied just before this call. Any
            // earlier row would have added two children.
            if(content.getChildCount()==0)row("暂无账号消息",null,android.R.drawable.ic_dialog_info,null);
        } else if("membership".equals(tab)){
            // A null expiry gives an empty subtitle, which row() leaves out.
            row(data.optBoolean("vipActive")?"VIP会员生效中":"未开通VIP会员",data.isNull("vipExpiresAt")?"":"到期时间："+date(data.optString("vipExpiresAt")),android.R.drawable.star_big_on,null);
            JSONObject usage=data.optJSONObject("quoteUsage");
            if(usage!=null){
                row("会员免费额度",usage.optBoolean("memberQuotaConfigured")?"快速报价 "+usage.optLong("memberQuickFreeLimit")+" 次/天 · 详细报价 "+usage.optLong("memberDetailFreeLimit")+" 次/天":"待设置",android.R.drawable.ic_menu_info_details,null);
                row("今日免费剩余","快速 "+usage.optLong("quickFreeRemaining")+" 次 · 详细 "+usage.optLong("detailFreeRemaining")+" 次",android.R.drawable.ic_menu_recent_history,null);
            } else row("免费额度","暂时无法获取",android.R.drawable.ic_menu_info_details,null);
            JSONArray plans=data.optJSONArray("plans");
            if(plans==null||plans.length()==0)row("暂无在售套餐",null,android.R.drawable.ic_menu_info_details,null);
            else for(int i=0;i<plans.length();i++){
                JSONObject plan=plans.optJSONObject(i);
                // Tapping a plan opens the coupon choice built from the cached response.
                if(plan!=null)row(plan.optString("name"),plan.optInt("durationDays")+"天 · "+money(plan.optLong("priceCents")),android.R.drawable.ic_menu_agenda,()->chooseCoupon(plan));
            }
        } else if("orders".equals(tab)){
            JSONArray orders=data.optJSONArray("orders");
            if(orders==null||orders.length()==0)row("暂无订单",null,android.R.drawable.ic_menu_agenda,null);
            else for(int i=0;i<orders.length();i++){
                JSONObject order=orders.optJSONObject(i);
                if(order!=null)row(order.optString("title"),state(order.optString("state"))+" · "+money(order.optLong("payableCents"))+"\n"+date(order.optString("createdAt")),android.R.drawable.ic_menu_agenda,()->orderDetails(order));
            }
        } else {
            JSONArray coupons=data.optJSONArray("coupons");
            if(coupons==null||coupons.length()==0)row("暂无优惠券",null,android.R.drawable.ic_menu_week,null);
            else for(int i=0;i<coupons.length();i++){
                JSONObject coupon=coupons.optJSONObject(i);
                if(coupon!=null)row(coupon.optString("title"),"抵扣"+money(coupon.optLong("valueCents"))+" · 满"+money(coupon.optLong("minSpendCents"))+"可用\n"+state(coupon.optString("state"))+" · "+date(coupon.optString("expiresAt"))+"到期",android.R.drawable.ic_menu_week,null);
            }
        }
        // Every tab ends with a refresh row that fetches again.
        row("刷新",null,android.R.drawable.ic_popup_sync,()->membership(tab));
    }

    /**
     * Index 0 of the labels is "no coupon", so dialog position w maps to coupons.get(w-1). Only
     * AVAILABLE coupons whose minimum spend does not exceed the plan price are offered. For
     * example, a 3000-minimum coupon is hidden for a 1990 plan.
     */
    private void chooseCoupon(JSONObject plan){
        final ArrayList<JSONObject> coupons=new ArrayList<>();
        ArrayList<String> labels=new ArrayList<>();
        labels.add("不使用优惠券");
        JSONArray values=membershipData.optJSONArray("coupons");
        if(values!=null)for(int i=0;i<values.length();i++){
            JSONObject item=values.optJSONObject(i);
            if(item!=null&&"AVAILABLE".equals(item.optString("state"))&&item.optLong("minSpendCents")<=plan.optLong("priceCents")){coupons.add(item);labels.add(item.optString("title")+" · 抵扣"+money(item.optLong("valueCents")));}
        }
        new AlertDialog.Builder(this).setTitle("选择优惠券").setItems(labels.toArray(new String[0]),(d,w)->confirmOrder(plan,w==0?null:coupons.get(w-1))).setNegativeButton(android.R.string.cancel,null).show();
    }

    private void confirmOrder(JSONObject plan,JSONObject coupon){
        // The discount is capped at the price, so payable never goes negative. For a 1990 plan
        // with a 3000 coupon: discount 1990, payable 0. A payable of 0 also changes the button
        // label and leaves out the unpaid-order notice.
        long original=plan.optLong("priceCents"); long discount=coupon==null?0:Math.min(original,coupon.optLong("valueCents")); long payable=original-discount;
        String detail="套餐："+plan.optString("name")+"\n时长："+plan.optInt("durationDays")+"天\n原价："+money(original)+"\n优惠："+money(discount)+"\n应付："+money(payable);
        if(payable>0) detail+="\n\n真实支付暂未开放，本次仅保存待支付订单，不会扣款或开通会员。";
        final String requestId=UUID.randomUUID().toString();
        // One request id per dialog, so a retry after an error reuses it; the
        // buttons stay disabled while the request is pending.
        AlertDialog confirm=new AlertDialog.Builder(this).setTitle("确认订单").setMessage(detail).setPositiveButton(payable==0?"确认兑换":"保存待支付订单",null).setNegativeButton(android.R.string.cancel,null).create();
        confirm.show();
        // Replacing the positive listener after show() keeps the dialog open while the order
        // request is in flight.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{
            button.setEnabled(false);confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);confirm.setCancelable(false);
            api.createOrder(sessions,plan.optString("id"),coupon==null?"":coupon.optString("id"),requestId,new AuthApi.Callback(){
                // On success the view switches to the orders tab and the returned order is shown
                // in the same details dialog used for listed orders.
                @Override public void onSuccess(JSONObject data){if(isFinishing())return;confirm.dismiss();membership("orders");orderDetails(data);}
                @Override public void onError(int code,String message){button.setEnabled(true);confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);confirm.setCancelable(true);toast(message);}
            });
        });
    }

    /**
     * Only PENDING_PAYMENT orders get a cancel button. A successful cancel reloads the orders tab.
     */
    private void orderDetails(JSONObject order){
        String message="订单号："+order.optString("id")+"\n状态："+state(order.optString("state"))+"\n原价："+money(order.optLong("totalCents"))+"\n优惠："+money(order.optLong("discountCents"))+"\n应付："+money(order.optLong("payableCents"));
        AlertDialog.Builder dialog=new AlertDialog.Builder(this).setTitle(order.optString("title")).setMessage(message).setNegativeButton("关闭",null);
        if("PENDING_PAYMENT".equals(order.optString("state")))dialog.setPositiveButton("取消订单",(d,w)->api.cancelOrder(sessions,order.optString("id"),new AuthApi.Callback(){@Override public void onSuccess(JSONObject data){if(!isFinishing())membership("orders");}@Override public void onError(int code,String text){toast(text);}}));
        dialog.show();
    }
    /**
     * Treats the value as having scale 2, so 1990 becomes "19.90", 5 becomes "0.05" and -150
     * becomes "-1.50". A full-width currency sign is put in front.
     */
    private static String money(long cents){return "\uffe5"+BigDecimal.valueOf(cents,2).toPlainString();}
    /**
     * Known states map to display labels. Any other value, including an empty string, is returned
     * unchanged.
     */
    private static String state(String value){switch(value){case "AVAILABLE":return "可使用";case "RESERVED":return "待支付订单占用中";case "USED":return "已使用";case "EXPIRED":return "已过期";case "PENDING_PAYMENT":return "待支付";case "COMPLETED":return "已完成";case "CANCELLED":return "已取消";default:return value;}}
    /**
     * Reads the input as UTC, then formats it in the device's default zone and locale.
     * DateFormat.parse(String) does not need the whole text, so any text after the seconds is
     * ignored. An empty or malformed value gives "--".
     */
    private static String date(String value){try{SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);in.setTimeZone(TimeZone.getTimeZone("UTC"));return new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault()).format(in.parse(value));}catch(Exception error){return "--";}}
}
