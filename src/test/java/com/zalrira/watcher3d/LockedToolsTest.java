/*
 * Checks that the viewer's section, measure, mass and properties tools stay locked for a fresh
 * designer account, and that they work once another account registers with its registration code.
 * Each test signs in a new account and writes a binary 10 × 20 × 30 mm box to the cache. The
 * unlocked test then checks the numbers each tool reports for that box.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockedToolsTest {
    private JSONObject account;
    private File box;

    @Before public void setUp() throws Exception {
        account = Harness.signIn("DESIGN");
        box = Harness.write("box.stl", Harness.binaryStl(Harness.box(10, 20, 30, 0)));
    }

    private static String text(OcctJniActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test public void aLockedToolLeadsToReferrals() {
        OcctJniActivity viewer = Harness.viewer(box);
        // Each locked tool must start AccountActivity with the referrals extra instead of opening
        // its own panel, so the section panel stays hidden.
        for (int tool : new int[] {R.id.section, R.id.measure, R.id.mass, R.id.properties}) {
            viewer.findViewById(tool).performClick();
            Intent next = shadowOf(viewer).getNextStartedActivity();
            assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("referrals", false));
        }
        assertEquals(View.GONE, viewer.findViewById(R.id.section_panel).getVisibility());
    }

    @Test public void afterAFriendRegistersTheToolsWorkOnTheModel() throws Exception {
        ActivityController<OcctJniActivity> controller = Harness.viewerController(box);
        OcctJniActivity viewer = controller.get();
        assertEquals("模型已打开：box.stl", Harness.status(viewer));
        // The first account's registrationCode is sent as the new account's inviter code; after
        // the pause and resume, the test waits until the stored session reports featuresUnlocked.
        Harness.register("DESIGN", account.getString("registrationCode"));
        controller.pause().resume();
        Harness.until(() -> new AuthSession(viewer).load().featuresUnlocked);

        // Mass of the visible parts at density 1 g/cm³.
        viewer.findViewById(R.id.mass).performClick();
        AlertDialog density = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(density).getView()).setText("1");
        density.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.until(() -> "称重结果".contentEquals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        // 6000 mm3 is 10 × 20 × 30, and at 1 g/cm3 (0.001 g per mm3) that weighs 6.00 g.
        assertEquals("外廓尺寸：10.00 × 20.00 × 30.00 mm\n体积：6000.00 mm3\n重量：6.00 g",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Section along Z starts in the middle of the model's 0 to 30 mm.
        viewer.findViewById(R.id.section).performClick();
        viewer.findViewById(R.id.section_z).performClick();
        ShadowLooper.idleMainLooper();
        // 15.00 is the middle of the box's Z range, 0 to 30.
        assertEquals("剖面已更新：15.00 mm", Harness.status(viewer));

        // Point-to-point between the front view's lower-left and upper-right corners.
        viewer.findViewById(R.id.measure).performClick();
        viewer.findViewById(R.id.measure_point_point).performClick();
        View gl = viewer.findViewById(R.id.custom_view);
        // The taps hit the lower-left and then the upper-right corner of the GL view; the expected
        // 31.62 mm equals √(10² + 30²), the box's X and Z extents.
        Harness.tap(gl, 0, gl.getHeight());
        Harness.tap(gl, gl.getWidth(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals("距离：31.62 mm", Harness.status(viewer));

        // Properties of the part selected in the tree, with its weight at the density entered.
        ListView tree = viewer.findViewById(R.id.part_tree);
        // The adapter's view for position 1 is built and clicked, selecting the part named "box".
        tree.getAdapter().getView(1, null, tree).performClick();
        viewer.findViewById(R.id.properties).performClick();
        assertEquals("box", text(viewer, R.id.property_name));
        assertEquals("外廓尺寸：10.00 x 20.00 x 30.00 mm", text(viewer, R.id.property_dimensions));
        assertEquals("体积：6000.00 mm3", text(viewer, R.id.property_volume));
        ((EditText) viewer.findViewById(R.id.property_density)).setText("2");
        // The focus listener is called directly with focus lost, which is when the entered density
        // is applied; 6000 mm3 at 2 g/cm3 gives 12.00 g.
        viewer.findViewById(R.id.property_density).getOnFocusChangeListener().onFocusChange(null, false);
        assertEquals("重量：12.00 g", text(viewer, R.id.property_weight));

        // The model opened again starts without a section, and closing the panel keeps it off.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(box)));
        // Waits for the reopened model; switching the section off afterwards must leave the
        // opened-model status unchanged.
        Harness.until(() -> Harness.status(viewer).startsWith("模型已打开"));
        viewer.findViewById(R.id.section_off).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("模型已打开：box.stl", Harness.status(viewer));
    }
}
