package com.taldevik.script;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.stub.StubServer;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.UserLoginTask;

import org.junit.After;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Shared set-up for the list and storage tests: fresh singletons per test, sign-in, waiting (the last two, and a
 * fresh server stand-in, also serve the other tests that talk to it). */
public abstract class ListTestSupport {
    protected static final String USER = "ann@example.com";
    protected final Context app = RuntimeEnvironment.getApplication();

    /** The storage and account singletons outlive a test; point them at this test's application. */
    protected void freshSingletons() throws Exception {
        set(UserStorageManager.class, "instance", null);
        set(CXAccountManager.class, "mManager", null);
        set(CXAccountManager.class, "mCXCookie", null);
        UserStorageManager.initializeInstance(app);
        CXAccountManager.defaultManager(app);
        StubServer.start();
        StubServer.reset();
        StubServer.addAccount(USER, "secret", true);
    }

    /** Later tests read the account through the same statics: leave them signed out. */
    @After
    public void signOut() {
        CXAccountManager.defaultManager(app).purgeCredentials();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A started, emptied server stand-in at the default host; the account manager's statics (context, cookie)
     *  outlive a test, so they are bound to this one through the manager returned. */
    public static CXAccountManager freshServer() {
        StubServer.start();
        StubServer.reset();
        CXServerConfig.setHostName(CXServerConfig.DEFAULT_HOST_NAME);
        CXAccountManager am = new CXAccountManager(RuntimeEnvironment.getApplication());
        am.setCXCookie(null);
        return am;
    }

    protected CXAccountManager signIn() {
        CXAccountManager am = CXAccountManager.defaultManager(app);
        signIn(am, USER, "secret");
        return am;
    }

    /** Signs in through the app's own login task and waits until it has. */
    public static void signIn(CXAccountManager am, String user, String password) {
        am.setCredentials(user, password);
        new UserLoginTask(RuntimeEnvironment.getApplication(), am, new CXAuthenticationStatusInterface() {
            public void CXAuthenticationSucceeded() { }
            public void CXAuthenticationFailed(String errorReason, int errorCode) { }
            public void CXAuthenticationError(String errorReason, int errorCode) { }
        }).start();
        await(am::isLoggedIn);
    }

    /** Runs the main looper until the condition holds (server tasks finish on their own threads). */
    public static void await(Callable<Boolean> condition) {
        await(Duration.ZERO, condition);
    }

    /** As await, moving the looper's clock on 50 ms each round (for delayed messages). */
    public static void awaitTicking(Callable<Boolean> condition) {
        await(Duration.ofMillis(50), condition);
    }

    private static void await(Duration step, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                shadowOf(Looper.getMainLooper()).idleFor(step);
                Thread.sleep(10);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static ScriptModel row(int pk) {
        UserStorageManager.getInstance().openDatabase();
        try {
            return UserStorageManager.getInstance().getScriptByPrimaryKey(pk);
        } finally {
            UserStorageManager.getInstance().closeDatabase();
        }
    }

    protected static long insert(ScriptModel model) {
        UserStorageManager.getInstance().openDatabase();
        try {
            return UserStorageManager.getInstance().insertNewScript(model);
        } finally {
            UserStorageManager.getInstance().closeDatabase();
        }
    }

    /** A raw template as the app reads it: lines joined without their breaks. */
    protected String template(int rawId) {
        StringBuilder sb = new StringBuilder();
        Scanner s = new Scanner(app.getResources().openRawResource(rawId), "UTF-8").useDelimiter("\n");
        while (s.hasNext()) sb.append(s.next().replace("\r", ""));
        return sb.toString();
    }
}
