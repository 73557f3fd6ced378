/*
 * Exercises the welcome, login, new-account and forgot-password screens against the ApiServer,
 * plus the help video, stacked alerts and an invite link. @Before calls TestEnv.server() so each
 * test runs with a new application's settings and no stored user. Helpers shared with other tests
 * make accounts, store a user, follow started intents, chain results back with finishInto and find
 * texts in the latest alert dialog. openLogin keeps the welcome activity in a field, so a later
 * finishInto can return the login's result to it.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.User;
import com.zenvador.zenvador.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The welcome screen's jobs: start, log in, create an account, reset a password, help video, invite link. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Every account the helpers make uses this password.
     */
    static final String PASSWORD = "pass-1";
    /** Longest wait for the server's answers and the welcome animation (5.3 s), on a busy machine. */
    static final long WAIT = 15000;
    private WelcomeActivity welcome;

    // ---- helpers, shared with MoreActivityTest

    static Preferences prefs() {
        // Bound to the current application because TestEnv.server() in @Before drops an instance
        // tied to an earlier test's application.
        return Preferences.getInstance(RuntimeEnvironment.getApplication());
    }

    static String newEmail(String first) {
        // The nanoTime suffix keeps each address unique, since the server's accounts outlive a
        // single test.
        return first.toLowerCase() + System.nanoTime() + "@example.test";
    }

    /** A new account on the stand-in server (password PASSWORD, born 1990); returns its email. */
    static String account(String first, String last) {
        String email = newEmail(first);
        TestEnv.server().addUser(email, PASSWORD, first, last, "F", 1990);
        return email;
    }

    /** A new account, stored as the app's user the way a login stores it. */
    static NEUser storeUser(String first, String last) {
        // Filled like the network model of a login answer, whose fields are all strings, so the
        // server's numeric id is converted.
        User u = new User();
        u.Email = newEmail(first);
        u.userId = String.valueOf(TestEnv.server().addUser(u.Email, PASSWORD, first, last, "F", 1990));
        u.Password = PASSWORD;
        u.FirstName = first;
        u.LastName = last;
        u.Gender = "F";
        u.BirthYear = "1990";
        NEUser user = new NEUser(u);
        prefs().setUser(user);
        // This static field outlives a test, so it is cleared to keep an earlier test's user out
        // of the next home.
        NEManikinContainerActivity.user = null;
        return user;
    }

    /** Starts, with the intent it built, the screen that from started last; checks its class. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so a second call returns the one started
        // after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void finishInto(Activity caller, Activity done) {
        // Only a finishing screen has a final result; the screen's own intent serves as the
        // request intent.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static String nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started, so the caller can assert that no screen opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The root view of the alert dialog shown last and still showing, or null. */
    static View dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as none.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** Waits for a showing alert dialog whose texts include text. */
    static boolean waitForDialog(String text) {
        // dialog() is read on every poll, so a dialog that replaces an earlier one is still found
        // within WAIT.
        return TestEnv.waitFor(() -> dialog() != null && find(dialog(), TextView.class, text) != null, WAIT);
    }

    /** The first view of class cls under v, with the given text unless text is null. */
    static <T extends TextView> T find(View v, Class<T> cls, String text) {
        // contentEquals compares the characters, so styled text matches a plain string. The search
        // is depth-first and returns the first hit in child order.
        if (cls.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (found != null) return found;
        }
        return null;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Welcome as the launcher starts it, then "Create/Login" followed to the login screen. */
    private LoginActivity openLogin() {
        // Built with no intent, as the launcher starts it.
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.buttonCreateLogin).performClick();
        return follow(welcome, LoginActivity.class);
    }

    // ---- jobs

    @Before
    public void noStoredUser() {
        // Only for its effect of binding Preferences to this test's new application.
        TestEnv.server(); // a new application: fresh settings, no stored user
    }

    @Test
    public void welcomeOpensTheHomeForAStoredUserElseOffersLogin() {
        storeUser("Wendy", "Stored");
        Activity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With a stored user, the welcome finishes at once and starts the home.
        assertTrue(w.isFinishing());
        assertEquals(NEManikinContainerActivity.class.getName(), nextStarted(w));

        // Once the user is removed, the welcome shows its login button only after its animation,
        // hence the wait.
        prefs().setUser(null);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View login = welcome.findViewById(R.id.buttonCreateLogin);
        assertTrue(TestEnv.waitFor(() -> login.getVisibility() == View.VISIBLE, WAIT));
        // Buttons come out in brackets from TestEnv.screenText, one text per line.
        assertTrue(TestEnv.screenText(welcome).contains("[Discover]\n[Create an account or log in]"));
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logInReachesTheHome() {
        String email = account("Lena", "Login");
        LoginActivity login = openLogin();
        type(login, R.id.email, email);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The login finishes only after the server has accepted the credentials.
        assertTrue(TestEnv.waitFor(login::isFinishing, WAIT));
        assertEquals(email, prefs().getUser().email);
        assertEquals(PASSWORD, prefs().getUser().password);
        // Returning the login's result to the welcome is what makes the welcome start the home.
        finishInto(welcome, login);
        assertEquals(NEManikinContainerActivity.class.getName(), nextStarted(welcome));
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() {
        // Built alone, without the welcome, since only field checks and the error dialog are
        // tested.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Both empty fields get their error at once, before any request is sent.
        assertEquals(login.getString(R.string.EMPTY_LOGIN), ((TextView) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.EMPTY_PASSWORD), ((TextView) login.findViewById(R.id.password)).getError().toString());

        type(login, R.id.email, account("Walt", "Wrong"));
        type(login, R.id.password, "not-" + PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(waitForDialog(login.getString(R.string.LOGIN_ERROR_TITLE)));
        assertFalse(login.isFinishing());
        // A refused login stores no user.
        assertNull(prefs().getUser());
    }

    @Test
    public void createAnAccountReachesTheHome() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.new_account_button).performClick();
        NewAccountActivity create = follow(login, NewAccountActivity.class);
        String email = newEmail("nora");
        type(create, R.id.first_name, "Nora");
        type(create, R.id.last_name, "New");
        type(create, R.id.email, email);
        type(create, R.id.password, PASSWORD);
        // Age is typed as text and stored on the user as the string "30".
        type(create, R.id.age, "30");
        create.findViewById(R.id.mode_female).performClick();
        create.findViewById(R.id.create_account_button).performClick();

        // the confirm-email dialog shows the address; submitting it checks it again and posts the account
        assertTrue(TestEnv.waitFor(() -> dialog() != null && dialog().findViewById(R.id.editTextEmail) != null, WAIT));
        assertEquals(email, ((TextView) dialog().findViewById(R.id.editTextEmail)).getText().toString());
        dialog().findViewById(R.id.textViewSubmit).performClick();
        assertTrue(TestEnv.waitFor(create::isFinishing, WAIT));
        NEUser user = prefs().getUser();
        assertEquals(email, user.email);
        assertEquals("Nora", user.firstName);
        assertEquals("30", user.age);

        // Results go back in the order they were started, create to login and then login to
        // welcome, before the welcome starts the home.
        finishInto(login, create);
        finishInto(welcome, login);
        assertEquals(NEManikinContainerActivity.class.getName(), nextStarted(welcome));
    }

    @Test
    public void createAnAccountRefusesAnIncompleteFormAndATakenEmail() {
        // NewAccountActivity is started with START_MODE 0 in the extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAccountActivity.class).putExtra(NewAccountActivity.START_MODE, 0);
        NewAccountActivity create = Robolectric.buildActivity(NewAccountActivity.class, intent).setup().get();
        create.findViewById(R.id.create_account_button).performClick();
        // An empty form marks the first name and the female choice with errors.
        assertNotNull(((TextView) create.findViewById(R.id.first_name)).getError());
        assertNotNull(((TextView) create.findViewById(R.id.mode_female)).getError());

        type(create, R.id.first_name, "Tess");
        type(create, R.id.last_name, "Taken");
        // account() has already registered this email, so the server refuses it.
        type(create, R.id.email, account("Tara", "Taken"));
        type(create, R.id.password, PASSWORD);
        type(create, R.id.age, "30");
        create.findViewById(R.id.mode_female).performClick();
        create.findViewById(R.id.create_account_button).performClick();
        TextView email = create.findViewById(R.id.email);
        assertTrue(TestEnv.waitFor(() -> email.getError() != null, WAIT));
        assertEquals(create.getString(R.string.EMAIL_UNAVAILABLE), email.getError().toString());
        // A taken email is shown as a field error, not in a dialog.
        assertNull(dialog());
    }

    @Test
    public void resetAPassword() {
        String email = account("Rita", "Reset");
        LoginActivity login = openLogin();
        login.findViewById(R.id.textViewForgot).performClick();
        ForgotActivity forgot = follow(login, ForgotActivity.class);
        type(forgot, R.id.email, email);
        forgot.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(waitForDialog(forgot.getString(R.string.LOST_PASSWD_OK_TITLE)));
    }

    @Test
    public void resetRefusesAnEmptyEmailAndReportsAnUnknownOne() {
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        forgot.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(forgot.getString(R.string.EMPTY_LOGIN), ((TextView) forgot.findViewById(R.id.email)).getError().toString());
        // 300 ms is enough for a dialog to appear; none must show, because an empty email is
        // refused on the screen.
        TestEnv.pump(300);
        assertNull(dialog());

        type(forgot, R.id.email, newEmail("nobody"));
        forgot.findViewById(R.id.email_sign_in_button).performClick();
        // An address that was never registered brings up the error dialog.
        assertTrue(waitForDialog(forgot.getString(R.string.LOST_PASSWD_ERROR_TITLE)));
    }

    @Test
    public void discoverPlaysTheHelpVideoOnceTheKeysAreLoaded() {
        // Clearing the static keys makes the welcome load them again, so Discover is tried only
        // after they arrive.
        Preferences.yKeys = null;
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(TestEnv.waitFor(() -> Preferences.yKeys != null, WAIT));
        welcome.findViewById(R.id.buttonDiscover).performClick();
        Activity video = follow(welcome, VideoActivity.class);
        // The player's text must end with the video path asserted here.
        assertTrue(((TextView) video.findViewById(R.id.vimeoPlayer)).getText().toString().endsWith("/329403208"));
    }

    @Test
    public void anAlertsButtonClosesThatAlertWhenAnotherOneShowsAbove() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Two alerts shown one above the other; each is then found by its button's text.
        BaseActivity.showAlert(welcome, "First", "one", "OK 1");
        BaseActivity.showAlert(welcome, "Second", "two", "OK 2");
        Dialog first = null, second = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (find(d.getWindow().getDecorView(), TextView.class, "OK 1") != null) first = d;
            if (find(d.getWindow().getDecorView(), TextView.class, "OK 2") != null) second = d;
        }
        // Clicking the lower alert's button must close only that alert, while the upper one stays
        // showing.
        find(first.getWindow().getDecorView(), TextView.class, "OK 1").performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void anInviteLinkStoresTheInvitedUserAndOpensTheHome() {
        TestEnv.server();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zenvador://invite?key=invite-store-7f3a"));
        // the manifest's VIEW filter sends the link to the welcome screen
        assertEquals(WelcomeActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        View next = welcome.findViewById(R.id.textViewNext);
        ImageView logo = welcome.findViewById(R.id.imageViewLogoBase);
        // The invite is handled once the next button shows and the logo image has loaded.
        assertTrue(TestEnv.waitFor(() -> next.getVisibility() == View.VISIBLE && logo.getDrawable() != null, WAIT));
        NEUser user = prefs().getUser();
        // The stored user's fields come from the server's answer for the invite key in the link.
        assertEquals("mia.keller@example.test", user.email);
        assertEquals("Atelier Nord", user.businessName);
        assertEquals("M", user.Action);
        assertTrue(((TextView) welcome.findViewById(R.id.welcomeVendorTextView)).getText().toString().startsWith("Atelier Nord"));
        // Next opens the home for the invited user.
        next.performClick();
        assertEquals(NEManikinContainerActivity.class.getName(), nextStarted(welcome));
    }
}
