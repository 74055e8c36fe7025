package com.taldevik.script;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.activity.ScriptEditor;

import java.util.LinkedList;

/**
 * Runs queued save and load Runnables in queue order, one after another, on a background AsyncTask
 * shared through static state.
 */
public class SaveLoadRunner {
    private static TaskRunner mTaskRunner;
    private static LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
    private static Runnable mCurrentTask;
    // The comment tasks' fallbacks for a script that is not named; nothing records an upload here.
    private static String mLastUploadedFileId;
    private static String mLastUploadedFileEtag;

    public static String getLastUploadedFileId() {
        return mLastUploadedFileId;
    }

    public static String getLastUploadedFileEtag() {
        return mLastUploadedFileEtag;
    }
    
    /**
     * A new TaskRunner is started only when none is working on the queue, so an active runner
     * picks up newly queued tasks. The runner gives up the queue under the same lock as posting,
     * so a task posted just as it finishes is not left waiting.
     */
    private static void ensureIsRunning()
    {
        if (mTaskRunner == null)
        {
            mTaskRunner = new TaskRunner();
            // From API 11 on, execute() uses a serial executor, so the thread pool is requested
            // explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mTaskRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                mTaskRunner.execute();
        }
    }
    
    public static synchronized void post(Runnable r)
    {
        mTasks.addLast(r);
        SaveLoadRunner.ensureIsRunning();
    }
    
    /**
     * Runs ahead of all waiting tasks but does not interrupt the task now running.
     */
    public static synchronized void postFirst(Runnable r)
    {
        mTasks.addFirst(r);
        SaveLoadRunner.ensureIsRunning();
    }
    
    /**
     * Cancelled save tasks stay in the queue and still have run() called on them.
     */
    public static synchronized void cancelAllAutoSaves()
    {
        if (mCurrentTask != null)
        {
            if (mCurrentTask instanceof ScriptEditor.SaveScriptTask)
            {
                ((ScriptEditor.SaveScriptTask) mCurrentTask).cancel();
            }
        }
        for (Runnable r:mTasks)
        {
            if (r instanceof ScriptEditor.SaveScriptTask) {
                ((ScriptEditor.SaveScriptTask) r).cancel();
            }
        }
    }
    
    private static class TaskRunner extends AsyncTask<String, Void, String> {
 
        @Override
        protected String doInBackground(String... params) {
            while(true)
            {
                // mCurrentTask keeps pointing at the last task after the queue empties.
                synchronized (SaveLoadRunner.class) {
                    if (mTasks.isEmpty()) {
                        mTaskRunner = null;
                        return null;
                    }
                    mCurrentTask = mTasks.poll();
                }
                mCurrentTask.run();
                if (mCurrentTask instanceof ScriptEditor.LoadScriptTask
                        && !((ScriptEditor.LoadScriptTask) mCurrentTask).isCancelled())
                {
                    //After a script load, all remaining queued tasks are dropped; a cancelled
                    //load keeps them, such as the load that takes its place
                    synchronized (SaveLoadRunner.class) {
                        mTasks = new LinkedList<Runnable>();
                    }
                }
            }
        }
        
    }
}
