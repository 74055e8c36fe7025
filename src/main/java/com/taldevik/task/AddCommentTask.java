/*
 * Posts a comment for an uploaded file to the server and, on a 2xx answer, stores the returned
 * comment in CommentsCache under the file's etag before telling the delegate. run does all the
 * work on the calling thread. It resolves the id and etag, builds a client carrying the session
 * cookie, and sends a POST whose JSON body holds the comment text. It then reads the whole reply,
 * wraps it as a one-element array and caches it. Any exception from the request, status check,
 * reading or parsing ends in CXAddCommentFailed.
 */
package com.taldevik.task;

import com.taldevik.script.SaveLoadRunner;
import com.taldevik.script.CommentsCache;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentTask implements Runnable {
    private CXAddCommentTaskDelegateInterface mDelegateInterface;
    private String mComment;
    /**
     * Id of the uploaded file; it forms the path segment of the comments URL in createPost and may
     * be null until run fills it.
     */
    private String mUploadedFileId;
    /**
     * Etag of the uploaded file, used only as the key under which the returned comment is cached.
     */
    private String mUploadedFileEtag;

    public AddCommentTask(CXAddCommentTaskDelegateInterface delegateInterface, String comment, String uploadedFileId, String uploadedFileEtag) {
        mDelegateInterface = delegateInterface;
        mComment = comment;
        mUploadedFileId = uploadedFileId;
        mUploadedFileEtag = uploadedFileEtag;
    }

    @Override
    public void run() {
        // A missing id or etag falls back to the last upload recorded by
        // SaveLoadRunner. If it is still null, the task returns without calling either
        // delegate method.
        if (mUploadedFileId == null) {
            mUploadedFileId = SaveLoadRunner.getLastUploadedFileId();
            if (mUploadedFileId == null)
                return;
        }
        if (mUploadedFileEtag == null) {
            mUploadedFileEtag = SaveLoadRunner.getLastUploadedFileEtag();
            if (mUploadedFileEtag == null)
                return;
        }
        // A new client is built on each run, so these timeouts apply only to this request: 3000 ms
        // to connect and 5000 ms of socket inactivity.
        DefaultHttpClient defaultHttpClient = createHttpClient();
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        defaultHttpClient.setParams(params);
        try {
            HttpResponse httpResponse = defaultHttpClient.execute(createPost());
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // A non-2xx answer carries an error object, not the comment, so it counts as a failure.
            if (statusCode < 200 || statusCode >= 300)
                throw new IOException(String.format("Add Comment Web Request Status --> %d <--", statusCode));

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(httpResponse.getEntity().getContent())
            );

            StringBuilder stringBuilder = new StringBuilder();
            String stringLine;
            while ((stringLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(stringLine);
            }
            JSONArray responseArray = new JSONArray();   // so we can just add that to cache
            // The body must be a single JSON object; any other reply throws JSONException, which
            // the catch below turns into a failure callback.
            responseArray.put(new JSONObject(stringBuilder.toString()));
            // Caching comes before the success callback, so a delegate that reads CommentsCache on
            // success already sees the new comment.
            CommentsCache.addComments(mUploadedFileEtag, responseArray);
            mDelegateInterface.CXAddCommentSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            mDelegateInterface.CXAddCommentFailed();
        }
    }

    private HttpPost createPost() throws UnsupportedEncodingException, JSONException {
        // For id abc the URL is the file directory URI followed by /abc/comments.
        HttpPost httpPost = new HttpPost(CXServerConfig.getFileDirectoryUri() + "/" + mUploadedFileId + "/comments");
        // Both the header name and its value come from CXAccountManager.
        httpPost.setHeader(CXAccountManager.getUserAgentString(), CXAccountManager.getAndroidUserAgentString());
        httpPost.setEntity(createJSONEntity());
        return httpPost;
    }

    private DefaultHttpClient createHttpClient() {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        Cookie sessionCookie = CXAccountManager.getCXCookie();
        // Without a stored session cookie the request is sent with no cookie.
        if (sessionCookie != null)
            defaultHttpClient.getCookieStore().addCookie(sessionCookie);
        return defaultHttpClient;
    }

    private StringEntity createJSONEntity() throws JSONException, UnsupportedEncodingException {
        JSONObject commentJSON = new JSONObject();
        commentJSON.put("body", mComment);
        // Encodes the JSON text as UTF-8; for the comment hi the body is {"body":"hi"}.
        StringEntity jsonEntity = new StringEntity(commentJSON.toString(), "UTF-8");
        jsonEntity.setContentType("application/x-taldevik-doc+json");
        return jsonEntity;
    }
}
