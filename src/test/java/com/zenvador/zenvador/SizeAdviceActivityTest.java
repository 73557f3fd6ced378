/*
 * Checks the size advice page against the ApiServer. sizeAdvice logs in through
 * BodyMetricsActivityTest's helpers, resets the stored tab, size category and region to 0, clears
 * the recorded calls and opens page 3. The tests then compare the shown texts with what
 * serverSizes fetches through the app's own Retrofit client, and check the recorded calls with
 * answered.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.zenvador.zenvador.models.NECountrySizeGroup;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.Preferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 11, job 1: the SIZE_N_FIT page shows the server's sizes and fit notes for the body. */
@RunWith(RobolectricTestRunner.class)
public class SizeAdviceActivityTest {

    /** The size screen of the home's body, category 0 and region 0 chosen before. */
    static SizeAdviceActivity sizeAdvice(String gender, int heightMm, int weightG) throws Exception {
        BodyMetricsActivityTest.login(gender, heightMm, weightG);
        Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        // These are reset before the activity is built, so it starts on category 0 and region 0
        // whatever an earlier test stored.
        prefs.setBodiesTab(0);
        prefs.setSizeCategory(0);
        prefs.setSizeCountry(0);
        // Clearing the calls here means answered only sees requests made by the new page.
        BodyMetricsActivityTest.calls.clear();
        return Robolectric.buildActivity(SizeAdviceActivity.class, BodyMetricsActivityTest.openPage(3)).setup().get();
    }

    /** The server's sizes and notes for the body, the category and the region, as the app asks for them. */
    static NECountrySizeGroup serverSizes(int userId, int humId, int category, int region) throws Exception {
        // execute() blocks on the test thread. The ids and category are sent as strings, and the
        // last argument pairs the logged-in email with "pw".
        List<NECountrySizeGroup> groups = Preferences.getClient().create(ZenvadorAPI.class).getSizes("" + userId, "" + humId,
                "" + category, BodyMetricsActivityTest.user.email + ":pw").execute().body().CountrySizes;
        // region indexes the returned CountrySizes list, so a region past its end throws
        // IndexOutOfBoundsException.
        return groups.get(region);
    }

    static boolean answered(String call) {
        return BodyMetricsActivityTest.calls.stream().anyMatch(c -> c.matches(call));
    }

    @Test
    public void shirtsShowTheServersSizesAndTheirOwnNotesAndAreKept() throws Exception {
        SizeAdviceActivity size = sizeAdvice("M", 1800, 80000);
        LinearLayout sizes = size.findViewById(R.id.sizes_container);
        LinearLayout regions = size.findViewById(R.id.country_container);
        assertTrue(TestEnv.waitFor(() -> sizes.getChildCount() > 0, 10000));
        // The category3 button is expected to request server category 7 and, as checked below, to
        // be stored as category 2.
        size.findViewById(R.id.category3).performClick();
        assertTrue(TestEnv.waitFor(() -> answered("GET .*/dress/7 200"), 10000));
        TestEnv.pump(100);
        // Tapping the second region row stores region 1, which serverSizes reads with index 1.
        regions.getChildAt(1).performClick();

        NECountrySizeGroup group = serverSizes(BodyMetricsActivityTest.user.userId, NEManikinContainerActivity.user.currentManikin.humId, 7, 1);
        List<String> uk = group.Sizes;
        // Expected lines are built from the region's Sizes at indices 0, 1 and 2, followed by the
        // first template's first size after the SLIM_OR_ELASTIC_FABRIC text.
        assertEquals(uk.get(0) + "\n" + uk.get(0) + " - " + uk.get(1) + "\n" + uk.get(2) + " - " + uk.get(0) + "\n"
                + size.getString(R.string.SLIM_OR_ELASTIC_FABRIC) + " " + group.Templates.get(0).Sizes.get(0) + "\n",
                BodyMetricsActivityTest.texts(sizes));
        Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getSizeCategory());
        assertEquals(1, prefs.getSizeCountry());
    }

    @Test
    public void demoBodyAsksForTheDemoAccountsBody() throws Exception {
        // With height and weight 0 the body is a demo, so sizes come from the demo account, user
        // 4, and its first manikin.
        SizeAdviceActivity size = sizeAdvice("M", 0, 0);
        LinearLayout sizes = size.findViewById(R.id.sizes_container);
        assertTrue(TestEnv.waitFor(() -> sizes.getChildCount() > 0, 10000));
        // joe is the id of user 4's first manikin on the server.
        int joe = TestEnv.server().manikins(4).get(0).getAsJsonObject().get("Id").getAsInt();
        assertTrue(answered("GET /api/v1/demos/ 200"));
        assertTrue(answered("GET /api/v1/users/4/manikins/" + joe + "/dress/5 200"));
        List<String> eu = serverSizes(4, joe, 5, 0).Sizes;
        // Only the first two lines are compared; startsWith ignores any notes that follow them.
        assertTrue(BodyMetricsActivityTest.texts(sizes).startsWith(eu.get(0) + "\n" + eu.get(1) + "\n"));
    }
}
