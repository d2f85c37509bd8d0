/*
 * Routes native viewer messages to the Android log and, once filtered and translated to Chinese by
 * userFacingMessage, to an on-screen log view and a short-lived status view. Lines that
 * userFacingMessage rejects reach only the system log. Until a log TextView is attached, messages
 * collect in a string buffer. setTextView moves that buffer into the view, and moves the view's
 * text back into the buffer when the view is swapped or cleared. Status text hides after seven
 * seconds, while outline results open a modal dialog instead. getMessages returns the log plus the
 * last recorded file-read failure.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class OcctJniLogger {

  private static final String myTag = "occtJniViewer";
  /**
   * Fair lock that keeps the swap of myTextView/myLog in setTextView from interleaving with
   * postMessage's append.
   */
  private static final ReentrantLock myMutex = new ReentrantLock(true);
  /**
   * One shared instance, so removeCallbacks can cancel a pending hide. It reads myStatusView when
   * it runs, not when it is posted.
   */
  private static final Runnable myHideStatus = new Runnable() {
    @Override
    public void run() {
      if (myStatusView != null) {
        myStatusView.setVisibility(View.GONE);
      }
    }
  };
  private static TextView  myTextView = null;
  private static TextView  myStatusView = null;
  private static String    myLog      = "";
  /**
   * Volatile, so a failure written on one thread is visible to getMessages on another.
   */
  private static volatile String myFileReadFailure = "";

  public static String getMessages() {
    // Once a view is attached, its text holds the whole log, because setTextView moved the buffer
    // into it.
    String aMessages = myTextView == null ? myLog : myTextView.getText().toString();
    return aMessages + myFileReadFailure;
  }

  public static void recordFileReadFailure(String theMessage, Throwable theFailure) {
    StringWriter aStackTrace = new StringWriter();
    theFailure.printStackTrace(new PrintWriter(aStackTrace));
    final String aFailure = theMessage + "\n" + aStackTrace;
    // Keeps at most the first 12000 characters and replaces any earlier failure, so only the
    // latest one is reported.
    myFileReadFailure = "\n" + aFailure.substring(0, Math.min(aFailure.length(), 12000));
    Log.e(myTag, theMessage, theFailure);
  }

  public static void setTextView(TextView theView) {
    myMutex.lock();
    // Saves the old view's text first, so detaching with null keeps the log in the buffer.
    if (myTextView != null) {
      myLog = myTextView.getText().toString();
    }
    myTextView = theView;
    if (myTextView != null) {
      myTextView.setText(myLog);
      myLog = "";
    }
    myMutex.unlock();
  }

  public static void setStatusView(TextView theView) {
    if (myStatusView != null) {
      // A hide still pending on the old view would otherwise run later and hide whichever view is
      // current then.
      myStatusView.removeCallbacks(myHideStatus);
    }
    myStatusView = theView;
  }

  public static void postMessage (String theText) {
    Log.e (myTag, theText);
    // Null for diagnostic noise or unknown text; such lines appear only in logcat.
    final String aCopy = userFacingMessage(theText);
    if (aCopy == null || aCopy.isEmpty()) {
      return;
    }

    myMutex.lock();
    // Snapshots taken under the lock, so the posted runnables use the views current at posting
    // time.
    final TextView aView = myTextView;
    final TextView aStatusView = myStatusView;
    if (aStatusView != null) {
      aStatusView.post (new Runnable() {
        @Override
        public void run() {
          // Tests the raw text, because the translated copy starts with the Chinese outline label
          // instead.
          if (theText.trim().startsWith("Outline:")) {
            Context aContext = aStatusView.getContext();
            if (aContext instanceof Activity) {
              Activity aActivity = (Activity) aContext;
              if (!aActivity.isFinishing() && !aActivity.isDestroyed()) {
                // Shown only for a live Activity context; otherwise the outline result is not
                // displayed on the status view at all.
                AlertDialog aDialog = new AlertDialog.Builder(aContext)
                    .setTitle("称重结果")
                    .setMessage(aCopy.trim())
                    .setPositiveButton("关闭", null)
                    .create();
                aDialog.setCanceledOnTouchOutside(false);
                aDialog.show();
              }
            }
            return;
          }
          aStatusView.setText (aCopy.trim());
          aStatusView.setVisibility(View.VISIBLE);
          // Restarts the timer, so each new message stays visible for the full 7000 ms.
          aStatusView.removeCallbacks(myHideStatus);
          aStatusView.postDelayed(myHideStatus, 7000);
        }
      });
    }
    if (aView == null) {
      // Held in the buffer until setTextView attaches a view.
      myLog += aCopy + "\n";
      myMutex.unlock();
      return;
    }

    aView.post (new Runnable() {
      @Override
      public void run() {
        // Runs on the view's UI thread, so appends happen in posting order.
        aView.setText (aView.getText() + aCopy + "\n");
      }
    });
    myMutex.unlock();
  }

  static String userFacingMessage(String theText) {
    if (theText == null) {
      return null;
    }
    String aText = theText.trim();
    // Rendering and font diagnostics are never shown to the user.
    if (aText.isEmpty()
     || aText.startsWith("EGL")
     || aText.startsWith("GL")
     || aText.startsWith("Max ")
     || aText.startsWith("Viewport:")
     || aText.startsWith("Window buffer:")
     || aText.startsWith("ResolutionRatio:")
     || aText.startsWith("Display scale:")
     || aText.startsWith("Presentation computed")
     || aText.startsWith("Font_FontMgr")
     || aText.startsWith("TKOpenGL")
     || aText.startsWith("OpenGl_")) {
      return null;
    }
    if (aText.startsWith("Distance:")) {
      // 9 is the length of "Distance:". For example, "Distance: 12.345 mm" parses to 12.345 and
      // becomes "距离：12.35 mm". Text that does not parse is passed through as is.
      String aValue = aText.substring(9).trim();
      try {
        double aMm = Double.parseDouble(aValue.replace(" mm", ""));
        return "距离：" + String.format(Locale.getDefault(), "%.2f mm", aMm);
      } catch (NumberFormatException theError) {
        return "距离：" + aValue;
      }
    }
    if (aText.startsWith("Outline:")) {
      // Expects size; volume; weight. For example, "Outline: 10 x 20 mm; Volume: 5; Weight: 3"
      // gives size "10 × 20 mm". Missing parts become empty.
      String[] aParts = aText.split(";");
      String aSize = aParts.length > 0 ? valueAfterColon(aParts[0]).replace(" x ", " × ") : "";
      String aVolume = aParts.length > 1 ? valueAfterColon(aParts[1]) : "";
      String aWeight = aParts.length > 2 ? valueAfterColon(aParts[2]) : "";
      return "外廓尺寸：" + aSize + "\n体积：" + aVolume + "\n重量：" + aWeight;
    }
    if (aText.startsWith("Model opened:")) {
      // 13 is the length of "Model opened:".
      return "模型已打开：" + aText.substring(13).trim();
    }
    if (aText.startsWith("File '") || aText.equals("Model loaded")) {
      return null;
    }
    if (aText.startsWith("Error: file") || aText.startsWith("Unable to open")) {
      return "模型打开失败";
    }
    if (aText.startsWith("Unsupported CAD model format")) {
      return "不支持的 CAD 模型格式" + suffixAfterColon(aText);
    }
    if (aText.startsWith("Measurement item ")) {
      // 17 is the length of "Measurement item ". For example, "Measurement item 1 of 2 selected"
      // becomes "已选择测量项：1/2".
      return "已选择测量项：" + aText.substring(17).replace(" of ", "/").replace(" selected", "");
    }
    if (aText.startsWith("Point-to-point:")) {
      return "点到点：请选择第 1/2 个点";
    }
    if (aText.startsWith("Point-to-line:")) {
      return "点到线：请选择第 1/2 个测量项";
    }
    if (aText.startsWith("Point-to-face:")) {
      return "点到面：请选择一个顶点和一个面";
    }
    if (aText.equals("Part selection enabled")) {
      return "已恢复零件选择";
    }
    if (aText.equals("Selected parts hidden")) {
      return "已隐藏选中零件";
    }
    if (aText.equals("Select a part before hiding")) {
      return "请先选择要隐藏的零件";
    }
    if (aText.equals("All parts restored")) {
      return "已显示全部零件";
    }
    // Must come before the next check, since "Section " also matches "Section disabled".
    if (aText.startsWith("Section disabled")) {
      return "剖面已关闭";
    }
    if (aText.startsWith("Section enabled") || aText.startsWith("Section ")) {
      // Appends any value after '=' as a suffix.
      return "剖面已更新" + suffixAfterEquals(aText);
    }
    if (aText.equals("Distance calculation failed")) {
      return "距离计算失败";
    }
    if (aText.startsWith("Point-to-point mode requires")) {
      return "点到点测量需要选择两个顶点";
    }
    if (aText.startsWith("Point-to-line mode requires")) {
      return "点到线测量需要一个顶点和一条边";
    }
    if (aText.startsWith("Point-to-face mode requires")) {
      return "点到面测量需要一个顶点和一个面";
    }
    if (aText.startsWith("Open a model before")) {
      return "请先打开模型";
    }
    if (aText.startsWith("Density must")) {
      return "密度必须大于零";
    }
    if (aText.startsWith("The model has no measurable solid volume")) {
      return "模型没有可计算的实体体积";
    }
    if (aText.startsWith("Calculated weight")) {
      return "重量计算结果超出支持范围";
    }
    // Unmatched text is suppressed rather than shown untranslated.
    return null;
  }

  private static String valueAfterColon(String theText) {
    // Uses the first colon; with none, the whole trimmed text is returned.
    int aColon = theText.indexOf(':');
    if (aColon >= 0) {
      theText = theText.substring(aColon + 1);
    }
    return theText.trim();
  }

  private static String suffixAfterColon(String theText) {
    int aColon = theText.indexOf(':');
    return aColon < 0 ? "" : "：" + theText.substring(aColon + 1).trim();
  }

  private static String suffixAfterEquals(String theText) {
    int aEquals = theText.indexOf('=');
    return aEquals < 0 ? "" : "：" + theText.substring(aEquals + 1).trim();
  }
}
