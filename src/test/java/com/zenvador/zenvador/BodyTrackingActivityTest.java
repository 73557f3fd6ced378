/*
 * Robolectric tests that drive the compare screen through its name tap, morph, play, menu and
 * table buttons. Each test first calls compare(), which signs in a woman of height 1720 through
 * BodyMetricsActivityTest's helpers, opens page 4 and waits until the second 3D view has something
 * to draw. compare() stores the activity's controller in the static screen so a test can later run
 * the lifecycle itself. The checks read both the widgets and the static
 * NEManikinContainerActivity.user that the screen fills.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.zenvador.integrationCPP.CPPHuman;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.NEDimensionRequest;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.openGL.GLRenderable;
import com.zenvador.zenvador.openGL.GLRenderableMorphing;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.FileUtils;
import com.zenvador.zenvador.utils.Preferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Issue 10, jobs 3 to 5: the COMPARE page compares, morphs and tabulates two bodies. */
@RunWith(RobolectricTestRunner.class)
public class BodyTrackingActivityTest {

    /** The COMPARE page of a woman whose body is 1.72 m, with both views drawn. */
    static ActivityController<BodyTrackingActivity> screen;

    /**
     * Builds the compare screen for a test and returns it once the second body is drawable; it
     * also overwrites screen, so only the latest screen can be driven through its lifecycle.
     */
    static BodyTrackingActivity compare() throws Exception {
        BodyMetricsActivityTest.login("F", 1720, 64000);
        // setup() takes the activity through create, start and resume, with the intent that page 4
        // of the home's menu would send.
        screen = Robolectric.buildActivity(BodyTrackingActivity.class, BodyMetricsActivityTest.openPage(4)).setup();
        BodyTrackingActivity tracking = screen.get();
        ManikinGLSurfaceView view2 = tracking.findViewById(R.id.glview2);
        // The bodies are built asynchronously, so an empty renderer list means the second slot is
        // not ready; the test waits up to 20 s, then pumps another 1500 ms before returning.
        assertTrue(TestEnv.waitFor(() -> view2.getRendererList().size() > 0, 20000));
        TestEnv.pump(1500);
        return tracking;
    }

    @Test
    public void nameTapPicksTheSlotsBodyAndOtherSexIsNotMorphed() throws Exception {
        BodyTrackingActivity tracking = compare();
        TextView name2 = tracking.findViewById(R.id.tv_name2);
        // Before any pick, the second slot holds the default female demo body.
        assertEquals(tracking.getString(R.string.DEFAULT_FEMALE), name2.getText().toString());
        name2.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(tracking).getNextStartedActivityForResult();
        // 102 is the request code of a pick for the second slot.
        assertEquals(102, pick.requestCode);

        // The bodies list is opened with the compare screen's own intent, so it runs in the pick
        // mode that screen asked for.
        BodiesActivity bodies = Robolectric.buildActivity(BodiesActivity.class, pick.intent).setup().get();
        ListView demos = bodies.findViewById(R.id.listViewDemo);
        TestEnv.pump(50);
        // Tapping the info icon of the third demo row selects that body and sets RESULT_OK on the
        // bodies screen.
        demos.getChildAt(2).findViewById(R.id.imageViewInfo).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bodies).getResultCode());
        // Sending OK back with null data is enough for the compare screen to show the picked body
        // in slot 2.
        shadowOf(tracking).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(tracking.getString(R.string.STRONG_MALE), name2.getText().toString());
        // The picked man is built in the background; morphing is tried only after his human
        // exists, so the refusal below comes from the sex check.
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.compareLastSecondManikin.human != null, 20000));
        TestEnv.pump(1500);

        tracking.findViewById(R.id.img_morphing).performClick();
        TestEnv.pump(50);
        assertTrue(BodyMetricsActivityTest.alert().contains(tracking.getString(R.string.MORPHING_SAME_SEX_ONLY)));
        // After the refusal the morph view is never shown.
        assertEquals(View.GONE, tracking.findViewById(R.id.glview3).getVisibility());
    }

    @Test
    public void sameSexBodiesMorphWithTheirFeetOffsetAndPause() throws Exception {
        // With no pick, both slots are women: 1.72 m for the user and 1.68 m for the default body,
        // as the table test also shows.
        BodyTrackingActivity tracking = compare();
        tracking.findViewById(R.id.img_morphing).performClick();
        ManikinGLSurfaceView view3 = tracking.findViewById(R.id.glview3);
        assertTrue(TestEnv.waitFor(() -> view3.getVisibility() == View.VISIBLE, 5000));
        // Index 1 of the morph view's renderers is the morphing renderable.
        GLRenderable morph = view3.getRendererList().get(1);
        Object pair = ((List<?>) ((GLRenderableMorphing) morph).meshData).get(0);
        // feetOffset is private, so it is read by reflection from the first mesh pair.
        Field offset = pair.getClass().getDeclaredField("feetOffset");
        offset.setAccessible(true);
        // Worked value: the 0.04 m height gap is halved, (1.72 − 1.68) / 2 = 0.02.
        assertEquals((1.72f - 1.68f) / 2, offset.getFloat(pair), 1e-3f);
        // the morph leaves the body's own mesh as the engine built it
        NEManikin body = NEManikinContainerActivity.user.currentManikin;
        // The user's body is rebuilt from its own hcd and hcf files; equal first-mesh positions
        // with zero tolerance show the morph did not write into the body's mesh.
        CPPHuman fresh = new CPPHuman(FileUtils.getResManikinPath(tracking), body.hcdFilePath, body.hcfFilePath, tracking);
        fresh.compute();
        assertArrayEquals(fresh.meshData[0].positionData, body.human.meshData[0].positionData, 0f);

        ImageView play = tracking.findViewById(R.id.img_play);
        // The button turns to the pause icon once the morph animation runs; one click turns it
        // back to play.
        assertTrue(TestEnv.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.mipmap.icon_compare_pause, 5000));
        play.performClick();
        assertEquals(R.mipmap.icon_compare_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuLeavesTheScreenWithItsRotationStopped() throws Exception {
        BodyTrackingActivity tracking = compare();
        ManikinGLSurfaceView view1 = tracking.findViewById(R.id.glview1);
        // An angle that changes within 2 s proves the first view turns by itself before the menu
        // is tapped.
        float turning = view1.getRenderer().getAnglePhi();
        assertTrue(TestEnv.waitFor(() -> view1.getRenderer().getAnglePhi() != turning, 2000));
        tracking.findViewById(R.id.textViewMenu).performClick();
        assertTrue(tracking.isFinishing());
        // The static controller ends the screen so any rendering thread is stopped, then the angle
        // is sampled twice, 200 ms apart, after a 50 ms settle.
        screen.pause().stop().destroy();
        Thread.sleep(50);
        float left = view1.getRenderer().getAnglePhi();
        Thread.sleep(200);
        assertEquals(left, view1.getRenderer().getAnglePhi(), 0f);
    }

    @Test
    public void tableListsBothBodiesInPositionOrder() throws Exception {
        BodyTrackingActivity tracking = compare();
        // A circumference dimension is added on the server for this user before the table is
        // opened, so it appears as an extra row.
        NEDimensionRequest dim = new NEDimensionRequest();
        dim.Name = "Collar line";
        dim.Type = NEDimension.MeasureType.MeasureType_Circumferences.ordinal();
        Preferences.getClient().create(ZenvadorAPI.class).addDimension("" + BodyMetricsActivityTest.user.userId, dim,
                BodyMetricsActivityTest.user.email + ":pw").execute();

        tracking.findViewById(R.id.img_metrics).performClick();
        ListView table = tracking.findViewById(R.id.listViewMetrics);
        // 23 rows are expected, the last being the added dimension.
        assertTrue(TestEnv.waitFor(() -> table.getAdapter() != null && table.getAdapter().getCount() == 23, 10000));
        List<String> names = new ArrayList<>();
        // The first text line of each row is its measure name.
        for (int p = 0; p < 23; p++) names.add(BodyMetricsActivityTest.texts(table.getAdapter().getView(p, null, table)).split("\n")[0]);
        // Row 0 shows both heights, 172 cm for the user and 168 cm for the compared body.
        assertEquals("Height\n172 cm\n168 cm\n", BodyMetricsActivityTest.texts(table.getAdapter().getView(0, null, table)));
        assertTrue(names.indexOf("Hips") < names.indexOf("Bust"));
        assertTrue(names.indexOf("Ankle") < names.indexOf("Upper arm"));
        assertEquals("Collar line", names.get(22));
    }
}
