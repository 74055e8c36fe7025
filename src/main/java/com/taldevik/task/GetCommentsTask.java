/*
 * Fetches the comments list for one file id from the server and hands the resulting JSON array, or
 * null on failure, to every registered CommentsReceiver. run performs a GET through fetchComments.
 * When the task was built expecting a new comment, run compares the server count with the count
 * shown by the first ViewComments receiver. It refetches up to four more times, a second apart,
 * until the server has more. cancel is checked only once, at the start of run.
 */
package com.taldevik.task;

import com.taldevik.script.CancellableRunnable;
import com.taldevik.script.CommentsReceiver;
import com.taldevik.script.activity.ViewComments;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXServerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentsTask implements CancellableRunnable {
    /**
     * Each receiver gets the same array; duplicates are not filtered, so a receiver added twice is
     * called twice.
     */
    private ArrayList<CommentsReceiver> mReceivers = new ArrayList<>();
    private String mId;
    private boolean mExpectNewComment;
    private boolean mIsCancelled;

    public GetCommentsTask(String id, CommentsReceiver receiver, boolean expectNewComment) {
        mId = id;
        mReceivers.add(receiver);

        mExpectNewComment = expectNewComment;
    }

    public void addReceiver(CommentsReceiver receiver) {
        mReceivers.add(receiver);
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
    }

    @Override
    public void run() {
        if (mIsCancelled)
            return;
        JSONArray commentsJSONArray = fetchComments();
        if (mExpectNewComment) {
            int serverCommentsNumber = commentsJSONArray != null ? commentsJSONArray.length() : 0;
            // Stays -1 when no receiver is a ViewComments, so the loop condition below fails at
            // once and no polling happens.
            int localCommentsNumber = -1;
            for (CommentsReceiver receiver : mReceivers) {
                if (receiver instanceof ViewComments) {
                    localCommentsNumber = ((ViewComments) receiver).getNumComments();
                    break;
                }
            }
            // Poll until the server shows the new comment, at most a few times
            for (int i = 1; serverCommentsNumber <= localCommentsNumber && i < 5; i++) {
                try {
                    // The sleep blocks the calling thread; an interrupt is only logged and polling
                    // continues.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                commentsJSONArray = fetchComments();
                serverCommentsNumber = commentsJSONArray != null ? commentsJSONArray.length() : 0;
            }
        }
        for (CommentsReceiver receiver : mReceivers) {
            receiver.onCommentsReceived(commentsJSONArray, mId);
        }
    }

    private JSONArray fetchComments() {
        String responseString;
        StringBuilder stringBuilder = new StringBuilder();
        DefaultHttpClient defaultHttpClient = createHttpClient();

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        defaultHttpClient.setParams(params);
        try {
            HttpResponse httpResponse = defaultHttpClient.execute(createRequestHttpMethod());
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // A non-2xx answer leaves the builder empty, so parsing the empty string throws and
            // the method returns null.
            if (statusCode >= 200 && statusCode < 300) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity().getContent())
                );
                String stringLine;
                while ((stringLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(stringLine);
                }
                bufferedReader.close();
            }
            responseString = stringBuilder.toString();
            JSONObject jsonObject = new JSONObject(responseString);
            // optJSONArray gives null when items is missing or not an array, the same value
            // receivers see after a failed request.
            return jsonObject.optJSONArray("items");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private DefaultHttpClient createHttpClient() {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        Cookie sessionCookie = CXAccountManager.getCXCookie();
        if (sessionCookie != null)
            defaultHttpClient.getCookieStore().addCookie(sessionCookie);
        return defaultHttpClient;
    }

    private HttpGet createRequestHttpMethod() {
        // Same URL shape as for posting a comment: file directory URI, then /id/comments.
        HttpGet httpGet = new HttpGet(CXServerConfig.getFileDirectoryUri() + "/" + mId + "/comments");
        httpGet.setHeader(CXAccountManager.getUserAgentString(), CXAccountManager.getAndroidUserAgentString());
        return httpGet;
    }
}
