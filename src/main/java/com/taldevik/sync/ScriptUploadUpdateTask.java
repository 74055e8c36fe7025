/*
 * Uploads one script to the server with an HTTP PUT on a background thread, then stores the
 * outcome in the local database. start marks the task in progress and calls requestUploadUpdate,
 * which hands the model's edit-media URL to InnerAsyncTask. doInBackground builds the headers,
 * optionally reserializes the script into the model, and sends it. It then saves the script text
 * and the etags from the JSON reply, and clears mInProgress. onPostExecute then reports to the
 * listener on the UI thread, and mSucceeded and mInProgress are written on the background thread
 * but read through hasSucceeded and inProgress by the caller.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;

import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.scripthelper.Script;
import com.taldevik.scripthelper.ScriptSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptUploadUpdateTask extends CXSyncTask {

	private final static String TAG = "ScriptUploadUpdateTask";

	private ScriptModel mScriptModel = null;
	private Script mScript = null;
	private Spannable mScriptText = null;
	private CXScriptUploadUpdateInterface mUpdateListener = null;
	private final CXAccountManager delegateAccountManager;
	/**
	 * Reset to false by start before each upload and set only by the background work, so
	 * hasSucceeded is meaningful once inProgress turns false.
	 */
	boolean mSucceeded = false;
	boolean mInProgress = false;

	public ScriptUploadUpdateTask(CXAccountManager accountManager, Script scriptDefinition, ScriptModel scriptModel, Spannable scriptText, CXScriptUploadUpdateInterface theListener) {

		mScript = scriptDefinition;
		mScriptModel = scriptModel;
		mScriptText = scriptText;
		mUpdateListener = theListener;
		delegateAccountManager = accountManager;
	}

	/**
	 * With no Script or text, mScript and mScriptText stay null, so doInBackground skips
	 * reserializing and uploads whatever text the model already holds.
	 */
	public ScriptUploadUpdateTask(CXAccountManager accountManager, ScriptModel scriptModel, CXScriptUploadUpdateInterface theListener) {

		mScriptModel = scriptModel;
		mUpdateListener = theListener;
		delegateAccountManager = accountManager;
	}

	public void requestUploadUpdate() {

		ScriptUploadUpdateTask.InnerAsyncTask putCall = new ScriptUploadUpdateTask.InnerAsyncTask();

		// A null script is only logged; the upload still runs with the model's stored text.
		if (mScript == null)
			moan("got no script");

		// From Honeycomb on, plain execute runs AsyncTasks one at a time on a single thread, so
		// the thread pool lets this upload run alongside other tasks; the URL is the task's only
		// parameter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			putCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mScriptModel.getEditMedia() });
		else
			putCall.execute(new String[] { mScriptModel.getEditMedia() });

	}

	@Override
	public void start() {
		mInProgress = true;
		mSucceeded = false;
		requestUploadUpdate();
	}

	@Override
	public void cancel() {
		// Only clears the flag that inProgress reports; a request already sent keeps running and
		// onPostExecute still calls the listener.
		mInProgress = false;
	}

	@Override
	public boolean hasSucceeded() {
		return mSucceeded;
	}

	@Override
	public boolean inProgress() {
		return mInProgress;
	}

	private class InnerAsyncTask extends AsyncTask<String, Void, Void> {

		/**
		 * Initialized when the inner task is constructed in requestUploadUpdate, so the account
		 * manager is read on the calling thread; a null value selects the HTTP client's default
		 * user agent below.
		 */
		String deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();

		@Override
		protected Void doInBackground(String... params) {

			Thread.currentThread().setName("AssetUploadUpdateTask");

			String responseString = "";

			String uploadUrl = "";

			// With no URL nothing is sent, responseString stays empty and the JSON step below
			// throws, so the task ends as failed.
			if (params != null && params.length > 0) {

				HttpPut updateScriptCall = null;

				uploadUrl = params[0];
				DefaultHttpClient httpclient = new DefaultHttpClient();

				try {
					updateScriptCall = new HttpPut(uploadUrl);
				} catch (Exception e) {
					moan("Exception building the PUt request with URL |" + uploadUrl + "|");
				}
				try {

					// We need to have the correct content type for the script
					// type.

					String contentTypeString = String.format("%s%s", CXAccountManager.getApplicationCELTXscriptString(), mScriptModel.getServerScriptType());
					// This User-Agent value is replaced further down, since setHeader overwrites
					// an existing header of the same name.
					updateScriptCall.setHeader(CXAccountManager.getUserAgentString(), CXAccountManager.getAndroidUserAgentString());
					updateScriptCall.setHeader(CXAccountManager.getContentTypeString(), contentTypeString);

					// If there's an etag record it as the etag being used for
					// the merge
					if (!TextUtils.isEmpty(mScriptModel.getEtagLocal())) {
						moan("Etag being used for merge |" + mScriptModel.getEtagLocal() + "|");
						updateScriptCall.setHeader(CXAccountManager.getScriptMergeRequestHeaderName(), mScriptModel.getEtagLocal());
					}

					String userAgent = deviceUserAgentString;
					if (userAgent == null) {
						// The fallback reads the client's default USER_AGENT parameter, which has
						// to happen before setParams below replaces the client's parameters.
						userAgent = httpclient.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();
					}
					moan("Found user agent " + userAgent);
					updateScriptCall.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s", userAgent, CXAccountManager.getAndroidUserAgentString()));

					moan(String.format("%s %s", CXAccountManager.getContentTypeString(), contentTypeString));
					moan("Header:contentTypeString |" + CXAccountManager.getContentTypeString() + "|");
					moan("Type of Uploaded item |" + contentTypeString + "|");

					Cookie theCookie = CXAccountManager.getCXCookie();

					if (theCookie != null) {
						// The client is new, so its cookie store starts empty; without this cookie
						// the request goes out with none.
						httpclient.getCookieStore().addCookie(theCookie);
					} else {
						moan("No Cookie to get(" + ")");
					}

				} catch (Exception e) {

					// Any failure while setting headers lands here and is recorded in the
					// inherited errorMessage; the code still goes on to send the body if the
					// request object exists.
					errorMessage = String.format("Update Failed Making request | %s |", e.getMessage());
					mSucceeded = false;
				}

				try {
					// Both the Script and its styled text are needed to rebuild the document; the
					// serialized string replaces the model's text, so that same string is uploaded
					// and later saved to the database.
					if (mScript != null && mScriptText != null) {
						if (TextUtils.isEmpty(mScript.getTitle())) {
							mScript.setTitle("Untitled " + mScriptModel.getScriptType());
						}
						StringWriter writer = new StringWriter();

						ScriptSerializer.serializeToWriter(mScript, mScriptText, writer);
						mScriptModel.setScriptText(writer.toString());
						writer.close();

					}

					if (updateScriptCall != null) {
						// The body is encoded as UTF-8; if that encoding is unavailable the
						// UnsupportedEncodingException handler below records it.
						StringEntity scriptEntity = new StringEntity(mScriptModel.getScriptText(), "UTF-8");

						updateScriptCall.setEntity(scriptEntity);

						try {

							BasicHttpParams httpParams = new BasicHttpParams();
							// Timeouts are in milliseconds: 3 seconds to connect and 5 seconds
							// waiting for data.
							HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
							HttpConnectionParams.setSoTimeout(httpParams, 5000);
							httpclient.setParams(httpParams);

							HttpResponse response = httpclient.execute(updateScriptCall);

							StatusLine statusLine = response.getStatusLine();
							int statusCode = statusLine.getStatusCode();
							moan(String.format("Upload Update Web Request Status --> %d <--", statusCode));
							// Only status 200 counts as success; any other code, for example 409,
							// is stored as the error message, but the body is still read.
							if (statusCode == HttpStatus.SC_OK) {
								mSucceeded = true;
							} else {
								errorMessage = String.format("Upload Update Web Request Status --> %d <--", statusCode);
								mSucceeded = false;
							}

							HttpEntity entity = response.getEntity();
							// The whole body is joined without line breaks into responseString for
							// the JSON parse below.
							InputStream is = entity.getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							String line;
							while ((line = reader.readLine()) != null) {
								responseString += line;
							}

						} catch (Exception e) {

							errorMessage = String.format("Update Failed | %s |", e.getMessage());
							mSucceeded = false;
						}
					}

				} catch (UnsupportedEncodingException e1) {

					errorMessage = String.format("Update Failed Content Encoding | %s |", e1.getMessage());
					mSucceeded = false;

				} catch (IOException e1) {

					errorMessage = String.format("Update Failed reading script text | %s |", e1.getMessage());
					mSucceeded = false;
				}

			}

			// Runs whether or not the upload worked: the model's script text is written first,
			// with !mSucceeded as the last argument, so the local text is stored even after a
			// failed upload.
			UserStorageManager.getInstance().openDatabase();

			UserStorageManager.getInstance().updateScriptText(mScriptModel.getPrimaryKey(), mScriptModel.getScriptText(), null, !mSucceeded);

			try {
				// An empty or non-JSON body throws here and marks the task failed, even after a
				// 200 status.
				JSONObject theObject = new JSONObject(responseString);

				// The reply is applied to the model before the etag checks, so those checks see
				// the updated model.
				mScriptModel.updateFromJSONResult(theObject);

				if (theObject.has("updateResult")) {
					String result = theObject.getString("updateResult");
					Log.d(TAG, "UpdateResult == " + result);
					/*
					 * If there is an update result element in the json then it
					 * means this was an upload replace that resulted in a merge
					 * - capture the new etag (server) so that we can ensure
					 * that the etagLocal matches next time
					 */
					if ("merged".equals(result)) {
						Log.d(TAG, "Merged result from save!!");
						mScriptModel.setEtag(theObject.getString("etag"));
					}

				} else {
					/*
					 * If there was no "updateResult" in the json that came
					 * back, this could be an upload of a new asset, or a replic
					 * when we didn't have a "last synced etagLocal", like the
					 * first time a device sees a script that has already been
					 * updated. Either way - make sure that the etagLocal = etag
					 * in and json returned.
					 */
					mScriptModel.setEtagLocal(mScriptModel.getEtag());
				}

			} catch (JSONException e1) {

				mSucceeded = false;

				errorMessage = "Upload-Create Response Error " + e1.getMessage();

			}
			// Metadata, including any etag change above, is saved even when parsing failed, and
			// the database is closed before mInProgress is cleared.
			UserStorageManager.getInstance().updateScriptMeta(mScriptModel);
			UserStorageManager.getInstance().closeDatabase();

			mInProgress = false;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; failure is always reported with code 0,
			// and the text stays in errorMessage.
			if (mSucceeded == true) {
				mUpdateListener.onScriptUploadUpdateTaskCompleted(mScriptModel);
			} else {
				mUpdateListener.onScriptUploadUpdateTaskFailed(0);
			}

		}
	}
}
