/*
 * Gates app startup in a fixed order: privacy consent, then copying an incoming model attachment
 * into app storage, then an optional splash ad, then a session check, and finally forwarding the
 * current intent to OcctJniActivity. continueAfterPrivacy drives this order and is re-entered from
 * the consent dialog, the retry button, new intents, the splash callback and the auth result. The
 * flags routing, capturing, captureFailed and splashPending stop each step from running while an
 * earlier one is still busy. inputGeneration is raised whenever input changes, and background copy
 * or network callbacks that carry an older value are dropped.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Pangle splash ad ⇒ validate existing Watcher3D session ⇒ open viewer. */
public class StartupActivity extends Activity {

    /**
     * Request code used to match the AuthActivity result in onActivityResult.
     */
    private static final int AUTH_REQUEST = 100;
    private AuthSession authSession;
    private AuthApi authApi;
    /**
     * Set once AuthActivity is launched or the viewer is being opened, so verifySession and
     * forwardViewerIntent cannot run twice; only onActivityResult clears it.
     */
    private boolean routing;
    /**
     * splashStarted limits the ad to one attempt per activity instance; splashPending stays true
     * until the ad callback runs.
     */
    private boolean splashStarted;
    private boolean splashPending;
    /**
     * While capturing or captureFailed is set, captureIncomingWechatModel returns true, which
     * halts continueAfterPrivacy before the splash or session steps.
     */
    private boolean capturing;
    private boolean captureFailed;
    /**
     * A copy or network callback compares the value it captured with this counter and does nothing
     * if they differ.
     */
    private int inputGeneration;
    private int authenticationGeneration;
    private InputStream incomingStream;
    private Future<?> incomingCopy;
    /**
     * One worker thread, so model copies run one after another off the UI thread; it is shut down
     * in onDestroy.
     */
    private final ExecutorService incomingFiles = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        authSession = new AuthSession(this);
        authApi = new AuthApi();
        // Clearing captureFailed lets the same intent be captured again; after a network error it
        // simply re-runs the flow.
        findViewById(R.id.startup_retry).setOnClickListener(v -> { captureFailed = false; continueAfterPrivacy(); });
        requestAdPrivacyChoice();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Raising the generation and closing the old stream before replacing the intent makes any
        // running copy's result be ignored.
        cancelIncomingFile();
        setIntent(intent);
        // If consent is still pending, the open dialog continues the flow once the user agrees.
        if (AppPrivacy.accepted(this)) continueAfterPrivacy();
    }

    @Override
    protected void onDestroy() {
        cancelIncomingFile();
        incomingFiles.shutdownNow();
        super.onDestroy();
    }

    private void cancelIncomingFile() {
        inputGeneration++;
        capturing = false;
        captureFailed = false;
        final Future<?> copy = incomingCopy;
        incomingCopy = null;
        // cancel(true) interrupts the worker, and closing the stream below also unblocks a read
        // that is in progress.
        if (copy != null) copy.cancel(true);
        if (incomingStream != null) {
            try { incomingStream.close(); } catch (final IOException ignored) {}
            incomingStream = null;
        }
    }

    /** Returns true when startup owns the incoming WeChat model input. */
    private boolean captureIncomingWechatModel() {
        if (capturing || captureFailed) return true;
        final Uri uri = ModelFileInput.uriFromIntent(getIntent());
        // Only URIs that this check accepts are copied locally; any other intent is forwarded to
        // the viewer unchanged.
        if (uri == null || !ModelFileAccess.isHarmonyWechatAttachment(uri.toString())) return false;
        final int generation = ++inputGeneration;
        capturing = true;
        showLoading();
        try {
            final String originalName = ModelFileInput.displayName(
                    getContentResolver(), uri);
            if (!ModelFileInput.isSupportedModel(originalName)) {
                throw new IOException("Unsupported CAD model format");
            }
            // The stream is opened on the UI thread and kept in incomingStream so
            // cancelIncomingFile can close it mid-copy.
            final InputStream openedInput = ModelFileAccess.readableStream(
                    getContentResolver().openInputStream(uri));
            incomingStream = openedInput;
            final File modelDir = new File(getFilesDir(), "models");
            incomingCopy = incomingFiles.submit(() -> {
                final File saved;
                // try-with-resources closes the stream on the worker whether the save succeeds or
                // fails.
                try (InputStream input = openedInput) {
                    saved = ModelFileInput.save(
                            modelDir, uri.toString(), originalName, input);
                } catch (final Exception failure) {
                    runOnUiThread(() -> incomingFileFailed(generation, uri,
                            failure));
                    return;
                }
                runOnUiThread(() -> {
                    // A stale result is dropped, and the saved file is left in the models
                    // directory.
                    if (generation != inputGeneration
                            || isFinishing() || isDestroyed()) return;
                    incomingStream = null;
                    incomingCopy = null;
                    capturing = false;
                    // The intent now points at the local copy, so forwardViewerIntent hands the
                    // viewer a file URI instead of the attachment URI.
                    setIntent(new Intent(Intent.ACTION_VIEW,
                            Uri.fromFile(saved)));
                    continueAfterPrivacy();
                });
            });
        } catch (final Exception failure) {
            // Synchronous failures, such as an unsupported name or a failed open, go through the
            // same handler with the same generation.
            incomingFileFailed(generation, uri, failure);
        }
        return true;
    }

    private void incomingFileFailed(final int generation, final Uri uri,
            final Exception failure) {
        if (generation != inputGeneration || isFinishing() || isDestroyed()) {
            return;
        }
        incomingCopy = null;
        if (incomingStream != null) {
            try {
                incomingStream.close();
            } catch (final IOException closeFailure) {
                // A close failure is attached to the original failure, so the log gets both.
                failure.addSuppressed(closeFailure);
            }
            incomingStream = null;
        }
        capturing = false;
        // Keeps the flow stopped on the retry screen until the retry button clears the flag.
        captureFailed = true;
        OcctJniLogger.recordFileReadFailure("Original receiver read/copy: "
                + uri
                + "\nversion=" + BuildConfig.VERSION_NAME, failure);
        showRetry(getString(R.string.model_read_failed));
    }

    /**
     * A network result is used only if no new input arrived and no capture is running or failed
     * since the request began.
     */
    private boolean isCurrentInput(final int generation) {
        return generation == inputGeneration
                && !capturing && !captureFailed
                && !isFinishing() && !isDestroyed();
    }

    private void verifySession() {
        if (routing || capturing || captureFailed || splashPending) return;
        // Snapshot of the input generation, passed to the callbacks and to refresh.
        final int generation = inputGeneration;
        showLoading();
        final AuthSession.Session session = authSession.load();
        if (session == null) {
            launchAuthentication();
            return;
        }
        // Offline test sessions skip the server check and open the viewer directly.
        if (AuthSession.isOfflineTest(session)) {
            forwardViewerIntent();
            return;
        }
        authApi.me(session.accessToken, new AuthApi.Callback() {
            @Override public void onSuccess(final JSONObject json) {
                if (!isCurrentInput(generation)) return;
                authSession.updateProfile(session.accessToken, json);
                forwardViewerIntent();
            }

            @Override public void onError(final int statusCode,
                    final String message) {
                if (!isCurrentInput(generation)) return;
                // A 401 is handled by trying the refresh token; any other error shows its message
                // with the retry button.
                if (statusCode == 401) refresh(session, generation);
                else showRetry(message);
            }
        });
    }


    private void requestAdPrivacyChoice() {
        if (AppPrivacy.accepted(this)) {
            continueAfterPrivacy();
            return;
        }
        final TextView dialogView = new TextView(this);
        // 24 dp converted to pixels; at density 2.0 this gives 48 px left and right and 24 px top
        // and bottom.
        final int padding = (int) (24 * getResources()
                .getDisplayMetrics().density);
        dialogView.setPadding(padding, padding / 2, padding, padding / 2);
        dialogView.setTextSize(15);
        dialogView.setTextColor(0xFF444444);
        final SpannableString agreement = new SpannableString(
                "欢迎使用 Watcher3D。请阅读《用户服务协议》和《用户隐私权政策》"
                        + "，了解账号信息、模型文件及广告相关信息的处理方式和您的权利。\n\n"
                        + "同意后继续使用；不同意将退出应用。");
        final String[] labels = {"《用户服务协议》", "《用户隐私权政策》"};
        for (int index = 0; index < labels.length; index++) {
            // Both labels occur in the agreement text, so indexOf returns a valid start for each
            // span.
            final int start = agreement.toString().indexOf(labels[index]);
            // The second label opens LegalActivity with privacy=true, and the first opens it with
            // privacy=false.
            final boolean privacy = index == 1;
            agreement.setSpan(new ClickableSpan() {
                @Override
                public void onClick(final View widget) {
                    startActivity(new Intent(StartupActivity.this,
                            LegalActivity.class)
                            .putExtra("privacy", privacy));
                }
            }, start, start + labels[index].length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dialogView.setText(agreement);
        dialogView.setMovementMethod(LinkMovementMethod.getInstance());
        // The dialog cannot be cancelled, so the user must either agree or decline.
        new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私保护")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, (dialog, which) -> {
                    AppPrivacy.setAccepted(this, true);
                    continueAfterPrivacy();
                })
                .setNegativeButton(R.string.decline, (dialog, which) -> {
                    AppPrivacy.setAccepted(this, false);
                    // Declining records the refusal and closes the whole task.
                    finishAndRemoveTask();
                })
                .show();
    }

    private void continueAfterPrivacy() {
        // The capture check comes before the splash, so an incoming attachment is copied before
        // any ad is shown.
        if (isFinishing() || isDestroyed()
                || !AppPrivacy.accepted(this)
                || captureIncomingWechatModel()
                || splashPending) {
            return;
        }
        // The ad is shown only with ad consent and only once; its callback clears splashPending
        // and moves on to verifySession.
        if (!splashStarted && PangleAds.hasAdConsent(this)) {
            splashStarted = true;
            splashPending = true;
            final ViewGroup adContainer =
                    findViewById(R.id.splash_ad_container);
            PangleAds.showSplash(this, adContainer, () -> {
                splashPending = false;
                verifySession();
            });
            return;
        }
        // Marks the splash stage as done even without an ad, so later passes from a new intent or
        // a retry never start one.
        splashStarted = true;
        verifySession();
    }

    private void refresh(final AuthSession.Session session, final int generation) {
        authApi.refresh(session.refreshToken, new AuthApi.Callback() {
            @Override public void onSuccess(final JSONObject json) {
                if (!isCurrentInput(generation)) return;
                // Stores the refreshed tokens before opening the viewer.
                authSession.save(json);
                forwardViewerIntent();
            }
            @Override public void onError(final int statusCode, final String message) {
                if (!isCurrentInput(generation)) return;
                // The refresh token was also rejected, so the stored session is cleared and the
                // user must sign in again.
                if (statusCode == 401) { authSession.clear(); launchAuthentication(); }
                else showRetry(message);
            }
        });
    }

    private void launchAuthentication() {
        routing = true;
        // Records which input the sign-in was started for, so onActivityResult can tell whether
        // the input changed meanwhile.
        authenticationGeneration = inputGeneration;
        startActivityForResult(new Intent(this, AuthActivity.class), AUTH_REQUEST);
    }

    @Override protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AUTH_REQUEST) return;
        routing = false;
        // If a new intent arrived during sign-in, the whole flow re-runs for it without checking
        // this result.
        if (authenticationGeneration != inputGeneration) {
            continueAfterPrivacy();
            return;
        }
        // The viewer opens only when sign-in succeeded and left a stored session; a cancelled
        // sign-in closes the startup screen.
        if (resultCode == RESULT_OK && authSession.load() != null) forwardViewerIntent();
        else finish();
    }

    private void forwardViewerIntent() {
        if (routing || capturing || captureFailed || splashPending) return;
        routing = true;
        Log.i("Watcher3DAds", "Startup opening viewer after splash");
        // Copies the current intent's action, data and extras and retargets it at the viewer;
        // finish removes the startup screen from the back stack.
        final Intent viewerIntent = new Intent(getIntent());
        viewerIntent.setClass(this, OcctJniActivity.class);
        startActivity(viewerIntent);
        finish();
    }

    private void showLoading() {
        ((TextView) findViewById(R.id.startup_status)).setText(R.string.model_loading);
        findViewById(R.id.startup_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.startup_retry).setVisibility(View.GONE);
    }

    /**
     * Hides the progress bar and shows the message with the retry button, whose listener re-enters
     * continueAfterPrivacy.
     */
    private void showRetry(final String message) {
        ((TextView) findViewById(R.id.startup_status)).setText(message);
        findViewById(R.id.startup_progress).setVisibility(View.GONE);
        findViewById(R.id.startup_retry).setVisibility(View.VISIBLE);
    }
}
