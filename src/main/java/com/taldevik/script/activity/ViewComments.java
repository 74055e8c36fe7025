/*
 * Shows the comments of one script and lets the user add one. While the screen is resumed, a
 * handler reposts a fetch task every 15 seconds, and the results come back through callbacks that
 * rebuild the list in updateComments. That method also marks every comment as seen and stores the
 * array in CommentsCache under the script's etag. Posting queues an add task ahead of a refetch
 * and shows a progress dialog. The dialog is closed when comments arrive or when the add fails.
 * The comment box is made unfocusable after posting and focusable again by a non-empty update or
 * by a failed post.
 */
package com.taldevik.script.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevik.script.CXDateUtil;
import com.taldevik.script.SaveLoadRunner;
import com.taldevik.script.CommentsCache;
import com.taldevik.script.CommentsListReceiver;
import com.taldevik.script.CommentsReceiver;
import com.taldevik.script.DownloadImageReceiver;
import com.taldevik.script.Item;
import com.taldevik.script.R;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.task.AddCommentTask;
import com.taldevik.task.CXAddCommentTaskDelegateInterface;
import com.taldevik.task.GetCommentsTask;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewComments extends AppCompatActivity implements CommentsListReceiver, DownloadImageReceiver, CommentsReceiver, CXAddCommentTaskDelegateInterface {

    /**
     * The script id is used to fetch and to post comments; the etag is sent with posts and keys
     * the comment cache.
     */
    private String mScriptId;
    private String mScriptEtag;
    private ProgressDialog mProgressDialog;
    /**
     * Length of the last non-empty array received, counting hidden and skipped entries;
     * getNumComments reports it.
     */
    private int mNumComments = 0;
    private Handler mTimerHandler = new Handler();
    // Polls the server for comments every 15 seconds while the screen is visible
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run queues a fetch at the head of the queue and then schedules itself again, so
            // one post keeps polling going until the callbacks are removed.
            SaveLoadRunner.postFirst(new GetCommentsTask(mScriptId, ViewComments.this, false));
            mTimerHandler.postDelayed(this, 15000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_comments);

        findViewById(R.id.container).setVisibility(View.VISIBLE);

        Intent myIntent = getIntent();
        mScriptId = myIntent.getStringExtra("scriptId");
        mScriptEtag = myIntent.getStringExtra("scriptEtag");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A zero delay fetches as soon as the screen resumes; onPause removes the pending run,
        // which stops polling while it is hidden.
        mTimerHandler.postDelayed(mTimerRunnable, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    /**
     * Rebuilds the whole list on each call. A null or empty array leaves the list empty and does
     * not change the count, the cache or the box's focusability.
     */
    public void updateComments(JSONArray comments) {
        LinearLayout holder = (LinearLayout) findViewById(R.id.list);
        holder.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        if (comments != null && comments.length() >= 1) {
            mNumComments = comments.length();

            View newCommentView = findViewById(R.id.new_comment);

            for (int i = 0; i < comments.length(); i++) {
                JSONObject tempComment = comments.optJSONObject(i);
                // Entries missing author, body or published are skipped, and those with deleted
                // equal to 1 are hidden, for example
                // {"author":"a","body":"b","published":"…","deleted":1}.
                if (tempComment != null &&  tempComment.has("author") && tempComment.has("body") && tempComment.has("published")) {
                    if (tempComment.optInt("deleted", 0) != 1) {
                        View thisComment = layoutInflater.inflate(R.layout.comment, holder, false);
                        TextView commentBody = ((TextView) thisComment.findViewById(R.id.commentBody));
                        commentBody.setText(tempComment.optString("body"));

                        // If the date cannot be parsed, the details read only "by " plus the
                        // author; otherwise they read, for example, "<relative date>, by you".
                        String formattedDate = "by ";

                        try {
                            formattedDate = formattedDate(tempComment.getString("published")) + ", by ";
                        } catch (Exception ignored) { }

                        // See if the user is the comment author and display nicely
                        String viewAuthor;
                        // The signed-in user's own comments are credited to "you".
                        if (tempComment.optString("author").equals(CXAccountManager.getUsername(this))) {
                            viewAuthor = "you";
                        } else {
                            viewAuthor = tempComment.optString("author");
                        }
                        ((TextView) thisComment.findViewById(R.id.commentDetails)).setText(formattedDate + viewAuthor);

                        holder.addView(thisComment);
                    }
                }
            }
            holder.invalidate();

            // Set all the comments in our cache as seen
            for (int i = 0; i < comments.length(); i++) {
                try {
                    JSONObject temp = comments.getJSONObject(i);
                    temp.put("androidLocalNewFlag", false);
                    comments.put(i, temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The cache is keyed by the etag, not by the script id.
            CommentsCache.addComments(mScriptEtag, comments);

            // Make the new comment box focusable again
            newCommentView.setFocusableInTouchMode(true);
        }
    }

    public void donePressed(View view) {
        // add comment
        EditText newCommentBox = (EditText) findViewById(R.id.new_comment);
        // The text is taken before the box is emptied.
        String commentBody = newCommentBox.getText().toString();
        newCommentBox.clearComposingText();
        newCommentBox.setText("");

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newCommentBox.getWindowToken(), 0);
        // The box stays unfocusable until the next update or a failed post re-enables it.
        newCommentBox.setFocusable(false);

        // Order matters: the post goes to the head and the refetch behind it, so the refetch
        // includes the new comment even when the first call starts an idle queue.
        SaveLoadRunner.postFirst(new AddCommentTask(this, commentBody, mScriptId, mScriptEtag));
        SaveLoadRunner.post(new GetCommentsTask(mScriptId, this, true));

        // Show the progress dialog while a comment is being posted
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.posting_comment));
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Turns an ISO 8601 string into a relative date; a ParseException reaches the caller, which
     * keeps its default text.
     */
    private String formattedDate(String dateStr) throws ParseException {
        // Comment dates are parsed as UTC
        return CXDateUtil.getRelativeDateString(this, CXDateUtil.parseISO8601Date(dateStr).getTime());
    }

    @Override
    public void updateImage(int pos, BitmapDrawable image, String id, String title, String username) {
    }

    @Override
    public void onCommentsListResult(JSONArray comments, int adapterPos, String scriptId, Item item) {
        updateComments(comments);
    }

    @Override
    public void onCommentsReceived(final JSONArray comments, String scriptId) {
        // The update is posted to the UI thread because it touches views and the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                updateComments(comments);

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public int getNumComments() {
        return mNumComments;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the screen with the same slide animation used for back.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void CXAddCommentSuccess() {

    }

    @Override
    public void CXAddCommentFailed() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ViewComments.this, "Adding comment Failed!  Please try again.", Toast.LENGTH_LONG).show();
                // The refetch that follows may bring no comments, so the box is made usable here
                findViewById(R.id.new_comment).setFocusableInTouchMode(true);
            }
        });
    }
}
