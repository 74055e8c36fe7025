package com.taldevik.script;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.ScrollView;

import com.taldevik.script.activity.ScriptEditor;
import com.taldevik.scripthelper.ScriptParser;
import com.taldevik.scripthelper.ScriptSerializer;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

public class ScriptEditorView extends EditText {

    public static final int HEADING_BACKGROUND_COLOR = 0xffdddddd;

    /**
     * Static and public, so every instance shares one style set; setScriptStyles on any instance
     * replaces it for all of them, and tabPressed, enterWithText, enterWithoutText and
     * initializeCursor read their flows and fallback style from it.
     */
    public static ScriptStyle mScriptStyles;

    /**
     * Static, so setIsLargeScript on one instance switches every instance's onDraw between the
     * default drawing and the clipped drawing.
     */
    private static boolean mIsLargeScript;
    /**
     * Display height read once at construction; onDraw sizes its clip window from it, so the
     * window is two of these heights tall.
     */
    private final int mScreenHeightPx;
    /**
     * Last collapsed cursor position; onSelectionChanged compares the new position with it to tell
     * whether the cursor moved forward or backward past a comic label.
     */
    private int mLastSelectionPos;
    /**
     * Boxed so it stays null until setSceneHeaderBackgroundColor is called; it is passed as is to
     * each GreyBackgroundSpan created afterwards.
     */
    private Integer mSceneHeaderBGColor;

    /**
     * Set by performLongClick when a long press is handled; the touch listener then skips cursor
     * placement on the next finger lift and clears the flag, so the long-press selection is not
     * collapsed by that lift.
     */
    public boolean mEatTouchRelease = false;

    public static final int TEXT_COLOR = 0x00ff00;
    /**
     * Bounds of the cursor's line, refreshed on every selection change and used there to keep a
     * collapsed cursor off the line's last two positions.
     */
    private CharacterBounds mCachedBounds = null;
    /**
     * True between onCreateActionMode and onDestroyActionMode; while set, onKeyPreIme passes Back
     * to the framework so it closes the selection mode instead of leaving edit mode.
     */
    private boolean mIsInTextSelectionMode = false;
    int mHighlightColor = 0x6633b5e5;
    /**
     * Selection outline drawn by the large-script path of onDraw; onDestroyActionMode sets it to
     * null and onDraw creates a new one when a selection exists again.
     */
    private Path mHighlightPath = new Path();
    private Paint mCursorPaint = new Paint();
    private Paint mHighlightPaint;
    /**
     * Key and value of getLineAtPosition's one-entry cache; -1 marks that no position has been
     * looked up yet.
     */
    private int mCachedCurrentChar = -1, mCachedCurrentLine = -1;
    CXSpannableStringBuilder mTotalText;

    public ScriptEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The factories make the view's buffer a CXSpannableStringBuilder, which getText and every
        // span helper below work on directly.
        this.setEditableFactory(EditableFactory.getInstance());
        this.setSpannableFactory(SpannableFactory.getInstance());

        // Keeps the input method from replacing the editor with its own full-screen text field,
        // for example in landscape.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // drawCursor paints its own 3-pixel-wide cursor with this fill in the accent colour.
        mCursorPaint.setColor(getContext().getResources().getColor(R.color.accentColor));
        mCursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        setListeners();
        setMovementMethod(new ArrowKeyMovementMethod());
        // Display height in pixels, taken from the default display when the view is built.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mScreenHeightPx = wm.getDefaultDisplay().getHeight();

    }

    /**
     * Installs the touch listener and, on Honeycomb and later, the selection action mode callback
     * that routes cut, copy and paste through the XHTML clipboard format.
     */
    private void setListeners() {
        setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // The view's own touch handling runs first; an exception from it is printed and
                // swallowed, so the cursor placement below still runs.
                try {
                    handled = onTouchEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An unfocused view gets only the default handling, with no explicit cursor
                // placement.
                if (!hasFocus()) return handled;
                if (event.getAction() == MotionEvent.ACTION_UP && !mEatTouchRelease) {
                    // On finger lift, the cursor is placed with this class's margin-aware hit test
                    // and clamped to 0..length; the -1 "no line" result becomes 0.
                    int charIndex = getCharIndexFromCoordinate((int)Math.floor(event.getX()), (int)Math.floor(event.getY()));
                    if (charIndex < 0) charIndex = 0;
                    if (charIndex > getText().length()) charIndex = getText().length();
                    Selection.setSelection(getText(), charIndex);
                }
                // The flag is cleared only on the lift it suppressed, so one long press skips
                // exactly one cursor placement.
                if ( mEatTouchRelease && event.getAction() == MotionEvent.ACTION_UP) {
                    mEatTouchRelease = false;
                }
                return handled;
            }
        });

        // ActionMode exists only from Honeycomb on; older releases rely on onTextContextMenuItem
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    mIsInTextSelectionMode = false;
                    mHighlightPath = null;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mIsInTextSelectionMode = true;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    int selectionStart = getSelectionStart();
                    int selectionEnd = getSelectionEnd();
                    CXSpannableStringBuilder text = getText();

                    // Without focus, the whole text is the range.
                    if (!isFocused()) {
                        selectionStart = 0;
                        selectionEnd = text.length();
                    }

                    // The selection end can lie before its start, so the two are ordered first.
                    int min = Math.min(selectionStart, selectionEnd);
                    int max = Math.max(selectionStart, selectionEnd);

                    // Floor negative positions at zero.
                    if (min < 0) min=0;
                    if (max < 0) max=0;

                    // The service object stays untyped; the content ClipboardManager is a subclass
                    // of the text one, so the first branch of each check below takes either kind
                    // and uses its plain-text setText and getText.
                    Object cm = getContext().getSystemService(Context.CLIPBOARD_SERVICE );
                    if (item.getItemId() == android.R.id.cut) {
                        // Read-only scripts refuse cut and paste by returning false; copy stays
                        // allowed.
                        if (getScriptEditor().isReadOnly())
                            return false;

                        // An empty selection cuts the whole script: with the cursor at 12 and
                        // nothing selected, the range becomes 0..length.
                        if (min == max) {
                            min = 0;
                            max = text.length();
                        }
                        if (cm instanceof android.text.ClipboardManager)
                            ((android.text.ClipboardManager) cm).setText(getXhtml(min, max));
                        else
                            ((android.content.ClipboardManager) cm).setText(getXhtml(min, max));
                        // Text is removed only after the clipboard has its XHTML, so the clip
                        // holds the text as it was before the deletion.
                        removeText(min, max);
                        mode.finish();
                        return true;
                    } else if (item.getItemId() == android.R.id.copy) {
                        if (min == max) {
                            min = 0;
                            max = text.length();
                        }
                        if (cm instanceof android.text.ClipboardManager)
                            ((android.text.ClipboardManager) cm).setText(getXhtml(min, max));
                        else
                            ((android.content.ClipboardManager) cm).setText(getXhtml(min, max));
                        mode.finish();
                        return true;
                    } else if (item.getItemId() == android.R.id.paste) {
                        if (getScriptEditor().isReadOnly())
                            return false;

                        CXSpannableStringBuilder input;
                        if (cm instanceof android.text.ClipboardManager)
                            input = getTextFromXhtml(((android.text.ClipboardManager) cm).getText().toString());
                        else
                            input = getTextFromXhtml(((android.content.ClipboardManager) cm).getText().toString());

                        if (input != null) {
                            replaceText(min, max, input);
                        }
                        mode.finish();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    // Large scripts only draw the layout within half a screen above and below the visible area.
    @Override
    protected void onDraw(Canvas canvas) {

        // Small scripts draw normally and then add the custom cursor, here only for paragraph
        // types with a grey background.
        if (!mIsLargeScript) {
            super.onDraw(canvas);
            drawCursor(canvas, true);

            return;
        }

        // There is no layout before the first measure, so the default drawing is used.
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);

            return;
        }

        final int compoundPaddingLeft = getCompoundPaddingLeft();
        // The scroll offset comes from the enclosing ScrollView, because the view itself is laid
        // out at full height and does not scroll.
        final int scrollY = getScriptEditor().getScrollView().getScrollY();
        canvas.save();
        final int extendedPaddingTop = getExtendedPaddingTop();
        final float clipRight = getRight() - getLeft() - getCompoundPaddingRight();
        // Once scrolled, top padding is added. Example: height 1000, scrollY 500 and padding 20
        // give scrollYF 520, clipTop 20 and clipBottom 2020.
        final float scrollYF = ((scrollY == 0) ? 0f : scrollY + extendedPaddingTop);
        final float clipBottom = scrollYF + mScreenHeightPx + mScreenHeightPx / 2;
        final float clipTop = scrollYF - mScreenHeightPx / 2;
        canvas.clipRect(compoundPaddingLeft,
                clipTop, clipRight, clipBottom);

        // The clip rectangle was set in view coordinates before this translate; the layout then
        // draws from the text origin.
        canvas.translate(compoundPaddingLeft, extendedPaddingTop);


        final int selectionStart = getSelectionStart();
        final int selectionEnd = getSelectionEnd();
        // The highlight path is rebuilt only while a non-empty selection exists.
        if (selectionStart != selectionEnd) {

            if (mHighlightPath == null)
                mHighlightPath = new Path();
            mHighlightPath.reset();
            mHighlightPaint.setColor(mHighlightColor);
            mHighlightPaint.setStyle(Paint.Style.FILL);

            layout.getSelectionPath(selectionStart, selectionEnd, mHighlightPath);
        }

        // Draws only the lines the clip leaves visible, with the selection path filled in the
        // highlight paint.
        layout.draw(canvas, mHighlightPath, mHighlightPaint, 0);

        canvas.restore();
        // After the canvas is restored, the cursor is drawn in view coordinates, here only for
        // paragraph types without a grey background.
        drawCursor(canvas, false);
        // Invalidates the enclosing scroll view after every draw of this path, which asks it to
        // draw again.
        getScriptEditor().getScrollView().invalidate();
    }

    /**
     * Draws the cursor only in edit mode, with a valid selection and a known current paragraph
     * type whose grey-background flag equals isUnder, so each caller covers one kind of paragraph.
     */
    private void drawCursor(Canvas canvas, boolean isUnder) {
        final int selectionStart = getSelectionStart();
        Layout layout = getLayout();

        // The last test blinks the cursor: time in 50 ms steps modulo 20 is under 10 for half of
        // each second. At 1,234,567 ms, 24691 mod 20 is 11, so the cursor is hidden.
        if (getScriptEditor().isInEditMode()
                && selectionStart >= 0 && getSelectionEnd() >= 0
                && getText() != null
                && getScriptEditor().getCurrentParagraphType() != null
                && getScriptEditor().getCurrentParagraphType().getGreyBackground() == isUnder
                && (System.currentTimeMillis() / 50 % 20 < 10)) {
            // The rectangle runs 3 pixels right from the cursor's x, and from the line top
            // (baseline plus the negative ascent) to the baseline plus descent, with padding added
            // as onDraw uses it.
            float x = layout.getPrimaryHorizontal(selectionStart) + getCompoundPaddingLeft();
            int line = layout.getLineForOffset(selectionStart);
            int baseline = layout.getLineBaseline(line) + getExtendedPaddingTop();
            int ascent = layout.getLineAscent(line);
            int descent = layout.getLineDescent(line);
            float x2 = x + 3;
            canvas.drawRect(
                    x,
                    baseline + ascent,
                    x2,
                    baseline + descent,
                    mCursorPaint);
        }
    }

    /**
     * The view must be hosted by a ScriptEditor activity; any other context makes this cast throw
     * a ClassCastException.
     */
    ScriptEditor getScriptEditor() {
        return (ScriptEditor) getContext();
    }

    /**
     * Keeps the cursor inside each line's text and outside comic labels, shows the paragraph type
     * and starts autocomplete. Each setSelection call here calls this method again with the
     * adjusted position.
     */
    public void onSelectionChanged(int selStart, int selEnd) {
        mCachedBounds = getLineBounds(getCurrentLine());

        // The cursor may not sit at or after the text end; it is pulled back to length - 1, or to
        // 0 for empty text.
        if (getSelectionEnd() >= getText().length()) {
            setSelection(getSelectionStart(), Math.max(getText().length() - 1, 0));
        }

        // Lines end in " \n", so a collapsed cursor on the last two positions steps back one. In
        // "Hello \n", bounds are 0..7 and a cursor at 6 moves to 5, before the space.
        if (getSelectionStart() <= mCachedBounds.end &&
                getSelectionStart() >= (mCachedBounds.end - 1) &&
                getSelectionStart() > 0 && (selStart == selEnd)) {
            setSelection(getSelectionStart() - 1);
        } else {
            cursorChanged();
        }

        int lastSelectionPos = mLastSelectionPos;
        // The old position was read first, so the comic check below compares against the position
        // before this change.
        if (selStart == selEnd) mLastSelectionPos = selStart;
        // In comic scripts the cursor skips comic labels and selections are widened to cover them.
        if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
            // A collapsed cursor that moves forward into a label, or backward onto one, is set to
            // the label's end. In both cases this method returns early, without the super call or
            // autocomplete.
            if (selStart == selEnd) {
                if (selStart > lastSelectionPos
                        && selStart < getText().length() - 1) {
                    ComicSpan[] spans = getText().getSpans(selStart + 1, selStart + 1,
                            ComicSpan.class);
                    if (spans.length > 0)
                        setSelection(getText().getSpanEnd(spans[0]));
                } else if (selStart < lastSelectionPos && selStart > 0) {
                    ComicSpan[] spans = getText().getSpans(selStart - 1, selStart - 1,
                            ComicSpan.class);
                    if (spans.length > 0)
                        setSelection(getText().getSpanEnd(spans[0]));
                }
                return;

            } else {
                // A range selection is stretched to start at the first label it touches and end at
                // the last label's end before it reaches the super call.
                ComicSpan[] spans = getText().getSpans(selStart, selEnd, ComicSpan.class);
                int labelsStart, labelsEnd;
                if (spans.length > 0) {
                    labelsStart = getText().getSpanStart(spans[0]);
                    labelsEnd = getText().getSpanEnd(spans[spans.length - 1]);
                    if (labelsStart < selStart)
                        selStart = labelsStart;
                    if (labelsEnd > selEnd)
                        selEnd = labelsEnd;
                }
            }
        }

        super.onSelectionChanged(selStart, selEnd);
        startAutocomplete();
    }

    /**
     * Changes the paragraph type of the current line.
     */
    public void setParagraphType(ParagraphType type) {
        setParagraphType(getCurrentLine(), type);
    }

    /**
     * Changes the paragraph type of the given line.
     */
    public void setParagraphType(int line, ParagraphType type) {
        // All of the line's spans go first, so the line ends up with one paragraph span; in comic
        // scripts its label is then replaced by one that matches the new type, or by none.
        removeSpansFromLine(line);

        if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
            // Bounds are read once before the label is removed; the comic helpers clamp them to
            // the text length.
            CharacterBounds bounds = getLineBounds(line);
            decomicLine(getText(), bounds);
            if ("page".equals(type.getParagraphType())) {
                comicPageLine(getText(), bounds);
            } else if ("panel".equals(type.getParagraphType())) {
                comicPanelLine(getText(), bounds);
            } else if ("caption".equals(type.getParagraphType())) {
                comicCaptionLine(getText(), bounds);
            }
        }
        setSpanOnLine(line, type);
        getScriptEditor().displayParagraphType(type);
        startAutocomplete();
    }

    /**
     * Returns the line of the cursor's position.
     */
    public int getCurrentLine() {
        return getLineAtPosition(getSelectionStart());
    }

    public int getLineAtPosition(int charIndex) {
        // Reuse the result for the last requested position
        if (mCachedCurrentChar == charIndex) {
            return mCachedCurrentLine;
        }

        mCachedCurrentChar = charIndex;
        mCachedCurrentLine = 0;
        int pos = 0;
        while (pos < mCachedCurrentChar) {
            if ((getText().charAt(pos)) == '\n') {
                mCachedCurrentLine++;
            }
            pos++;
        }
        return mCachedCurrentLine;
    }

    /**
     * Sets the script style.
     */
    public void setScriptStyles(ScriptStyle scriptStyles) {
        mScriptStyles = scriptStyles;
    }

    // Swallows the enter key.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true reports the key as handled, so the default handling never inserts a
        // newline.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back on release first closes an open autocomplete bar and on a later press leaves edit mode;
     * during text selection it is left to the framework. Tab cycles the paragraph type, and
     * Shift+Tab cycles it backward.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            ScriptEditor editor = getScriptEditor();
            if (mIsInTextSelectionMode) {
                return super.onKeyPreIme(keyCode, event);
            }

            if (editor.autocompleteBarIsShowing()) {
                editor.dismissAutocompleteBar();
            } else {
                editor.exitEditMode(true);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_TAB && event.getAction() == KeyEvent.ACTION_DOWN) {
            tabPressed(event.isShiftPressed());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter only closes the autocomplete bar here and then continues to the default
            // handling.
            if (getScriptEditor().autocompleteBarIsShowing())
                getScriptEditor().dismissAutocompleteBar();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        int min = getSelectionStart();
        int max = getSelectionEnd();
        CXSpannableStringBuilder text = getText();

        // Without focus, the whole text is the range.
        if (!isFocused()) {
            min = 0;
            max = text.length();
        }

        int selStart = Math.min(min, max);
        int selEnd   = Math.max(min, max);

        // Floor negative positions at zero.
        if (selStart < 0) selStart = 0;
        if (selEnd < 0) selEnd = 0;

        int sdkInt = Build.VERSION.SDK_INT;

        if (id == android.R.id.cut) {
            if (getScriptEditor().isReadOnly())
                return false;

            // An empty selection cuts the whole script.
            if (selStart == selEnd) {
                selStart = 0;
                selEnd = text.length();
            }
            // On older releases, the clip is written only when the clipboard already holds text.
            if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager cm = (android.text.ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm.getText() != null) cm.setText(getXhtml(selStart, selEnd));
            } else {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newHtmlText("Clip", getTextSubsequence(selStart, selEnd),
                        getXhtml(selStart, selEnd)));
            }
            removeText(selStart, selEnd);
            return true;
        } else if (id == android.R.id.copy) {
            // An empty selection copies the whole script.
            if (selStart == selEnd) {
                selStart = 0;
                selEnd = text.length();
            }
            if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager cm = (android.text.ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm.getText() != null) cm.setText(getXhtml(selStart, selEnd));
            } else {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newHtmlText("Clip", getTextSubsequence(selStart, selEnd),
                        getXhtml(selStart, selEnd)));
            }
            return true;
        } else if (id == android.R.id.paste) {
            if (getScriptEditor().isReadOnly())
                return false;

            CXSpannableStringBuilder input = null;
            if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager cm = (android.text.ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The old clipboard yields plain text only, which still goes through the XHTML
                // parser.
                if (cm.getText() != null)
                    input = getTextFromXhtml(cm.getText().toString());
            } else {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the first clip item is read: its HTML text, else its text. getTextFromXhtml
                // falls back to that raw text when parsing yields nothing.
                if (cm.hasPrimaryClip()) {
                    ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
                    input = getTextFromXhtml(item.getHtmlText() != null ? item.getHtmlText() : item.getText().toString());
                }

            }
            if (input != null) {
                replaceText(selStart, selEnd, input);
            }
            return true;
        }
        // Every other menu id is left to the framework.
        return super.onTextContextMenuItem(id);
    }

    /**
     * Serializes the range to XHTML for the clipboard, or returns null if building or serializing
     * throws. Comic labels are removed from the copy first, so pasting does not duplicate them.
     */
    private String getXhtml(int min, int max) {
        ScriptSerializer serializer = new ScriptSerializer();
        StringWriter output = new StringWriter();
        try {
            // Clean up spans
            CXSpannableStringBuilder outText = getTextSubsequence(min, max);
            ComicSpan[] spans;
            // The space is added to the detached copy; the view's text is unchanged.
            outText.append(" ");
            if (ScriptType.COMIC.equals(getScriptEditor().mScriptStyle.getScriptType())) {
                spans = outText.getSpans(0, outText.length(), ComicSpan.class);

                // Span positions are read again for each label, so earlier deletions do not offset
                // later ones.
                for (ComicSpan s : spans) {
                    outText.replace(outText.getSpanStart(s), outText.getSpanEnd(s), "");
                    outText.removeSpan(s);
                }
            }

            serializer.serializeFragmentToWriter(getScriptEditor().getScript(), outText, output);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Skip the leading wrapper tags and the final piece of the serialized output.
        String serialized = output.toString();
        // Keeps the split pieces from index 3 up to, but not including, the last. For
        // "<a><b><p>x</p></b>" the pieces are "", "a>", "b>", "p>x", "/p>", "/b>", so the result
        // is "<p>x</p>".
        String[] tags = serialized.split("<");
        String retval = "";

        for (int i = 3; i < tags.length - 1; i++) {
            retval = retval + "<" + tags[i];
        }
        return retval;
    }

    /**
     * Parses XHTML into the script's buffer type with the editor's styles and script type.
     * Trailing newlines are trimmed, and an empty parse result falls back to the raw string as
     * plain text.
     */
    private CXSpannableStringBuilder getTextFromXhtml(String xhtml) {
        try {
            ScriptEditor editor = getScriptEditor();
            CXSpannableStringBuilder stringText =
                    (CXSpannableStringBuilder) new ScriptParser(editor, ScriptEditor.mScriptStyles, editor.mScriptType)
                            .parseInputStream(new ByteArrayInputStream(xhtml.getBytes()))
                            .getContents();

            // Trailing '\n' characters are stripped so a paste does not add empty lines; "X \n\n"
            // becomes "X ".
            while (stringText.length() != 0 && (stringText.charAt(stringText.length() - 1) == '\n'))
                stringText.delete(stringText.length() - 1, stringText.length());

            if (stringText.length() == 0) {
                return (new EditableFactory())
                        .newEditable(xhtml);
            }

            return stringText;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies [min, max) with its CX spans and, in comic scripts, its label spans. The copy starts
     * from the plain string, so no other spans come along.
     */
    public CXSpannableStringBuilder getTextSubsequence(int min, int max) {
        CXSpannableStringBuilder newText = (new EditableFactory())
                .newEditable(getText().toString());
        CXSpan[] paraspans = getText().getSpans(min, max, CXSpan.class);
        // Spans are placed at their positions in the full text before the trimming below, so they
        // shift with the deletions. They are set inclusive at both ends, as the parser sets them, so
        // the trimming cuts them to the selection (a SPAN_PARAGRAPH span would move past it).
        for (CXSpan s : paraspans)
            newText.setSpan(s, getText().getSpanStart(s), getText().getSpanEnd(s),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Comic scripts also carry their label spans.
        if (ScriptType.COMIC.equals(getScriptEditor().mScriptStyle.getScriptType())) {
            ComicSpan[] comicSpans = getText().getSpans(min, max, ComicSpan.class);
            for (ComicSpan s : comicSpans)
                newText.setSpan(s, getText().getSpanStart(s), getText().getSpanEnd(s),
                        getText().getSpanFlags(s));
        }
        // Trims the copy to the range. With text length 20, min 5 and max 12, a span at 3..15
        // becomes 3..12 after the tail deletion and 0..7 after the head deletion.
        newText.delete(max, newText.length());
        if (min > 0)
            newText.delete(0, min);

        return newText;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Removes the add-to-dictionary entry from the view's context menu.
        menu.removeItem(android.R.id.addToDictionary);
    }

    @Override
    public boolean performLongClick() {
        // Only a handled long press makes the touch listener skip the next cursor placement.
        if (super.performLongClick()) {
            mEatTouchRelease = true;
            return true;
        }
        return false;
    }

    /*
     * Returns the index in the list of characters, or -1 if it is not found
     */
    public int getCharIndexFromCoordinate(int x, int y) {
        if (getLayout() == null) {
            return -1;
        }
        // Line heights are summed from the top padding until they reach y, so y must be in the
        // view's own coordinates.
        int totalHeight = this.getPaddingTop();
        for (int i = 0; i < getLayout().getLineCount(); i++) {
            Rect bound = new Rect();
            getLayout().getLineBounds(i, bound);
            totalHeight += bound.height();
            if (totalHeight >= y) {
                int start = getLayout().getLineStart(i);
                int end = getLayout().getLineEnd(i);

                if (start > end) {
                    int temp = start;
                    start = end;
                    end = temp;
                }

                // Only the last RelativeSizeSpan found on the line sets the width factor; with no
                // span, widths are unscaled.
                float sizeChange = 1f;

                RelativeSizeSpan[] spans = getText().getSpans(start, end, RelativeSizeSpan.class);
                if (spans != null) {
                    for (int i2 = 0; i2 < spans.length; i2++) {
                        sizeChange = spans[i2].getSizeChange();
                    }
                }
                int marginInches = 0;
                boolean alignRight = false;
                // A single right-aligned paragraph span makes the whole line right-aligned, and
                // the margin then comes from the last span found.
                ParagraphSpan[] paraspans = getText().getSpans(start, end, ParagraphSpan.class);
                for (ParagraphSpan span : paraspans) {
                    if (span.getParagraphType().getRightAlign()) alignRight = true;
                }
                for (ParagraphSpan span : paraspans) {
                    if (alignRight)
                        marginInches = span.getParagraphType().getRightMargin();
                    else
                        marginInches = span.getParagraphType().getLeftMargin();
                }

                String lineText = getText().subSequence(start, end).toString();
                float[] widths = new float[lineText.length()];
                TextPaint textPaint = getPaint();
                // Characters are measured with the view's base paint, scaled by sizeChange.
                textPaint.getTextWidths(lineText, widths);
                // Right-aligned text is measured leftward from the line's right edge plus right
                // padding, minus the margin value times MarginSpan.scaleFactor.
                if (alignRight) {
                    float pixelsPerInch = MarginSpan.scaleFactor;
                    float pixelsSoFar = bound.right + getPaddingRight() - marginInches * pixelsPerInch;
                    for (int pos = lineText.length() - 1; pos >= 0; pos--) {
                        pixelsSoFar -= widths[pos] * sizeChange;
                        if (pixelsSoFar <= x || pos == 0) {
                            return Math.max(start, start + pos - 1);
                        }
                    }
                } else {
                    float pixelsPerInch = MarginSpan.scaleFactor;
                    float pixelsSoFar = marginInches * pixelsPerInch;
                    // Walks rightward from the margin offset; the first character whose right edge
                    // reaches x wins, and the result is one before it but never before the line
                    // start. With a 100-pixel offset, 10-pixel characters and x = 125, pos 2
                    // reaches 130 and start + 1 is returned.
                    for (int pos = 0; pos < lineText.length(); pos++) {
                        pixelsSoFar += widths[pos] * sizeChange;
                        if (pixelsSoFar >= x || pos == lineText.length() - 1)
                            return Math.max(start, start + pos - 1);
                    }
                }
            }
        }
        // A line with no characters returns nothing, so the search continues with later lines.
        return -1;
    }

    /**
     * Returns the cursor's layout x and its line top minus the scroll view's offset, as {x, y};
     * padding is not added.
     */
    public int[] getCursorCoordinates() {
        ScrollView scrollView = (ScrollView) getScriptEditor().findViewById(R.id.scrollView);
        int scrollY = scrollView.getScrollY();
        int start = getSelectionStart();
        Layout layout = getLayout();
        int line = layout.getLineForOffset(start);
        int baseline = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);
        return new int[]{Math.round(layout.getPrimaryHorizontal(start)), Math.round((baseline + ascent) - scrollY)};
    }

    private void startAutocomplete() {
        getScriptEditor().startAutocomplete();
    }

    /**
     * Returns the buffer itself when it is a CXSpannableStringBuilder, as the installed factory
     * makes it; otherwise it wraps the text in a new builder on every call.
     */
    public CXSpannableStringBuilder getText() {
        Editable text = super.getText();
        if (text instanceof CXSpannableStringBuilder) {
            return (CXSpannableStringBuilder) text;
        } else {
            return new CXSpannableStringBuilder(text);
        }
    }

    public CharacterBounds getLineBounds(int line) {
        CXSpannableStringBuilder editable = getText();
        int numCharacters = editable.length();
        CharacterBounds cb = new CharacterBounds();
        cb.start = cb.end = -1;
        int currentLine = 0;
        boolean startSet = false;
        for (int x = 0; x < numCharacters; x++) {
            if (editable.charAt(x) == '\n') {
                currentLine++;
            }
            if (currentLine == line && !startSet) {
                startSet = true;
                cb.start = (x == 0) ? x : x + 1;
            } else if (currentLine == line + 1) {
                cb.end = x + 1;
                break;
            }
        }
        // A last line with no '\n' ends at the text length.
        if (((cb.start != -1) && (cb.end == -1))
                || (cb.end > numCharacters)) {
            cb.end = numCharacters;
        }

        return cb;
    }

    /**
     * Reads the line's type before removing its spans and then steps it through the tab flow
     * (reverse flow with Shift), with the cursor adjusted for added or removed parentheses and
     * comic labels.
     */
    public void tabPressed(boolean shiftPressed) {
        // First, remove all spans from the current line.
        int currentLine = getCurrentLine();
        CXSpannableStringBuilder bsb;
        CharacterBounds bounds;

        ParagraphType nextPT, currentPT;

        bounds = getLineBounds(currentLine);
        bsb = getText();
        ParagraphSpan[] spans = bsb
                .getSpans(bounds.start, bounds.end, ParagraphSpan.class);
        removeSpansFromLine(currentLine);

        // A line without a paragraph span counts as the fallback style.
        if (spans.length > 0)
            currentPT = spans[0].getParagraphType();
        else
            currentPT = mScriptStyles.getFallbackStyle();

        if (!shiftPressed) {
            nextPT = mScriptStyles.getTabFlow(currentPT);
        } else {
            nextPT = mScriptStyles.getReverseTabFlow(currentPT);
        }

        // Set up a new paragraph span
        setSpanOnLine(currentLine, nextPT);
        // The position is read after setSpanOnLine, which may already have moved it for a
        // parenthesized type.
        int pos = Selection.getSelectionStart(getText());

        // Now, add or remove parentheses if necessary
        if (currentPT.getParenthesized() && !nextPT.getParenthesized()) {
            deparenthesizeLine(bsb, bounds);
            bounds = getLineBounds(currentLine);
        } else if (!currentPT.getParenthesized()
                && nextPT.getParenthesized()) {
            // When parentheses are added to a line longer than " \n", the cursor moves right by
            // one for the inserted '(', unless it is already on the last two positions.
            if (bounds.end - bounds.start > 2)
                if (pos < bounds.end - 2)
                    pos++;
            parenthesizeLine(bsb, bounds);
        }
        if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
            // The cursor moves by the net label change. A cursor at 12 on a panel line labelled
            // "Panel 3 " that becomes a page labelled "Page 2 " goes to 12 - 8 + 7 = 11.
            pos -= decomicLine(bsb, bounds);
            if ("page".equals(nextPT.getParagraphType())) {
                pos += comicPageLine(bsb, bounds);
            } else if ("panel".equals(nextPT.getParagraphType())) {
                pos += comicPanelLine(bsb, bounds);
            } else if ("caption".equals(nextPT.getParagraphType())) {
                pos += comicCaptionLine(bsb, bounds);
            }
        }
        // Clamp the selection to the text length.
        pos = pos > bsb.length() ? bsb.length() : pos;

        Selection.setSelection(getText(), pos);
        getScriptEditor().displayParagraphType(nextPT);

        // Only scene headings and character lines keep autocomplete; every other type closes the
        // bar.
        if ("sceneheading".equals(nextPT.getParagraphType())
                || "character".equals(nextPT.getParagraphType()))
            startAutocomplete();
        else
            getScriptEditor().dismissAutocompleteBar();
    }

    /**
     * Tidies the spans at the line start, optionally deletes the character before the cursor, and
     * shows the type that the line had before the deletion, or none if it had no paragraph span.
     */
    public void backspacePressed(boolean shouldDelete) {
        int currentLine = getCurrentLine();

        CXSpannableStringBuilder bsb = getText();
        CharacterBounds bounds = getLineBounds(currentLine);
        bsb.cleanupSpansAt(bounds.start);
        ParagraphSpan[] spans = bsb.getSpans(bounds.start, bounds.start,
                ParagraphSpan.class);
        ParagraphType displayPT = null;
        if (spans.length > 0)
            displayPT = spans[0].getParagraphType();

        int selectionStart = Selection.getSelectionStart(bsb);
        // Nothing is deleted with the cursor at 0.
        if (shouldDelete && (selectionStart > 0)) {
            bsb.replace(selectionStart - 1, selectionStart, "");
            // After a blank margin line this deletion is the join itself, so tidy the joined line.
            bsb.cleanupSpansAt(getLineBounds(getCurrentLine()).start);
        }

        getScriptEditor().displayParagraphType(displayPT);
    }

    /**
     * Splits the line or, on an empty line, changes its type in place. A line counts as having
     * content when it is longer than its closing " \n".
     */
    public void enterPressed() {
        CXSpannableStringBuilder bsb = getText();
        int selectionPosition = Selection.getSelectionStart(bsb);
        int currentLine = getCurrentLine();
        ParagraphType pt = null;
        CharacterBounds bounds = getLineBounds(currentLine);
        ParagraphSpan[] spans = getText().getSpans(bounds.start,
                bounds.start, ParagraphSpan.class);
        if (spans.length > 0)
            pt = spans[0].getParagraphType();

        boolean hasContent = (bounds.end - bounds.start) > 2;

        // In comic scripts a page, panel or caption line counts as empty when it holds only its
        // label, followed by the line's 2 closing characters " \n".
        if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
            // In comic scripts, a line counts as empty only if its label starts the line and ends
            // just before " \n"; other types fall back to the length test.
            hasContent = true;
            if (pt != null && "page".equals(pt.getParagraphType())) {
                ComicPageSpan[] pageSpans = bsb.getSpans(bounds.start,
                        bounds.end, ComicPageSpan.class);
                if (pageSpans.length > 0) {
                    if (bsb.getSpanStart(pageSpans[0]) == bounds.start
                            && bsb.getSpanEnd(pageSpans[0]) + 2 == bounds.end)
                        hasContent = false;
                }
            } else if (pt != null && "panel".equals(pt.getParagraphType())) {
                ComicPanelSpan[] panelSpans = bsb.getSpans(bounds.start,
                        bounds.end, ComicPanelSpan.class);
                if (panelSpans.length > 0) {
                    if (bsb.getSpanStart(panelSpans[0]) == bounds.start
                            && bsb.getSpanEnd(panelSpans[0]) + 2 == bounds.end)
                        hasContent = false;
                }
            } else if (pt != null && "caption".equals(pt.getParagraphType())) {
                ComicCaptionSpan[] captionSpans = bsb.getSpans(bounds.start,
                        bounds.end, ComicCaptionSpan.class);
                if (captionSpans.length > 0) {
                    if (bsb.getSpanStart(captionSpans[0]) == bounds.start
                            && bsb.getSpanEnd(captionSpans[0]) + 2 == bounds.end)
                        hasContent = false;
                }
            } else
                hasContent = bounds.end - bounds.start > 2;
        }

        if (hasContent)
            getScriptEditor().displayParagraphType(
                    enterWithText(currentLine, selectionPosition,
                            bounds));
        else
            getScriptEditor().displayParagraphType(
                    enterWithoutText(currentLine, selectionPosition,
                            bounds));

        startAutocomplete();
    }

    /**
     * Inserts " " and topMargin + 1 newlines at the cursor, keeps the current spans on the first
     * part and gives the new line the enter-flow type. With a top margin of 1, " \n\n" leaves one
     * blank line between the two paragraphs.
     */
    private ParagraphType enterWithText(int currentLine, int pos, CharacterBounds bounds) {
        CXSpannableStringBuilder bsb = getText();
        CXSpan[] spans;
        ParagraphType currentPT, nextPT;
        CharacterBounds newBounds;
        ParagraphSpan[] paragraphSpans = getText().getSpans(bounds.start, bounds.end - 1,
                ParagraphSpan.class);
        if (paragraphSpans.length > 0)
            currentPT = paragraphSpans[0].getParagraphType();
        else
            currentPT = mScriptStyles.getFallbackStyle();

        nextPT = mScriptStyles.getEnterFlow(currentPT);

        // Add some newlines
        int numNewLines = nextPT.getTopMargin() + 1; // Number of line breaks
        // In a parenthesized line ending in ") \n", end - 3 is the ')', so a cursor there is moved
        // past it and the parenthesis stays on the first line.
        if (currentPT.getParenthesized()
                && pos == bounds.end - 3) {
            pos++;
        }

        StringBuilder sb = new StringBuilder(" ");
        for (int i = 0; i < numNewLines; i++)
            sb.append('\n');

        bsb.insert(pos, sb);

        // Grab all spans within the current paragraph, and set them on its new bounds
        spans = getText().getSpans(bounds.start, bounds.end - 1, CXSpan.class);
        newBounds = getLineBounds(currentLine);
        // Paragraph spans cover the whole new line; the other spans stop before its final two
        // characters.
        for (CXSpan s : spans) {
            if (s instanceof ParagraphSpan) {
                bsb.setSpan(s, newBounds.start, newBounds.end,
                        Spanned.SPAN_PARAGRAPH);
            } else {
                bsb.setSpan(s, newBounds.start, newBounds.end - 2,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        CharacterBounds comicBounds;
        // The cursor goes to the start of the new line, which setSpanOnLine then styles through
        // getCurrentLine.
        Selection.setSelection(bsb, pos
                + sb.length());

        setSpanOnLine(getCurrentLine(), nextPT);

        if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
            comicBounds = new CharacterBounds();
            // The label bounds are placed one past the current line's new end.
            comicBounds.start = newBounds.end + 1;
            comicBounds.end = newBounds.end + 1;

            decomicLine(bsb, comicBounds);

            if ("page".equals(nextPT.getParagraphType()))
                comicPageLine(bsb, comicBounds);
            else if ("panel".equals(nextPT.getParagraphType()))
                comicPanelLine(bsb, comicBounds);
            else if ("caption".equals(nextPT.getParagraphType()))
                comicCaptionLine(bsb, comicBounds);
        }
        cursorChanged();
        invalidate();
        return nextPT;
    }

    /**
     * An empty line keeps its place; all its spans are removed and it gets the blank-enter-flow
     * type without a newline being inserted.
     */
    private ParagraphType enterWithoutText(int currentLine, int pos, CharacterBounds bounds) {
        CXSpannableStringBuilder bsb = getText();
        ParagraphSpan[] spans = bsb.getSpans(bounds.start,
                bounds.end, ParagraphSpan.class);
        CXSpan[] cxSpans = bsb.getSpans(bounds.start, bounds.end,
                CXSpan.class);
        CXTextSpan[] cxTextSpans = bsb.getSpans(bounds.start,
                bounds.end, CXTextSpan.class);
        for (CXSpan cspan : cxSpans)
            bsb.removeSpan(cspan);
        for (CXTextSpan tSpan : cxTextSpans)
            bsb.removeSpan(tSpan);

        ParagraphType currentPT;
        if (spans.length > 0)
            currentPT = spans[0].getParagraphType();
        else
            currentPT = mScriptStyles.getFallbackStyle();

        ParagraphType nextPT = mScriptStyles.getBlankEnterFlow(currentPT);
        setSpanOnLine(currentLine, nextPT);

        if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
            decomicLine(bsb, bounds);
            if ("page".equals(nextPT.getParagraphType()))
                comicPageLine(bsb, bounds);
            else if ("panel".equals(nextPT.getParagraphType()))
                comicPanelLine(bsb, bounds);
            else if ("caption".equals(nextPT.getParagraphType()))
                comicCaptionLine(bsb, bounds);
        }

        return nextPT;
    }

    /**
     * Deletes [min, max) and joins the lines. The spans at min are kept and moved onto the joined
     * line, and the spans from min to the end of the old line are removed.
     */
    public void removeText(int min, int max) {
        CXSpannableStringBuilder bsb = getText();
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        if (min > bsb.length()) min = bsb.length();
        if (max > bsb.length()) max = bsb.length();
        if (min == max) return;
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }

        CharacterBounds bounds;
        bounds = getLineBounds(getLineAtPosition(max));
        // The deletion never takes the " \n" that closes max's line. In "AB \nCD \n", removing
        // 1..7 trims max to 6 and leaves "A \n".
        if (max > bounds.end - 2) max = bounds.end - 2;

        CXSpan[] startspans = bsb.getSpans(min, min, CXSpan.class);
        CXSpan[] endspans = bsb.getSpans(min, bounds.end - 1, CXSpan.class);
        for (CXSpan s : endspans) bsb.removeSpan(s);

        bsb.delete(min, max);

        // Bounds of the joined line
        int lineEnd = min;
        int lineStart = min;

        while (lineEnd < bsb.length() && bsb.charAt(lineEnd) != '\n') lineEnd++;
        while (lineStart > 0 && bsb.charAt(lineStart) != '\n') lineStart--;
        if (lineStart > 0) lineStart++;
        if (lineStart > lineEnd) lineEnd = lineStart;

        for (CXSpan s : startspans) {
            if (s instanceof ParagraphSpan)
                bsb.setSpan(s, lineStart, lineEnd, 0);
            else
                bsb.setSpan(s, lineStart, lineEnd - 1, 0);
        }
    }

    /**
     * Replaces [min, max) with newText. The paragraph of min keeps its spans; the inserted text's
     * final spans are used only when the last line has no paragraph span.
     */
    public void replaceText(int min, int max, Spannable newText) {
        if (newText.length() == 0) {
            removeText(min, max);
            return;
        }
        CXSpannableStringBuilder bsb = getText();
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        if (min > bsb.length()) min = bsb.length();
        if (max > bsb.length()) max = bsb.length();
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }
        CharacterBounds bounds;
        bounds = getLineBounds(getLineAtPosition(max));

        // As in removeText, the closing " \n" of max's line is kept, and min is lowered to max if
        // it passed it.
        if (max > bounds.end - 2) max = bounds.end - 2;
        if (min > max) min = max;

        CXSpan[] startspans = bsb.getSpans(min, min, CXSpan.class);
        CXSpan[] newTextEndSpans = newText.getSpans(newText.length(), newText.length(),
                CXSpan.class);
        CXSpan[] endspans = bsb.getSpans(min, bounds.end - 1, CXSpan.class);
        for (CXSpan s : endspans) {
            bsb.removeSpan(s);
        }
        // Spans at the inserted text's start and its last character are removed from newText, so
        // they are not copied over the target line's spans.
        CXSpan[] newTextStartSpans = newText.getSpans(0, 0, CXSpan.class);
        for (CXSpan s : newTextStartSpans) {
            newText.removeSpan(s);
        }
        CXSpan[] newTextLastSpans = newText.getSpans(newText.length() - 1, newText.length(), CXSpan.class);
        for (CXSpan s : newTextLastSpans) {
            newText.removeSpan(s);
        }

        int lastLineEnd, lastLineStart;

        bsb.replace(min, max, newText);

        int newTextEnd = min + newText.length();

        // Bounds of the line where the replacement starts
        int lineEnd = min;
        while (lineEnd < bsb.length() && bsb.charAt(lineEnd) != '\n') lineEnd++;
        int lineStart = min;
        while (lineStart > 0 && bsb.charAt(lineStart) != '\n') lineStart--;
        if (lineStart > 0) lineStart++;

        // Bounds of the line where the replacement ends
        lastLineEnd = newTextEnd;
        lastLineStart = newTextEnd;

        while (lastLineEnd < bsb.length() && bsb.charAt(lastLineEnd) != '\n') lastLineEnd++;
        while (lastLineStart > 0 && bsb.charAt(lastLineStart) != '\n') lastLineStart--;
        if (lastLineStart > 0) lastLineStart++;

        for (CXSpan s : startspans) {
            if (s instanceof ParagraphSpan)
                bsb.setSpan(s, lineStart, lineEnd, 0);
            else
                bsb.setSpan(s, lineStart, lineEnd - 1, 0);
        }

        // Another span may already cover the end of the insertion; in that case the inserted
        // text's end spans are not applied.
        if (bsb.getSpans(newTextEnd,
                newTextEnd, ParagraphSpan.class).length == 0) {
            for (CXSpan s : newTextEndSpans) {
                if (s instanceof ParagraphSpan)
                    bsb.setSpan(s, lastLineStart, lastLineEnd, 0);
                else
                    bsb.setSpan(s, lastLineStart, lastLineEnd - 1, 0);
            }
        }

    }

    /**
     * Clears any input-method composition and shows the type of the first paragraph span at the
     * cursor, or none if there is no such span.
     */
    private void cursorChanged() {
        clearComposingText();

        int selectionStart = Selection.getSelectionStart(getText());
        CXSpan[] spans = getText().getSpans(selectionStart,
                selectionStart, CXSpan.class);
        ParagraphType displayPT = null;
        for (CXSpan s : spans) {
            if (s instanceof ParagraphSpan) {
                ParagraphSpan ps = (ParagraphSpan) s;
                displayPT = ps.getParagraphType();
                break;
            }
        }

        getScriptEditor().displayParagraphType(displayPT);
    }

    /**
     * Removes CX spans and CX text spans that touch the line, fetched as two separate kinds.
     */
    public void removeSpansFromLine(int currentLine) {
        CXSpannableStringBuilder bsb = getText();
        CharacterBounds bounds = getLineBounds(currentLine);
        CXSpan[] cxSpans = bsb.getSpans(bounds.start, bounds.end,
                CXSpan.class);
        CXTextSpan[] cxTextSpans = bsb.getSpans(bounds.start,
                bounds.end, CXTextSpan.class);
        for (CXSpan cspan : cxSpans)
            bsb.removeSpan(cspan);
        for (CXTextSpan tSpan : cxTextSpans)
            bsb.removeSpan(tSpan);
    }

    /**
     * Applies one span class, by priority: grey background, right alignment, italic with
     * underline, italic, underline, then plain margin. The margin kinds need a layout for its
     * width, so the view must be laid out first.
     */
    protected void setSpanOnLine(int line, ParagraphType pt) {
        CXSpannableStringBuilder bsb = getText();
        CharacterBounds bounds = getLineBounds(line);
        if (pt.getGreyBackground())
            bsb.setSpan(new GreyBackgroundSpan(pt, mSceneHeaderBGColor), bounds.start,
                    bounds.end, Spanned.SPAN_PARAGRAPH);
        else if (pt.getRightAlign())
            bsb.setSpan(new RightAlignmentSpan(pt), bounds.start,
                    bounds.end, Spanned.SPAN_PARAGRAPH);
        else if (pt.getItalic() && pt.getUnderline()) {
            bsb.setSpan(new StyledMarginSpan(pt, getLayout().getWidth(),
                            StyledMarginSpan.UNDERLINE | StyledMarginSpan.ITALIC), bounds.start,
                    bounds.end, Spanned.SPAN_PARAGRAPH);
        } else if (pt.getItalic()) {
            bsb.setSpan(new StyledMarginSpan(pt, getLayout().getWidth(),
                            StyledMarginSpan.ITALIC), bounds.start,
                    bounds.end, Spanned.SPAN_PARAGRAPH);
        } else if (pt.getUnderline()) {
            bsb.setSpan(new StyledMarginSpan(pt, getLayout().getWidth(),
                            StyledMarginSpan.UNDERLINE), bounds.start,
                    bounds.end, Spanned.SPAN_PARAGRAPH);
        }
        else
            bsb.setSpan(new MarginSpan(pt, getLayout().getWidth()),
                    bounds.start, bounds.end, Spanned.SPAN_PARAGRAPH);

        // end is lowered by one while the parentheses are placed, and the cursor is moved back by
        // one as a collapsed selection.
        if (pt.getParenthesized()) {
            bounds.end--;
            parenthesizeLine(bsb, bounds);
            Selection.setSelection(bsb, Selection.getSelectionStart(bsb) - 1);
            bounds.end++;
        } else {
            deparenthesizeLine(bsb, bounds);
        }
    }

    /**
     * Adds '(' at the line start if it is missing, then walks back past spaces and newlines and
     * adds ')' after the last other character unless one is already there. "abc \n" becomes "(abc)
     * \n". The bounds object passed in is changed.
     */
    protected void parenthesizeLine(CXSpannableStringBuilder bsb,
                                    CharacterBounds bounds) {
        if (bsb.length() == 0)
            bsb.append(" ");

        if (bounds.start >= bsb.length())
            bounds.start = bsb.length() - 1;

        if (bsb.charAt(bounds.start) != '(') {
            bsb.insert(bounds.start, "(");
            bounds.end++;
        }

        if (bounds.end > bsb.length()) {
            bounds.end = bsb.length();
        }

        while (bounds.end > bounds.start) {
            char currentEndChar = bsb.charAt(bounds.end - 1);
            if (currentEndChar == ')')
                break;
            if (currentEndChar == ' '
                    || currentEndChar == '\n')
                bounds.end--;
            else {
                bsb.insert(bounds.end, ")");
                break;
            }
        }
    }

    /**
     * Removes a leading '(' and a ')' found after trailing blanks only. "(abc) \n" becomes "abc
     * \n"; the walk stops at the first other character.
     */
    protected void deparenthesizeLine(CXSpannableStringBuilder bsb,
                                      CharacterBounds bounds) {
        if (bsb.charAt(bounds.start) == '(') {
            bsb.delete(bounds.start, bounds.start + 1);
            bounds.end--;
        }

        while (bounds.end > bounds.start) {
            if (bounds.end > bsb.length())
                bounds.end = bsb.length();
            char currentEndChar = bsb.charAt(bounds.end - 1);
            if (currentEndChar == ')') {
                bsb.delete(bounds.end - 1, bounds.end);
                break;
            } else if (currentEndChar == ' ' || currentEndChar == '\n')
                bounds.end--;
            else
                break;
        }
    }

    // Comic label handling
    protected int decomicLine(CXSpannableStringBuilder bsb, CharacterBounds bounds) {
        // Deletes the text of each label span that touches the bounds and returns the number of
        // characters removed, which tabPressed subtracts from the cursor.
        int deleted = 0;
        ComicSpan cSpans[] = bsb.getSpans(bounds.start, bounds.end, ComicSpan.class);
        for (ComicSpan span : cSpans) {
            int spanStart = bsb.getSpanStart(span);
            int spanEnd = bsb.getSpanEnd(span);
            bsb.delete(spanStart, spanEnd);

            deleted += (spanEnd - spanStart);
        }
        return deleted;
    }

    protected int comicPageLine(CXSpannableStringBuilder bsb, CharacterBounds bounds) {
        if (bsb.length() == 0)
            bsb.append(" ");

        if (bounds.start >= bsb.length())
            bounds.start = bsb.length() - 1;

        if (bounds.end > bsb.length())
            bounds.end = bsb.length();

        // The number is one above the last earlier page label, so pages 1, 2 and 3 with a new
        // label after page 1 give 2, and the later labels become 3 and 4.
        int pagenum = getNextComicPageNumber(bsb, bounds);

        String pageStr = String.format("Page %d ", pagenum);
        bsb.insert(bounds.start, pageStr);
        ComicPageSpan cSpan = new ComicPageSpan(pagenum);
        // Exclusive at both ends, so text typed next to the label is not added to it.
        bsb.setSpan(cSpan, bounds.start, bounds.start + pageStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Renumbering starts one past the new label and counts upward from pagenum.
        updateForwardComicPageNumbers(pagenum, bsb, bounds.start + pageStr.length() + 1);

        return pageStr.length();
    }

    // Page and panel numbers count the labels that come before bounds.start.
    protected int getNextComicPageNumber(CXSpannableStringBuilder bsb, CharacterBounds bounds) {
        // With no earlier page label, numbering starts at 1.
        ComicPageSpan[] spans;
        int pagenum = 1;
        spans = bsb.getSpans(0, bounds.start, ComicPageSpan.class);
        if (spans.length > 0) {
            pagenum = spans[spans.length - 1].getNumbering() + 1;
        }
        return pagenum;
    }

    /**
     * Panel numbers restart after each page: only panel labels after the last earlier page label
     * count, or all earlier panel labels when there is no page label.
     */
    protected int getNextComicPanelNumber(CXSpannableStringBuilder bsb, CharacterBounds bounds) {
        ComicPageSpan[] pageSpans;
        ComicPanelSpan[] panelSpans;

        int panelnum = 1;
        pageSpans = bsb.getSpans(0, bounds.start, ComicPageSpan.class);
        if (pageSpans.length > 0) {
            panelSpans = bsb.getSpans(bsb.getSpanEnd(pageSpans[pageSpans.length - 1]),
                    bounds.start, ComicPanelSpan.class);
            if (panelSpans.length > 0)
                panelnum = panelSpans[panelSpans.length - 1].getNumbering() + 1;
        } else {
            panelSpans = bsb.getSpans(0, bounds.start, ComicPanelSpan.class);
            if (panelSpans.length > 0)
                panelnum = panelSpans[panelSpans.length - 1].getNumbering() + 1;
        }

        return panelnum;
    }

    protected int comicPanelLine(CXSpannableStringBuilder bsb, CharacterBounds bounds) {
        if (bsb.length() == 0)
            bsb.append(" ");

        if (bounds.start >= bsb.length())
            bounds.start = bsb.length() - 1;

        if (bounds.end > bsb.length())
            bounds.end = bsb.length();

        int panelnum = getNextComicPanelNumber(bsb, bounds);

        // Returns the label length; "Panel 3 " is 8 characters.
        String panelStr = String.format("Panel %d ", panelnum);
        bsb.insert(bounds.start, panelStr);
        ComicPanelSpan cSpan = new ComicPanelSpan(panelnum);
        bsb.setSpan(cSpan, bounds.start, bounds.start + panelStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        updateForwardComicPanelNumbers(panelnum, bsb, bounds.start + panelStr.length() + 1);
        return panelStr.length();
    }

    /**
     * Rewrites every later page label as "Page n " with consecutive numbers from num + 1,
     * replacing both its text and its span.
     */
    protected void updateForwardComicPageNumbers(int num, CXSpannableStringBuilder bsb, int start) {
        ComicPageSpan spans[] = bsb.getSpans(start, bsb.length(), ComicPageSpan.class);
        for (ComicPageSpan cSpan : spans) {
            num++;
            String str = String.format("Page %d ", num);
            int startIndex = bsb.getSpanStart(cSpan);
            int endIndex = bsb.getSpanEnd(cSpan);
            bsb.replace(startIndex, endIndex, str);
            bsb.removeSpan(cSpan);
            cSpan = new ComicPageSpan(num);
            bsb.setSpan(cSpan, startIndex, startIndex + str.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    protected void updateForwardComicPanelNumbers(int num, CXSpannableStringBuilder bsb, int start) {
        // Only the panels up to the next page label are renumbered, because the following page
        // starts again at 1; with no later page, every later panel is renumbered.
        ComicPageSpan spans[] = bsb.getSpans(start, bsb.length(), ComicPageSpan.class);
        if (spans.length > 0)
            for (ComicPanelSpan cSpan : bsb.getSpans(start, bsb.getSpanStart(spans[0]),
                    ComicPanelSpan.class)) {
                num++;
                String str = String.format("Panel %d ", num);
                int startIndex = bsb.getSpanStart(cSpan);
                int endIndex = bsb.getSpanEnd(cSpan);
                bsb.replace(startIndex, endIndex, str);
                bsb.removeSpan(cSpan);
                cSpan = new ComicPanelSpan(num);
                bsb.setSpan(cSpan, startIndex, startIndex + str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        else
            for (ComicPanelSpan cSpan : bsb.getSpans(start, bsb.length(),
                    ComicPanelSpan.class)) {
                num++;
                String str = String.format("Panel %d ", num);
                int startIndex = bsb.getSpanStart(cSpan);
                int endIndex = bsb.getSpanEnd(cSpan);
                bsb.replace(startIndex, endIndex, str);
                bsb.removeSpan(cSpan);
                cSpan = new ComicPanelSpan(num);
                bsb.setSpan(cSpan, startIndex, startIndex + str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
    }

    /**
     * Captions carry no number, so nothing after them is renumbered; the returned length is 8.
     */
    protected int comicCaptionLine(CXSpannableStringBuilder bsb, CharacterBounds bounds) {
        if (bsb.length() == 0)
            bsb.append(" ");

        if (bounds.start >= bsb.length())
            bounds.start = bsb.length() - 1;

        if (bounds.end > bsb.length())
            bounds.end = bsb.length();

        bsb.insert(bounds.start, "Caption ");
        ComicCaptionSpan cSpan = new ComicCaptionSpan();
        bsb.setSpan(cSpan, bounds.start, bounds.start + "Caption ".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return "Caption ".length();
    }

    /**
     * Puts the cursor at the text end and, if the last line's type is parenthesized, one position
     * back. Without script styles, the cursor stays at the end.
     */
    public void initializeCursor() {
        Selection.setSelection(getText(), getText().length());

        CharacterBounds lastLineBounds;
        lastLineBounds = getLineBounds(getCurrentLine());

        ParagraphSpan[] lastLineSpans = getText().getSpans(lastLineBounds.start,
                lastLineBounds.end - 1, ParagraphSpan.class);

        ParagraphType lastLinePT = null;
        if (mScriptStyles != null) {

            if (lastLineSpans.length > 0)
                lastLinePT = lastLineSpans[0].getParagraphType();
            else
                lastLinePT = mScriptStyles.getFallbackStyle();

            if (lastLinePT.getParenthesized()) {
                int pos = Selection.getSelectionStart(getText());
                pos = pos - 1;
                pos = (pos >= 0) ? pos : 0;
                Selection.setSelection(getText(), pos);
            }
        }

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A read-only script gets no connection, so no input method can change its text.
        if (getScriptEditor().isReadOnly())
            return null;
        // Wraps the default connection so that deletions from the input method pass through the
        // comic-label checks.
        return new CXInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * Refuses deletions that would start inside a comic label when the cursor is collapsed;
     * returning false reports the request as not handled.
     */
    private class CXInputConnection extends InputConnectionWrapper {

        public CXInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Each key event sent by the input method also requests a new layout of the enclosing
            // scroll view.
            getScriptEditor().getScrollView().requestLayout();

            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
                    int pos = getSelectionStart();
                    if (pos == getSelectionEnd()) {
                        if (getText().getSpans(pos - 1, pos - 1, ComicSpan.class).length > 0)
                            return false;
                    }
                }
            }
            return super.sendKeyEvent(event);
        }

        /**
         * Applies the same label check to the soft keyboard's delete-before-cursor path, whatever
         * lengths were requested.
         */
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (ScriptType.COMIC.equals(getScriptEditor().mScriptType)) {
                int pos = getSelectionStart();
                if (pos == getSelectionEnd()) {
                    if (getText().getSpans(pos - 1, pos - 1, ComicSpan.class).length > 0)
                        return false;
                }
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        if (selEnd < selStart && selStart >= 0) setSelection(selStart, selStart);

        try {
            return super.onSaveInstanceState();
        } catch(Exception e) {
            e.printStackTrace();
            if (getContext() != null)
                EasyTracker.getInstance(getContext()).send(MapBuilder
                                .createException(new StandardExceptionParser(getContext(),null)
                                        .getDescription(Thread.currentThread().getName(),e),false)
                                .build()
                );
            return null;
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Writes the static flag, so it applies to every instance.
     */
    public void setIsLargeScript(boolean isLarge) {
        mIsLargeScript = isLarge;
    }

    /**
     * Affects only grey-background spans created after this call.
     */
    public void setSceneHeaderBackgroundColor(int color) {
        mSceneHeaderBGColor = Integer.valueOf(color);
    }

    // Completions from the input method are ignored.
    @Override
    public void onCommitCompletion(CompletionInfo text) { }

}
