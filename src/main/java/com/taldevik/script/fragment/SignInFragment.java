/*
 * Reads an email and password from a sign-in form, stores them on the shared account manager and
 * starts a login task that reports back through the authentication callbacks. A non-cancelable
 * progress dialog covers the login, and every callback dismisses it first. A failure or error
 * shows the returned message in an inline error view, which is hidden again when the next attempt
 * starts. Success flags a local upload, marks the manager logged in and finishes the activity with
 * result 1. A separate link opens a password-reset page in a browser.
 */
package com.taldevik.script.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldevik.script.R;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.UserLoginTask;

public class SignInFragment extends Fragment implements
        CXAuthenticationStatusInterface {

    /**
     * Inline error view that shows the callback's message; its context is also used to reach
     * preferences on success.
     */
    private TextView mErrorTextView;
    private ProgressDialog mProgressDialog;

    /**
     * Fetched on each sign-in tap before the login starts; the success callback calls setLoggedIn
     * on this same instance.
     */
    private CXAccountManager mAccountManager;

    public static Fragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(final View parentView, Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);

        mErrorTextView = (TextView) parentView.findViewById(R.id.errorMessage);

        parentView.findViewById(R.id.troubleLoggingIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits 200 ms before launching the browser intent, as the sign-in button does
                // before its own work.
                v.postDelayed(new Runnable() {
                    public void run() {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scriptwriter.example/reset.html"));
                        startActivity(browserIntent);
                    }
                }, 200);
            }
        });

        parentView.findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAccountManager = CXAccountManager.defaultManager(getActivity());
                        EditText emailEdit = (EditText) parentView.findViewById(R.id.editTextEmail);
                        EditText passwordEdit = (EditText) parentView.findViewById(R.id.editTextPassword);
                        // Formatting with "%s" turns each field's Editable text into a plain
                        // String.
                        String email = String.format("%s", emailEdit.getText());
                        String password = String.format("%s", passwordEdit.getText());
                        // Hides any error from an earlier attempt before the new request starts.
                        mErrorTextView.setVisibility(View.INVISIBLE);
                        requestLoginAsynchronous(email, password);
                    }
                }, 200);
            }
        });
    }

    /**
     * Stores the credentials on the manager, then starts the login task with this fragment as the
     * listener and shows the progress dialog. If constructing or starting the task throws, the
     * stack trace is printed and no dialog is shown, so no callback is expected to dismiss one.
     */
    private void requestLoginAsynchronous(String email, String password) {
        mAccountManager.setCredentials(getActivity(), email, password);
        UserLoginTask loginTask;
        try {
            loginTask = new UserLoginTask(getActivity(), mAccountManager, this);
            loginTask.start();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(getString(R.string.signing_in));
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void CXAuthenticationSucceeded() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // commit() stores the flag synchronously, before the activity finishes. The form's own
        // context serves even when the fragment was detached meanwhile.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mErrorTextView.getContext());
        pref.edit().putBoolean("needsLocalUpload", true).commit();

        // Marks the manager as logged in after the upload flag is saved, and before the activity
        // closes.
        mAccountManager.setLoggedIn();
        if (getActivity() != null) {
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    @Override
    public void CXAuthenticationFailed(String errorMessage, int status) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Makes the error view visible and sets the message from the task; the form stays as
        // entered, so the user can try again.
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(errorMessage);
    }

    @Override
    public void CXAuthenticationError(String errorMessage, int status) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Errors are shown in the same inline view as failures, with the message passed in.
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(errorMessage);
    }
}
