/*
 * Callbacks that AddCommentTask uses to report a posted or failed comment.
 */
package com.taldevik.task;

public interface CXAddCommentTaskDelegateInterface {
    public void CXAddCommentSuccess();
    public void CXAddCommentFailed();
}
