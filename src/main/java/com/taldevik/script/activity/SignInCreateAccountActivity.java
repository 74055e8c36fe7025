/*
 * Hosts either the sign-in form or the create-account form in one container, switching when the
 * matching tab is tapped. Each tap replaces the container's fragment with a new instance, so input
 * typed into the other form is not kept. The not-now button is wired whether or not it is visible.
 */
package com.taldevik.script.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.taldevik.script.R;
import com.taldevik.script.fragment.CreateAccountFragment;
import com.taldevik.script.fragment.SignInFragment;

/**
 * Drawer sign-in: switches between SignInFragment and CreateAccountFragment, which finish this
 * screen with result 1. "Not now", shown only with the extra showNotNowButton, closes it cancelled.
 */
public class SignInCreateAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin_create_account);

        findViewById(R.id.sign_in_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SignInFragment.newInstance());
            }
        });
        findViewById(R.id.create_account_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(CreateAccountFragment.newInstance());
            }
        });

        View notNow = findViewById(R.id.not_now_btn);
        // The extra defaults to false, so the button stays hidden unless the caller asks for it.
        notNow.setVisibility(getIntent().getBooleanExtra("showNotNowButton", false) ? View.VISIBLE : View.GONE);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so the caller's result handler sees a cancellation.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            // Sign-in is the form shown first.
            showFragment(SignInFragment.newInstance());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace keeps a single form in the container. The transaction is not added to the back
        // stack, so back leaves the screen instead of returning to the previous form.
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_fragment_container, fragment).commit();
    }
}
