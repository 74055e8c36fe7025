/*
 * Logs a user in by POSTing a JSON body with the username, the password and an optional two-factor
 * code to the server's login URL on a background AsyncTask, hands the session cookies from a 200
 * response to the account manager, and reports the outcome to the authentication delegate. start()
 * marks the task in progress and calls requestUserLogin with no code. doInBackground sends the
 * request and writes mReturnedStatus and mSucceeded, and onPostExecute later reads them on the UI
 * thread to decide between success and failure. A 403 whose error is "2 step verification
 * required" opens a dialog; a six-character code from that dialog calls requestUserLogin again, so
 * one login can span two background tasks that share the same fields.
 */
package com.taldevik.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.taldevik.script.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTask extends CXSyncTask {

    /**
     * Only an Activity context can show the two-factor dialog; any other context makes
     * openTwoFactorAuthenticationDialog return without doing anything.
     */
    private final Context mContext;
    private CXAuthenticationStatusInterface delegateAuthenticationManager;
    private CXAccountManager delegateAccountManager;
    /**
     * The constructor never sets this, so requestUserLogin falls back to DEFAULT_CONFIG before
     * starting the task, and doInBackground depends on that.
     */
    private CXServerConfig delegateServerConfig;

    /**
     * Set only by doInBackground when a request was actually sent; it stays true for a 200 and
     * also for the two-factor 403.
     */
    boolean mSucceeded = false;
    boolean mInProgress = false;
    /**
     * The last HTTP status, 0 until a response arrives; the dialog's Cancel button and
     * onPostExecute both read it.
     */
    int mReturnedStatus = 0;

    /**
     * Read again on every requestUserLogin, so a two-factor retry picks up any change.
     */
    private String deviceUserAgentString = null;
    /**
     * Holds the newest attempt, so after a two-factor retry cancel() targets the retry rather than
     * the first request.
     */
    private UserLoginAsyncTask mLoginAsyncTask = null;

    public UserLoginTask(Context context, CXAccountManager acctManager, CXAuthenticationStatusInterface authenticationManager) {
        mContext = context;
        delegateAccountManager = acctManager;
        delegateAuthenticationManager = authenticationManager;
    }

    /**
     * Passes null for the first attempt and the six-character dialog code for the retry; the
     * username and password are read here as task parameters, and doInBackground reads them again
     * for the HTTP credentials.
     */
    public void requestUserLogin(String twoFactorCode) {
        UserLoginAsyncTask task = new UserLoginAsyncTask();
        mLoginAsyncTask = task;

        if ( delegateServerConfig == null ) {
            delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;
        }

        // if no device UA string is set, the HTTP client's default user agent is used
        deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();   // null is OK
        moan("In User Login Task: got userAgent String " + deviceUserAgentString);

        // This URL is built only for logging; doInBackground builds it again for the request.
        URL serverlogin = delegateServerConfig.GetServerLoginURL();
        String serverurl = null;
        try {
            URI url_uri = serverlogin.toURI();
            serverurl = url_uri.toString();
        } catch (URISyntaxException e) {
            moan("Exception Thrown trying get URI");
        }
        moan("Request User Login " + serverurl);

        // run on the thread pool executor where it is available
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    delegateAccountManager.getUsername(),
                    delegateAccountManager.getPassword(),
                    twoFactorCode);
        } else {
            task.execute(delegateAccountManager.getUsername(),
                    delegateAccountManager.getPassword(),
                    twoFactorCode);
        }
    }

    @Override
    public void start() {
        mInProgress = true;
        // mInProgress is set before listeners are notified, so they see the task as running.
        notifyStarted();

        // With a null code the first POST carries only username and password.
        requestUserLogin(null);

    }

    @Override
    public void cancel() {
        mInProgress = false;
        // A cancelled attempt skips onPostExecute, so it neither logs in nor reports an outcome.
        if (mLoginAsyncTask != null) mLoginAsyncTask.cancel(false);
        // Listeners are told of the cancel at once, without waiting for the background request to
        // stop.
        notifyCancelled();
    }

    @Override
    public boolean hasSucceeded() {
        return mSucceeded;
    }

    @Override
    public boolean inProgress() {
        return mInProgress;
    }

    /**
     * doInBackground calls this on a worker thread, so all dialog work is posted to the UI thread.
     */
    public void openTwoFactorAuthenticationDialog() {
        if (!(mContext instanceof Activity)) {
            return;
        }
        Activity a = (Activity) mContext;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("2-Step Security Login");
                // Together with setCanceledOnTouchOutside(false), this leaves OK and Cancel as the
                // only ways to close the dialog.
                builder.setCancelable(false);

                LayoutInflater inflater = LayoutInflater.from(mContext);
                View layout = inflater.inflate(R.layout.two_factor_dialog, null, false);
                final EditText twoFactorText = (EditText)layout.findViewById(R.id.twoFactorCode);
                builder.setView(layout);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String twoFactorCode = twoFactorText.getText().toString();
                        // OK is enabled only at six characters and this check repeats that rule;
                        // any other length would dismiss with neither a new request nor a
                        // callback.
                        if (twoFactorCode.length() == 6) {
                            requestUserLogin(twoFactorCode);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports failure with the 403 status of the attempt that asked for the
                        // code.
                        delegateAuthenticationManager.CXAuthenticationFailed("2-step authentication required", mReturnedStatus);
                    }
                });

                final AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                // Shows the soft keyboard as soon as the dialog opens so the code can be typed
                // directly.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                twoFactorText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Keeps OK disabled for every length except exactly six, e.g. enabled at
                        // "123456" and disabled again at "1234567".
                        if (s.length() != 6) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else if (s.length() == 6) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
                alertDialog.show();
                // getButton returns a button only once the dialog has been shown, so the initial
                // disable has to follow show(); OK starts disabled because the field starts empty.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
    }

    /**
     * Returns the raw response body, or an empty one when the URL could not be built or the username
     * or password is null.
     */
    private class UserLoginAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * strings holds username, password and two-factor code, in that order; the code may be
         * null.
         */
        @Override
        protected String doInBackground(String ... strings) {

            String resultBody = "";

            DefaultHttpClient httpClient = new DefaultHttpClient();

            // Sends the account's username and password as HTTP auth credentials for any scope, in
            // addition to the JSON body.
            httpClient.getCredentialsProvider().setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(delegateAccountManager.getUsername(),
                            delegateAccountManager.getPassword()));
            // These timeouts take effect only after setParams below.
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 3000;      // 3 second
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 5000;     // 5 seconds
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            String errorString = null;
            String serverurl = null;
            try {
                // If the URI conversion fails, serverurl stays null and the check below skips the
                // request.
                serverurl = delegateServerConfig.GetServerLoginURL().toURI().toString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Without a URL, username or password no request is sent, and the empty body goes on
            // to onPostExecute.
            if(serverurl != null && strings[0] != null && strings[1] != null) {
                HttpPost httppost = new HttpPost(serverurl);

                JSONObject jsonCredentials = new JSONObject();
                try {
                    jsonCredentials.put("username", strings[0]);
                } catch (JSONException jsonex) {
                    moan(jsonex.getMessage());
                }

                try {
                    jsonCredentials.put("password", strings[1]);
                } catch (JSONException jsonex) {
                    moan(jsonex.getMessage());
                }

                // The code is added only when non-empty, giving e.g.
                // {"username":"u","password":"p","code":"123456"}; the first attempt has no "code"
                // key.
                if (strings.length > 2 && strings[2] != null  && !TextUtils.isEmpty(strings[2])) {
                    try {
                        jsonCredentials.put("code",strings[2]);
                    } catch (JSONException jsonex) {
                        moan(jsonex.getMessage());
                    }
                }

                String userAgentString = deviceUserAgentString;
                if (userAgentString == null) {
                    userAgentString = httpClient.getParams().getParameter("http.useragent").toString();
                }
                // setParams replaces the client's params, so the default agent is read before it.
                httpClient.setParams(httpParameters);

                moan("Found user agent " + userAgentString);
                // The header name comes from CXAccountManager, and the value is the device agent
                // or the client's default agent.
                httppost.setHeader(CXAccountManager.getUserAgentString(), userAgentString);

                // Package the Credentials as a UTF-8 String Entity
                StringEntity jsonStringEntity = null;
                try {
                    jsonStringEntity = new StringEntity(jsonCredentials.toString(), HTTP.UTF_8);
                } catch (UnsupportedEncodingException e) {
                    moan(e.getMessage());
                }
                jsonStringEntity.setContentType(CXAccountManager.getApplicationJSONString());
                httppost.setEntity(jsonStringEntity);

                boolean errorOccurred = false;
                try {
                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httppost);

                    // Stored in the shared field so onPostExecute and the dialog's Cancel button
                    // can read it after this method returns.
                    mReturnedStatus = response.getStatusLine().getStatusCode();
                    moan(String.format("Login Web Request Status --> %d <--",mReturnedStatus));

                    InputStream responseInputStream = response.getEntity().getContent();

                    BufferedReader rd = new BufferedReader(new InputStreamReader(responseInputStream));
                    String line = "";
                    while ((line = rd.readLine()) != null) {
                        // Lines are joined without separators, which leaves a JSON body parseable.
                        resultBody += line;
                    }
                    rd.close();

                    // result_body might be JSON with an error message

                    // if 403, check for 2 step authentication

                    try {
                        // errorString ends null when the body is not JSON or has no "error" key.
                        JSONObject resultJSON = new JSONObject(resultBody);
                        errorString = resultJSON.getString("error");
                    } catch (JSONException jsonex) {
                        errorString = null;
                    }


                    // Only this exact error text with a 403 opens the dialog; it does not count as
                    // an error here, although no cookies are stored.
                    if (mReturnedStatus == 403 && "2 step verification required".equals(errorString)) {
                        openTwoFactorAuthenticationDialog();
                        errorOccurred = false;
                    } else if (mReturnedStatus != 200) {
                        errorOccurred = true;
                        mInProgress = false;
                    } else {
                        // Each cookie the client collected from the response is handed to the
                        // account manager in turn.
                        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                        if (cookies.isEmpty()) {
                            System.out.println("None");
                        } else {
                            for (Cookie aCookie : cookies) {
                                moan("Login Task Setting Cookie via Account Manager");
                                delegateAccountManager.setCXCookie(aCookie);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Network failures and timeouts land here; listeners get the exception
                    // message, and resultBody keeps whatever was read before the failure.
                    errorOccurred = true;
                    mInProgress = false;
                    notifyFailedWithError(ex.getMessage());
                }

                // set the internal facts re: this login attempt
                mSucceeded = !errorOccurred;
                mInProgress = false;
                return resultBody;
            }
            return resultBody;
        }

        @Override
        protected void onPostExecute(String result) {

            notifyResultReturned(result);

            // The status comes from the shared field, which doInBackground wrote before returning.
            moan("Attempt to login response " + result);
            moan("Web Status is " + mReturnedStatus);
            JSONObject resultAsJSONObj = null;

            String returnError = null;

            try {
                resultAsJSONObj = new JSONObject(result);
                // "success" is only logged; a missing key throws and sends control to the error
                // lookup, while a present key of any value leaves returnError null.
                if (resultAsJSONObj.getString("success").equals("1")) {
                    moan("login succeeded");
                }
            } catch (JSONException jsex) {
                moan("login failed -- look for an error message in the JSON");
                // resultAsJSONObj is non-null only when the body parsed and lacked "success"; a
                // body that is not JSON yields no error text.
                if(resultAsJSONObj != null) {
                    try {
                        returnError = resultAsJSONObj.getString("error");
                    } catch (JSONException jsex2) {
                        moan("No JSON in the body of " + result);
                    }
                }
            }

            // Error text from the body wins even over a 200. Without error text, a 200 whose body
            // was read logs the user in and a 403 reports nothing here. Anything else reports
            // "Login Error - <status>", e.g. "Login Error - 500".
            if(returnError == null){
                if (mReturnedStatus == 200 && mSucceeded) {
                    // signal to CXAccountManager the required facts re: this login attempt
                    delegateAccountManager.setLoggedIn();
                    delegateAuthenticationManager.CXAuthenticationSucceeded();
                } else if (mReturnedStatus != 403) {
                    delegateAuthenticationManager.CXAuthenticationFailed(String.format("Login Error - %d", mReturnedStatus), mReturnedStatus);
                }
            } else {
                // Display the Error from the JSON Body
                delegateAuthenticationManager.CXAuthenticationFailed(returnError, mReturnedStatus);
            }
        }
    }
}
