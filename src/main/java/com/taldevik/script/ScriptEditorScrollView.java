package com.taldevik.script;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports when a fling or drag has come to rest.
 */
public class ScriptEditorScrollView extends ScrollView
{
    private static final int CHECK_INTERVAL_MS = 100;

    public interface OnScrollStoppedListener
    {
        void onScrollStopped();
    }

    private OnScrollStoppedListener mOnScrollStoppedListener;
    private int mLastScrollY;

    /**
     * Compares the scroll position with the one seen 100 ms earlier; while it still moves it checks
     * again, once it is still the listener is called.
     */
    private final Runnable mScrollerTask = new Runnable()
    {
        @Override
        public void run()
        {
            int scrollY = getScrollY();
            if (scrollY == mLastScrollY) {
                if (mOnScrollStoppedListener != null) {
                    mOnScrollStoppedListener.onScrollStopped();
                }
            } else {
                mLastScrollY = scrollY;
                postDelayed(mScrollerTask, CHECK_INTERVAL_MS);
            }
        }
    };

    public ScriptEditorScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Called when the finger lifts; a task already waiting is replaced.
     */
    public void startScrollerTask()
    {
        mLastScrollY = getScrollY();
        removeCallbacks(mScrollerTask);
        postDelayed(mScrollerTask, CHECK_INTERVAL_MS);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener)
    {
        mOnScrollStoppedListener = listener;
    }
}
