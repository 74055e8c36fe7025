package com.taldevik.script;

/**
 * Runnable that can also be told to cancel its work.
 */
public interface CancellableRunnable extends Runnable
{
    void cancel();
}
