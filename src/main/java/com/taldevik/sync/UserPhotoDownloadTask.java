/*
 * Downloads the user's photo with a GET to the server's photo URL, sending the stored session
 * cookie plus user-agent and data-version headers. When the response is an image, the photo is
 * written as a JPEG under a random UUID name in the app's external files directory, and that name
 * is stored under "displayPhoto" in the default shared preferences. start() resets the flags and
 * calls requestPhotoDownload, which settles the server config and user agent and then runs
 * InnerAsyncTask. doInBackground sets mSucceeded only once a photo file has been written, and
 * onPostExecute reports success or failure to the photo delegate from that flag.
 */
package com.taldevik.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class UserPhotoDownloadTask extends CXSyncTask {

    private Context mContext;
    private CXUserPhotoDownloadInterface delegatePhotoDownload;
    private CXAccountManager delegateAccountManager;
    /**
     * The constructor never sets this, so requestPhotoDownload falls back to DEFAULT_CONFIG before
     * the task reads it.
     */
    private CXServerConfig delegateServerConfig;

    boolean mSucceeded = false;
    boolean mInProgress = false;
    int mReturnedStatus = 0;

    private String deviceUserAgentString = null;

    public UserPhotoDownloadTask(Context context, CXAccountManager acctManager, CXUserPhotoDownloadInterface photoDownloadDelegate) {
        mContext = context;
        delegateAccountManager = acctManager;
        delegatePhotoDownload = photoDownloadDelegate;
    }

    public void requestPhotoDownload() {
        InnerAsyncTask task = new InnerAsyncTask();

        if ( delegateServerConfig == null ) {
            moan("** ERROR ** got no delegate Server Config");
            delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;
        }

        // if no device UA string is set, the HTTP client's default user agent is used
        deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();   // null is OK
        moan("In User Login Task: got userAgent String " + deviceUserAgentString);

        // The login URL is built here only for logging; the download itself uses the photo URL.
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
            // The task takes no parameters; everything it needs is read from fields.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            task.execute(new Void[]{});
        }
    }

    @Override
    public void start() {
        mInProgress = true;
        // Cleared so a success from an earlier download cannot carry over into this one.
        mSucceeded = false;
        notifyStarted();

        requestPhotoDownload();
    }

    @Override
    public void cancel() {
        // Only the flag and the listeners change here; an InnerAsyncTask already running still
        // finishes and reports through onPostExecute.
        mInProgress = false;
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

    private class InnerAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void ... voids) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            String photoUrl = null;
            try {
                photoUrl = delegateServerConfig.GetServerUserPhotoURL().toURI().toString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            HttpGet get = new HttpGet(photoUrl);

            String userAgentString = deviceUserAgentString;
            if (userAgentString == null) {
                userAgentString = httpClient.getParams().getParameter("http.useragent").toString();
            }

            moan("Found user agent " + userAgentString);
            // The value is the base agent, a space, then the Android agent string from the account
            // manager.
            get.setHeader(delegateAccountManager.getUserAgentString(),
                    String.format("%s %s", userAgentString, delegateAccountManager.getAndroidUserAgentString()));

            get.setHeader(delegateAccountManager.getCXDataVersionKeyString(), delegateAccountManager.getCXDataVersionValueString());

            // This is the cookie UserLoginTask stores through setCXCookie; without it the request
            // goes out with no session.
            Cookie session = delegateAccountManager.getCXCookie();
            if (session != null) {
                httpClient.getCookieStore().addCookie(session);
            } else {
                moan("Null session request get()");
            }

            boolean errorOccurred = false;
            try {
                // Execute HTTP Get Request
                HttpResponse response = httpClient.execute(get);

                mReturnedStatus = response.getStatusLine().getStatusCode();
                moan(String.format("Login Web Request Status --> %d <--", mReturnedStatus));

                Bitmap photoBitmap = null;
                // only attempt to translate the response into an image if Content-Type == image
                Header contentTypeHeader = response.getFirstHeader("Content-Type");
                // Only a Content-Type containing "image", such as "image/png", is decoded; any
                // other type leaves the bitmap null, so nothing is saved and mSucceeded stays
                // false without an error being reported.
                if (contentTypeHeader.getValue().contains("image")) {
                    photoBitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
                }

                // if we got some kind of a photo, kick it out into an appropriately-named file
                FileOutputStream photoFOStream = null;
                if ( photoBitmap != null) {
                    try {
                        String fileNameForPhoto = UUID.randomUUID().toString();

                        // Every download gets a new random name, so earlier photo files are not
                        // overwritten.
                        photoFOStream = new FileOutputStream(mContext.getExternalFilesDir(null) + "/" + fileNameForPhoto + ".jpg");
                        // The image is re-encoded as JPEG at quality 90 whatever format the server
                        // sent.
                        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, photoFOStream);

                        // set the name of this JPG in SharedPrefs for future reference
                        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // Only the bare UUID is stored, without directory or ".jpg", so readers
                        // must rebuild the full path; commit writes it synchronously.
                        sPref.edit().putString("displayPhoto", fileNameForPhoto).commit();
                        mSucceeded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mSucceeded = false;
                    } finally {
                        if (photoFOStream != null) {
                            try {
                                photoFOStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                errorOccurred = true;
                mInProgress = false;
                notifyFailedWithError(ex.getMessage());
            }

            // set the internal facts re: this download attempt; only a saved photo succeeds
            mSucceeded = !errorOccurred && mSucceeded;
            mInProgress = false;
            // The result string is empty and not used; onPostExecute relies on mSucceeded.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (mSucceeded) delegatePhotoDownload.CXPhotoDownloadSuccess();
            else delegatePhotoDownload.CXPhotoDownloadFailed();
        }
    }
}
