package com.taldevik.script.activity;

import static com.taldevik.script.ListTestSupport.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldevik.script.ListTestSupport;
import com.taldevik.script.R;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.script.fragment.ScriptListType;
import com.taldevik.stub.StubServer;
import com.taldevik.sync.CXAccountCreationStatusInterface;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.CXUserPhotoDownloadInterface;
import com.taldevik.sync.UserLoginTask;
import com.taldevik.sync.UserPhotoDownloadTask;
import com.taldevik.task.CreateAccountTask;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The account jobs, through the app's screens and tasks, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String PASSWORD = "secret1";
    private Context app;
    private CXAccountManager account;
    private String email;

    @Before
    public void setUp() {
        account = ListTestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        email = "u" + System.nanoTime() + "@example.org";   // the app's database outlives a test too
    }

    @After
    public void tearDown() {
        account.purgeCredentials();   // signed out for the tests that come next
        // Some tests point the app at another host, so the default is put back for the tests that
        // follow.
        CXServerConfig.setHostName(CXServerConfig.DEFAULT_HOST_NAME);
    }

    @Test
    public void firstStartOpensTheSplashOnce() {
        // On a first start the navigation screen opens the splash, and the second
        // getNextStartedActivity returning null shows it did so only once.
        ScriptNavigation nav = Robolectric.buildActivity(ScriptNavigation.class).setup().get();
        assertEquals(NewSignInSplashActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    @Test
    public void createAccountFromSplashWaitsOnVerifyScreenThenMyScripts() {
        ActivityController<ScriptNavigation> nav = Robolectric.buildActivity(ScriptNavigation.class).setup();
        NewSignInSplashActivity splash = next(nav.get(), NewSignInSplashActivity.class);
        splash.findViewById(R.id.create_account).performClick();
        NewCreateAccountActivity create = next(splash, NewCreateAccountActivity.class);
        type(create, R.id.editTextFirstName, "Ada");
        type(create, R.id.editTextLastName, "Lovelace");
        type(create, R.id.editTextEmail, email);
        type(create, R.id.editTextPassword, PASSWORD);
        create.findViewById(R.id.sign_up_btn).performClick();
        // The create screen finishes once the sign-up task has answered, and awaitTicking keeps
        // the looper running while it waits.
        awaitTicking(create::isFinishing);

        // Pausing and resuming the navigation screen is what makes it open the verify screen,
        // while the navigation screen itself stays open.
        nav.pause().resume();
        NewVerifyAccountActivity verify = next(nav.get(), NewVerifyAccountActivity.class);
        assertFalse(nav.get().isFinishing());
        verify.findViewById(R.id.verify_account_btn).performClick();
        awaitTicking(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Account confirmation failed"));
        assertFalse(verify.isFinishing());

        StubServer.verify(email);   // the e-mail link
        verify.findViewById(R.id.verify_account_btn).performClick();
        awaitTicking(verify::isFinishing);
        // After verifying, resuming must start no other screen and show the signed-in "My Scripts"
        // list.
        nav.pause().resume();
        assertNull(shadowOf(nav.get()).getNextStartedActivity());
        assertTrue(account.isLoggedIn());
        assertEquals("My Scripts", ((TextView) nav.get().findViewById(R.id.viewFilterTitle)).getText().toString());
    }

    @Test
    public void signInFromSplashStaysSignedInAfterRestart() {
        StubServer.addAccount(email, PASSWORD, true);
        StubServer.addScript(email, "Splash Draft", "screenplay", "<p>text</p>");
        ScriptNavigation nav = Robolectric.buildActivity(ScriptNavigation.class).setup().get();
        NewSignInSplashActivity splash = next(nav, NewSignInSplashActivity.class);
        splash.findViewById(R.id.sign_in_btn).performClick();
        NewSignInActivity signIn = next(splash, NewSignInActivity.class);
        signIn(signIn, email, PASSWORD);
        awaitTicking(signIn::isFinishing);

        // After the splash sign-in, a new navigation screen on the default host must use the
        // stored session to sync the account's script into the database.
        CXServerConfig.setHostName(CXServerConfig.DEFAULT_HOST_NAME);   // as a new process has it
        Robolectric.buildActivity(ScriptNavigation.class).setup();
        awaitTicking(() -> titles(email).contains("Splash Draft"));
        assertTrue(account.isLoggedIn());
    }

    @Test
    public void drawerSignInReloadsMyScripts() {
        StubServer.addAccount(email, PASSWORD, true);
        StubServer.addScript(email, "Drawer Draft", "screenplay", "<p>text</p>");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("startCount", 4).commit(); // not a first start
        ScriptNavigation nav = Robolectric.buildActivity(ScriptNavigation.class).setup().get();
        // Drawer row 0 is the account row; signed out, it opens the combined sign-in/create
        // screen.
        tapDrawer(nav, 0);
        Intent intent = shadowOf(nav).getNextStartedActivity();
        assertEquals(SignInCreateAccountActivity.class.getName(), intent.getComponent().getClassName());
        SignInCreateAccountActivity screen = Robolectric.buildActivity(SignInCreateAccountActivity.class, intent).setup().get();
        signIn(screen, email, PASSWORD);
        awaitTicking(screen::isFinishing);
        // The screen must end with result code 1, and passing that result back to the navigation
        // screen must reload the list with the server's script.
        assertEquals(1, shadowOf(screen).getResultCode());

        shadowOf(nav).receiveResult(intent, 1, null);
        awaitTicking(() -> titles(email).contains("Drawer Draft"));
    }

    @Test
    public void drawerCreateAccountSignsInOnceVerified() {
        SignInCreateAccountActivity screen = createAccountForm(email);
        screen.findViewById(R.id.sign_up_btn).performClick();

        // Pressing OK on the activation prompt before verifying gives the confirmation-failed
        // toast and the prompt again; after verifying, the same OK signs in and finishes with
        // result 1.
        clickOk(waitForDialog("Please check your email to activate your new account, then tap the button below to sign in."));
        awaitTicking(() -> "Account confirmation failed".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.verify(email);
        clickOk(waitForDialog("Please check your email to activate your new account, then tap the button below to sign in."));
        awaitTicking(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(account.isLoggedIn());
    }

    @Test
    public void signUpTappedTwiceCreatesOnce() {
        SignInCreateAccountActivity screen = createAccountForm(email);
        screen.findViewById(R.id.sign_up_btn).performClick();
        screen.findViewById(R.id.sign_up_btn).performClick();
        // Two quick taps must show a single progress dialog within 200 ms, and still lead to one
        // activation prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        waitForDialog("Please check your email to activate your new account, then tap the button below to sign in.");
    }

    /** A sign-in that answers once its form has been replaced (its fragment detached) still signs in. */
    @Test
    public void signInEndingAfterTheFormIsGoneStillSignsIn() {
        StubServer.addAccount(email, PASSWORD, true);
        SignInCreateAccountActivity screen = Robolectric.buildActivity(SignInCreateAccountActivity.class).setup().get();
        // From here on, each AsyncTask is held in the list instead of running, so the sign-in
        // stays queued while the tab switch replaces the form.
        List<Runnable> held = holdTasks();
        signIn(screen, email, PASSWORD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // the login is queued
        screen.findViewById(R.id.create_account_tab).performClick();
        answerDetached(screen, held);

        // The second half repeats this for a new account's first sign-in, which starts from the
        // activation prompt's OK; the preferences are cleared so that run starts as a new account.
        account.purgeCredentials();   // and the same with a new account's first sign-in
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        screen = createAccountForm("new" + email);
        screen.findViewById(R.id.sign_up_btn).performClick();
        Dialog prompt = waitForDialog("Please check your email to activate your new account, then tap the button below to sign in.");
        StubServer.verify("new" + email);
        held = holdTasks();
        clickOk(prompt);
        screen.findViewById(R.id.sign_in_tab).performClick();
        answerDetached(screen, held);
    }

    /**
     * overrideExecutor routes each task's background work into the list; answerDetached sets it
     * back to null before running anything.
     */
    private static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    private void answerDetached(SignInCreateAccountActivity screen, List<Runnable> held) {
        // Pending fragment transactions run first, so the tab switch has really detached the form
        // before the held task answers.
        screen.getSupportFragmentManager().executePendingTransactions();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The first held runnable is the queued sign-in; the wait ends once needsLocalUpload reads
        // true, and only then is the sign-in state checked.
        held.get(0).run();
        awaitTicking(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("needsLocalUpload", false));
        assertTrue(account.isLoggedIn());
    }

    private static SignInCreateAccountActivity createAccountForm(String email) {
        SignInCreateAccountActivity screen = Robolectric.buildActivity(SignInCreateAccountActivity.class).setup().get();
        screen.findViewById(R.id.create_account_tab).performClick();
        // The create tab's fragment is added by a transaction, so it is run at once to make the
        // form fields findable before typing.
        screen.getSupportFragmentManager().executePendingTransactions();
        type(screen, R.id.editTextFirstName, "Ada");
        type(screen, R.id.editTextLastName, "Lovelace");
        type(screen, R.id.editTextEmail, email);
        type(screen, R.id.editTextPassword, PASSWORD);
        return screen;
    }

    @Test
    public void signInShowsTheServersError() {
        StubServer.addAccount(email, PASSWORD, false);
        SignInCreateAccountActivity screen = Robolectric.buildActivity(SignInCreateAccountActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.errorMessage);
        // A wrong password shows the server's error text, and a correct password on an unverified
        // account shows its own error. The screen stays open in both cases and the account stays
        // signed out.
        signIn(screen, email, "wrong");
        awaitTicking(() -> "Incorrect email or password".equals(error.getText().toString()));
        signIn(screen, email, PASSWORD);
        awaitTicking(() -> "Account not verified".equals(error.getText().toString()));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(screen.isFinishing());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void twoFactorCodeIsAskedForAndChecked() {
        StubServer.addAccount(email, PASSWORD, true);
        StubServer.setTwoFactorCode(email, "123456");
        SignInCreateAccountActivity screen = Robolectric.buildActivity(SignInCreateAccountActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.errorMessage);
        signIn(screen, email, PASSWORD);
        // A null message makes waitForDialog wait for the two-factor dialog rather than a text.
        Dialog dialog = waitForDialog(null);
        EditText code = dialog.findViewById(R.id.twoFactorCode);
        code.setText("12345");
        // With only five digits OK stays disabled; a wrong six-digit code is sent and comes back
        // as "Invalid code".
        assertFalse(positive(dialog).isEnabled());
        code.setText("654321");
        clickOk(dialog);
        awaitTicking(() -> "Invalid code".equals(error.getText().toString()));

        signIn(screen, email, PASSWORD);
        dialog = waitForDialog(null);
        ((EditText) dialog.findViewById(R.id.twoFactorCode)).setText("123456");
        clickOk(dialog);
        awaitTicking(screen::isFinishing);
        assertTrue(account.isLoggedIn());
    }

    /** An account manager that has no device user agent string: the tasks send the HTTP client's own. */
    @Test
    public void createAccountAndSignInWithoutADeviceUserAgent() {
        // The tasks are run directly, without screens, so the manager with no device agent is the
        // only one they see; the one-element array lets the listener record success.
        CXAccountManager noAgent = new CXAccountManager(app) {
            @Override public String getDeviceUserAgentString() { return null; }
        };
        noAgent.setCredentials(email, PASSWORD);
        final boolean[] created = {false};
        new CreateAccountTask(noAgent, new CXAccountCreationStatusInterface() {
            public void CXAccountCreationSucceeded() { created[0] = true; }
            public void CXAccountCreationFailed(String text, int code) { }
            public void CXAccountCreationError(String text, int code) { }
        }).start();
        awaitTicking(() -> created[0]);
        StubServer.verify(email);
        new UserLoginTask(app, noAgent, new Outcome()).start();
        awaitTicking(noAgent::isLoggedIn);
    }

    @Test
    public void signInToAServerNameWithASpaceFails() {
        StubServer.addAccount(email, PASSWORD, true);
        account.setCredentials(email, PASSWORD);
        CXServerConfig.setHostName("m.scriptwriter example");   // a slip in the hidden server field
        Outcome outcome = new Outcome();
        new UserLoginTask(app, account, outcome).start();
        // A host with a space must end in a failure callback rather than a sign-in.
        awaitTicking(() -> outcome.failed != null);
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void cancelledSignInStaysSignedOut() throws Exception {
        StubServer.addAccount(email, PASSWORD, true);
        account.setCredentials(email, PASSWORD);
        Outcome outcome = new Outcome();
        UserLoginTask task = new UserLoginTask(app, account, outcome);
        task.start();
        // Polls up to 2000 times 10 ms for the session cookie, so the server has answered before
        // the cancel.
        for (int i = 0; i < 2000 && CXAccountManager.getCXCookie() == null; i++) Thread.sleep(10);   // answered, not yet handled
        task.cancel();
        // The sleep and looper idle give any result the task might still post a chance to run, and
        // it must not sign in or report success.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.isLoggedIn());
        assertFalse(outcome.succeeded);
    }

    @Test
    public void hiddenServerFieldSignsInToAnotherHost() {
        String devEmail = "dev" + System.nanoTime() + "@scriptwriter.example";
        StubServer.addAccount(devEmail, PASSWORD, true);
        NewSignInActivity screen = Robolectric.buildActivity(NewSignInActivity.class).setup().get();
        EditText emailField = screen.findViewById(R.id.editTextEmail);
        emailField.setText(devEmail);
        // Moving focus from the e-mail field to the password field with a developer-domain address
        // brings up the button pad.
        emailField.requestFocus();
        screen.findViewById(R.id.editTextPassword).requestFocus();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nes_controller).getVisibility());
        // These eleven taps in this order reveal the host field; the order matters, as the
        // duplicates show.
        for (int id : new int[]{R.id.nes_up_button, R.id.nes_up_button, R.id.nes_down_button, R.id.nes_down_button,
                R.id.nes_left_button, R.id.nes_right_button, R.id.nes_left_button, R.id.nes_right_button,
                R.id.nes_b_button, R.id.nes_a_button, R.id.nes_start_button}) {
            screen.findViewById(id).performClick();
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editTextHostName).getVisibility());
        type(screen, R.id.editTextHostName, "m.scriptwriter.example");
        signIn(screen, devEmail, PASSWORD);
        // Signing in to another host first asks for confirmation; after OK, both the stored host
        // and the cookie's domain must be the typed host.
        clickOk(waitForDialog("This is a test feature for scriptwriter developers. Using it incorrectly could cause you "
                + "to lose all your scripts. Proceed with caution."));
        awaitTicking(screen::isFinishing);
        assertEquals("m.scriptwriter.example", CXServerConfig.getHostName());
        assertEquals("m.scriptwriter.example", CXAccountManager.getCXCookie().getDomain());
    }

    @Test
    public void startupSignsInAgainWithStoredCredentials() {
        StubServer.addAccount(email, PASSWORD, true);
        // The stored password is wrong and the status is only CREATE_OK, so startup tries a
        // sign-in that fails with the toast; once the credentials are corrected, the next start
        // signs in.
        account.setCredentials(email, "changed elsewhere");
        account.setStatus(CXAccountManager.CX_ACCOUNT_STATUS_CREATE_OK);
        Robolectric.buildActivity(ScriptNavigation.class).setup();
        awaitTicking(() -> "Sign in failed. Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account.isLoggedIn());

        account.setCredentials(email, PASSWORD);
        Robolectric.buildActivity(ScriptNavigation.class).setup();
        awaitTicking(account::isLoggedIn);
    }

    @Test
    public void neverLoggedInHoldsOnlyUntilTheFirstSignIn() {
        // The never-logged-in state holds with only a CREATE_OK status and ends with the first
        // successful sign-in.
        account.setStatus(CXAccountManager.CX_ACCOUNT_STATUS_CREATE_OK);
        assertTrue(account.hasNeverLoggedIn());
        signedIn();
        assertFalse(account.hasNeverLoggedIn());
    }

    @Test
    public void aSessionCookieWithoutExpiryIsSaved() {
        account.setCXCookie(new BasicClientCookie("session", "abc"));   // no Expires: ends with the session
        // A cookie with no expiry is still written to the account preference file under
        // "cookieValue".
        assertEquals("abc", app.getSharedPreferences(CXAccountManager.PREFERENCE_FILENAME, 0).getString("cookieValue", null));
    }

    @Test
    public void userInfoNamesTheUserAndPromptsForPro() {
        signedIn();
        StubServer.setName(email, "Ada", "Lovelace");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("noProLoginStartCount", 20).commit();
        ScriptNavigation nav = Robolectric.buildActivity(ScriptNavigation.class).setup().get();
        awaitTicking(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        awaitTicking(() -> "Ada Lovelace".equals(accountLine(nav)));
    }

    /** The photo arrives after the drawer is drawn, as UserPhotoDownloadTask runs at start. */
    @Test
    public void userPhotoShowsInTheDrawer() throws Exception {
        signedIn();
        StubServer.setName(email, "Ada", "Lovelace");
        ScriptNavigation nav = Robolectric.buildActivity(ScriptNavigation.class).setup().get();
        awaitTicking(() -> "Ada Lovelace".equals(accountLine(nav)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        StubServer.setPhoto(email, png.toByteArray());

        new UserPhotoDownloadTask(nav, CXAccountManager.defaultManager(nav), nav).start();
        ListView menu = nav.findViewById(R.id.left_menu);
        awaitTicking(() -> ((ImageView) menu.getChildAt(0).findViewById(R.id.userThumb)).getDrawable() instanceof BitmapDrawable);
        String photo = PreferenceManager.getDefaultSharedPreferences(app).getString("displayPhoto", null);
        // displayPhoto names the saved file, which must exist as "<name>.jpg" in the external
        // files dir.
        assertTrue(new File(app.getExternalFilesDir(null), photo + ".jpg").isFile());
    }

    @Test
    public void userPhotoDownloadFailsWithoutAPhoto() {
        signedIn();
        // Null means no answer yet, and true or false records which callback ran.
        final Boolean[] saved = {null};
        new UserPhotoDownloadTask(app, account, new CXUserPhotoDownloadInterface() {
            public void CXPhotoDownloadSuccess() { saved[0] = true; }
            public void CXPhotoDownloadFailed() { saved[0] = false; }
        }).start();
        awaitTicking(() -> saved[0] != null);
        assertFalse(saved[0]);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("displayPhoto", null));
    }

    /** Signing out, then in as another user, lists that user's scripts however old they are. */
    @Test
    public void signOutFromDrawer() throws Exception {
        String other = "b" + email;
        StubServer.addAccount(other, PASSWORD, true);
        StubServer.addScript(other, "Older Draft", "screenplay", "<p>text</p>");
        Thread.sleep(1100);   // server times are whole seconds
        signedIn();
        ActivityController<ScriptNavigation> nav = Robolectric.buildActivity(ScriptNavigation.class).setup();
        // Waiting for the last sync time means the first user's sync has finished before the
        // sign-out, so the other user's script is older than that time.
        awaitTicking(() -> account.getLastSyncTime() != null);

        tapDrawer(nav.get(), 0);
        // Drawer row 0 while signed in asks to sign out, and OK removes the account and opens the
        // splash.
        clickOk(ShadowDialog.getLatestDialog());
        assertFalse(account.hasAccount());
        NewSignInSplashActivity splash = next(nav.get(), NewSignInSplashActivity.class);
        awaitTicking(() -> "Not signed in".equals(accountLine(nav.get())));
        splash.findViewById(R.id.sign_in_btn).performClick();
        NewSignInActivity signIn = next(splash, NewSignInActivity.class);

        signIn(signIn, other, PASSWORD);
        awaitTicking(signIn::isFinishing);
        nav.pause().resume();
        awaitTicking(() -> titles(other).contains("Older Draft"));
        assertEquals(other, accountLine(nav.get()));   // not the last user's display name
    }

    @Test
    public void unauthorizedListSignsOut() {
        signedIn();
        StubServer.endSessions(email);
        ScriptNavigation nav = Robolectric.buildActivity(ScriptNavigation.class).setup().get();
        awaitTicking(() -> !account.hasAccount());
        Intent intent = shadowOf(nav).getNextStartedActivity();
        assertEquals(SignInCreateAccountActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("showNotNowButton", false));
    }

    // ---- helpers ----

    /** Records how a sign-in ended. */
    private static class Outcome implements CXAuthenticationStatusInterface {
        /**
         * Failure and error both store the reason, so a non-null failed covers either callback.
         */
        boolean succeeded;
        String failed;
        public void CXAuthenticationSucceeded() { succeeded = true; }
        public void CXAuthenticationFailed(String reason, int code) { failed = reason; }
        public void CXAuthenticationError(String reason, int code) { failed = reason; }
    }

    private void signedIn() {
        StubServer.addAccount(email, PASSWORD, true);
        ListTestSupport.signIn(account, email, PASSWORD);
    }

    /** Starts the screen that {@code from} opened last, which must be of class {@code cls}. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The splash, drawer and combined screens share these field and button ids, so one helper
     * signs in on any of them.
     */
    private static void signIn(Activity screen, String email, String password) {
        type(screen, R.id.editTextEmail, email);
        type(screen, R.id.editTextPassword, password);
        screen.findViewById(R.id.sign_in_btn).performClick();
    }

    /** The showing dialog with this message, or the two-factor dialog when message is null. */
    private static Dialog waitForDialog(String message) {
        // Waits until the latest dialog is showing and either holds the two-factor field or shows
        // exactly this text in android.R.id.message, then returns it.
        awaitTicking(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) return false;
            if (message == null) return d.findViewById(R.id.twoFactorCode) != null;
            TextView text = d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    private static View positive(Dialog d) {
        // Both the platform and the support AlertDialog are used by the screens, and each has its
        // own getButton, so the dialog's class picks the cast.
        return d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void clickOk(Dialog d) {
        positive(d).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the button's listener runs from a message
    }

    private static void tapDrawer(ScriptNavigation nav, int position) {
        DrawerLayout drawer = nav.findViewById(R.id.nav_drawer_layout);
        ListView menu = nav.findViewById(R.id.left_menu);
        // The drawer is opened without animation and the row's view is built from the adapter, so
        // performItemClick gets a view even if the list has not laid out.
        drawer.openDrawer(menu, false);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        drawer.closeDrawer(menu, false);
        // Idling runs the work the click posted, such as starting a screen or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String accountLine(ScriptNavigation nav) {
        // Before the drawer list has laid out there is no row 0, so null is returned and the waits
        // above just keep ticking.
        View row = ((ListView) nav.findViewById(R.id.left_menu)).getChildAt(0);
        return row == null ? null : ((TextView) row.findViewById(R.id.accountLine1)).getText().toString();
    }

    private static List<String> titles(String user) {
        UserStorageManager db = UserStorageManager.getInstance();
        db.openDatabase();
        // The database is closed in finally so a failing query cannot leave it open for the next
        // poll.
        try {
            List<String> titles = new ArrayList<>();
            for (ScriptModel m : db.getScriptList(ScriptListType.ALL, user)) titles.add(m.getTitle());
            return titles;
        } finally {
            db.closeDatabase();
        }
    }
}
