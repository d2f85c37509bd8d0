/*
 * Robolectric tests of the model viewer OcctJniActivity, one path in or out per test. They cover
 * opening an STL from an intent, the part tree and hide/show, tap selection that depends on the
 * view direction, failure messages, saving into a picked folder, sharing through a content Uri,
 * models arriving via StartupActivity, and the first-start guide. Each test gets a fresh two-part
 * file from Harness.twoSolids(). Results are read from the status text through Harness.status and
 * from the renderer's partList() and quotationGeometry() strings. Tests that launch through
 * StartupActivity first set privacy as accepted and call Harness.signIn, so startup forwards the
 * model to the viewer instead of stopping at the dialog.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrira.watcher3d.host.FolderDocumentsProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * The two-solid STL, recreated in setUp before each test; the viewer reports it as two.stl
     * with parts "left" and "right".
     */
    private File twoSolids;

    @Before public void setUp() throws Exception {
        twoSolids = Harness.twoSolids();
    }

    /**
     * The part tree's adapter; for the two-part model it has 3 rows, and row 2 is the row that
     * controls "right".
     */
    private static ListAdapter tree(OcctJniActivity viewer) {
        return ((ListView) viewer.findViewById(R.id.part_tree)).getAdapter();
    }

    @Test public void twoSolidsFromAViewIntentShowTwoPartsAndHidingOneReachesTheViewer() throws Exception {
        OcctJniActivity viewer = Harness.viewer(twoSolids);
        assertEquals("模型已打开：two.stl", Harness.status(viewer));
        ListAdapter tree = tree(viewer);
        assertEquals(3, tree.getCount());
        // Each row is a LinearLayout whose second child is the visibility CheckBox; unchecking it
        // marks "right" as hidden in the renderer's part list.
        LinearLayout row = (LinearLayout) tree.getView(2, null, null);
        ((CheckBox) row.getChildAt(1)).setChecked(false);
        assertEquals("1. left\n2. right (hidden)\n", Harness.renderer(viewer).partList());
        // After hiding, the quotation geometry still counts 2 solids, so hiding a part does not
        // remove it from the quote data.
        assertTrue(Harness.renderer(viewer).quotationGeometry().contains("\"solidCount\":2"));
    }

    @Test public void aViewDirectionChangesWhatATapSelectsAndShowAllBringsHiddenPartsBack() throws Exception {
        OcctJniActivity viewer = Harness.viewer(twoSolids);
        // Tapping at (width, height) hits the lower right corner of the GL view. From the front
        // that is "right"; after proj_left it is "left".
        android.view.View gl = viewer.findViewById(R.id.custom_view);
        // From the front the lower right corner is the small right box; from the left it is the near left box.
        Harness.tap(gl, gl.getWidth(), gl.getHeight());
        // Hiding the tapped part sets its status through a posted task, so the looper is idled
        // before the status is read.
        viewer.findViewById(R.id.hide_selected_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已隐藏选中零件", Harness.status(viewer));
        assertEquals("1. left\n2. right (hidden)\n", Harness.renderer(viewer).partList());
        // Restoring shows every part again, so the second tap, made from the left view, meets the
        // whole model.
        viewer.findViewById(R.id.restore).performClick();
        viewer.findViewById(R.id.proj_left).performClick();
        Harness.tap(gl, gl.getWidth(), gl.getHeight());
        viewer.findViewById(R.id.hide_selected_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1. left (hidden)\n2. right\n", Harness.renderer(viewer).partList());
        viewer.findViewById(R.id.restore).performClick();
        // The restore status is set through the main looper, just like the hide status.
        ShadowLooper.idleMainLooper();
        assertEquals("已显示全部零件", Harness.status(viewer));
        assertEquals("1. left\n2. right\n", Harness.renderer(viewer).partList());
    }

    @Test public void aBrokenStlKeepsTheOpenModel() throws Exception {
        // The controller is kept so that newIntent can hand a second VIEW intent to the same
        // activity.
        org.robolectric.android.controller.ActivityController<OcctJniActivity> controller = Harness.viewerController(twoSolids);
        OcctJniActivity viewer = controller.get();
        assertEquals("模型已打开：two.stl", Harness.status(viewer));
        // An ASCII STL whose vertex has only two coordinates, so it cannot be read.
        File broken = Harness.write("broken.stl", "solid broken\n vertex 1 2\n".getBytes(StandardCharsets.US_ASCII));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));
        // Once the failure status appears, the title, the 3 tree rows and the part list must all
        // still describe two.stl.
        Harness.until(() -> "模型打开失败".equals(Harness.status(viewer)));
        assertEquals("two.stl", ((android.widget.TextView) viewer.findViewById(R.id.model_title)).getText().toString());
        assertEquals(3, tree(viewer).getCount());
        assertEquals("1. left\n2. right\n", Harness.renderer(viewer).partList());
    }

    @Test public void statusMessagesReachTheViewerLeftWhenASecondOneClosesAndFreesItsModel() throws Exception {
        // Two viewers on the same file: the first is paused while the second is created and then
        // destroyed.
        org.robolectric.android.controller.ActivityController<OcctJniActivity> first = Harness.viewerController(twoSolids);
        OcctJniActivity viewer = first.get();
        first.pause();
        org.robolectric.android.controller.ActivityController<OcctJniActivity> second = Harness.viewerController(twoSolids);
        OcctJniRenderer closed = Harness.renderer(second.get());
        second.pause().stop().destroy();
        // Destroying the second viewer empties its own renderer, while the first renderer keeps
        // both parts.
        assertEquals("No model loaded", closed.partList());
        assertEquals("1. left\n2. right\n", Harness.renderer(viewer).partList());
        // After resuming, a status from restore must still show in the first viewer, the one left
        // open.
        first.resume();
        viewer.findViewById(R.id.restore).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已显示全部零件", Harness.status(viewer));
    }

    /**
     * Three failures, three messages: a .step file gets a message naming the step format, a
     * missing file gets model_read_failed, and a .txt file gets the general unsupported_model
     * message.
     */
    @Test public void unsupportedAndUnreadableFilesSaySo() throws Exception {
        OcctJniActivity viewer = Harness.viewer(Harness.write("part.step", "ISO-10303-21;".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("不支持的 CAD 模型格式：step", Harness.status(viewer));
        OcctJniActivity missing = Harness.viewer(new File(Harness.context().getCacheDir(), "missing.stl"));
        assertEquals(missing.getString(R.string.model_read_failed), Harness.status(missing));
        OcctJniActivity other = Harness.viewer(Harness.write("notes.txt", "text".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(other.getString(R.string.unsupported_model), Harness.status(other));
    }

    @Test public void saveWritesTheModelIntoThePickedFolderAndASecondSaveAsksToReplace() throws Exception {
        File folder = Files.createTempDirectory("saved").toFile();
        // The folder is registered with FolderDocumentsProvider, so the tree Uri built below by
        // tree("") resolves to it.
        FolderDocumentsProvider.register(folder);
        OcctJniActivity viewer = Harness.viewer(twoSolids);
        // The loop runs twice with the same default name. Round 0 must write the file, and round 1
        // must meet the existing file and ask whether to replace it.
        for (int round = 0; round < 2; round++) {
            viewer.findViewById(R.id.save_model).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
            // Answers the folder picker with the root of the registered tree, as the system picker
            // would with RESULT_OK.
            shadowOf(viewer).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.tree("")));
            ShadowLooper.idleMainLooper();
            AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Accepts the name dialog unchanged, so the file is saved as two.stl.
            name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (round == 0) {
                Harness.until(() -> "已保存：two.stl".equals(ShadowToast.getTextOfLatestToast()));
                // The saved bytes must equal the source file byte for byte.
                assertArrayEquals(Files.readAllBytes(twoSolids.toPath()), Files.readAllBytes(new File(folder, "two.stl").toPath()));
            } else {
                // getTitle returns a CharSequence, hence contentEquals; the title is the "a file
                // with the same name exists" prompt.
                Harness.until(() -> "已存在同名文件".contentEquals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
            }
        }
    }

    @Test public void shareSendsTheProviderUriThatServesTheModel() throws Exception {
        Context context = Harness.context();
        // A fake receiver that accepts SEND of application/octet-stream with the DEFAULT category,
        // so the share has a target to resolve.
        ComponentName other = new ComponentName("com.example.chat", "com.example.chat.Receive");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("application/octet-stream");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(other, filter);
        OcctJniActivity viewer = Harness.viewer(twoSolids);
        viewer.findViewById(R.id.share_model).performClick();
        // Item 3 of the share dialog is the entry that starts the system chooser.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the SEND intent in EXTRA_INTENT, and the model Uri is in that intent's
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.hengjiasoftware.watcher3d.models", uri.getAuthority());
        // Reading the shared Uri through the ContentResolver must return exactly the bytes of
        // two.stl.
        try (InputStream shared = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(twoSolids.toPath()), shared.readAllBytes());
        }
    }

    @Test public void aModelSentFromAnotherAppReachesTheViewerThroughStartup() throws Exception {
        // The model is copied into a folder served by FolderDocumentsProvider, so its content Uri
        // can be opened like one from a real app.
        File folder = Files.createTempDirectory("sent").toFile();
        Files.copy(twoSolids.toPath(), new File(folder, "sent.stl").toPath());
        FolderDocumentsProvider.register(folder);
        AppPrivacy.setAccepted(Harness.context(), true);
        Harness.signIn("DESIGN");
        // "primary:sent.stl" is the document id of the copy inside the registered folder.
        Uri sent = android.provider.DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:sent.stl");
        Intent send = new Intent(Intent.ACTION_SEND).setType("model/stl").putExtra(Intent.EXTRA_STREAM, sent);
        // Checks the manifest: StartupActivity must be the only activity that accepts SEND of
        // model/stl.
        java.util.List<android.content.pm.ResolveInfo> receivers = Harness.context().getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, receivers.size());
        assertEquals(StartupActivity.class.getName(), receivers.get(0).activityInfo.name);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, send).setup().get();
        // Peeking does not consume the started intent, so getNextStartedActivity below still
        // returns it.
        Harness.until(() -> shadowOf(startup).peekNextStartedActivity() != null);
        Intent forwarded = shadowOf(startup).getNextStartedActivity();
        assertEquals(OcctJniActivity.class.getName(), forwarded.getComponent().getClassName());
        OcctJniActivity viewer = Robolectric.buildActivity(OcctJniActivity.class, forwarded).setup().get();
        Harness.until(() -> "模型已打开：sent.stl".equals(Harness.status(viewer)));

        // The open tool picks a file through the system picker and lists the local copies.
        viewer.findViewById(R.id.open).performClick();
        // Item 0 of the open menu starts the system picker with ACTION_OPEN_DOCUMENT.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // picked.stl is written only after the picker has started, and the test then returns its
        // Uri as the picker result.
        Files.write(new File(folder, "picked.stl").toPath(), Harness.binaryStl(Harness.box(1, 2, 3, 0)));
        shadowOf(viewer).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.provider.DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:picked.stl")));
        Harness.until(() -> "模型已打开：picked.stl".equals(Harness.status(viewer)));
        viewer.findViewById(R.id.open).performClick();
        AlertDialog open = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The open menu now lists the earlier model as a recent entry. Its index must be above 0,
        // because item 0 is the picker entry.
        int recent = java.util.Arrays.asList(shadowOf(open).getItems()).indexOf("最近打开 · sent.stl");
        assertTrue(recent > 0);
        shadowOf(open).clickOnItem(recent);
        Harness.until(() -> "模型已打开：sent.stl".equals(Harness.status(viewer)));
    }

    /** WeChat on HarmonyOS hands its attachment over this provider; only its first reader may read it. */
    public static final class WechatAttachments extends android.content.ContentProvider {
        /**
         * Set by the test before the provider is created. openFile returns this file for every
         * Uri, ignoring both the Uri and the mode.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection and selection and returns one row whose display name is the Uri's
         * last segment, which is part.stl for the test's Uri.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Gives a generic type for every Uri, so the type cannot tell the viewer the format; only
         * the name part.stl can.
         */
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        /**
         * The write methods change nothing; the provider is only read from.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void aHarmonyWechatAttachmentIsCopiedAtStartupAndOpens() throws Exception {
        WechatAttachments.file = twoSolids;
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        // The provider is registered under the "ohos" authority that the attachment Uri uses.
        info.authority = "ohos";
        Robolectric.buildContentProvider(WechatAttachments.class).create(info);
        AppPrivacy.setAccepted(Harness.context(), true);
        Harness.signIn("DESIGN");
        Uri attachment = Uri.parse("content://ohos/com.tencent.wechat/data/storage/el2/base/files/part.stl");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_VIEW, attachment)).setup().get();
        Harness.until(() -> shadowOf(startup).peekNextStartedActivity() != null);
        Intent forwarded = shadowOf(startup).getNextStartedActivity();
        // A file scheme means StartupActivity replaced the content Uri with a local copy before
        // forwarding.
        assertEquals("file", forwarded.getData().getScheme());
        OcctJniActivity viewer = Robolectric.buildActivity(OcctJniActivity.class, forwarded).setup().get();
        Harness.until(() -> "模型已打开：part.stl".equals(Harness.status(viewer)));
    }

    @Test public void theGuideOpensOnTheFirstStartOnly() {
        Context context = Harness.context();
        // Clearing the viewer_guide preferences makes this launch count as the first start.
        context.getSharedPreferences("viewer_guide", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildActivity(OcctJniActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog first = ShadowDialog.getLatestDialog();
        // The first launch shows a ViewerGuide and at the same time stores "shown" = true.
        assertTrue(first instanceof ViewerGuide);
        assertTrue(context.getSharedPreferences("viewer_guide", Context.MODE_PRIVATE).getBoolean("shown", false));
        first.dismiss();
        Robolectric.buildActivity(OcctJniActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The second launch shows no dialog of its own: the latest dialog is still the dismissed
        // guide, and it is not showing.
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertFalse(first.isShowing());
    }
}
