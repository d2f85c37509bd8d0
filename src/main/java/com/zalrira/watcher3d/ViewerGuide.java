/*
 * Walks the user through the viewer's toolbar controls one at a time in a full-screen dialog.
 * Everything is dimmed except a rounded cutout around the current control, and a white card with a
 * title, tip and step counter sits beside it. show() creates the dialog on the viewer activity,
 * makes its window transparent and full size, and adds a global layout listener on the activity's
 * decor view. It then opens the first step and records in shared preferences that the guide was
 * shown. showStep fills the card for a clamped step and posts positionPopup, which sets the
 * highlight and moves the card; dismissing removes the listener.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ViewerGuide extends Dialog {
    /**
     * TOOLS and TIPS are parallel arrays: TIPS[i] is the tip for the control with id TOOLS[i], so
     * both must keep the same length and order, and TOOLS.length is the step count.
     */
    private static final int[] TOOLS = {
            R.id.open, R.id.save_model, R.id.share_model, R.id.parts, R.id.section, R.id.measure,
            R.id.mass, R.id.fit, R.id.view, R.id.hide, R.id.properties, R.id.account_button,
            R.id.quotation};
    private static final String[] TIPS = {
            "打开本地或最近使用的模型。",
            "将当前模型另存到指定位置。",
            "通过微信、QQ等应用发送模型。",
            "查看层级，选择或隐藏零件。",
            "调整剖切方向，查看内部结构。",
            "选择点、线或面，测量尺寸。",
            "设置密度，查看体积与重量。",
            "将整个模型居中显示。",
            "切换正视、俯视、侧视等方向。",
            "隐藏选中零件，或显示全部零件。",
            "查看尺寸、面积、体积等信息。",
            "查看账号、邀请码和报价记录。",
            "获取快速报价或详细报价。"};
    /**
     * Preference file name and boolean key that show() sets to true.
     */
    private static final String STATE = "viewer_guide";
    private static final String SHOWN = "shown";
    private final Activity activity;
    private final FrameLayout overlay;
    private final LinearLayout popup;
    private final TextView title, description, counter;
    private final ImageButton previous;
    private final Button next;
    /**
     * Current control's bounds in overlay coordinates, written by positionPopup and read by the
     * overlay's onDraw; it starts empty, so before the first positioning the whole screen is
     * dimmed.
     */
    private final RectF highlight = new RectF();
    /**
     * Held in a field so the dismiss listener can remove the very instance show() added; a new
     * method reference would be a different object.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::positionPopup;
    /**
     * Index into TOOLS and TIPS, kept within 0..TOOLS.length-1 by showStep.
     */
    private int step;

    private ViewerGuide(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        // Dims the whole screen except a rounded hole around the highlighted control.
        overlay = new FrameLayout(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path mask = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                mask.reset();
                // With EVEN_ODD, the area inside the highlight is covered by both the full
                // rectangle and the rounded rectangle, so it is left unfilled and becomes the
                // hole.
                mask.setFillType(Path.FillType.EVEN_ODD);
                mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                mask.addRoundRect(highlight, dp(6), dp(6), Path.Direction.CW);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x78000000);
                canvas.drawPath(mask, paint);
                // Then outlines the hole with a thin stroke over the cut edge.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(0xFF63C9DA);
                canvas.drawRoundRect(highlight, dp(6), dp(6), paint);
            }
        };
        // FrameLayout skips onDraw by default, so without this the mask would never be drawn.
        overlay.setWillNotDraw(false);
        // The clickable overlay consumes taps, so touches outside the card do nothing.
        overlay.setClickable(true);

        popup = new LinearLayout(activity);
        popup.setOrientation(LinearLayout.VERTICAL);
        popup.setPadding(dp(14), dp(2), dp(8), dp(4));
        GradientDrawable popupBackground = new GradientDrawable();
        popupBackground.setColor(Color.WHITE);
        popupBackground.setCornerRadius(dp(8));
        popupBackground.setStroke(dp(1), 0xFFE1E7E9);
        popup.setBackground(popupBackground);
        popup.setElevation(dp(4));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text(16, 0xFF20282D);
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take whatever space the 48dp close button
        // leaves.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = icon(R.drawable.ic_guide_close, "关闭引导");
        close.setOnClickListener(v -> dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        popup.addView(header);

        ScrollView scroll = new ScrollView(activity);
        description = text(13, 0xFF526068);
        description.setPadding(0, 0, dp(6), dp(4));
        scroll.addView(description);
        // Weight 1 gives the scroll view the leftover height, so when the card is measured against
        // the overlay height, long text scrolls instead of pushing the footer off the card.
        popup.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        counter = text(12, 0xFF66747C);
        footer.addView(counter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        previous = icon(R.drawable.ic_quote_back, "上一步");
        // showStep clamps, so step - 1 at step 0 stays 0; the button is hidden there anyway.
        previous.setOnClickListener(v -> showStep(step - 1));
        footer.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        next = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        next.setTextSize(13);
        next.setTextColor(0xFF176D7C);
        next.setAllCaps(false);
        next.setMinWidth(0);
        next.setMinimumWidth(0);
        next.setPadding(dp(8), 0, dp(8), 0);
        next.setStateListAnimator(null);
        next.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18176D7C), null,
                new ColorDrawable(Color.WHITE)));
        next.setOnClickListener(v -> {
            // On the last step the button shows the finish label and closes the guide instead of
            // advancing.
            if (step == TOOLS.length - 1) dismiss();
            else showStep(step + 1);
        });
        footer.addView(next, new LinearLayout.LayoutParams(dp(72), dp(48)));
        popup.addView(footer);
        overlay.addView(popup, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Repositions only when the overlay's size really changes, such as on rotation, not on
        // every layout pass.
        overlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) positionPopup();
        });
        setContentView(overlay);
        setOnDismissListener(dialog -> {
            ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
            // A dead observer cannot have listeners removed, so the check avoids an exception
            // after the activity's view tree has been replaced.
            if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layoutListener);
        });
    }

    /**
     * Returns null without a guide when the activity is finishing or destroyed, or when it is not
     * the viewer. In that case it starts the viewer with a showGuide extra, and CLEAR_TOP with
     * SINGLE_TOP reuses an existing viewer instance instead of stacking a new one.
     */
    static ViewerGuide show(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        if (!(activity instanceof OcctJniActivity)) {
            activity.startActivity(new Intent(activity, OcctJniActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("showGuide", true));
            return null;
        }
        ViewerGuide guide = new ViewerGuide(activity);
        guide.show();
        // The window is set up after show(), once the dialog's window exists, and MATCH_PARENT
        // lets the overlay cover the whole screen.
        Window window = guide.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The overlay draws its own dimming, so the dialog's default dim is turned off.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // setFlags(value, mask) copies only the FULLSCREEN bit from the activity. If the activity
        // has it, value & mask equals FULLSCREEN and the bit is set; otherwise the value is 0 and
        // the bit is cleared.
        window.setFlags(activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Listens on the activity's layout, not the dialog's, so the highlight follows the control
        // when the viewer re-lays out underneath.
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(guide.layoutListener);
        guide.showStep(0);
        activity.getSharedPreferences(STATE, Context.MODE_PRIVATE).edit().putBoolean(SHOWN, true).apply();
        return guide;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, dp(6) = round(16.5) = 17.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(int size, int color) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private ImageButton icon(int icon, String label) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setColorFilter(0xFF526068);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18176D7C), null,
                new ColorDrawable(Color.WHITE)));
        button.setContentDescription(label);
        // Tooltips exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(label);
        button.setPadding(dp(16), dp(16), dp(16), dp(16));
        return button;
    }

    private void showStep(int value) {
        // Clamps the requested step, so -1 becomes 0 and TOOLS.length becomes TOOLS.length - 1;
        // the title comes from the target control's content description.
        step = Math.max(0, Math.min(TOOLS.length - 1, value));
        View control = activity.findViewById(TOOLS[step]);
        title.setText(control.getContentDescription());
        description.setText(TIPS[step]);
        counter.setText((step + 1) + " / " + TOOLS.length);
        previous.setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
        next.setText(step == TOOLS.length - 1 ? "完成" : "下一步");
        // Posted so positioning runs after the current event, when the overlay can have its size.
        overlay.post(this::positionPopup);
        title.announceForAccessibility(title.getText() + "，" + description.getText());
    }

    private void positionPopup() {
        // Skips work while hidden or before the overlay is laid out, since a zero size would give
        // meaningless bounds.
        if (!isShowing() || overlay.getWidth() == 0 || overlay.getHeight() == 0) return;
        View control = activity.findViewById(TOOLS[step]);
        // Asks any scrolling parent to bring the whole control into view immediately, before its
        // position is read.
        control.requestRectangleOnScreen(
                new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        int[] controlLocation = new int[2];
        int[] overlayLocation = new int[2];
        control.getLocationOnScreen(controlLocation);
        overlay.getLocationOnScreen(overlayLocation);
        // Subtracting the overlay's screen origin converts screen coordinates into the overlay's
        // coordinates, which matters when the overlay does not start at the screen's top-left.
        highlight.set(controlLocation[0] - overlayLocation[0],
                controlLocation[1] - overlayLocation[1],
                controlLocation[0] - overlayLocation[0] + control.getWidth(),
                controlLocation[1] - overlayLocation[1] + control.getHeight());
        // Negative inset grows the rectangle by 2dp on every side.
        highlight.inset(-dp(2), -dp(2));

        // Place the popup to the right of the highlighted control, vertically centred on it.
        int left = Math.round(highlight.right) + dp(8);
        // Up to 240dp wide, shrinking to fit before a 12dp right margin. Example at density 3 with
        // a 1080px overlay and highlight.right 150: left = 174 and width = min(720, 870) = 720. A
        // negative width is still measured as at least 1dp.
        int width = Math.min(dp(240), overlay.getWidth() - left - dp(12));
        popup.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(dp(1), width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(dp(1), overlay.getHeight() - dp(24)),
                        View.MeasureSpec.AT_MOST));
        // Centres the card on the control, then clamps it between 12dp margins, with the top
        // margin winning when the card is too tall. Example at density 3: overlay 2000, card 300,
        // centerY 100 gives -50, and max(36, min(-50, 1664)) = 36.
        int top = Math.max(dp(12), Math.min(Math.round(highlight.centerY() - popup.getMeasuredHeight() / 2f),
                overlay.getHeight() - popup.getMeasuredHeight() - dp(12)));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popup.getLayoutParams();
        // Params change only on a real difference, because setLayoutParams triggers a layout,
        // which fires the global layout listener and calls this method again; this comparison ends
        // that loop.
        if (params.width != width || params.height != popup.getMeasuredHeight()
                || params.leftMargin != left || params.topMargin != top) {
            params.width = width;
            params.height = popup.getMeasuredHeight();
            params.leftMargin = left;
            params.topMargin = top;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            popup.setLayoutParams(params);
        }
        // Redraws the mask for the new highlight even when the card itself did not move.
        overlay.invalidate();
    }
}
