/*
 * Robolectric tests of NewBodyActivity's entry form. Each test starts the activity with the extras
 * the point editor passes (gender, default name, height in metres, weight in kg) and checks its
 * views and result intent. The first test covers when the create button is enabled and the
 * one-time warning for an unusual weight. The second covers imperial height entry with and without
 * the half-inch toggle. Each test puts a fresh PhotoSequence into the static
 * NEEditPointFragment.photoSequence before building the activity.
 */
package com.zenvador.photosequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenvador.camera.camera2.PhotoSequence;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewBodyActivityTest {
    @Test
    public void refusesAnEmptyNameAndAWeightOutOfRangeAndWarnsOnceOfAnOddOne() {
        // Set before the activity is built, so each test starts from a new sequence and not from
        // one left behind by another test.
        NEEditPointFragment.photoSequence = new PhotoSequence();
        // as the point editor opens it for a man of 1.80 m, 80 kg, with no name yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewBodyActivity.class)
                .putExtra("gender", 1).putExtra("default_name", "").putExtra("height", 1.8f).putExtra("weight", 80f);
        NewBodyActivity details = Robolectric.buildActivity(NewBodyActivity.class, intent).setup().get();
        View create = details.findViewById(R.id.btn_create);
        EditText weight = details.findViewById(R.id.edit_weight);
        // With gender 1 the breast row is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.ll_breast).getVisibility());
        // The empty default name leaves create disabled until a name is typed.
        assertFalse(create.isEnabled());
        ((EditText) details.findViewById(R.id.edit_name)).setText("Tom");
        assertTrue(create.isEnabled());
        weight.setText("19");
        // 19 kg disables create again. 300 kg does not: it is accepted only after a warning.
        assertFalse(create.isEnabled());
        weight.setText("300");
        // The first click with 300 kg opens the warning dialog and leaves the activity open. The
        // second click finishes it, so the warning is shown once, not on every click.
        create.performClick();
        ArrayList<View> warning = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(warning, details.getString(R.string.ANDROID_WEIGHT_WARNING), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, warning.size());
        assertFalse(details.isFinishing());
        create.performClick();
        assertTrue(details.isFinishing());
        // Delta 0 means the weight must come back exactly as entered.
        assertEquals(300f, shadowOf(details).getResultIntent().getFloatExtra("weight", 0), 0);
    }

    @Test
    public void feetAndInchesAddHalfAnInchOnlyWhenItIsChosen() {
        NEEditPointFragment.photoSequence = new PhotoSequence();
        // a man of 5 ft 8 in (1.7272 m), 75 kg, entering imperial units
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewBodyActivity.class)
                .putExtra("gender", 1).putExtra("default_name", "Tom").putExtra("height", 1.7272f)
                .putExtra("weight", 75f).putExtra(NewBodyActivity.USE_IMPERIAL_UNITS, true);
        NewBodyActivity details = Robolectric.buildActivity(NewBodyActivity.class, intent).setup().get();
        ((EditText) details.findViewById(R.id.edit_height_i)).setText("8");
        details.findViewById(R.id.btn_create).performClick();
        // 5 ft 8 in is 68 in × 0.0254 = 1.7272 m, matched within 1e-3.
        assertEquals(1.7272f, shadowOf(details).getResultIntent().getFloatExtra("height", 0), 1e-3f);

        // A new activity from the same intent, so the half-inch toggle starts unset.
        details = Robolectric.buildActivity(NewBodyActivity.class, intent).setup().get();
        details.findViewById(R.id.toggle_inch_1_2).performClick();
        ((EditText) details.findViewById(R.id.edit_height_i)).setText("8");
        details.findViewById(R.id.btn_create).performClick();
        // With the toggle on, 68.5 in × 0.0254 = 1.7399 m, so the extra half inch is added only
        // here.
        assertEquals(1.7399f, shadowOf(details).getResultIntent().getFloatExtra("height", 0), 1e-3f);
    }
}
