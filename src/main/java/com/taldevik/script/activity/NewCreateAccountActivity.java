package com.taldevik.script.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.taldevik.script.fragment.CreateAccountFragment;

/**
 * Create-account screen of the splash flow. It holds CreateAccountFragment's form, which stores the
 * credentials and sets status 7 on success; instead of the fragment's activation prompt, this
 * screen sets needsAccountVerification and finishes, so ScriptNavigation opens
 * NewVerifyAccountActivity.
 */
public class NewCreateAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the form itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CreateAccountForm()).commit();
        }
    }

    /**
     * Back goes to the splash screen, as in NewSignInActivity.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(getApplicationContext(), NewSignInSplashActivity.class);
        startActivity(intent);
    }

    public static class CreateAccountForm extends CreateAccountFragment {

        /**
         * Activation is confirmed on NewVerifyAccountActivity rather than in a prompt here.
         */
        @Override
        protected void doLoginConfirmation() {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean("needsAccountVerification", true).commit();
            getActivity().finish();
        }
    }
}
