/*
 * Logs a woman in, opens the home on page 1 and taps its title to start VirtualClothesActivity.
 * Once two collection rows show, tapping the first starts CollectionActivity with COLLECTION_ID 1.
 * After three cloth rows appear with the first image loaded, tapping the first cloth must make the
 * server record a clothes request for the current manikin.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 11, job 2: the dressing view opens the clothes collections; a cloth is asked for on the body. */
@RunWith(RobolectricTestRunner.class)
public class VirtualClothesActivityTest {

    @Test
    public void collectionListsItsClothesAndATapAsksForTheClothOnTheBody() throws Exception {
        int id = BodyMetricsActivityTest.login("F", 1720, 64000);
        NEManikinContainerActivity home = BodyMetricsActivityTest.home(1);
        home.findViewById(R.id.textViewTitleView).performClick();
        VirtualClothesActivity clothes = Robolectric.buildActivity(VirtualClothesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView collections = clothes.findViewById(R.id.listViewCollections);
        // Counts row views the list has created, which appear only after the collections are
        // loaded.
        assertTrue(TestEnv.waitFor(() -> collections.getChildCount() == 2, 10000));
        assertEquals("Atelier Nord\nSpring Basics\n", BodyMetricsActivityTest.texts(collections.getChildAt(0)));

        // Position 0 with id 0; the started intent must carry collection id 1.
        collections.performItemClick(collections.getChildAt(0), 0, 0);
        Intent open = shadowOf(clothes).getNextStartedActivity();
        assertEquals(1, open.getIntExtra(CollectionActivity.COLLECTION_ID, 0));
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, open).setup().get();
        ListView list = collection.findViewById(R.id.listViewClothes);
        // Also waits for the first row's drawable, so the image load has finished before its text
        // is compared.
        assertTrue(TestEnv.waitFor(() -> list.getChildCount() == 3
                && ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewBitmap)).getDrawable() != null, 10000));
        assertEquals("Linen blouse\n", BodyMetricsActivityTest.texts(list.getChildAt(0)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Exact text compared with contains, unlike the regular expressions of
        // SizeAdviceActivityTest.answered.
        String call = "GET /api/v1/users/" + id + "/manikins/" + NEManikinContainerActivity.user.currentManikin.humId + "/clothes/1 200";
        assertTrue(TestEnv.waitFor(() -> BodyMetricsActivityTest.calls.contains(call), 10000));
    }
}
