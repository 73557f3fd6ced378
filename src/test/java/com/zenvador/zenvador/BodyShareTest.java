/*
 * Robolectric tests of BodyShareActivity, reached the way a user reaches it. A new account with
 * one body is created on the test server and stored in preferences. WelcomeActivity forwards to
 * the home, and once the body has loaded, the home's Share button opens the share screen. Link
 * shares pass through BodyShareExpirationActivity, whose result the test feeds back by hand, and
 * are checked against the started intents and the grants on the server. Other tests cover sending
 * to a contact found by search, posting to the wall twice, and entering four-digit codes in the
 * store dialog, including direct HTTP calls that mark a scan code used.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NESharingGrant;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.User;
import com.zenvador.zenvador.utils.Preferences;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;


/** Sharing a body (issue 9): links, a contact, the wall, store and business codes, from the 3D home's Share. */
@RunWith(RobolectricTestRunner.class)
public class BodyShareTest {
    /**
     * A static counter added to each address alongside nanoTime.
     */
    private static int count;
    /**
     * Each test instance takes the server from TestEnv.server() in its field initialiser.
     */
    private final ApiServer server = TestEnv.server();
    private final Application app = RuntimeEnvironment.getApplication();
    private String email;
    /**
     * The new user's id, used to look up grants and bodies on the server.
     */
    private int me;
    /**
     * Kept so reopenShare can click Share again and tests can read what the home started.
     */
    private NEManikinContainerActivity home;

    /** A new account with one body, stored as LoginActivity stores it; the app starts from WelcomeActivity and Share opens. */
    private BodyShareActivity openShare(String gender, int weightG) {
        email = "share" + (++count) + "." + System.nanoTime() + "@t.test";
        me = server.addUser(email, "pw", "Ada", "Lake", gender, 1990);
        // The body is 1700 mm tall, later shown as "Height = 170 cm". A weightG of 0 gives a body
        // the share screen refuses.
        server.addManikin(me, "Ada body", 1700, weightG);
        signIn(me, email, "Ada", gender);
        // Grants the app's permissions before its first activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The home is built from the intent that WelcomeActivity started, not directly.
        home = Robolectric.buildActivity(NEManikinContainerActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin != null
                && NEManikinContainerActivity.user.currentManikin.human != null, 20000));
        return reopenShare();
    }

    private NEUser signIn(int id, String mail, String firstName, String gender) {
        User u = new User();
        u.userId = String.valueOf(id);
        u.Email = mail;
        u.Password = "pw";
        u.FirstName = firstName;
        u.Gender = gender;
        // The id goes in as a string, as the network User holds it, and NEUser's constructor
        // converts it.
        NEUser user = new NEUser(u);
        Preferences.getInstance(app).setUser(user);
        return user;
    }

    private BodyShareActivity reopenShare() {
        home.findViewById(R.id.imageButtonShare).performClick();
        // Each call builds a fresh BodyShareActivity from the home's newest started intent.
        return Robolectric.buildActivity(BodyShareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** A link button, then Done on the expiration screen set to hours (0 days) fed back; returns what the share started. */
    private Intent shareLink(BodyShareActivity share, int button, int hours) {
        share.findViewById(button).performClick();
        // A link button first opens the expiration screen.
        Intent expiration = shadowOf(share).getNextStartedActivity();
        Activity exp = Robolectric.buildActivity(BodyShareExpirationActivity.class, expiration).setup().get();
        ((WheelView) exp.findViewById(R.id.p1)).setCurrentItem(0);
        ((WheelView) exp.findViewById(R.id.p2)).setCurrentItem(hours);
        // With p1 at 0 days and p2 at the hour count, a value of 2 asks for an expiry 120 minutes
        // ahead.
        exp.findViewById(R.id.textViewDone).performClick();
        // Robolectric does not pass results between activities, so the expiration screen's code
        // and data are handed back by hand.
        shadowOf(share).receiveResult(expiration, shadowOf(exp).getResultCode(), shadowOf(exp).getResultIntent());
        // The share then asks the server for a link, so the next start is polled for up to 10 s.
        // The wait is not asserted and may still return null.
        TestEnv.waitFor(() -> shadowOf(share).peekNextStartedActivity() != null, 10000);
        return shadowOf(share).getNextStartedActivity();
    }

    /** Types a code in the store dialog, submits it and waits for the answer's alert to show expected. */
    private void enterCode(BodyShareActivity share, String code, String expected) {
        share.findViewById(R.id.imgShareStore).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.pin_value_1, R.id.pin_value_2, R.id.pin_value_3, R.id.pin_value_4};
        // The code is split over four one-character fields, and a code shorter than four
        // characters throws.
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(fields[i])).setText(code.substring(i, i + 1));
        pin.findViewById(R.id.button_share).performClick();
        // A null expected skips the check for codes whose outcome is a started activity. alert()
        // supplies the failure message.
        if (expected != null) assertTrue(alert(), TestEnv.waitFor(() -> alert().contains(expected), 10000));
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog reads as empty, so polling does not match a stale alert.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** One request to the stand-in server as this test's user; returns the status, or with location the Location header. */
    private String http(String method, String url, String header, String value, byte[] body, boolean location) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Sends the test user's "email:pw" as the Authorization value.
        c.setRequestProperty("Authorization", email + ":pw");
        if (header != null) c.setRequestProperty(header, value);
        // Any body, even an empty one, turns on doOutput, which the POST and PUT calls need.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        // Reading the header or the code sends the request. With location set, the status is not
        // returned, and a missing Location header gives null.
        String answer = location ? c.getHeaderField("Location") : String.valueOf(c.getResponseCode());
        c.disconnect();
        return answer;
    }

    @Test
    public void mailCarriesTheServersLinkWithItsExpiryAndTheMeasurements() throws Exception {
        BodyShareActivity share = openShare("F", 60000);
        Intent chooser = shareLink(share, R.id.share_mail, 2);
        // The expected expiry is now plus 2 hours, 120 × 60000 ms, and the grant's expiry must
        // fall within a minute of it.
        long asked = System.currentTimeMillis() + 120 * 60000L;

        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The link runs from the server's openshare URL to the end of its line.
        String link = text.substring(text.indexOf(server.baseUrl() + "openshare/")).split("\n")[0];
        // Opening the link must answer 200.
        assertEquals("200", http("GET", link, null, null, null, false));
        assertTrue(text, text.contains("Height = 170 cm"));
        JsonArray grants = server.grants(me);
        // The Expiration string carries no zone, so SimpleDateFormat reads it in the JVM's default
        // zone.
        long expires = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(
                grants.get(0).getAsJsonObject().get("Expiration").getAsString()).getTime();
        assertTrue(Math.abs(expires - asked) < 60000);
        // The share screen finishes after handing off the mail.
        assertTrue(share.isFinishing());
    }

    @Test
    public void facebookTwitterAndSmsCarryTheLink() {
        BodyShareActivity share = openShare("F", 60000);
        Intent facebook = shareLink(share, R.id.share_fbook, 1);
        Intent twitter = shareLink(share, R.id.share_twitter, 1);
        Intent sms = shareLink(share, R.id.share_message, 1);

        // Each app gets its own intent form: a component for the first, ACTION_SEND for the second
        // and an "smsto:" URI for the third.
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        assertEquals("smsto:", sms.getDataString());
        String openshare = server.baseUrl() + "openshare/";
        assertTrue(facebook.getExtras().toString().contains("link=" + openshare));
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).contains(openshare));
        assertTrue(sms.getStringExtra("sms_body").contains(openshare));
        // Each of the three link shares creates its own grant, hence 3.
        assertEquals(3, server.grants(me).size());
    }

    @Test
    public void aBodyOfWeightZeroIsRefused() {
        BodyShareActivity share = openShare("F", 0);
        // Every button except the store code is tried, and each must give SHARING_IMPOSSIBLE_BODY.
        // The dialog is dismissed so the next check sees a new one.
        for (int button : new int[] {R.id.imgShare3d, R.id.share_mail, R.id.share_fbook, R.id.share_twitter, R.id.share_message, R.id.share_terre}) {
            share.findViewById(button).performClick();
            assertTrue(alert().contains(share.getString(R.string.SHARING_IMPOSSIBLE_BODY)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // None of the clicks started another screen.
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void aContactFoundBySearchSeesTheGrantInTheirFriendsTab() {
        BodyShareActivity share = openShare("F", 60000);
        // A unique last name makes the search find exactly one contact.
        String last = "Quill" + System.nanoTime();
        int friend = server.addUser(last + "@t.test", "pw", "Zora", last, "M", 1985);
        share.findViewById(R.id.imgShare3d).performClick();
        Activity search = Robolectric.buildActivity(BodyShareSearchContactsActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.editTextSearch)).setText(last);
        ListView list = search.findViewById(R.id.listViewContacts);
        assertTrue(TestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        // Builds a fresh row view to reach its share icon.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewShare).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // mode_yes is the option later seen as AllowUndress true on the grant.
        options.findViewById(R.id.mode_yes).performClick();
        options.findViewById(R.id.button_share).performClick();
        // The confirmation puts the contact's first name in place of %@.
        assertTrue(TestEnv.waitFor(() -> alert().contains(search.getString(R.string.SHARE_GRANT_SENT).replace("%@", "Zora")), 10000));

        // the contact opens their bodies, Friends tab
        NEManikinContainerActivity.user = signIn(friend, last + "@t.test", "Zora", "M");
        // The friend gets an empty current body, so currentManikin is not null when BodiesActivity
        // opens.
        NEManikinContainerActivity.user.currentManikin = new NEManikin();
        Activity bodies = Robolectric.buildActivity(BodiesActivity.class).setup().get();
        bodies.findViewById(R.id.mode_friends).performClick();
        ListView friends = bodies.findViewById(R.id.listViewFriends);
        assertTrue(TestEnv.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1, 10000));
        // The single Friends item is the grant for the sharer's body.
        NESharingGrant grant = (NESharingGrant) friends.getAdapter().getItem(0);
        assertEquals("Ada body", grant.ManikinName);
        assertTrue(grant.AllowUndress);
    }

    @Test
    public void aWallPostSucceedsOnceAndTheSecondGetsThe409Message() {
        BodyShareActivity share = openShare("F", 60000);
        share.findViewById(R.id.share_terre).performClick();
        Intent wallIntent = shadowOf(share).getNextStartedActivity();
        Activity wall = Robolectric.buildActivity(BodyWallActivity.class, wallIntent).setup().get();
        ((EditText) wall.findViewById(R.id.editMessage)).setText("Hello wall");
        wall.findViewById(R.id.share_button).performClick();
        assertTrue(TestEnv.waitFor(wall::isFinishing, 10000));
        // The wall screen's result is handed back by hand, after which the share screen shows its
        // success alert.
        shadowOf(share).receiveResult(wallIntent, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
        assertTrue(alert().contains(share.getString(R.string.SHARE_TOWALL_SUCCESS)));
        // The server records the grant with purpose Wall and the sharer's first name.
        JsonObject grant = server.grants(me).get(0).getAsJsonObject();
        assertEquals("Wall", grant.get("Purpose").getAsString());
        assertEquals("Ada", grant.get("FName").getAsString());

        // A second post gets ERROR409_TOWALL_TEXT, and the wall screen stays open.
        share.findViewById(R.id.share_terre).performClick();
        Activity again = Robolectric.buildActivity(BodyWallActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        again.findViewById(R.id.share_button).performClick();
        assertTrue(TestEnv.waitFor(() -> alert().contains(again.getString(R.string.ERROR409_TOWALL_TEXT)), 10000));
        assertFalse(again.isFinishing());
    }

    @Test
    public void aStoreCodeSharesTheBodyChosenInTheStore() {
        BodyShareActivity share = openShare("F", 60000);
        // This code leads to the online store rather than to an alert, so no message is expected.
        enterCode(share, "1234", null);
        assertTrue(TestEnv.waitFor(() -> shadowOf(share).peekNextStartedActivity() != null, 10000));
        Intent storeIntent = shadowOf(share).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(OnlineStoreActivity.class, storeIntent).setup().get();
        ListView list = store.findViewById(R.id.listViewMe);
        // Picks the user's first body and confirms in the dialog.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewOk).performClick();
        assertTrue(TestEnv.waitFor(() -> alert().contains("Ada body is now shared with Atelier Nord"), 10000));
        // The server's body now carries the store's business name.
        assertEquals("Atelier Nord", server.manikins(me).get(0).getAsJsonObject().get("BusinessName").getAsString());
        // Feeding the store's OK back finishes the share screen.
        shadowOf(share).receiveResult(storeIntent, Activity.RESULT_OK, null);
        assertTrue(share.isFinishing());
    }

    @Test
    public void aScanCodeGoesOnToTheScanOrToTheSavedPhotos() throws IOException {
        BodyShareActivity share = openShare("M", 75000);
        // Without capture files, the scan code is stored with false and the home goes on to
        // BodyScanActivity.
        enterCode(share, "5678", null);
        assertTrue(TestEnv.waitFor(share::isFinishing, 10000));
        assertEquals("5678|Sartoria Blu|false", BaseActivity.preferences.getScanSharingParams());
        assertEquals(BodyScanActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        File photos = new File(BaseActivity.preferences.getPhotoPath());
        photos.mkdirs();
        // With empty capture files in place, the same code goes straight to
        // BodyInformationActivity.
        for (String name : new String[] {"userPic_0.png", "background.png", "photoSequenceData.json"}) new File(photos, name).createNewFile();
        BodyShareActivity again = reopenShare();
        enterCode(again, "5678", null);
        assertTrue(TestEnv.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 10000));
        Intent info = shadowOf(again).getNextStartedActivity();
        assertEquals(BodyInformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("5678", info.getStringExtra("code"));
    }

    @Test
    public void unknownExpiredUsedAndWrongGenderCodesShowTheirMessages() throws IOException {
        BodyShareActivity share = openShare("M", 75000);
        // Each code gives its own message. The expired one has the store name appended, and the
        // wrong-gender one has "female" in place of XXXX.
        enterCode(share, "9999", share.getString(R.string.ANDROID_ONLINE_SHARE_INVALID_CODE));
        enterCode(share, "1357", share.getString(R.string.ANDROID_ONLINE_SHARE_EXPIRED_CODE) + " Atelier Nord");
        enterCode(share, "2468", share.getString(R.string.ANDROID_ONLINE_SHARE_WRONG_GENDER).replace("XXXX", "female"));

        // a scan already shared with this code
        String upload = http("POST", server.baseUrl() + "users/" + me + "/scan?code=5678&type=O", "ntws-meta-scan", "height=1780;weight=75000;", new byte[0], true);
        // Uploads four bytes that begin with the zip local-header signature.
        http("PUT", upload, null, null, new byte[] {'P', 'K', 3, 4}, false);
        // A follow-up PUT on the scan URL without type must answer 200, after which the code
        // counts as used.
        assertEquals("200", http("PUT", server.baseUrl() + "users/" + me + "/scan?code=5678", null, null, new byte[0], false));
        enterCode(share, "5678", share.getString(R.string.ANDROID_ONLINE_SHARE_USED_CODE) + " Sartoria Blu");
    }
}
