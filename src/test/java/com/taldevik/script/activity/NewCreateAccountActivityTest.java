/*
 * A Robolectric test that builds the account-creation screen through its whole lifecycle and
 * presses back. It then checks that the screen finishes and that the next activity it started is
 * the sign-in splash.
 */
package com.taldevik.script.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registration itself is covered against the server stand-in in AccountJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class NewCreateAccountActivityTest {

    @Test
    public void backReturnsToTheSplash() {
        NewCreateAccountActivity activity = Robolectric.buildActivity(NewCreateAccountActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // This reads the class of the last intent the shadow recorded. If back started nothing,
        // getNextStartedActivity would return null and this line would throw.
        assertEquals(NewSignInSplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
