/*
 * Collects an email and password and signs the user in through the shared account manager, showing
 * a blocking progress dialog until one of the three authentication callbacks dismisses it. A row
 * of controller buttons appears only after the email field loses focus holding one of two domains,
 * and its presses feed a sequence matcher; completing the sequence reveals a host-name field. At
 * sign-in, the host stored in CXServerConfig is taken from that field, with a confirmation dialog
 * before any non-default host is used. Success stores two sync flags, marks the account logged in
 * and closes the screen.
 */
package com.taldevik.script.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.taldevik.script.R;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.UserLoginTask;
import com.google.analytics.tracking.android.EasyTracker;

public class NewSignInActivity extends AppCompatActivity implements CXAuthenticationStatusInterface {

    /**
     * Button sequence that reveals the host field: up, up, down, down, left, right, left, right,
     * B, A, start, matching the letters the controller listeners below pass in.
     */
    private char konamiCode[] = new char[]{'u', 'u', 'd', 'd', 'l', 'r', 'l', 'r', 'b', 'a', 's'};
    /**
     * Count of sequence entries matched so far, from 0 up to the array length; processNESButton
     * sets it back to 0 on a mismatch or once the sequence completes.
     */
    private int codeIndex = 0;

    /**
     * Assigned by requestLoginAsynchronous and dismissed by whichever authentication callback
     * runs; it is null until the first sign-in attempt, which is why each callback checks it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_signin_new);

        findViewById(R.id.troubleLoggingIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The support page opens 200 ms after the tap rather than at once.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse("https://m.scriptwriter.example/support/signin"));
                        startActivity(intent);
                    }
                }, 200);
            }
        });

        findViewById(R.id.editTextEmail).setOnFocusChangeListener
                (new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Acts only when focus leaves the field, so the controller's visibility
                        // follows the finished address.
                        if (!hasFocus) {
                            String emailAddress = String.format("%s",
                                    ((EditText) findViewById(R.id.editTextEmail)).getText()
                                            .toString());

                            boolean isTaldevikAddress = false;

                            if (emailAddress.endsWith("@scriptwriter.example") || emailAddress.endsWith("@scriptwritertest.example")) {
                                isTaldevikAddress = true;
                            }

                            //Don't show this for non taldevik addresses
                            View viewController = findViewById(R.id.nes_controller);
                            viewController.setVisibility((isTaldevikAddress == true) ? View.VISIBLE
                                    : View.GONE);

                        }
                    }
                });

        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        final EditText emailTextField = (EditText) findViewById(R.id.editTextEmail);
                        final EditText passwordTextField =
                                (EditText) findViewById(R.id.editTextPassword);
                        final EditText hostNameTextField =
                                (EditText) findViewById(R.id.editTextHostName);
                        final View nesController = findViewById(R.id.nes_controller);


                        final String emailAddress = String.format("%s", emailTextField.getText()
                                .toString());

                        final String password = String.format("%s", passwordTextField.getText());

                        // A hidden host field means the sequence was never completed, so the
                        // default host is set explicitly, overwriting any custom host left from an
                        // earlier attempt.
                        if (hostNameTextField.getVisibility() != View.VISIBLE) {
                            CXServerConfig.setHostName(CXServerConfig.DEFAULT_HOST_NAME);
                            requestLoginAsynchronous(emailAddress, password);
                        } else {

                            final String hostName =
                                    String.format("%s", hostNameTextField.getText());
                            // Only an exact match with the default host skips the warning; any
                            // other text, including an empty field, goes through the confirmation
                            // dialog.
                            if (hostName.equals(CXServerConfig.DEFAULT_HOST_NAME)) {
                                CXServerConfig.setHostName(CXServerConfig.DEFAULT_HOST_NAME);
                                requestLoginAsynchronous(emailAddress, password);
                                // Leaves the delayed runnable; the login is already under way.
                                return;
                            } else {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(v.getContext());
                                builder.setTitle("Sync to custom server?");
                                builder.setMessage("This is a test feature for scriptwriter developers. " +
                                        "Using it incorrectly could cause you to lose all your " +
                                        "scripts. Proceed with caution.");
                                builder.setPositiveButton("Sync to custom server", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The custom host is set only after confirmation and just
                                        // before the login starts, so that request uses it.
                                        CXServerConfig.setHostName(hostName);
                                        requestLoginAsynchronous(emailAddress, password);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling hides the controller and host field and
                                        // clears both credentials, so the next attempt runs on the
                                        // default host with the sequence hidden again.
                                        nesController.setVisibility(View.GONE);
                                        hostNameTextField.setVisibility(View.GONE);
                                        emailTextField.setText("");
                                        passwordTextField.setText("");
                                    }
                                });
                                AlertDialog customHostAlertDialog = builder.create();
                                customHostAlertDialog.show();
                            }
                        }


                    }
                }, 200);

            }
        });

        //NES Button Listeners


        findViewById(R.id.nes_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('u');
            }
        });

        findViewById(R.id.nes_down_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('d');
            }
        });

        findViewById(R.id.nes_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('l');
            }
        });

        findViewById(R.id.nes_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('r');
            }
        });

        findViewById(R.id.nes_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('s');
            }
        });

        findViewById(R.id.nes_b_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('b');
            }
        });

        findViewById(R.id.nes_a_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNESButton('a');
            }
        });

    }

    /**
     * Advances codeIndex when b is the next expected letter and resets it otherwise; a wrong press
     * doesn't count as a fresh start, so "u, u, u" ends at 0 rather than 2.
     */
    private void processNESButton(char b) {

        //Check for secret code

        if (codeIndex < konamiCode.length) {
            if (konamiCode[codeIndex] == b) {
                codeIndex++;
            } else {
                codeIndex = 0;
            }
        }

        // After the eleventh correct press codeIndex equals the length: the host field is shown
        // and the count restarts at 0 without hiding the controller.
        if (codeIndex >= konamiCode.length) {
            View viewHostName = findViewById(R.id.editTextHostName);
            viewHostName.setVisibility(View.VISIBLE);
            codeIndex = 0;
        } else if (codeIndex == 0) {
            View viewController = findViewById(R.id.nes_controller);
            viewController.setVisibility(View.GONE);
        }


    }


    @Override
    public void onBackPressed() {
        // Back finishes this screen and starts the splash screen instead of returning to whatever
        // was below.
        finish();
        Intent intent = new Intent(getApplicationContext(), NewSignInSplashActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Reports the up action as handled without finishing or navigating.
        return true;
    }

    @Override
    public void CXAuthenticationSucceeded() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so both flags are stored before the account is marked
        // logged in and the screen closes.
        sharedPref.edit().putBoolean("needsLocalUpload", true)
                .putBoolean("needsFullRefresh", true).commit();

        CXAccountManager.defaultManager(this).setLoggedIn();

        // Only success closes the screen; failure and error just dismiss the dialog and leave the
        // fields for another try.
        finish();

    }

    @Override
    public void CXAuthenticationFailed(String reason, int code) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void CXAuthenticationError(String reason, int code) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void requestLoginAsynchronous(String userName, String password) {
        CXAccountManager manager = CXAccountManager.defaultManager(this);
        // Credentials are stored on the shared manager first; the task is then handed that manager
        // and this activity, not the raw strings.
        manager.setCredentials(this, userName, password);
        try {
            new UserLoginTask(this, manager, this).start();
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(getString(R.string.signing_in));
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setIndeterminate(true);
            // Neither back nor an outside tap closes the dialog, so it stays until an
            // authentication callback dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        } catch (Exception e) {
            // If starting the task throws, the trace is printed and no progress dialog appears.
            e.printStackTrace();
        }
    }

}
