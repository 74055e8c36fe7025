/*
 * Input method service that never asks for full-screen mode, since onEvaluateFullscreenMode
 * returns false unconditionally; the other overrides only pass through to InputMethodService.
 */
package com.taldevik.script;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.ExtractedText;

public class ScriptInputMethodService extends InputMethodService {

    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override
    public void updateFullscreenMode() {
        super.updateFullscreenMode();
    }

    @Override
    public void onExtractedTextClicked() {
        super.onExtractedTextClicked();
    }

    @Override
    public void onUpdateExtractedText(int token, ExtractedText text) {
        super.onUpdateExtractedText(token, text);
    }
}
