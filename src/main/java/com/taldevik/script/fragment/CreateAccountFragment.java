/*
 * Collects an email, password, first and last name and a newsletter choice from a sign-up form,
 * checks that the four text fields are filled, stores them on the shared account manager and
 * starts an account-creation task that reports back through the creation callbacks. On success it
 * records the new status and an analytics event, then shows a non-cancelable dialog whose button
 * starts a login task that reports through the authentication callbacks. Each background task is
 * paired with a non-cancelable progress dialog held in one field, and each callback dismisses it
 * first. A failed or erroneous login shows a toast and reopens the confirmation dialog so the user
 * can retry after activating; a successful one flags a local upload and finishes the activity with
 * result 1.
 */
package com.taldevik.script.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.taldevik.script.R;
import android.text.TextUtils;
import com.taldevik.sync.CXAccountCreationStatusInterface;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.UserLoginTask;
import com.taldevik.task.CreateAccountTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Acts as the listener for both the creation task and the later login task, so one instance
 * receives both sets of callbacks.
 */
public class CreateAccountFragment extends Fragment implements CXAccountCreationStatusInterface, CXAuthenticationStatusInterface {

    /**
     * Root view kept from onViewCreated; the delayed register handler reads the form fields from
     * it, and the authentication success callback takes its context.
     */
    private View mView;

    /**
     * The progress dialog for whichever task is running; it is replaced each time a task starts,
     * and the double-tap guard checks whether it is still showing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The newsletter row is a CheckedTextView, so this listener flips its state on each tap;
        // the register handler reads isChecked() when the form is submitted.
        view.findViewById(R.id.newsletterCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView check = (CheckedTextView) v;
                check.toggle();
            }
        });

        view.findViewById(R.id.sign_up_btn).setOnClickListener(mRegisterClickListener);
        // Assigned after the listener is set, which is fine because the click handler reads it
        // only inside a runnable posted later.
        mView = view;
    }

    /**
     * Takes no arguments, so the fragment carries no state from its creator.
     */
    public static Fragment newInstance() {
        return new CreateAccountFragment();
    }

    @Override
    public void CXAccountCreationSucceeded() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Records creation success on the shared manager before the login confirmation dialog
        // appears.
        CXAccountManager.defaultManager(getActivity()).setStatus(CXAccountManager.CX_ACCOUNT_STATUS_CREATE_OK);

        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.send(MapBuilder
                .createEvent("ui_action",  // Event category (required)
                        "create_success",  // Event action (required)
                        "Account Creation Success",   // Event label
                        null)            // Event value
                .build());

        doLoginConfirmation();
    }

    /**
     * Shows a dialog that cannot be dismissed by back or by touching outside, so its OK button is
     * the only way on. That button starts a login task on the shared manager, using the
     * credentials stored at registration, with this fragment as the listener. Runs after creation
     * succeeds and again after each failed or erroneous login, letting the user retry once the
     * account has been activated.
     */
    protected void doLoginConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Account Created Successfully");
        builder.setMessage("Please check your email to activate your new account, then tap the button below to sign in.");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UserLoginTask loginTask = new UserLoginTask(getActivity(),
                        CXAccountManager.defaultManager(getActivity()),
                        CreateAccountFragment.this);
                loginTask.start();
                // Created after the task starts; any callback that arrives later dismisses
                // whichever dialog this field then holds.
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setTitle(getString(R.string.signing_in));
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        });
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void CXAccountCreationError(String errorMessage, int status) {
        // An error from the creation task is handled exactly like a failure: the dialog is
        // dismissed and the message is shown.
        CXAccountCreationFailed(errorMessage, status);
    }

    @Override
    public void CXAccountCreationFailed(String errorMessage, int status) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Create Account Failed!");
        // Shows the message from the task as given; the form stays filled in, so the user can
        // correct it and tap sign up again.
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void CXAuthenticationSucceeded() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The form's own context serves even when the fragment was detached meanwhile.
        EasyTracker easyTracker = EasyTracker.getInstance(mView.getContext());
        easyTracker.send(MapBuilder
                .createEvent("ui_action",  // Event category (required)
                        "account_verification_success",  // Event action (required)
                        "Account Verification Success",   // Event label
                        null)            // Event value
                .build());

        // The flag goes to default shared preferences; commit() writes it synchronously, so it is
        // stored before the activity finishes.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mView.getContext());
        pref.edit().putBoolean("needsLocalUpload", true).commit();
        // getActivity() returns null once the fragment is detached; then the flag is still saved,
        // but no result is set.
        if (getActivity() != null) {
            // Result code 1 tells the calling activity that sign-in completed.
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    @Override
    public void CXAuthenticationFailed(String errorMessage, int status) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Shows a brief notice, then reopens the confirmation dialog so the login can be tried
        // again.
        Toast.makeText(getActivity(), "Account confirmation failed", Toast.LENGTH_LONG).show();
        doLoginConfirmation();
    }

    @Override
    public void CXAuthenticationError(String errorMessage, int status) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(getActivity(), "Account confirmation error! Please contact support.", Toast.LENGTH_LONG).show();
        doLoginConfirmation();
    }

    /**
     * Field listener wired to the sign-up button; the work is posted with a 200 ms delay and runs
     * on the UI thread, where the dialog and task calls are made.
     */
    final View.OnClickListener mRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A second tap before the first one's dialog appeared starts nothing more.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) return;
                    String email = ((EditText) mView.findViewById(R.id.editTextEmail)).getText().toString();
                    String password = ((EditText) mView.findViewById(R.id.editTextPassword)).getText().toString();
                    String firstName = ((EditText) mView.findViewById(R.id.editTextFirstName)).getText().toString();
                    String lastName = ((EditText) mView.findViewById(R.id.editTextLastName)).getText().toString();
                    CheckedTextView newsletter = (CheckedTextView) mView.findViewById(R.id.newsletterCheck);

                    // Each empty field adds one line; e.g. empty email and last name give "Email
                    // is required.\nLast Name is required.\n", trimmed below to two lines.
                    String err = "";
                    boolean failed = false;

                    if (TextUtils.isEmpty(email)) {
                        // With no arguments String.format returns the literal unchanged.
                        err += String.format("Email is required.\n");
                        failed = true;
                    }
                    if (TextUtils.isEmpty(password)) {
                        err += String.format("Password is required.\n");
                        failed = true;
                    }
                    if (TextUtils.isEmpty(firstName)) {
                        err += String.format("First Name is required.\n");
                        failed = true;
                    }
                    if (TextUtils.isEmpty(lastName)) {
                        err += String.format("Last Name is required.\n");
                        failed = true;
                    }

                    // failed is set only together with a message, so err is non-empty here and the
                    // substring below cannot go negative.
                    if (failed) {
                        // Drop the trailing newline
                        err = err.substring(0, err.length() - 1);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Create Account Failed!");
                        builder.setMessage(err);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dlg = builder.create();
                        dlg.show();
                        return;
                    }

                    // Stores every form value on the shared manager before the task starts,
                    // because the task and the later login task read them from it.
                    CXAccountManager accountManager = CXAccountManager.defaultManager(getActivity());
                    accountManager.setCredentials(email, password);
                    accountManager.setFirstName(firstName);
                    accountManager.setLastName(lastName);
                    accountManager.setWantsNewsletter(newsletter.isChecked());

                    CreateAccountTask createAccountTask = new CreateAccountTask(CXAccountManager.defaultManager(getActivity()), CreateAccountFragment.this);
                    createAccountTask.start();
                    // The progress dialog appears right after start(); the creation callbacks are
                    // what dismiss it.
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setTitle(getString(R.string.creating));
                    mProgressDialog.setMessage("Please wait...");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.show();
                }
            }, 200);
        }
    };
}
