/*
 * Starts SignInCreateAccountActivity under Robolectric to check the not-now button. The button is
 * shown only when the launching intent carries showNotNowButton set to true. Tapping it finishes
 * the screen with a canceled result.
 */
package com.taldevik.script.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.taldevik.script.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in and create-account through this screen are covered against the server stand-in in AccountJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class SignInCreateAccountActivityTest {

    /**
     * Builds the activity from the given intent and runs it through setup (create, start, resume),
     * so its views are inflated and can be looked up.
     */
    private SignInCreateAccountActivity start(Intent intent) {
        return Robolectric.buildActivity(SignInCreateAccountActivity.class, intent).setup().get();
    }

    @Test
    public void notNowOnlyWithExtraAndFinishesCanceled() {
        // With no extras at all, the button must be GONE, which is stricter than INVISIBLE.
        assertEquals(View.GONE, start(new Intent()).findViewById(R.id.not_now_btn).getVisibility());

        SignInCreateAccountActivity activity = start(new Intent().putExtra("showNotNowButton", true));
        View notNow = activity.findViewById(R.id.not_now_btn);
        assertEquals(View.VISIBLE, notNow.getVisibility());
        notNow.performClick();
        assertTrue(activity.isFinishing());
        // The result code is read through the Robolectric shadow, because Activity has no public
        // getter for the result it set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
