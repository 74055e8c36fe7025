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
import com.taldevik.sync.UserLoginTask;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Shared set-up for the list and storage tests: fresh singletons per test, sign-in, waiting. */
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

    protected CXAccountManager signIn() throws Exception {
        final CXAccountManager am = CXAccountManager.defaultManager(app);
        am.setCredentials(USER, "secret");
        new UserLoginTask(app, am, new CXAuthenticationStatusInterface() {
            public void CXAuthenticationSucceeded() { }
            public void CXAuthenticationFailed(String errorReason, int errorCode) { }
            public void CXAuthenticationError(String errorReason, int errorCode) { }
        }).start();
        await(am::isLoggedIn);
        return am;
    }

    /** Runs the main looper until the condition holds (server tasks finish on their own threads). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) throws Exception {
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
