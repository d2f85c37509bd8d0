/*
 * Runs the 3D viewer screen. A GLSurfaceView drives an OcctJniRenderer, and every viewer command
 * from touches, buttons, the part tree and the panels is queued onto the GL thread through gl(). A
 * model can come from an intent, the system picker or the recent list. openUri copies any source
 * not already stored under files/models on the single IO thread, records the last source and copy
 * pair in preferences, and then openFile hands the local path to the renderer and fills the part
 * tree. When a read fails, readFailed tries an earlier copy, then the shared storage path, then a
 * folder grant. The section, measure, mass and properties tools first check unlocked() against the
 * stored session.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The 3D viewer: the main screen with the model, its tools and panels. */
public class OcctJniActivity extends Activity {
  /**
   * Set only when the static block loads the library. openFile's second callback reads it to
   * decide whether to show the read-failure status.
   */
  static boolean areNativeLoaded;

  static {
    // A load failure is logged instead of thrown, so the class still loads and areNativeLoaded
    // stays false.
    try {
      System.loadLibrary("occt_viewer");
      areNativeLoaded = true;
    } catch (UnsatisfiedLinkError error) {
      Log.e("occtJniViewer", "Native viewer library unavailable", error);
    }
  }

  /**
   * These request codes are matched in onActivityResult: a picked model, a chosen save folder, and
   * a granted folder that holds a denied model.
   */
  private static final int OPEN_MODEL = 10;
  private static final int SAVE_MODEL = 11;
  private static final int FOLDER_ACCESS = 12;
  /**
   * This preferences file holds the last copied "source" URI and its "copy" file URI. openUri
   * writes the pair after each successful copy, and readFailed reads it back.
   */
  private static final String SOURCES = "viewer_sources";
  /**
   * A single static background thread, so copies and saves run one at a time in the order they
   * were submitted.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  private GLSurfaceView myView;
  private OcctJniRenderer myRenderer;
  private PartTreeAdapter myTree;
  private PangleAds.Banner myBanner;
  private AuthSession mySessions;
  private AuthApi myApi;
  private File myModel;
  /**
   * Holds a URI whose read was refused until the folder grant comes back through onActivityResult.
   * openFromGrantedFolder takes it and clears it.
   */
  private Uri myDeniedUri;
  /**
   * -1 means no part is selected. It is reset on each open, set by the tree callback, and checked
   * by showProperties.
   */
  private int mySelectedNode = -1;
  /**
   * 0, 1 or 2, as the X, Y and Z section buttons pass it.
   */
  private int mySectionAxis;
  /**
   * Mirrors whether the renderer's section is on, because toggleSection flips that state rather
   * than setting it.
   */
  private boolean mySectionOn;
  /**
   * 0 means off; 1 to 3 are the modes the measure buttons pass. myMeasurePicks counts the taps
   * made since the mode was last set.
   */
  private int myMeasureMode;
  private int myMeasurePicks;
  /**
   * Where the first finger went down; on release it is compared with the lift point to tell a tap
   * from a drag.
   */
  private float myDownX, myDownY;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    mySessions = new AuthSession(this);
    myApi = new AuthApi();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    myView = findViewById(R.id.custom_view);
    // The GLES 2 context version must be set before setRenderer.
    myView.setEGLContextClientVersion(2);
    // The width-to-height ratio. Math.max(1, …) keeps a zero height from dividing by zero; for
    // example, 1080 × 2400 gives 0.45.
    myRenderer = new OcctJniRenderer(myView, metrics.widthPixels / (float) Math.max(1, metrics.heightPixels));
    myView.setRenderer(myRenderer);
    myView.setOnTouchListener(this::onViewerTouch);

    myTree = new PartTreeAdapter(this, new PartTreeAdapter.Listener() {
      @Override public void onVisibilityChanged(int partId, boolean visible) {
        gl(() -> myRenderer.setNodeVisible(partId, visible));
      }
      @Override public void onNodeSelected(int partId) {
        // Remembers the part so showProperties can report on it, then highlights it in the tree
        // and focuses it in the viewer.
        mySelectedNode = partId;
        myTree.selectNode(partId);
        gl(() -> myRenderer.focusNode(partId));
      }
    });
    ((ListView) findViewById(R.id.part_tree)).setAdapter(myTree);

    click(R.id.open, this::chooseModel);
    // Saving needs an open model. The chosen folder comes back with SAVE_MODEL in
    // onActivityResult.
    click(R.id.save_model, () -> { if (requireModel()) DocumentSaveHelper.pickDirectory(this, SAVE_MODEL); });
    click(R.id.share_model, this::shareModel);
    click(R.id.parts, () -> toggle(R.id.tree_panel));
    click(R.id.tree_expand, myTree::expandAll);
    click(R.id.tree_collapse, myTree::collapseAll);
    click(R.id.tree_close, () -> findViewById(R.id.tree_panel).setVisibility(View.GONE));
    click(R.id.section, () -> { if (unlocked()) toggle(R.id.section_panel); });
    click(R.id.section_x, () -> sectionAxis(0));
    click(R.id.section_y, () -> sectionAxis(1));
    click(R.id.section_z, () -> sectionAxis(2));
    // Reset puts the plane at the middle of the current axis range.
    click(R.id.section_reset, () -> setSection(0.5));
    // The toggle is sent only while the section is on, so turning it off never switches it back
    // on.
    click(R.id.section_off, () -> {
      if (mySectionOn) gl(myRenderer::toggleSection);
      mySectionOn = false;
      findViewById(R.id.section_panel).setVisibility(View.GONE);
    });
    ((SeekBar) findViewById(R.id.section_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags move the plane. setSection's own setProgress also calls this with
        // fromUser false, and skipping that call avoids a loop. For example, progress 25 of a max
        // of 100 gives 0.25.
        if (fromUser) setSection(progress / (double) bar.getMax());
      }
      @Override public void onStartTrackingTouch(SeekBar bar) {}
      @Override public void onStopTrackingTouch(SeekBar bar) {}
    });
    click(R.id.measure, () -> { if (unlocked()) toggle(R.id.measure_panel); });
    click(R.id.measure_point_point, () -> measureMode(1));
    click(R.id.measure_point_line, () -> measureMode(2));
    click(R.id.measure_point_face, () -> measureMode(3));
    click(R.id.measure_off, () -> { measureMode(0); findViewById(R.id.measure_panel).setVisibility(View.GONE); });
    click(R.id.mass, this::askDensity);
    click(R.id.fit, () -> gl(myRenderer::fitAll));
    click(R.id.view, () -> toggle(R.id.view_group));
    // Front and back map to −Y and +Y, left and right to −X and +X, and top and bottom to +Z and
    // −Z.
    click(R.id.proj_front, () -> projection(OcctJniRenderer.TypeOfOrientation.Yneg));
    click(R.id.proj_back, () -> projection(OcctJniRenderer.TypeOfOrientation.Ypos));
    click(R.id.proj_left, () -> projection(OcctJniRenderer.TypeOfOrientation.Xneg));
    click(R.id.proj_right, () -> projection(OcctJniRenderer.TypeOfOrientation.Xpos));
    click(R.id.proj_top, () -> projection(OcctJniRenderer.TypeOfOrientation.Zpos));
    click(R.id.proj_bottom, () -> projection(OcctJniRenderer.TypeOfOrientation.Zneg));
    click(R.id.hide, () -> toggle(R.id.visibility_panel));
    click(R.id.hide_selected_action, () -> gl(myRenderer::hideSelected));
    // Shows every part in the renderer and in the tree, so the checkboxes match the view again.
    click(R.id.restore, () -> { gl(myRenderer::restoreAll); myTree.showAll(); });
    click(R.id.properties, this::showProperties);
    click(R.id.properties_close, () -> findViewById(R.id.properties_panel).setVisibility(View.GONE));
    click(R.id.account_button, () -> startActivity(new Intent(this, AccountActivity.class)));
    click(R.id.quotation, this::openQuotation);

    myBanner = PangleAds.showBanner(this, findViewById(R.id.banner_container));
    openIntent(getIntent());
    // The guide appears while the "shown" flag is false, or when the intent asks for it. It is
    // posted so that it runs after the first layout pass.
    if (!getSharedPreferences("viewer_guide", Context.MODE_PRIVATE).getBoolean("shown", false)
        || getIntent().getBooleanExtra("showGuide", false)) {
      findViewById(R.id.open).post(() -> ViewerGuide.show(this));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls, such as the guide check, see this intent instead of
    // the launch one.
    setIntent(intent);
    openIntent(intent);
    if (intent.getBooleanExtra("showGuide", false)) ViewerGuide.show(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The GL surface has to be resumed and paused along with the activity, so its thread stops
    // while the screen is hidden.
    myView.onResume();
    // Log status goes to the screen only while the activity is resumed; onPause detaches it.
    OcctJniLogger.setStatusView(findViewById(R.id.status_view));
    myBanner.resume();
    // Refreshes the profile so an unlock shows without a restart; failures keep the stored state.
    myApi.refreshProfile(mySessions, new AuthApi.Callback() {
      @Override public void onSuccess(JSONObject response) {}
      @Override public void onError(int statusCode, String message) {}
    });
  }

  @Override
  protected void onPause() {
    myBanner.pause();
    OcctJniLogger.setStatusView(null);
    myView.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    myBanner.destroy();
    // The GL thread is paused since onPause and has run every queued command, so this is safe here.
    myRenderer.destroy();
    super.onDestroy();
  }

  /**
   * Wraps the listener so each button can be bound to a plain Runnable or a method reference.
   */
  private void click(int id, Runnable action) {
    findViewById(id).setOnClickListener(v -> action.run());
  }

  private void toggle(int id) {
    View panel = findViewById(id);
    panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  /** Runs a viewer command on the GL thread. */
  private void gl(Runnable command) {
    // queueEvent runs commands on the GL thread in the order they were queued. A sequence like
    // remove-point then select therefore reaches the renderer in that order.
    myView.queueEvent(command);
  }

  private void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  private boolean requireModel() {
    // Shows the default-model message and returns false when no model has been opened yet.
    if (myModel == null) toast(getString(R.string.model_default));
    return myModel != null;
  }

  /** The four inspection tools stay locked until a friend registers with the user's code. */
  private boolean unlocked() {
    // Reads the stored session on every call, so an unlock that the onResume refresh stored takes
    // effect immediately.
    AuthSession.Session session = mySessions.load();
    if (session != null && session.featuresUnlocked) return true;
    toast("测距、剖面、称重、信息汇总需邀请好友注册后解锁");
    // When locked, the user sees a toast and is sent to the account screen with the "referrals"
    // extra.
    startActivity(new Intent(this, AccountActivity.class).putExtra("referrals", true));
    return false;
  }

  // ---- touch ----

  private boolean onViewerTouch(View view, MotionEvent event) {
    // For POINTER_DOWN and POINTER_UP, the action index names the finger that changed, and its id
    // stays stable across events.
    int index = event.getActionIndex();
    int id = event.getPointerId(index);
    switch (event.getActionMasked()) {
      // The first finger also records the down position, then falls through to be registered like
      // any other pointer.
      case MotionEvent.ACTION_DOWN:
        myDownX = event.getX();
        myDownY = event.getY();
        // fall through
      case MotionEvent.ACTION_POINTER_DOWN: {
        // Coordinates are copied into locals because the event may be reused after dispatch, long
        // before the GL thread runs the command.
        float x = event.getX(index), y = event.getY(index);
        gl(() -> myRenderer.onAddTouchPoint(id, x, y));
        return true;
      }
      case MotionEvent.ACTION_MOVE:
        // One MOVE event carries every active pointer, so each one's position is forwarded.
        for (int i = 0; i < event.getPointerCount(); i++) {
          int pointer = event.getPointerId(i);
          float x = event.getX(i), y = event.getY(i);
          gl(() -> myRenderer.onUpdateTouchPoint(pointer, x, y));
        }
        return true;
      case MotionEvent.ACTION_UP: {
        gl(() -> myRenderer.onRemoveTouchPoint(id));
        float x = event.getX(), y = event.getY();
        // A touch that barely moved is a tap: it selects a part, or picks a measurement item.
        if (Math.hypot(x - myDownX, y - myDownY) < 16) select(x, y);
        // The listener consumes the touch, so performClick is called to keep click and
        // accessibility handling working.
        view.performClick();
        return true;
      }
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        gl(() -> myRenderer.onRemoveTouchPoint(id));
        return true;
      default:
        return false;
    }
  }

  private void select(float x, float y) {
    gl(() -> myRenderer.onSelectInViewer(x, y));
    // In a measurement mode, every second tap since the mode was set measures the last two picks.
    // Taps 1 and 2 measure after tap 2, taps 3 and 4 after tap 4.
    if (myMeasureMode != 0 && ++myMeasurePicks % 2 == 0) gl(myRenderer::measureSelected);
  }

  // ---- open ----

  private File modelRoot() {
    return new File(getFilesDir(), "models");
  }

  /**
   * Item 0 is the picker and item i is recent file i − 1, which is why the click handler subtracts
   * one.
   */
  private void chooseModel() {
    List<File> recent = recentModels();
    List<String> items = new ArrayList<>();
    items.add(getString(R.string.choose_model_file));
    for (File file : recent) items.add(getString(R.string.recent_models) + " · " + file.getName());
    new AlertDialog.Builder(this).setTitle(R.string.open_model)
        .setItems(items.toArray(new String[0]), (dialog, which) -> {
          if (which == 0) pickModelFile();
          else openUri(Uri.fromFile(recent.get(which - 1)));
        })
        .setNegativeButton(android.R.string.cancel, null).show();
  }

  /** The local copies that ModelFileInput.save keeps, newest first. */
  private List<File> recentModels() {
    // Scans only one level of subfolders under files/models, keeps supported names, sorts them
    // newest first by modification time and returns at most 10.
    List<File> files = new ArrayList<>();
    File[] folders = modelRoot().listFiles();
    if (folders != null) for (File folder : folders) {
      File[] models = folder.listFiles();
      if (models != null) for (File model : models)
        if (model.isFile() && ModelFileInput.isSupportedModel(model.getName())) files.add(model);
    }
    files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    return files.subList(0, Math.min(10, files.size()));
  }

  private void pickModelFile() {
    // Any type is offered in the picker; openUri filters by display name afterwards.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      // The mark is set before leaving for the picker. It is cleared again in onActivityResult, or
      // right here if the launch fails.
      WatcherApplication.skipExternalReturn(this);
      startActivityForResult(intent, OPEN_MODEL);
    } catch (ActivityNotFoundException | SecurityException e) {
      WatcherApplication.clearExternalReturn(this);
      toast(getString(R.string.model_picker_unavailable));
    }
  }

  private void openIntent(Intent intent) {
    Uri uri = ModelFileInput.uriFromIntent(intent);
    if (uri != null) openUri(uri);
  }

  private void openUri(Uri uri) {
    // Support is decided by the display name, so an unsupported file is stopped before any copy is
    // made.
    String name = ModelFileInput.displayName(getContentResolver(), uri);
    if (!ModelFileInput.isSupportedModel(name)) {
      status(getString(R.string.unsupported_model));
      return;
    }
    // Copies already under files/models, the recent ones and startup's WeChat copy, open as they are.
    if ("file".equals(uri.getScheme())) {
      try {
        // requireStoredFile throws when the path is not a stored copy, and the catch lets such
        // files fall through to the copy path.
        openFile(ModelFileAccess.requireStoredFile(modelRoot(), new File(uri.getPath())));
        return;
      } catch (Exception notStored) {
        // Read and copied like any other source below.
      }
    }
    // The progress bar is hidden again by openFile on success or by readFailed on error.
    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    // Reading, saving and recording run on the IO thread. The results go back to the UI thread
    // through runOnUiThread.
    IO.execute(() -> {
      try (InputStream input = ModelFileAccess.readableStream(getContentResolver().openInputStream(uri))) {
        // The saved copy and its source URI are then stored as the last source and copy pair that
        // readFailed can reuse.
        File saved = ModelFileInput.save(modelRoot(), uri.toString(), name, input);
        getSharedPreferences(SOURCES, MODE_PRIVATE).edit().putString("source", uri.toString())
            .putString("copy", Uri.fromFile(saved).toString()).apply();
        runOnUiThread(() -> openFile(saved));
      } catch (Exception failure) {
        runOnUiThread(() -> readFailed(uri, failure));
      }
    });
  }

  /**
   * Fallbacks run in order: a copy recorded earlier for this source, the same document as a
   * shared-storage file, a folder grant when permission is the cause, and finally a status
   * message.
   */
  private void readFailed(Uri uri, Exception failure) {
    findViewById(R.id.progress_bar).setVisibility(View.GONE);
    String source = uri.toString();
    File copy = ModelFileAccess.importedCopyForDeniedSource(modelRoot(),
        getSharedPreferences(SOURCES, MODE_PRIVATE).getString("source", null), source,
        getSharedPreferences(SOURCES, MODE_PRIVATE).getString("copy", null), failure);
    if (copy != null) {
      openFile(copy);
      return;
    }
    // A content URI with an external document id is retried as a plain file URI. It goes through
    // openUri again and, if that fails, is attached to the original failure as a suppressed
    // exception.
    if ("content".equals(uri.getScheme()) && ModelFileAccess.externalDocumentId(source) != null) {
      try {
        File shared = ModelFileAccess.sharedFile(Environment.getExternalStorageDirectory(), source);
        openUri(Uri.fromFile(shared));
        return;
      } catch (Exception unavailable) {
        failure.addSuppressed(unavailable);
      }
    }
    OcctJniLogger.recordFileReadFailure("Viewer read/copy: " + source, failure);
    // The URI is kept for the folder grant that comes back with FOLDER_ACCESS.
    if (ModelFileAccess.needsReadPermission(source, failure)) {
      myDeniedUri = uri;
      new AlertDialog.Builder(this).setTitle(R.string.file_read_access_title)
          .setMessage(R.string.file_read_access_message)
          .setPositiveButton(R.string.permission_continue, (d, w) -> {
            try {
              WatcherApplication.skipExternalReturn(this);
              startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), FOLDER_ACCESS);
            } catch (ActivityNotFoundException e) {
              toast(getString(R.string.model_picker_unavailable));
            }
          })
          .setNegativeButton(android.R.string.cancel, null).show();
      return;
    }
    status(getString(ModelFileAccess.isHarmonyWechatAttachment(source)
        ? R.string.wechat_model_import_required : R.string.model_read_failed));
  }

  /** Opens the denied model through the folder the user granted, when the folder holds it. */
  private void openFromGrantedFolder(Uri tree) {
    // The denied URI is used once and cleared, so a later grant cannot reopen a stale request.
    Uri denied = myDeniedUri;
    myDeniedUri = null;
    String document = denied == null ? null : ModelFileAccess.externalDocumentId(denied.toString());
    // The granted tree must contain the denied document; otherwise only a status message is shown.
    if (document == null || !ModelFileAccess.isDocumentInTree(DocumentsContract.getTreeDocumentId(tree), document)) {
      status(getString(R.string.model_folder_unavailable));
      return;
    }
    try {
      getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException notPersistable) {
      // The grant still lasts for this session.
    }
    // Builds the document URI under the granted tree, so the read uses the tree's grant.
    openUri(DocumentsContract.buildDocumentUriUsingTree(tree, document));
  }

  private void openFile(File file) {
    findViewById(R.id.progress_bar).setVisibility(View.GONE);
    // The selection is cleared before loading, since old part ids do not apply to the new model.
    mySelectedNode = -1;
    // The first callback records the model, clears the section flag and rebuilds the title and
    // tree. The second shows a read failure only when the native library is missing.
    myRenderer.open(file.getAbsolutePath(), () -> {
      myModel = file;
      mySectionOn = false;
      ((TextView) findViewById(R.id.model_title)).setText(file.getName());
      myTree.setTree(myRenderer.partTree());
    }, () -> {
      if (!areNativeLoaded) status(getString(R.string.model_read_failed));
    });
  }

  private void status(String text) {
    TextView status = findViewById(R.id.status_view);
    status.setText(text);
    status.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cleared for every result, including cancelled ones, matching the mark set before each
    // external launch.
    WatcherApplication.clearExternalReturn(this);
    if (resultCode != RESULT_OK || data == null) return;
    if (requestCode == OPEN_MODEL && data.getData() != null) openUri(data.getData());
    else if (requestCode == FOLDER_ACCESS && data.getData() != null) openFromGrantedFolder(data.getData());
    else if (requestCode == SAVE_MODEL && myModel != null) {
      // Capturing the model means a model opened later does not change which file this save
      // copies.
      File model = myModel;
      DocumentSaveHelper.save(this, data, "application/octet-stream", model.getName(), (uri, result) ->
          IO.execute(() -> {
            try (InputStream input = new FileInputStream(model);
                 OutputStream output = getContentResolver().openOutputStream(uri)) {
              // openOutputStream may return null, and that is reported as a save failure like any
              // exception.
              if (output == null) throw new java.io.IOException("No output");
              ModelFileAccess.copyModel(input, output);
              result.success();
            } catch (Exception failure) {
              result.failure("保存失败，请检查文件权限和剩余空间");
            }
          }));
    }
  }

  // ---- tools ----

  private void shareModel() {
    if (!requireModel()) return;
    ShareActions.choose(this, ShareActions.fileIntent(ModelShareProvider.uriFor(this, myModel),
        "application/octet-stream", myModel.getName()), "分享模型");
  }

  private void sectionAxis(int axis) {
    mySectionAxis = axis;
    // sectionBounds returns "min\tmax\tcurrent", which is normalized to a fraction. Min −10, max
    // 30 and current 10 give 0.5; equal bounds fall back to 0.5.
    String[] bounds = myRenderer.sectionBounds(axis).split("\t");
    double min = Double.parseDouble(bounds[0]), max = Double.parseDouble(bounds[1]);
    double current = Double.parseDouble(bounds[2]);
    setSection(max > min ? (current - min) / (max - min) : 0.5);
  }

  private void setSection(double fraction) {
    SeekBar seek = findViewById(R.id.section_seek);
    // Progress is round(fraction × max); for example, 0.5 with a max of 100 gives 50.
    seek.setProgress((int) Math.round(fraction * seek.getMax()));
    mySectionOn = true;
    // The axis is copied so the queued command uses the value at the time it was queued.
    int axis = mySectionAxis;
    gl(() -> myRenderer.setSection(axis, fraction));
  }

  private void measureMode(int mode) {
    myMeasureMode = mode;
    // Restarting the pick count makes the next two taps a fresh pair.
    myMeasurePicks = 0;
    gl(() -> myRenderer.setMeasureMode(mode));
  }

  private void projection(OcctJniRenderer.TypeOfOrientation orientation) {
    gl(() -> myRenderer.setProj(orientation));
  }

  private void askDensity() {
    if (!unlocked()) return;
    EditText density = new EditText(this);
    density.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    density.setHint(R.string.density_label);
    new AlertDialog.Builder(this).setTitle(R.string.density_title).setView(density)
        .setPositiveButton(R.string.mass_tool, (d, w) -> {
          double value;
          try {
            // Empty or non-numeric text shows the invalid-density toast, and no mass command is
            // queued.
            value = Double.parseDouble(density.getText().toString().trim());
          } catch (NumberFormatException bad) {
            toast(getString(R.string.invalid_density));
            return;
          }
          gl(() -> myRenderer.reportMass(value));
        })
        .setNegativeButton(android.R.string.cancel, null).show();
  }

  private void showProperties() {
    if (!unlocked()) return;
    if (mySelectedNode < 0) {
      toast(getString(R.string.no_selection));
      return;
    }
    JSONObject values = new JSONObject();
    // Each line is "key\tvalue", split at the first tab only. Lines without a tab are skipped, and
    // a repeated key keeps its last value.
    for (String line : myRenderer.nodeProperties(mySelectedNode).split("\n")) {
      String[] field = line.split("\t", 2);
      if (field.length == 2) try { values.put(field[0], field[1]); } catch (Exception ignored) { }
    }
    property(R.id.property_name, null, values.optString("name"));
    property(R.id.property_type, R.string.node_type, getString(
        "assembly".equals(values.optString("type")) ? R.string.assembly_type : R.string.part_type));
    property(R.id.property_path, R.string.path_instances, values.optString("path"));
    property(R.id.property_dimensions, R.string.dimensions_label, values.optString("dimensions"));
    property(R.id.property_area, R.string.area_label, values.optString("area"));
    property(R.id.property_volume, R.string.volume_label, values.optString("volume"));
    property(R.id.property_centroid, R.string.centroid_label, values.optString("centroid"));
    EditText density = findViewById(R.id.property_density);
    // Multiplies the volume in mm³ by the density and divides by 1000. For example, 2000 mm³ at
    // 7.85 gives 15.70 g. Non-numeric input and results that are not positive or are infinite show
    // as unavailable.
    Runnable weight = () -> {
      String text = getString(R.string.property_unavailable);
      try {
        double volume = Double.parseDouble(values.optString("volume").replace(" mm3", ""));
        double grams = volume * Double.parseDouble(density.getText().toString().trim()) / 1000.0;
        if (grams > 0 && Double.isFinite(grams)) text = String.format(Locale.ROOT, "%.2f g", grams);
      } catch (NumberFormatException unavailable) {
        // Shown as unavailable until a valid density is entered.
      }
      property(R.id.property_weight, R.string.weight_label, text);
    };
    // Recomputes the weight on an editor action or a focus change. Returning false lets the
    // default editor action proceed.
    density.setOnEditorActionListener((v, action, event) -> { weight.run(); return false; });
    density.setOnFocusChangeListener((v, focused) -> weight.run());
    weight.run();
    findViewById(R.id.properties_panel).setVisibility(View.VISIBLE);
  }

  private void property(int id, Integer label, String value) {
    // A null or empty value shows the unavailable text; a null label shows the value alone.
    if (value == null || value.isEmpty()) value = getString(R.string.property_unavailable);
    ((TextView) findViewById(id)).setText(label == null ? value : getString(label) + "：" + value);
  }

  /** Passes the model's geometry and its print export to the quotation screen. */
  private void openQuotation() {
    if (!requireModel()) return;
    try {
      // The geometry goes to a cache file, and only the returned reference travels in the intent.
      String reference = new QuotePayloadStore(getCacheDir()).write(myRenderer.quotationGeometry());
      Intent intent = new Intent(this, QuotationActivity.class).putExtra("payload", reference)
          .putExtra("model", myModel.getAbsolutePath());
      // The print path is added only when the export reports success, and it points to print.stl
      // in the files directory.
      if (myRenderer.exportPrintStl("print.stl"))
        intent.putExtra("printModel", new File(getFilesDir(), "print.stl").getAbsolutePath());
      startActivity(intent);
    } catch (Exception failure) {
      toast("无法准备报价数据，请重新打开模型");
    }
  }
}
