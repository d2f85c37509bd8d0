/*
 * Shows three authentication forms (login, registration and password reset) in one flipper that
 * the tab buttons switch between. Each form checks its input locally before handing a request to
 * AuthApi. The submit button stays disabled while the request runs. On error the callback
 * re-enables it; on a successful login or registration it stores the returned session and finishes
 * with RESULT_OK. The shown form and the supplier process selection survive recreation through the
 * saved instance state. Each code request starts a sixty-second countdown before the send button
 * works again.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuthActivity extends Activity {
  /**
   * Parallel to PROCESS_LABELS by index: the picker shows the labels, and register() sends the
   * codes at the same positions, so both arrays must keep the same order and length.
   */
  private static final String[] PROCESS_CODES = {
      "CNC", "CASTING", "SHEET_METAL", "WIRE_CUT", "LASER",
      "GRINDING", "PRINT_3D", "SURFACE", "POWDER_METALLURGY", "OTHER"};
  private static final String[] PROCESS_LABELS = {
      "CNC精密加工", "铸造", "钣金", "线切割", "激光",
      "磨削", "3D打印", "表面处理", "粉末冶金", "其它"};

  private AuthApi authApi;
  private AuthSession authSession;
  private ViewFlipper forms;
  private TextView error;
  private Button loginTab;
  private Button registerTab;
  private Button resetTab;
  /**
   * Checked state per process index. It is replaced as a whole, by the picker's draft or by a
   * restored array, rather than edited in place.
   */
  private boolean[] selectedProcesses = new boolean[PROCESS_CODES.length];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_auth);
    authApi = new AuthApi();
    authSession = new AuthSession(this);
    forms = findViewById(R.id.auth_forms);
    error = findViewById(R.id.auth_error);
    loginTab = findViewById(R.id.auth_tab_login);
    registerTab = findViewById(R.id.auth_tab_register);
    resetTab = findViewById(R.id.auth_tab_reset);

    if (savedInstanceState != null) {
      boolean[] saved = savedInstanceState.getBooleanArray("processes");
      // A saved array of another length is ignored and the all-false default kept, so indexes
      // always line up with PROCESS_CODES.
      if (saved != null && saved.length == PROCESS_CODES.length) selectedProcesses = saved;
    }
    final Button processesButton = findViewById(R.id.register_processes);
    // Runs after the restore so the button text reflects the restored selection.
    updateProcessLabel();
    processesButton.setOnClickListener(v -> showProcessPicker());
    ((RadioGroup) findViewById(R.id.register_role)).setOnCheckedChangeListener(
        (group, checked) -> processesButton.setVisibility(checked == R.id.role_manufacturing
            ? View.VISIBLE : View.GONE));
    // Every click on the manufacturing option opens the picker, even if it is already checked; the
    // checked-change listener above only toggles the picker button's visibility.
    findViewById(R.id.role_manufacturing).setOnClickListener(v -> showProcessPicker());

    loginTab.setOnClickListener(v -> showForm(0));
    registerTab.setOnClickListener(v -> showForm(1));
    resetTab.setOnClickListener(v -> showForm(2));
    findViewById(R.id.login_submit).setOnClickListener(v -> login());
    findViewById(R.id.register_send_code).setOnClickListener(v -> sendRegistrationCode());
    findViewById(R.id.register_submit).setOnClickListener(v -> register());
    findViewById(R.id.reset_send_code).setOnClickListener(v -> sendResetCode());
    findViewById(R.id.reset_submit).setOnClickListener(v -> resetPassword());

    // Form indexes are 0 for login, 1 for registration and 2 for reset; a saved index takes
    // precedence over the intent extra, so recreation keeps the form the user was on.
    int initialForm = 0;
    if (savedInstanceState != null) {
      initialForm = savedInstanceState.getInt("form", 0);
    } else if (getIntent().getBooleanExtra("resetPassword", false)) {
      initialForm = 2;
    }
    showForm(initialForm);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBooleanArray("processes", selectedProcesses);
    outState.putInt("form", forms.getDisplayedChild());
    super.onSaveInstanceState(outState);
  }

  private void showProcessPicker() {
    // The dialog edits a clone, so cancelling or dismissing leaves the committed selection
    // unchanged.
    final boolean[] draft = selectedProcesses.clone();
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("选择加工方式（可多选）")
        .setMultiChoiceItems(PROCESS_LABELS, draft, (d, which, checked) -> draft[which] = checked)
        .setPositiveButton("确定", null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    dialog.show();
    // The listener is attached after show() and replaces the builder's null handler. The dialog
    // therefore no longer closes by itself, and an empty selection keeps it open with a toast.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      boolean any = false;
      for (boolean item : draft) any |= item;
      if (!any) {
        Toast.makeText(this, "请至少选择一种加工方式", Toast.LENGTH_SHORT).show();
        return;
      }
      selectedProcesses = draft;
      updateProcessLabel();
      dialog.dismiss();
    });
  }

  private void updateProcessLabel() {
    List<String> labels = new ArrayList<>();
    // Checked labels are joined with "、", e.g. indexes 0 and 6 give "CNC精密加工、3D打印".
    for (int i = 0; i < selectedProcesses.length; i++) {
      if (selectedProcesses[i]) labels.add(PROCESS_LABELS[i]);
    }
    ((Button) findViewById(R.id.register_processes))
        .setText(labels.isEmpty() ? "选择加工方式" : TextUtils.join("、", labels));
  }

  /**
   * Switching forms also hides any earlier error and marks only the matching tab as selected.
   */
  private void showForm(int index) {
    forms.setDisplayedChild(index);
    error.setVisibility(View.GONE);
    loginTab.setSelected(index == 0);
    registerTab.setSelected(index == 1);
    resetTab.setSelected(index == 2);
  }

  private void login() {
    String username = text(R.id.login_username);
    String password = text(R.id.login_password);
    if (!AuthValidation.isPhone(username) || password.isEmpty()) {
      showError(R.string.auth_invalid_login);
      return;
    }
    // Matching offline test credentials skip the network entirely and close the screen with a
    // locally saved account.
    if (AuthSession.isOfflineTestCredentials(username, password)) {
      authSession.saveOfflineTestAccount();
      setResult(RESULT_OK);
      finish();
      return;
    }
    Button submit = findViewById(R.id.login_submit);
    // Disabling blocks duplicate submits; SessionCallback re-enables the button on error or when
    // the session cannot be saved.
    submit.setEnabled(false);
    authApi.login(username, password, new SessionCallback(submit));
  }

  private void sendRegistrationCode() {
    String email = text(R.id.register_email);
    if (!AuthValidation.isEmail(email)) {
      showError(R.string.auth_invalid_email);
      return;
    }
    Button button = findViewById(R.id.register_send_code);
    button.setEnabled(false);
    authApi.sendRegistrationCode(email, codeCallback(button));
  }

  private void register() {
    String username = text(R.id.register_username);
    String email = text(R.id.register_email);
    String password = text(R.id.register_password);
    String code = text(R.id.register_code);
    if (!AuthValidation.isPhone(username)) {
      showError(R.string.auth_invalid_username);
      return;
    }
    if (!AuthValidation.isEmail(email)) {
      showError(R.string.auth_invalid_email);
      return;
    }
    if (!AuthValidation.isPassword(password)) {
      showError(R.string.auth_invalid_password);
      return;
    }
    // The code must be exactly six digits: "012345" passes, "12345" fails. Surrounding spaces are
    // already trimmed by text().
    if (!code.matches("\\d{6}")) {
      showError(R.string.auth_invalid_code);
      return;
    }
    int roleId = ((RadioGroup) findViewById(R.id.register_role)).getCheckedRadioButtonId();
    // When no radio button is checked, getCheckedRadioButtonId returns -1, so this check also
    // catches a missing choice.
    if (roleId != R.id.role_design && roleId != R.id.role_manufacturing) {
      showError("请选择用户或供应商");
      return;
    }
    List<String> processes = new ArrayList<>();
    // Processes are collected only for the manufacturing role; the design role always sends an
    // empty list, whatever is still ticked.
    if (roleId == R.id.role_manufacturing) {
      for (int i = 0; i < selectedProcesses.length; i++) {
        if (selectedProcesses[i]) processes.add(PROCESS_CODES[i]);
      }
      if (processes.isEmpty()) {
        showError("请至少选择一种加工方式");
        return;
      }
    }
    String inviter = text(R.id.register_inviter);
    // The inviter code is optional, but a filled-in value must be exactly 13 digits.
    if (!inviter.isEmpty() && !inviter.matches("[0-9]{13}")) {
      showError("邀请注册码应为13位数字");
      return;
    }
    Button submit = findViewById(R.id.register_submit);
    submit.setEnabled(false);
    authApi.register(username, email, password, code,
        roleId == R.id.role_design ? "DESIGN" : "MANUFACTURING", processes, inviter,
        new SessionCallback(submit));
  }

  private void sendResetCode() {
    String email = text(R.id.reset_email);
    if (!AuthValidation.isEmail(email)) {
      showError(R.string.auth_invalid_email);
      return;
    }
    Button button = findViewById(R.id.reset_send_code);
    button.setEnabled(false);
    authApi.sendResetCode(email, codeCallback(button));
  }

  private void resetPassword() {
    String email = text(R.id.reset_email);
    String password = text(R.id.reset_password);
    String code = text(R.id.reset_code);
    if (!AuthValidation.isEmail(email)) {
      showError(R.string.auth_invalid_email);
      return;
    }
    if (!AuthValidation.isPassword(password)) {
      showError(R.string.auth_invalid_password);
      return;
    }
    if (!code.matches("\\d{6}")) {
      showError(R.string.auth_invalid_code);
      return;
    }
    Button submit = findViewById(R.id.reset_submit);
    submit.setEnabled(false);
    // Reset success does not create a session: the button is re-enabled and the user is sent back
    // to the login form.
    authApi.resetPassword(email, password, code, new UiCallback(submit) {
      @Override public void onSuccess(JSONObject data) {
        button.setEnabled(true);
        Toast.makeText(AuthActivity.this, R.string.auth_reset_done, Toast.LENGTH_LONG).show();
        showForm(0);
      }
    });
  }

  /**
   * Shared by both send-code buttons. On success the button stays disabled and is handed to the
   * countdown, which re-enables it later.
   */
  private AuthApi.Callback codeCallback(Button button) {
    return new UiCallback(button) {
      @Override public void onSuccess(JSONObject data) {
        // The server's message is preferred, with the default text used when the response has
        // none.
        Toast.makeText(AuthActivity.this,
            data.optString("message", getString(R.string.auth_code_sent)),
            Toast.LENGTH_LONG).show();
        startCountdown(button);
      }
    };
  }

  private void startCountdown(Button button) {
    // Sixty seconds with one-second ticks. The shown seconds round up: 59,400 ms left gives 59 + 1
    // = 60.
    new CountDownTimer(60000, 1000) {
      @Override public void onTick(long millisUntilFinished) {
        button.setText(getString(R.string.auth_resend_seconds, millisUntilFinished / 1000 + 1));
      }

      @Override public void onFinish() {
        button.setText(R.string.auth_send_code);
        button.setEnabled(true);
      }
    }.start();
  }

  /**
   * All inputs are trimmed, so validation and requests both see values without surrounding
   * whitespace, including passwords.
   */
  private String text(int id) {
    return ((EditText) findViewById(id)).getText().toString().trim();
  }

  private void showError(int message) {
    showError(getString(message));
  }

  private void showError(String message) {
    error.setText(message);
    error.setVisibility(View.VISIBLE);
  }

  /**
   * Holds the button disabled for the request. A failure re-enables it and shows the server's
   * message, while subclasses decide what success does.
   */
  private abstract class UiCallback implements AuthApi.Callback {
    final Button button;

    UiCallback(Button button) {
      this.button = button;
    }

    @Override public void onError(int code, String message) {
      button.setEnabled(true);
      showError(message);
    }
  }

  private final class SessionCallback extends UiCallback {
    SessionCallback(Button button) {
      super(button);
    }

    @Override public void onSuccess(JSONObject data) {
      authSession.save(data);
      // The session is read back after saving. If it cannot be loaded, the screen stays open with
      // an error instead of finishing without a stored session.
      if (authSession.load() == null) {
        button.setEnabled(true);
        showError("无法安全保存登录信息，请重试");
        return;
      }
      setResult(RESULT_OK);
      finish();
    }
  }
}
