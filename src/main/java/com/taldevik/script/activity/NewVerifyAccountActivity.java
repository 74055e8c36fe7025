/*
 * Runs a login with whatever credentials the shared account manager already holds, showing a
 * non-cancelable progress dialog until a callback dismisses it. Success records an analytics
 * event, sets the upload and refresh flags, drops the pending-verification flag and closes the
 * screen; failure and error keep it open with a toast. Back is ignored, so only success calls
 * finish.
 */
package com.taldevik.script.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.taldevik.script.R;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.UserLoginTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class NewVerifyAccountActivity extends AppCompatActivity implements CXAuthenticationStatusInterface {

    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_verify_account_new);


        findViewById(R.id.verify_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No credentials are set here, unlike the sign-in screen; the task gets the shared
                // manager as it stands.
                UserLoginTask loginTask =
                        new UserLoginTask(NewVerifyAccountActivity.this, CXAccountManager.defaultManager(NewVerifyAccountActivity.this),
                                NewVerifyAccountActivity.this);
                loginTask.start();
                // Each tap makes a new dialog and the field keeps only the latest, which is the
                // one the callbacks dismiss.
                mProgressDialog = new ProgressDialog(NewVerifyAccountActivity.this);
                mProgressDialog.setTitle(getString(R.string.signing_in));
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        return true;
    }

    @Override
    public void CXAuthenticationSucceeded() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        //Verification succeeded, we're good to go
        EasyTracker
                .getInstance(this)
                .send(MapBuilder.createEvent("ui_action", "account_verification_success",
                        "Account Verification Success", null).build());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Setting both sync flags and removing needsAccountVerification are committed together and
        // synchronously before finish.
        sharedPref.edit().putBoolean("needsLocalUpload", true)
                .putBoolean("needsFullRefresh", true)
                .remove("needsAccountVerification").commit();
        finish();
    }

    @Override public void CXAuthenticationFailed(String reason, int code) {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Failure and error differ only in the toast text; both leave the button available for
        // another attempt.
        Toast.makeText(this,
                "Account confirmation failed.  Please check your email and try again.",
                Toast.LENGTH_LONG).show();
    }

    @Override public void CXAuthenticationError(String reason, int code) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(
                this,
                "Account confirmation error.  Please try again. " +
                        " If the error pesists contact support", Toast.LENGTH_LONG)
                .show();
    }
}
