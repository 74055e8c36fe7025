/*
 * Input connection that answers every full-screen-mode report with false and otherwise keeps
 * BaseInputConnection's behavior.
 */
package com.taldevik.script;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class ScriptInputConnection extends BaseInputConnection {

    public final static int GET_TEXT_WITH_STYLES = 0x0001;

    public ScriptInputConnection( View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return false;
    }
}
