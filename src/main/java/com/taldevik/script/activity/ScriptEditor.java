/*
 * Hosts the editing screen for one stored script. It reads the script record by primary key, then
 * parses the stored text on the SaveLoadRunner background runner into styled spannable text. Only
 * after that does it show the text and attach the text watcher. The watcher turns typed newlines
 * and deletions into the editor view's paragraph logic, marks the file dirty on real changes and
 * schedules one delayed auto-save at a time. Saving either starts an upload, which reports back
 * through the upload callbacks, or serializes the text into the database. The static loading and
 * initializing flags, together with currentFileIsDirty and mSaveScheduled, order loading, saving
 * and leaving the screen.
 */
package com.taldevik.script.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.taldevik.plist.PlistParser;
import com.taldevik.script.AutocompleteList;
import com.taldevik.script.CXDateUtil;
import com.taldevik.script.CXFont;
import com.taldevik.script.CXQuickActionBar;
import com.taldevik.script.CXSpannableStringBuilder;
import com.taldevik.script.CharacterBounds;
import com.taldevik.script.ElementList;
import com.taldevik.script.FormatListDialog;
import com.taldevik.script.PDFExportPrintUtils;
import com.taldevik.script.ParagraphSpan;
import com.taldevik.script.ParagraphType;
import com.taldevik.script.QuickAction;
import com.taldevik.script.R;
import com.taldevik.script.SaveLoadRunner;
import com.taldevik.script.SceneList;
import com.taldevik.script.ScriptEditorScrollView;
import com.taldevik.script.ScriptEditorView;
import com.taldevik.script.ScriptStyle;
import com.taldevik.script.ScriptStyles;
import com.taldevik.script.UppercaseTransformationMethod;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.scripthelper.ScriptParser;
import com.taldevik.scripthelper.ScriptSerializer;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXScriptUploadUpdateInterface;
import com.taldevik.sync.ScriptUploadUpdateTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as the callback target for script uploads and for typeset PDF export failures, besides
 * being the editing activity.
 */
public class ScriptEditor extends AppCompatActivity implements CXScriptUploadUpdateInterface, CXPDFGenerationInterface {

	/**
	 * Set only by LoadScriptTask and read by saving, uploading and PDF export. Because it is
	 * static, an instance recreated from saved state, which skips the load, still finds the script
	 * parsed by the earlier instance.
	 */
	private static com.taldevik.scripthelper.Script mScript;

	/**
	 * Set at the start of LoadScriptTask.run and cleared at its end; scheduleSave does nothing
	 * while it is true.
	 */
	private static boolean mIsLoading; // Indicates that we are performing background loading.
	/**
	 * Set in onCreate and cleared on the UI thread once the loaded text is shown, after a parse
	 * failure, or at once on the saved-state path. While true, back is ignored, autocomplete is
	 * off and the watcher marks nothing dirty.
	 */
	private static volatile boolean mIsInitializing = true; // mIsInitializing indicates that the user needs to wait before starting any new action, editing, saving, etc.
	/**
	 * Starts from the stored record's text-dirty flag during load. The watcher sets it on any edit
	 * whose new characters differ from the replaced ones, and both upload callbacks clear it.
	 */
	public boolean currentFileIsDirty = false;
	/**
	 * True while a delayed save is pending or an upload is running. It keeps scheduleSave from
	 * queuing a second save.
	 */
	public boolean mSaveScheduled = false;

	/**
	 * Request code for the scene list; onActivityResult reads a cursor offset back only for this
	 * code.
	 */
	static final int START_SCENE_LIST_CALL = 0;
	/**
	 * Result returned to the caller whenever a save ran or the text was dirty on leaving.
	 */
	public static final int RESULT_SAVED_ON_FINISH = 100;
	/**
	 * Returned when the user agrees to sign in before commenting, just before this screen
	 * finishes.
	 */
	public static final int RESULT_OPEN_SIGN_IN_CREATE_ACCOUNT = 101;

	private ScriptEditorView mEditor;
	private ProgressDialog mSaveProgDialog;
	private ScriptEditorScrollView mScrollView;
	private String mScriptTitle;
	private ScriptModel mScriptModel;
	private int mScriptPrimaryKey;
	private ParagraphType mCurrentParagraphType;
	public String mScriptType;

	private boolean mBackPressed = false;
	private boolean mIsInEditMode = false;

	private boolean mAutocompleteEnabled = true;
	private CXQuickActionBar mAutocompleteBar;
	public AutocompleteList mAutocompleteList;
	/**
	 * Counts autocomplete tasks started on the thread pool; startAutocomplete uses the pool only
	 * while this is below 9.
	 */
	private int mAutoCompleteThreadCount;
	/**
	 * Set when back starts an upload. The upload callbacks then finish the screen, and onPause
	 * skips a second save.
	 */
	private boolean mWasSavedOnExit;
	private LoadScriptTask mLoadScriptTask; // The task for loading and parsing the script file from the database
	private boolean mLoadCancelled; // Set when onPause cancels a load, so onResume starts it again

	private static ArrayList<String> languagesUnsupportedByFont = new ArrayList<String>(); // Languages for which the enhanced (Courier Prime) font isn't appropriate
	protected boolean mOnKeyWorked = false;

	static {
		// isLanguageSupportedByEnhancedFont uses List.contains, so only a locale string equal to
		// an entry here turns the enhanced font off.
		languagesUnsupportedByFont.add("vi");
	}

	/**
	 * Delay in seconds before an auto-save runs; SaveScriptTask sleeps one second per unit.
	 */
	private int mScheduleSavePeriod = 0;
	/**
	 * Parsed from the raw style resource the first time a load needs it, then reused by every
	 * later load in the process.
	 */
	private static List<Object> mScriptStylesPlist;
	/**
	 * Built from the parsed plist on each load; mScriptStyle is first the style for the record's
	 * type, then replaced by the parsed script's own style.
	 */
	public static ScriptStyles mScriptStyles;
	public static ScriptStyle mScriptStyle;

	/**
	 * Refreshed on every resume, while screenWidth is taken once in onCreate.
	 */
	public static int mScreenWidth;
	public static int screenWidth;

	public static final String TAG = "ScriptEditor";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset on each creation of the editor
		mIsInitializing = true;
		// Lets the main thread do disk work, which this screen relies on: onCreate reads the
		// database, and saveFileForeground can write it from the UI thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// Store screen width value
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		setContentView(R.layout.script_editor);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Set the script title and configure UI
		mScriptPrimaryKey = getIntent().getIntExtra("scriptPrimaryKey", 0);

		// Keep the database open only as long as needed
		UserStorageManager.getInstance().openDatabase();
		// Read here so the title and read-only state can be set before any layout. LoadScriptTask
		// reads the same record again on its own thread.
		mScriptModel = UserStorageManager.getInstance().getScriptByPrimaryKey(mScriptPrimaryKey);
		UserStorageManager.getInstance().closeDatabase();

		// The custom text view holding the whole script; its Editable is the
		// CXSpannableStringBuilder that key handling and saving cast and read.
		mEditor = (ScriptEditorView) findViewById(R.id.script);

		mScriptTitle = mScriptModel.getTitle();
		setTitle(mScriptTitle);
		getSupportActionBar().setTitle(mScriptTitle);

		if (!mScriptModel.isReadOnly()) {
			getSupportActionBar().setSubtitle(mScriptModel.getParentTitle());
		} else { // Read-only, set title and subtitle, and configure editor accordingly
			getSupportActionBar().setSubtitle(getString(R.string.read_only));
			// No key listener leaves the input type 0, no text input, so the soft keyboard is not
			// offered and no key edits a read-only script; unlike setInputType(0), the view stays
			// multi-line.
			mEditor.setKeyListener(null);
			// enterEditMode returns at once for read-only scripts, so focus never turns on the
			// edit controls.
			mEditor.setFocusable(false);
			mEditor.setTextIsSelectable(true);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean enhancedFont = true;
		// getCurrentInputMethodSubtype needs a newer platform, so older devices skip the locale
		// lookup and also fall to the monospace branch below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String lang = "";
			InputMethodSubtype subtype = this.getIMM().getCurrentInputMethodSubtype();
			// getCurrentInputMethodSubtype() can return null, so safely get locale
			if (subtype != null) {
				lang = subtype.getLocale(); // Language code and/or ISO country code
			}
			// An explicit enhancedFonts preference wins. Without one, the default follows the
			// keyboard locale, so a locale of exactly "vi" gives false and the monospace faces.
			enhancedFont = prefs.getBoolean("enhancedFonts", isLanguageSupportedByEnhancedFont(lang));
		}
		// ICS or later to set our font
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (enhancedFont)) {
			// Load the font typefaces that will generally be used in the editors
			CXFont.NORMAL = Typeface.createFromAsset(this.getAssets(), "fonts/Courier Prime.ttf");
			// These static faces are shared with other code through CXFont, so each editor
			// creation replaces them for the whole process.
			CXFont.BOLD = Typeface.createFromAsset(this.getAssets(), "fonts/Courier Prime Bold.ttf");
			CXFont.ITALIC = Typeface.createFromAsset(this.getAssets(), "fonts/Courier Prime Italic.ttf");
			CXFont.BOLD_ITALIC = Typeface.createFromAsset(this.getAssets(), "fonts/Courier Prime Bold Italic.ttf");
			mEditor.setTypeface(CXFont.NORMAL);
			mEditor.setPaintFlags(mEditor.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Turn on subpixel text positioning
		} else {
			mEditor.setTypeface(Typeface.MONOSPACE);
			// Use MONOSPACE for all font styles
			CXFont.NORMAL = Typeface.MONOSPACE;
			// All four styles get the same face, so bold and italic spans draw with MONOSPACE in
			// this mode.
			CXFont.BOLD = Typeface.MONOSPACE;
			CXFont.BOLD_ITALIC = Typeface.MONOSPACE;
			CXFont.ITALIC = Typeface.MONOSPACE;
		}

		// Set the background color of the script Edit text box (Regular color)
		int bgColor = prefs.getInt("cxscriptBackgroundColor", Integer.MAX_VALUE);
		// Integer.MAX_VALUE serves as the "no colour stored" default, since any other int is a
		// usable colour value.
		if (bgColor != Integer.MAX_VALUE) {
			mEditor.setBackgroundColor(bgColor);
		} else {
			mEditor.setBackgroundColor(Color.WHITE);
		}

		// Set the background color of the script Edit text box (For Scene headings)
		int sceneHeadingBgColor = prefs.getInt("cxscriptSceneHeadingBackgroundColor", Integer.MAX_VALUE);
		// Without a stored scene heading colour, the editor view keeps whatever default it has.
		if (sceneHeadingBgColor != Integer.MAX_VALUE) {
			mEditor.setSceneHeaderBackgroundColor(sceneHeadingBgColor);	// Change background color for all Scene Heading Paragraphs
		}

		// A transformation method changes only what is drawn, so the stored Editable, which is
		// what gets saved, keeps the case the user typed.
		mEditor.setTransformationMethod(new UppercaseTransformationMethod());

		mAutocompleteEnabled = prefs.getBoolean("autocompleteEnabled", true);
		// Example: the default 120 makes the first dirty edit save about two minutes later.
		mScheduleSavePeriod = prefs.getInt("automaticSavePeriod", 120); // Default to 2 minutes, if none selected

		// Configure the quick buttons for Soft keyboard
		findViewById(R.id.tabButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditor.tabPressed(false);
			}
		});
		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passing true also toggles the soft keyboard, except for read-only scripts.
				exitEditMode(true);
			}
		});
		findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The controls are hidden while the format list is open; choosing or dismissing
				// re-enters edit mode, which shows them again after the usual delay.
				findViewById(R.id.editorControls).setVisibility(View.GONE); // Hide Tab + Done
				showDialog(FORMAT_DIALOG);
			}
		});

		// Check if hardware keyboard is hidden on startup, and enter/exit edit mode accordingly
		Configuration config = getResources().getConfiguration();
		// An undefined keyboard state matches neither branch and leaves edit mode as it is.
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) { // Hardware keyboard exposed
			enterEditMode();
		} else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			exitEditMode(false);
		}

		// Configure the script scroll view
		mScrollView = (ScriptEditorScrollView) findViewById(R.id.scrollView);
		// Returning false leaves the touch to the scroll view itself. On lift, it only asks the
		// scroll view to watch for the end of the scroll, and the stopped listener below then
		// redraws the editor.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					mScrollView.startScrollerTask();
				}

				return false;
			}
		});
		mScrollView.setOnScrollStoppedListener(new ScriptEditorScrollView.OnScrollStoppedListener() {
			@Override
			public void onScrollStopped() {
				mEditor.invalidate();
			}
		});

		// With spell checking off, TYPE_TEXT_FLAG_NO_SUGGESTIONS is added. Both branches keep
		// multi-line input and sentence capitalisation.
		boolean spellCheckerEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("spellCheckEnabled", true);
		if (mScriptModel.isReadOnly()) {
			// keeps the input type 0 set above
		} else if (spellCheckerEnabled) {
			mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		} else {
			mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}

		mEditor.setTextColor(Color.parseColor("#54D66A"));
		// A fresh start loads the script from the database. A recreated instance skips the load,
		// reuses the static mScript and gets its text watcher in onPostCreate.
		if (savedInstanceState == null) {
			requestAsyncLoad();
		} else {
			Log.d(TAG, "resuming saved state");
			mScriptType = mScriptModel.getScriptType();
			if (savedInstanceState.getBoolean("isInEditMode", false)) {
				// A zero delay shows the edit controls on the next message turn instead of waiting
				// for the keyboard.
				enterEditMode(0);
			}
			mIsInitializing = false;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.comments_action:
				showComments();
				return true;
			// Export Typeset PDF
			case R.id.print_pdf_action:
				// Passes the live editor text along with the parsed script, and this activity as
				// the failure callback.
				PDFExportPrintUtils.generateTypesetPDF(this, mScript, this.getEditor().getText(), mScriptModel.getTitle() + " Export", this);
				// Unlike the other cases this breaks, so the value returned is the one from
				// super.onOptionsItemSelected.
				break;
			case R.id.scenelist_action:
				startSceneList();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setSelectionCarefully(int i) {
		try {
			// setSelection throws when the offset is outside the text. Such a failure is only
			// logged, and the cursor then stays where it was.
			mEditor.setSelection(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress dialog shown while a large script is loaded and parsed
	 */
	protected ProgressDialog mFileLoadProgressDialog;

	// Need to initialize file load dialog after the string resources are loaded
	private void initializeFileLoadProgressDialog() {
		// Built lazily either by the progress handler or by a large load, and set back to null
		// once the load ends. Its horizontal style takes values from 0 to 100.
		mFileLoadProgressDialog = new ProgressDialog(this);
		mFileLoadProgressDialog.setTitle(getString(R.string.loading_title));
		mFileLoadProgressDialog.setMessage(String.format(getString(R.string.loading_message), mScriptTitle));
		mFileLoadProgressDialog.setCancelable(false);
		mFileLoadProgressDialog.setCanceledOnTouchOutside(false);
		mFileLoadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * Request an async task to load and parse the Script and return the result
	 * to the UI thread (handler)
	 */
	public void requestAsyncLoad() {
		// Hidden until the load's UI runnable sets the text and shows it. If onPause cancels the
		// load, onResume calls this again.
		mEditor.setVisibility(View.GONE);

		// Create the handler
		Handler fileProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mFileLoadProgressDialog == null)
				{
					initializeFileLoadProgressDialog();
				}
				// The parser reports progress in msg.what. The handler is built on the UI thread,
				// so the dialog is updated there.
				mFileLoadProgressDialog.setProgress(msg.what);
			}
		};

		// Kept in a field so onPause can cancel it; it runs on the same runner as the delayed
		// saves.
		mLoadScriptTask = new LoadScriptTask(fileProgressHandler);
		SaveLoadRunner.post(mLoadScriptTask);
	}


	// Schedule a delayed task to save the Script
	private void scheduleSave() {
		// Skipped while loading or while a save is already pending. Any queued auto-saves are
		// cancelled first, so only the new one runs, mScheduleSavePeriod seconds later; edits made
		// during that wait do not push it back.
		if (!mIsLoading && !mSaveScheduled) {
			SaveLoadRunner.cancelAllAutoSaves();
			SaveLoadRunner.post(new SaveScriptTask(mScheduleSavePeriod));
			mSaveScheduled = true;
		}
	}

	/**
	 * Display autocomplete bar and populate list of possible elements and keywords
	 */
	public void startAutocomplete() {
		if (mAutocompleteEnabled && !mIsInitializing) {
			if (mCurrentParagraphType != null && mCurrentParagraphType.getAutocomplete()) {
				// Up to nine tasks run side by side on the thread pool; after that, or on older
				// platforms, execute() is used instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mAutoCompleteThreadCount < 9) { // Limit the number of concurrent autocomplete threads
					new StartAutocompleteTask(mEditor.getSelectionStart(), mEditor.getSelectionEnd(), mCurrentParagraphType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					mAutoCompleteThreadCount++;
				} else {
					new StartAutocompleteTask(mEditor.getSelectionStart(), mEditor.getSelectionEnd(), mCurrentParagraphType).execute();
				}
			}
		}
	}

	public InputMethodManager getIMM() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Convert passed DIP to pixels
	 */
	public static float dipToPixels(Context context, float dipValue) {
		// applyDimension multiplies by the display density; for example, 16 dip at density 2.0
		// gives 32.0 pixels.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// On the saved-state path no load runs, so the watcher that the load would attach is added
		// here. The scroll position is restored in a posted runnable, after layout, and only
		// outside edit mode.
		if (savedInstanceState != null) {
			mEditor.addTextChangedListener(mTextChangedWatcher);

			if (!isInEditMode()) {
				final int[] scrollpos = savedInstanceState.getIntArray("scrollPosition");
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						if (scrollpos != null) {
							mScrollView.scrollTo(scrollpos[0], scrollpos[1]);
						}
					}
				});
			}
		}

		// Focus alone drives edit mode: gaining it shows the controls, and losing it restores the
		// action bar without touching the keyboard.
		mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					enterEditMode();
				} else {
					exitEditMode(false);
				}
			}
		});

		// Consuming every drag event means no text is ever dropped into the script.
		mEditor.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View view, DragEvent dragEvent) {
				// Never allow drag-n-drop text operations
				return true;
			}
		});

		mEditor.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Handle unmodified left and right arrow keys across paragraph boundaries
				if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && event.getModifiers() == 0) {
					// Key down is swallowed and the cursor moves on key up, so one press moves
					// once.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					}
					int position = mEditor.getSelectionStart();
					CXSpannableStringBuilder text = (CXSpannableStringBuilder) mEditor.getText();
					// The move happens only when exactly one paragraph span covers the cursor;
					// otherwise the key is still consumed and the cursor stays put.
					ParagraphSpan[] spans = text.getSpans(position, position, ParagraphSpan.class);
					if (spans.length == 1) {
						ParagraphSpan span = spans[0];
						int start = text.getSpanStart(span);
						int end = text.getSpanEnd(span);

						if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							if (position == 0) {
								return true;
							}
							// At a paragraph's first character, left goes to one before the
							// previous paragraph's end. For example, with the previous span 0..10
							// and this one starting at 10, the cursor lands on 9.
							if (position != start) {
								setSelectionCarefully(position - 1);
							} else {
								ParagraphSpan previousParagraph = (ParagraphSpan) text.getCXSpanBefore(start);
								int previousEnd = text.getSpanEnd(previousParagraph);
								setSelectionCarefully(Math.max(0, previousEnd - 1));
							}
							return true;
						}
						if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							// At the last two offsets of a paragraph, right jumps to the next
							// paragraph's start, for example from 19 in span 10..20 to 20. When
							// the span after is the same span, the cursor stays.
							if (position == end || position == end - 1) {
								ParagraphSpan nextParagraph = (ParagraphSpan) text.getCXSpanAfter(start);
								if (!span.equals(nextParagraph)) {
									int nextStart = text.getSpanStart(nextParagraph);
									setSelectionCarefully(nextStart);
								}
								return true;
							} else {
								setSelectionCarefully(position + 1);
								return true;
							}

						}
					}
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					// The flag tells the text watcher to skip its own newline handling while
					// enterPressed edits the text.
					mOnKeyWorked = true;
					mEditor.enterPressed();
					mOnKeyWorked = false;
					return true;
				}
				return false;
			}
		});
		// The base class runs only after the listeners are in place.
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onPostCreate for the scroll position and in onCreate for edit mode.
		outState.putIntArray("scrollPosition", new int[] { mScrollView.getScrollX(),
				mScrollView.getScrollY() });
		outState.putBoolean("isInEditMode", mIsInEditMode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) { // Hardware keyboard exposed
			enterEditMode();
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			exitEditMode(false);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens the scene list as well as the normal search.
		startSceneList();
		return super.onSearchRequested();
	}

	@Override
	public void onPause() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getEditor().getWindowToken(), 0);
		super.onPause();
		// A pending auto-save is cancelled before saving now, so the text is not saved twice. A
		// save already made by back, a read-only script or text without paragraph spans skips
		// this.
		if (!mWasSavedOnExit && currentFileIsDirty && !mScriptModel.isReadOnly() && mEditor.getText().hasCXSpans()) {
			SaveLoadRunner.cancelAllAutoSaves();
			saveFileForeground();
			saveScriptThumbnail();
		}
		if (mAutocompleteBar != null) {
			mAutocompleteBar.dismiss();
			mAutocompleteBar = null;
		}
		// A running load is cancelled, and the flag makes onResume start it over.
		if (mLoadScriptTask != null) {
			mLoadScriptTask.cancel();
			mLoadScriptTask = null;
			mLoadCancelled = true;
		}
	}

	private void saveScriptThumbnail() {
		// The bitmap is square, the editor's width on each side. The translation puts the
		// scrolled-to part at its top, and it is then scaled to 300 by 300 and written as JPEG at
		// quality 90, named by primary key, in the app's external files folder.
		if (mEditor.getMeasuredWidth() > 0 && mEditor.getMeasuredHeight() > 0) {
			Bitmap bm = Bitmap.createBitmap(mEditor.getMeasuredWidth(), mEditor.getMeasuredWidth(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			View scrollView = findViewById(R.id.scrollView);
			float delta = -((ScrollView) scrollView).getScrollY();
			canvas.translate(0, delta);
			mEditor.draw(canvas);
			bm = Bitmap.createScaledBitmap(bm, 300, 300, false);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(this.getExternalFilesDir(null) + "/" + mScriptModel.getPrimaryKey() + ".jpg");
				bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once loading is over, text with no paragraph spans, as after a failed parse, closes the
		// screen on the next resume.
		if (!mIsInitializing && !mEditor.getText().hasCXSpans()) {
			finish();
			return;
		}
		// A load that onPause cancelled starts again, else the editor would stay hidden.
		if (mLoadCancelled) {
			// Cleared before reloading, so a later resume does not load a second time.
			mLoadCancelled = false;
			requestAsyncLoad();
		}

		if (!TextUtils.isEmpty(mScriptTitle)) {
			setTitle(mScriptTitle);
		} else if (mScriptModel != null && !TextUtils.isEmpty(mScriptModel.getTitle())) {
			setTitle(mScriptModel.getTitle());
		}
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;

		// Rebuilt on every resume, because onPause dismisses it and drops it.
		mAutocompleteBar = new CXQuickActionBar(this);
		mAutocompleteBar.setOnQuickActionClickListener(new CXQuickActionBar.OnQuickActionClickListener() {
			public void onQuickActionClicked(CXQuickActionBar bar, int pos) {
				CharSequence result;
				// A missing action leaves the empty string, which the check below skips, so
				// nothing is inserted. Otherwise the title goes in at the selection start.
				try {
					result = mAutocompleteBar.getQuickAction(pos).mTitle;
				} catch (Exception e) {
					e.printStackTrace();
					result = "";
				}
				if (!result.equals(""))
					mEditor.getText().insert(mEditor.getSelectionStart(), mAutocompleteBar.getQuickAction(pos).mTitle);
			}
		});

		// onPause hid the keyboard, so edit mode forces it back on resume.
		if (mIsInEditMode) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(mEditor, InputMethodManager.SHOW_FORCED);
		}
	}

	public boolean autocompleteBarIsShowing() {
		return mAutocompleteBar != null && mAutocompleteBar.isShowing();
	}

	public void dismissAutocompleteBar() {
		if (autocompleteBarIsShowing() && mAutocompleteBar != null) {
			mAutocompleteBar.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == START_SCENE_LIST_CALL && resultCode == RESULT_OK) {
			// The scene list returns a character offset; it becomes the cursor and the scroll
			// target.
			int position = intent.getExtras().getInt("cursorPosition");
			Selection.setSelection(mEditor.getText(), position);
			setScrollPosition(position);
		}
	}

	private void setScrollPosition(int position) {
		Layout layout = mEditor.getLayout();

		if (layout != null) {
			int line = layout.getLineForOffset(position);
			Rect lineRect = new Rect();
			mEditor.getLineBounds(line, lineRect);
			ScrollView v = (ScrollView) findViewById(R.id.scrollView);
			// Scrolls so that the line's top sits 4 pixels below the view top, with a floor of 0;
			// a line top of 100 gives 96, and one of 2 gives 0.
			v.scrollTo(0, Math.max(lineRect.top - 4, 0));
		}
	}

	private Dialog createFormatDialog() {
		// The style is set only by a load, so before it is ready the user gets an error alert in
		// place of the list.
		if (mScriptStyle != null) {
			FormatListDialog formatDialog = new FormatListDialog(this, mScriptStyle.getParagraphTypes());
			formatDialog.setTitle("Formats");
			formatDialog.setSelectionListener(new FormatListDialog.FormatSelectionListener() {
				@Override
				public void onParagraphTypeSelected(ParagraphType paragraphType) {
					// Picking a type and just dismissing both force the soft keyboard visible and
					// re-enter edit mode.
					mEditor.setParagraphType(paragraphType);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					enterEditMode();
				}
			});
			formatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					enterEditMode();
				}
			});
			return formatDialog;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("No Formats Available!");
		builder.setMessage("ERROR: The script editor has no formats available.  This should never happen.  Please contact support at help@support.example");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Ids for the built-in showDialog mechanism, which caches each dialog by id until
	 * removeDialog.
	 */
	static final int LOADING_DIALOG = 0;
	static final int FORMAT_DIALOG = 1;
	static final int NEEDS_SYNC_DIALOG = 2;
	static final int NEEDS_LOGIN_DIALOG = 3;

	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The default label sits before LOADING_DIALOG, so any unknown id also gets the
			// loading progress dialog.
			default:
			case LOADING_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("Loading...");
				progressDialog.setMessage("Please wait while we load your script.");
				return progressDialog;
			case FORMAT_DIALOG:
				return createFormatDialog();
			case NEEDS_SYNC_DIALOG:
			case NEEDS_LOGIN_DIALOG:
				return createCommentLoginDialog(id);
		}
	}

	/**
	 * If passed integer is null, delay by 750ms (300ms on Lollipop and later); otherwise wait that # ms before showing the editor controls
	 */
	public void enterEditMode() {
		enterEditMode(null);
	}


	/**
	 * The action bar hides at once, while the edit controls wait for the delay. exitEditMode
	 * removes that pending runnable, so a quick exit keeps them hidden.
	 */
	public void enterEditMode(Integer delay) {
		if (mScriptModel.isReadOnly()) {
			return;
		}
		mIsInEditMode = true;
		// Delay showing the editor controls until the keyboard has had time to appear
		if (delay == null) {
			delay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? 750 : 300;
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		mEditor.setCursorVisible(true);
		mEditor.postDelayed(enterEditModeRunnable, delay);
	}

	public void exitEditMode(boolean hideSoftKeyboard) {
		// Without this removal, a pending show could bring the controls back after leaving edit
		// mode.
		mEditor.removeCallbacks(enterEditModeRunnable);

		if (hideSoftKeyboard && !isReadOnly()) {
			// toggleSoftInput flips the keyboard's current state; it does not force it hidden.
			getIMM().toggleSoftInput(0, 0);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
		}
		if (findViewById(R.id.editorControls) != null) {
			findViewById(R.id.editorControls).setVisibility(View.GONE);
		}
		if (mEditor.hasFocus()) {
			// Clearing focus fires the focus listener, which calls this method again with false
			// and repeats the same steps.
			mEditor.clearFocus();
		}
		if (mAutocompleteBar != null) {
			mAutocompleteBar.dismiss();
		}
		mIsInEditMode = false;
	}

	public boolean isInEditMode() {
		return mIsInEditMode;
	}

	public boolean isReadOnly() {
		// A missing model counts as editable.
		return mScriptModel != null && mScriptModel.isReadOnly();
	}

	private void startSceneList() {
		// Collects scenes from the editor text for the "sceneheading" paragraph type; the list
		// screen returns a cursor offset through onActivityResult.
		SceneList sceneList = new SceneList(mEditor.getText(), "sceneheading");
		try {
			Intent scenesIntent = new Intent(this, SceneListActivity.class);
			scenesIntent.putExtra("scenes", sceneList.getScenes());
			startActivityForResult(scenesIntent, START_SCENE_LIST_CALL);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPDFGenerationFailed() {
		new AlertDialog.Builder(this).setTitle("PDF Generation Failed").setMessage("There was a problem generating a PDF from your script, " +
				"please try again.  If the problem persists please contact support.").show();
	}

	// Open the comments for this script, asking the user to sign in first if needed
	private void showComments() {
		final String scriptId = mScriptModel.getId();
		final String scriptEtag = mScriptModel.getEtag();
		// Declining keeps the user here. Accepting finishes with
		// RESULT_OPEN_SIGN_IN_CREATE_ACCOUNT so the calling screen can start sign-in.
		if (!CXAccountManager.defaultManager(this).isLoggedIn()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Please Sign In");
			alert.setMessage("You must be signed in to make comments. Would you like to sign in?");
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					ScriptEditor.this.setResult(ScriptEditor.RESULT_OPEN_SIGN_IN_CREATE_ACCOUNT);
					ScriptEditor.this.finish();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create().show();
		} else {
			// The comments screen gets the record's id and etag as extras.
			startActivity(new Intent(ScriptEditor.this, ViewComments.class).putExtra("scriptId", scriptId).putExtra("scriptEtag", scriptEtag));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * Builds the dialog asking the user to return to the main screen to sign in and/or sync
	 */
	private Dialog createCommentLoginDialog(final int id) {
		// Yes removes the cached dialog for this id and finishes with RESULT_OK. No only dismisses
		// it, so showDialog can show it again.
		AlertDialog.Builder alert = new AlertDialog.Builder(ScriptEditor.this);
		String message;
		if (id == NEEDS_SYNC_DIALOG) {
			message = "You must sync this document in order to comment on it. Return to main screen and sync all document?";
		} else if (id == NEEDS_LOGIN_DIALOG) {
			message = "You must be signed in to make comments. Return to main screen, sign in and sync all document?";
		} else {
			message = "Return to main screen, sign in and sync all document?";
		}
		alert.setMessage(message)

				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(id);
						ScriptEditor.this.setResult(RESULT_OK);
						ScriptEditor.this.finish();
					}
				})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		return alert.create();
	}

	// Check network is currently available
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.script_editor_menu, menu);
		// Set color for the action bar icons
		int color = getResources().getColor(R.color.actionIconColor);
		// MULTIPLY blends the given colour into each icon.
		menu.findItem(R.id.comments_action).getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.scenelist_action).getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.print_pdf_action).getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return true;
	}

	public ScriptEditorView getEditor() {
		return mEditor;
	}

	public com.taldevik.scripthelper.Script getScript() {
		return mScript;
	}

	public void displayParagraphType(ParagraphType pt) {
		// Stored for startAutocomplete and for the autocomplete tasks' staleness check; a null
		// type blanks the button label.
		mCurrentParagraphType = pt;

		Button selectButton = (Button) findViewById(R.id.selectButton);
		if (selectButton != null) {
			selectButton.setText(pt != null ? pt.getName() : "");
		}
	}

	public void saveFileForeground() {
		// The saved result is set before any checks, so even an early return reports a save to the
		// caller.
		setResult(RESULT_SAVED_ON_FINISH);
		if (mScriptModel == null || !mEditor.getText().hasCXSpans() || isReadOnly()) {
			// Nothing is saved without a model, without paragraph spans or for a read-only script.
			// The flag is cleared so later edits can schedule again.
			mSaveScheduled = false;
			return;
		}

		// An upload happens only for dirty text with a signed-in user. mSaveScheduled stays true
		// until an upload callback clears it, which blocks new auto-saves meanwhile. A folder
		// script (opened with a file Uri) is saved here and synced by the file-based screen.
		if (currentFileIsDirty && CXAccountManager.defaultManager(this).isLoggedIn() && getIntent().getData() == null) {
			// This activity is passed as the callback, so onScriptUploadUpdateTaskCompleted or
			// onScriptUploadUpdateTaskFailed finishes the save.
			new ScriptUploadUpdateTask(CXAccountManager.defaultManager(this), mScript,mScriptModel, mEditor.getText(),this).start();
			setResult(RESULT_SAVED_ON_FINISH);
			mSaveScheduled = true;
		} else {	// Save offline changes...
			// Reached for clean text too, and whenever nobody is signed in or the screen was
			// opened with a data Uri.
			saveScriptOffline();
		}
	}

	private boolean saveScriptOffline() {
		try {
			StringWriter serializedScript = new StringWriter();
			// The parsed script and the live editor text are serialized together, so edits reach
			// the record through the editor's spans.
			ScriptSerializer.serializeToWriter(mScript, mEditor.getText(), serializedScript);
			mScriptModel.setScriptText(serializedScript.toString());
			// Size is the character count as a string; the next load reads it back and treats more
			// than 50000 as a large script.
			mScriptModel.setSize(mScriptModel.getScriptText().length() + "");
			mScriptModel.setUpdated(CXDateUtil.dateToISO8601String(new Date()));
			serializedScript.close();
		} catch (IOException e) {
			// After a failure the database is still written, using whatever text the model held.
			Log.d(TAG, "Saving script offline failed!");
		}

		UserStorageManager.getInstance().openDatabase();

		// Database access is opened and closed around the two writes, as in onCreate, and the
		// method then returns true.
		UserStorageManager.getInstance().updateScriptText(mScriptModel.getPrimaryKey(), mScriptModel.getScriptText(), null, false);
		UserStorageManager.getInstance().updateScriptMeta(mScriptModel);

		UserStorageManager.getInstance().closeDatabase();
		return true;
	}

	public ScrollView getScrollView() {
		return (ScrollView) findViewById(R.id.scrollView);
	}

	@Override
	public void onBackPressed() {
		// Ignore back until the editor is initialized
		if (mIsInitializing)
			return;
		// Back is ignored while suggestions show, and the bar is not dismissed here.
		if (autocompleteBarIsShowing()) { // Ignore back while the autocomplete bar is showing
			return;

		}
		if (mAutocompleteBar != null) {
			mAutocompleteBar.dismiss();
		}

		// Don't save if user is not logged in
		if (currentFileIsDirty && CXAccountManager.defaultManager(this).isLoggedIn() && getIntent().getData() == null && mEditor.getText().hasCXSpans() && !mScriptModel.isReadOnly()) {
			// These are the upload conditions of saveFileForeground plus spans and not read-only,
			// so the save here takes the upload branch. The callbacks finish the screen because
			// mWasSavedOnExit is set.
			SaveLoadRunner.cancelAllAutoSaves();
			saveFileForeground();

			mWasSavedOnExit = true;
			// Cannot be cancelled, so the user waits for an upload callback, which dismisses it.
			mSaveProgDialog = new ProgressDialog(this);
			mSaveProgDialog.setCancelable(false);
			mSaveProgDialog.setCanceledOnTouchOutside(false);
			mSaveProgDialog.setIndeterminate(true);
			mSaveProgDialog.setTitle("Saving Script");
			mSaveProgDialog.setMessage("Please wait...");
			mSaveProgDialog.show();
		} else {
			// No save runs on this path. A dirty file is then saved by onPause as the screen goes
			// away.
			if (currentFileIsDirty) {
				setResult(RESULT_SAVED_ON_FINISH);
			}
			super.onBackPressed();
		}
		if (mScriptModel != null) {
			// Runs after either branch, while the editor is still laid out.
			saveScriptThumbnail();
		}
	}

	protected void onStart() {
		super.onStart();
		// Starts and stops analytics activity tracking alongside the activity's visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// A load cancelled in onPause skips the runnable that dismisses its progress dialog.
		if (mFileLoadProgressDialog != null) {
			mFileLoadProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Returns true unless the code equals an entry of the unsupported list; an empty string gives
	 * true.
	 */
	public static boolean isLanguageSupportedByEnhancedFont(String lang) {
		return !languagesUnsupportedByFont.contains(lang);
	}

	/**
	 * Runs on SaveLoadRunner's thread. It touches views only through runOnUiThread, and each
	 * runnable checks mIsCancelled again, since onPause may cancel in between.
	 */
	public class LoadScriptTask implements Runnable {

		private boolean mIsCancelled = false;
		/**
		 * Built on the background thread and set into the editor by the final UI runnable.
		 */
		Spannable scriptContents;

		Handler mFileLoadProgressHandler;

		LoadScriptTask(Handler fileLoadProgressHandler) {
			mFileLoadProgressHandler = fileLoadProgressHandler;
		}

		public void cancel() {
			mIsCancelled = true;
		}

		public boolean isCancelled() {
			return mIsCancelled;
		}

		@Override
		public void run() {

			mIsLoading = true;
			mEditor.setIsLargeScript(false);

			// Keep the database open only as long as needed
			UserStorageManager.getInstance().openDatabase();
			// Reads the record again, so text saved since onCreate is what gets parsed.
			mScriptModel = UserStorageManager.getInstance().getScriptByPrimaryKey(mScriptPrimaryKey);
			UserStorageManager.getInstance().closeDatabase();
			// A record whose stored text is still marked dirty stays dirty here, so the next back
			// or save tries the upload again.
			currentFileIsDirty = mScriptModel.isTextDirty();

			try {
				// A failing getter falls back to the "film" type.
				mScriptType = mScriptModel.getScriptType();
			} catch (Exception e) {
				mScriptType = "film";
			}

			// Parse on a background thread
			if (mScriptStylesPlist == null) {
				// On a parse failure the field stays null, and the next load tries again.
				try {
					mScriptStylesPlist = (List<Object>) PlistParser.parsePlist(getResources().openRawResource(R.raw.script_styles));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mScriptStyles = new ScriptStyles(mScriptStylesPlist);
			mScriptStyle = mScriptStyles.getStyleForType(mScriptType);
			// The editor gets the type's style before the text arrives.
			mEditor.setScriptStyles(mScriptStyle);

			// For example, a stored size of "65000" turns on large-script mode and shows the
			// progress dialog before parsing starts.
			if (Long.parseLong(mScriptModel.getSize()) > 50000) {
				mEditor.setIsLargeScript(true);
				if (!mIsCancelled) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Check cancellation again on the UI thread
							if (!mIsCancelled) {
								if (mFileLoadProgressDialog == null) {
									initializeFileLoadProgressDialog();
								}
								mFileLoadProgressDialog.setProgress(0);
								mFileLoadProgressDialog.show();
							}
						}
					});
				}
			}
			if (!mIsCancelled) {
				try {
					// The parser gets the same progress handler and the stored size, so it can
					// report percentages to the dialog.
					mScript = new ScriptParser(ScriptEditor.this, mScriptStyles, mScriptType, mFileLoadProgressHandler, Long.parseLong(mScriptModel.getSize()))
							.parseString(mScriptModel.getScriptText());
				} catch (IOException e) {
					e.printStackTrace();
					// The load ends as a finished one does, with nothing shown, so back and
					// saving work again.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!mIsCancelled) {
								if (mFileLoadProgressDialog != null) {
									mFileLoadProgressDialog.dismiss();
								}
								mFileLoadProgressDialog = null;
								mIsInitializing = false;
							}
						}
					});
					// Both flags are reset here as at the normal end, so scheduling saves works
					// again.
					mIsLoading = false;
					mLoadScriptTask = null;
					return;
				}

				// Replaces the type-based style with the one the parsed script carries, which the
				// format dialog then lists.
				mScriptStyle = mScript.getScriptStyle();
				// Builds the spannable contents, reporting further progress through the same
				// handler.
				scriptContents = mScript.getContents(66, mFileLoadProgressHandler);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Check cancellation again on the UI thread
						if (!mIsCancelled) {
							if (mFileLoadProgressDialog != null) {
								mFileLoadProgressDialog.setProgress(100);
							}

							// The text is set before the watcher is attached, so filling the
							// editor neither marks it dirty nor schedules a save.
							mEditor.setText(scriptContents);
							mEditor.initializeCursor();

							mEditor.setVisibility(View.VISIBLE);
							if (mFileLoadProgressDialog != null) {
								mFileLoadProgressDialog.dismiss();

							}
							mFileLoadProgressDialog = null;

							mEditor.addTextChangedListener(mTextChangedWatcher);
							// Cleared last, so back and autocomplete stay off until the text and
							// watcher are both in place.
							mIsInitializing = false;
						}
					}
				});
			}

			// Reached after a cancelled load too; only the UI runnables were skipped.
			mIsLoading = false;
			mLoadScriptTask = null;
		}
	}

	/**
	 * Waits mDelaySeconds in one-second steps and checks for cancellation after each one, so a
	 * cancel takes effect within about a second. It then saves on the UI thread unless the editor
	 * is empty and always clears mSaveScheduled.
	 */
	public class SaveScriptTask implements Runnable {
		private boolean mIsCancelled = false;
		/**
		 * Counted in whole seconds, as one sleep per unit.
		 */
		private long mDelaySeconds;

		/**
		 * Waits nothing, so the save goes straight to the UI thread.
		 */
		SaveScriptTask() {
			mDelaySeconds = 0;
		}

		SaveScriptTask(int delaySeconds) {
			mDelaySeconds = delaySeconds;
		}

		@Override
		public void run() {
			for (int i = 0; i < mDelaySeconds; i++) {
				try {
					// An interrupt only shortens that second; the loop goes on counting.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mIsCancelled) {
					mSaveScheduled = false;
					return;
				}
			}

			// The text is read and saved on the UI thread, where it is edited; a cancel that comes
			// first still stops the save.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Empty editor text, with no paragraph spans, is never saved.
					if (mIsCancelled || !mEditor.getText().hasCXSpans()) {
						mSaveScheduled = false;
						return;
					}

					try {
						saveFileForeground();
					} catch (Exception e) {
						// A failed save is reported as a non-fatal exception, and the scheduled
						// flag is still cleared below.
						EasyTracker.getInstance(ScriptEditor.this).send(
								MapBuilder.createException(
										new StandardExceptionParser(ScriptEditor.this, null) // Context and optional collection of package names
										// to be used in reporting the exception.
												.getDescription(Thread.currentThread().getName(), // The name of the thread on which the exception occurred.
														e), // The exception.
												false) // False indicates a non-fatal exception
												.build());
					}
					mSaveScheduled = false;
				}
			});
		}

		public void cancel() {
			mIsCancelled = true;
		}
	}

	/* *****************************************************************************************************
	 * Methods corresponding to the CXScriptUploadUpdateInterface
	 * **************************************************************************************************/
	public void onScriptUploadUpdateTaskFailed(int statusCode) {
		// A failed upload still clears dirty and the schedule. The needsDirtyUpload preference is
		// set and an error toast shown, and a save on exit still finishes the screen.
		currentFileIsDirty = false;
		mSaveScheduled = false;
		if(mSaveProgDialog != null) {
			if(mSaveProgDialog.isShowing()) {
				mSaveProgDialog.dismiss();
				mSaveProgDialog = null;
			}
		}
		if (mWasSavedOnExit) {
			setResult(RESULT_SAVED_ON_FINISH);
			finish();
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("needsDirtyUpload", true).commit();
		Toast.makeText(this, R.string.save_script_server_error, Toast.LENGTH_LONG).show();
	}

	public void onScriptUploadUpdateTaskCompleted(ScriptModel updatedModel) {
		// Clears the same state as the failure path and finishes if this upload came from back;
		// the returned model is not read.
		currentFileIsDirty = false;
		mSaveScheduled = false;
		if(mSaveProgDialog != null) {
			if(mSaveProgDialog.isShowing()) {
				mSaveProgDialog.dismiss();
				mSaveProgDialog = null;
			}
		}

		if (mWasSavedOnExit) {
			setResult(RESULT_SAVED_ON_FINISH);
			finish();
		}
	}

	// Shows the editor controls (Tab, Done, format select) after entering edit mode
	private Runnable enterEditModeRunnable = new Runnable() {
		// Posted by enterEditMode and removed by exitEditMode; the null check covers layouts
		// without the controls.
		@Override
		public void run() {
			View editorControls = findViewById(R.id.editorControls);
			if(editorControls != null) {
				editorControls.setVisibility(View.VISIBLE);
			}
		}
	};

	// ***************************************************************************************************

	public ParagraphType getCurrentParagraphType() {
		return mCurrentParagraphType;
	}

	/**
	 * Captures the cursor and paragraph type when made. It waits 200 ms off the UI thread, builds
	 * the suggestions, and shows them on the UI thread only if neither has changed meanwhile.
	 */
	private class StartAutocompleteTask extends AsyncTask<Void, Void, Void> {

		private final int mInitialStart;    // selection start when task created
		private final int mInitialEnd;      // selection end when task created
		private final ParagraphType mParagraphType; // paragraph type when task created
		private CXSpannableStringBuilder mText;

		public StartAutocompleteTask(int start, int end, ParagraphType paragraphType) {
			super();
			mInitialStart = start;
			mInitialEnd = end;
			mParagraphType = paragraphType;
			// Holds the editor's text object, which ElementList scans in the background.
			mText = mEditor.getText();
		}

		/**
		 * Return false if selection or paragraph type changed since task was created
		 */
		private boolean newMatchesOld() {
			// Any change of selection or paragraph type since creation makes the suggestions
			// stale.
			if (mInitialStart != mEditor.getSelectionStart()) {
				return false;
			}
			if (mInitialEnd != mEditor.getSelectionEnd()) {
				return false;
			}
			if (mParagraphType != mCurrentParagraphType) {
				return false;
			}
			return true;
		}

		protected Void doInBackground(Void... params) {
			try {
				// The short wait lets rapid typing make this result stale, so only the last task's
				// list is shown.
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int length = mEditor.length();

			// Return if no selection or something variable doesn't make sense
			if (mInitialStart != mInitialEnd || mInitialStart < 0 || length == 0
					|| mInitialStart > length || mInitialEnd > length) {
				// Only a collapsed cursor inside the text, and non-empty text, goes on.
				return null;
			}

			// Don't autocomplete unless at beginning of paragraph
			int line = mEditor.getLineAtPosition(mInitialStart);
			CharacterBounds lineBounds = mEditor.getLineBounds(line);

			// The cursor must be at the start of its line, and the line at most two characters
			// long. With bounds 40..42 and the cursor at 40 it goes on; with 40..45 it stops.
			if (lineBounds.start != mInitialStart) {
				return null;
			}

			if ((lineBounds.end - lineBounds.start) > 2) {
				return null;
			}

			// Populate query result list (ensuring uniqueness) with keywords and other elements
			final AutocompleteList autocompleteList = new AutocompleteList();
			// The paragraph type's own keywords come first; the element list then adds non-empty
			// elements in upper case, and the whole list is sorted.
			if (mParagraphType.getAutocomplete()) {	// Add the keywords associated with the current paragraph
				for (String keyword : mParagraphType.getAutocompleteList()) {
					autocompleteList.add(keyword);
				}
			}
			for (String element : new ElementList(mText, mParagraphType).getElements()) {
				if (!element.equals("")) {
					autocompleteList.add(element.toUpperCase());
				}
			}
			Collections.sort(autocompleteList);

			runOnUiThread(new Runnable() {

				public void run() {
					// The bar is filled only if nothing changed and it still exists, and shown
					// only in edit mode with at least one suggestion.
					if (newMatchesOld() && mAutocompleteBar != null) {
						mAutocompleteBar.clearAllQuickActions();
						for (CharSequence suggestion : autocompleteList) {
							mAutocompleteBar.addQuickAction(new QuickAction(suggestion));
						}
						if (!mAutocompleteBar.isEmpty() && mIsInEditMode) {
							mAutocompleteBar.show(mEditor);
						}
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs for every task, on the UI thread.
			mAutoCompleteThreadCount--;
		}
	}

	// ****************************** Auto Save mechanism here ***********************************************

	private TextWatcher mTextChangedWatcher = new TextWatcher() {

		// Offset of a just-typed newline, or -1 when there is none to rewrite.
		private int location = -1;
		private boolean backspacePressed = false;
		// Turned off while this watcher edits the text itself, so its own deletions are not taken
		// for backspaces.
		private boolean watchForBackspace = true;
		// True when the last change removed exactly one newline and nothing else.
		private boolean newlineDeleted = false;
		private CharSequence newText;
		// The replaced characters, compared in onTextChanged with the new ones to decide
		// dirtiness.
		private CharSequence oldText;

		// The missing braces mean mOnKeyWorked guards only the newline rewrite; the backspace
		// handling below runs either way.
		public void afterTextChanged(Editable editable) {
			// Skipped while a hardware Enter is being handled in the key listener.
			if (!mOnKeyWorked)
				if (location != -1) {
					watchForBackspace = false;
					int tempLocation = location;
					// Reset before the replace, which calls this watcher again. The nested call
					// sees before 1 and count 0, but with backspace watching off it neither
					// rewrites nor counts a backspace.
					location = -1;
					// The typed newline is removed, and enterPressed decides what the new
					// paragraph becomes.
					editable.replace(tempLocation, tempLocation + 1, "");
					mEditor.enterPressed();
					watchForBackspace = true;
					return;
				}
			if (backspacePressed) {
				watchForBackspace = false;
				backspacePressed = false;
				// The editor view gets whether a newline was removed, so it can handle the joining
				// of two paragraphs.
				mEditor.backspacePressed(newlineDeleted);
				watchForBackspace = true;
			}
		}

		public void beforeTextChanged(CharSequence charSequence, int start,
									  int count, int after) {
			// Track whether newline deleted
			if (after == 0 && count == 1 && charSequence.charAt(start) == '\n') {
				// For example, deleting a lone "\n" comes in as count 1 and after 0.
				newlineDeleted = true;
			} else {
				newlineDeleted = false;
			}
			oldText = charSequence.subSequence(start, start + count);
		}

		public void onTextChanged(CharSequence charSequence, int start,
								  int before, int count) {

			newText = charSequence.subSequence(start, start + count);

			// Rewriting a character with the same one, for example replacing "a" with "a", leaves
			// the file clean.
			if (!mIsInitializing && !oldText.toString().contentEquals(newText)) {
				currentFileIsDirty = true;

			}
			// Only the first dirty edit schedules a save, since the flag then stays set until the
			// save runs.
			if (!mSaveScheduled && currentFileIsDirty) {
				scheduleSave();
			}
			if (count == 1 && charSequence.charAt(start) == '\n') {
				// A single inserted newline is recorded for afterTextChanged to rewrite.
				location = start;
			}
			// A change that removes more than it adds, such as deleting one character (before 1,
			// count 0), counts as a backspace.
			if (watchForBackspace && before > count) {
				backspacePressed = true;
			}
		}
	};
}
