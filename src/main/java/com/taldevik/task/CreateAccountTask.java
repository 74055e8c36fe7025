/*
 * Creates a user account by POSTing the account manager's email, password, names and newsletter
 * flag as JSON to the server's account-creation URL, then reports the outcome to a
 * CXAccountCreationStatusInterface. start marks the task in progress and calls
 * requestAccountCreate, which resolves the URL and runs InnerAsyncTask. Its doInBackground sends
 * the request off the UI thread and records the HTTP status and whole reply body; onPostExecute
 * parses that body on the UI thread and picks one of three delegate callbacks. mSucceeded and
 * mInProgress, read through the CXSyncTask methods, are set at the end of doInBackground and
 * depend only on status and exceptions, not on the JSON success field.
 */
package com.taldevik.task;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.sync.CXAccountCreationStatusInterface;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.CXSyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountTask  extends CXSyncTask{
    /**
     * Starts null, so the constructor always sets it to DEFAULT_CONFIG.
     */
    private CXServerConfig delegateServerConfig = null;
    /**
     * Set only at the end of doInBackground: true when no request saw a non-200 status or an
     * exception.
     */
    boolean mSucceeded  = false;
    /**
     * True from start until doInBackground finishes or cancel is called.
     */
    boolean mInProgress = false;
    /**
     * Read once in the constructor; when null, each request falls back to the HTTP client's
     * default agent.
     */
    String deviceUserAgentString = null;

    private CXAccountManager delegateAccountManager;

    private CXAccountCreationStatusInterface delegateAccountCreationManager;

    public CreateAccountTask(CXAccountManager delegateAccountManager,
                             CXAccountCreationStatusInterface delegateAccountCreationManager) {
        this.delegateAccountManager = delegateAccountManager;
        this.delegateAccountCreationManager = delegateAccountCreationManager;
        if (delegateServerConfig == null)
            delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;

        deviceUserAgentString = this.delegateAccountManager.getDeviceUserAgentString();
        moan("In User Login Task: got userAgent String " + deviceUserAgentString);
        delegateServerConfig.GetServerLoginURL();
    }

    public void requestAccountCreate() {
        moan("About To Request Account Creation");
        // Inner Async Task
        InnerAsyncTask aTask = new InnerAsyncTask();
        // Get CXServer URI for POST
        String accountCreationUrlString = null;
        // toURI checks the URL's syntax; on failure the exception is only logged and the string
        // stays null.
        URL accountCreationURL = CXServerConfig.DEFAULT_CONFIG.GetServerAccountCreationURL();
        try {
            accountCreationUrlString = accountCreationURL.toURI().toString();
        } catch (URISyntaxException e) {
            moan("Exception Thrown trying get URI");
        }
        moan("About To Execute ASYNC with" + accountCreationUrlString);
        // From Honeycomb on, execute runs tasks one at a time on a shared serial executor, so the
        // thread pool executor lets this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountCreationUrlString);
        else
            aTask.execute(accountCreationUrlString);
    }

    //*********
    // Inner Class containing the real POST request work.
    //*********
    private class InnerAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * HTTP status of the last request; it stays 0 when execute throws before a status is read,
         * which onPostExecute reports as a client-side error.
         */
        private int mStatus = 0;
        // Account creation error message if so.
        String errorMessage = null;

        @Override
        protected String doInBackground(String... urls) {

        if ( delegateAccountCreationManager   == null)
            moan("No Account Creation Manager");

        // Bodies of all requests are appended here; with one URL it is just that reply.
        String jsonResultString = "";
        boolean sawAnError = false;

        // Here we have a string per url, quite possibly only one
        for (String url : urls) {
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpPost httpPost  = new HttpPost(url);

            JSONObject accountJSON = new JSONObject();

            try {
                // A JSONException here is only logged, and the request is still sent with whatever
                // fields were put.
                accountJSON.put("email", delegateAccountManager.getUsername());
                accountJSON.put("password", delegateAccountManager.getPassword());
                accountJSON.put("firstName", delegateAccountManager.getFirstName());
                accountJSON.put("lastName", delegateAccountManager.getLastName());
                accountJSON.put("subscribe", delegateAccountManager.isWantsNewsletter());
            } catch (JSONException e) {
                moan(e.getMessage());
            }

            // Use the device user agent if known, otherwise the HTTP client's default one.
            String userAgentString = deviceUserAgentString;
            if ( userAgentString == null )
                userAgentString =  defaultHttpClient.getParams().getParameter("http.useragent").toString();
            // setParams replaces the client's params, so the default agent is read before it.
            defaultHttpClient.setParams(params);

            moan("Found user agent " + userAgentString);
            httpPost.setHeader(CXAccountManager.getUserAgentString(), userAgentString);

            StringEntity jsonEntity = null;
            try {
                jsonEntity = new StringEntity(accountJSON.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                moan(e.getMessage());
            }

            // The content type comes from CXAccountManager rather than being fixed here.
            jsonEntity.setContentType(CXAccountManager.getApplicationJSONString());
            httpPost.setEntity(jsonEntity);

            try {
                HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
                // TASK ORGANIZTION : Handle post success/failure in onPostExecute
                mStatus = httpResponse.getStatusLine().getStatusCode();
                moan(String.format("Account Creation Web Request Status --> %d <--", mStatus));
                // Only exactly 200 counts as success; the body is still read so onPostExecute can
                // take an error message from it.
                if ( mStatus != 200 )  sawAnError = true;

                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));

                String stringLine;
                while ((stringLine = bufferedReader.readLine()) != null) {
                    jsonResultString += stringLine;
                }
            }
            catch (Exception e) {
                // The exception message becomes the error text later passed to the delegate.
                errorMessage = e.getMessage();
                sawAnError = true;
            }
        }

        mSucceeded = !sawAnError;
        mInProgress = false;

            return jsonResultString;
        }


        @Override
        protected void onPostExecute(String results) {
            moan("result from Create is " + results);
            if ( delegateAccountCreationManager   == null)
                moan("No Account Creation Manager");

            // Outcome choice below: status 200 with success "1" means succeeded, and status 0
            // means no response arrived, reported as an error. Any other case is reported as
            // failed, with the server's or exception's message if one exists, else a generic one.
            // For example, status 409 with {"error":"x"} gives CXAccountCreationFailed("x", 409).
            boolean accountCreated = false;
            moan("Attempt to create account response " + results);
            moan("Web Status is " + mStatus);
            JSONObject tempResponseObject = null;

            //should always be json
            try {
                // An empty or non-JSON body, as after a connection failure, throws here and skips
                // to the catch.
                tempResponseObject = new JSONObject(results);
                //if the JSON cannot be parsed to get this success status, then account creation failed
                String success_response = tempResponseObject.getString("success");
                // Only the string "1" counts; "0" leaves accountCreated false, and a missing key
                // goes to the catch.
                accountCreated = success_response.equals("1");
                if ( accountCreated )
                    moan(String.format("/Account Create success = %s", success_response));

            } catch (JSONException e) {
                moan("account create failed -- look for an error message in the JSON");
                if ( tempResponseObject != null )
                    try {
                        // Runs only when success is missing. A reply whose success is "0" keeps
                        // errorMessage as it was, null unless an exception set it, and falls to
                        // the generic message.
                        errorMessage = tempResponseObject.getString("error");


                    } catch (JSONException jsonException) {
                        moan("No JSON in the body of " + results);
                    }
            }


            // 200 is good, anything else is bad (problem on sync server)
            // 0 should be a client side error, probably like a connection time out.
            if (mStatus == 200 && accountCreated)
                delegateAccountCreationManager.CXAccountCreationSucceeded();
            else
                if ( mStatus == 0 )
                    delegateAccountCreationManager.CXAccountCreationError(errorMessage, mStatus);
                else
                    if ( errorMessage != null )
                        delegateAccountCreationManager.CXAccountCreationFailed(errorMessage, mStatus);
                    else
                        delegateAccountCreationManager.CXAccountCreationFailed("Account Creation Error - Unrecognized Response", mStatus);
        }
    } //InnerAsyncTask


    //********************************************************************
    // CXSyncTask implementation
    //*********
    @Override
    public void start() {
        // Set before the async task starts, so inProgress is true as soon as start returns.
        mInProgress = true;
        requestAccountCreate();
    }


    @Override
    public void cancel() {
        // Only clears the flag; a request already started keeps running and still calls the
        // delegate.
        mInProgress = false;
    }


    @Override
    public boolean hasSucceeded() {
        // False until doInBackground finishes, and it stays true on a 200 even if the JSON says
        // the account was not created.
        return mSucceeded;
    }


    @Override
    public boolean inProgress() {
        return mInProgress;
    }


}
