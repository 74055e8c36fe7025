/*
 * Acts as the app's main screen: a navigation drawer whose rows either pick which script list to
 * show or launch another screen, a ScriptListFragment swapped into the content frame, and a flow
 * for creating new scripts from bundled raw templates. A drawer click only records a pending list
 * type or intent, and onDrawerClosed carries it out once the drawer has shut. Default shared
 * preferences hold start counters, prompt flags and pending-work flags. The startup login in
 * onCreate and the checks in onResume read these to decide whether to show sign-in screens, reload
 * the list or start upload services. A new script goes to the server through an upload-create task
 * when logged in, and its success or failure callback then stores it locally and opens the editor;
 * otherwise it is stored locally at once.
 */
package com.taldevik.script.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevik.script.CXDateUtil;
import com.taldevik.script.R;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.script.fragment.ScriptListFragment;
import com.taldevik.script.fragment.ScriptListType;
import com.taldevik.script.service.UploadDirtyScriptsService;
import com.taldevik.script.service.UploadLocalScriptsService;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.CXScriptUploadCreateInterface;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.CXUserPhotoDownloadInterface;
import com.taldevik.sync.ScriptUploadCreateTask;
import com.taldevik.sync.UserLoginTask;
import com.taldevik.sync.UserPhotoDownloadTask;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ScriptNavigation extends AppCompatActivity implements CXAuthenticationStatusInterface, CXUserPhotoDownloadInterface, CXScriptUploadCreateInterface {

	private static final String TAG = "ScriptNavigation";
	/**
	 * Drawer row labels. NavigationMenuItemClickListener switches on the index of each entry, and
	 * the adapter draws index 0 as the account header instead of text, so reordering this array
	 * means changing both.
	 */
	private static final String[] menuItems = new String[] {
		"Account",
		"My Scripts",
		"Shared with Me",
		"On Device",
		"Search",
		"My Studio",
		"Settings",
		"Help"
	};
	/**
	 * Filter title for the toolbar's custom header view. It starts at "My Scripts" to match the
	 * ALL list that a fresh onCreate opens.
	 */
	private String mViewFilterTitle = menuItems[1];
	
	/**
	 * Request code used whenever the editor is opened for a freshly created script. When that
	 * editor returns and no account exists, onActivityResult offers the backup prompt.
	 */
	public static final int START_NEW_SCRIPT_EDITOR_REQUEST = 1;

    /**
     * The receiver for this action is registered only between onResume and onPause, so a broadcast
     * sent while this screen is paused does not reload the list.
     */
    public static final String REFRESH_LIST_INTENT = "com.taldevik.script.ScriptNavigation.REFRESH_LIST";

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Pending drawer actions, set by a click and consumed in onDrawerClosed. The list type is
	 * checked first and the intent only when the type is null; each is cleared after use.
	 */
	private Intent startActivityOnDrawerClosedIntent;
	private ScriptListType startFileListOnDrawerClosedType;
	private CXAccountManager mAccountManager;
	private Toolbar mToolbar;
	private TextView mViewFilterTextView;
	
	/**
	 * Cached decoded user photo. The account row's background decode fills it, and forceLogout
	 * clears it so the next account does not reuse it.
	 */
	private Bitmap mDisplayPhotoThumb;
	
	/**
	 * Set only by openFileList. After a recreation from saved state, onCreate does not open a
	 * list, so this stays null until the next openFileList call, and every user checks for null.
	 */
	private ScriptListFragment mScriptListFragment;
	
	public ScriptNavigation() { }

	/**
	 * onDrawerClosed also uses this code for every pending drawer intent (settings, help, studio,
	 * search), so a result code of 1 from any of them reloads the ALL list.
	 */
	private final static int SIGN_IN_REQUEST = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.script_navigation);
		
		// Fetched before the adapter is attached because getView queries it to draw the account
		// row.
		mAccountManager = CXAccountManager.defaultManager(this);
		
		ListView drawerListView = (ListView)findViewById(R.id.left_menu);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
		// The resource id 0 is never used for inflation; getView inflates its own two layouts.
		mAdapter = new MyMenuListAdapter(this, 0);
		drawerListView.setAdapter(mAdapter);
        drawerListView.setOnItemClickListener(new NavigationMenuItemClickListener());
        
        getSupportActionBar().setHomeButtonEnabled(true);
        // The built-in title is hidden; the custom header view set below shows the current filter
        // title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.script_navigation_header_view, null);
        getSupportActionBar().setCustomView(v);
        
        mViewFilterTextView = (TextView) v.findViewById(R.id.viewFilterTitle);
        
        // This toggle's listener is attached to the drawer in onStart and removed in onStop, so
        // pending actions only run while the activity is started.
        mDrawerToggle = new ActionBarDrawerToggle(this,  mDrawerLayout, R.string.open_drawer, R.string.close_drawer) {

        	@Override
        	public void onDrawerClosed(View view) {
        		super.onDrawerClosed(view);
        		// Example: tapping "On Device" stores ON_DEVICE. On close, the fragment is
        		// replaced unless it already shows ON_DEVICE, with no cloud refresh, and then the
        		// header shows "On Device".
        		if (startFileListOnDrawerClosedType != null) {
        			if (mScriptListFragment == null || mScriptListFragment.getScriptListType() != startFileListOnDrawerClosedType)
        				openFileList(startFileListOnDrawerClosedType, false);
        			mViewFilterTextView.setText(mViewFilterTitle);
        			startFileListOnDrawerClosedType = null;
                    
        		} else if (startActivityOnDrawerClosedIntent != null) {
        			startActivityForResult(startActivityOnDrawerClosedIntent, SIGN_IN_REQUEST);
        			startActivityOnDrawerClosedIntent = null;
        			
        		}
        	}
        	
        	@Override
        	public void onDrawerOpened(View drawerView) {
        		super.onDrawerOpened(drawerView);
        	}
        	
        	@Override
        	public void onDrawerSlide(View drawerView, float slideOffset) {
        		super.onDrawerSlide(drawerView, slideOffset);
        	}
        };
        
        // A fresh start opens the ALL list with a cloud refresh and runs the startup login. On
        // recreation, the fragment manager restores the existing fragment, so neither step is
        // repeated.
        if (savedInstanceState == null) {
        	openFileList(ScriptListType.ALL, true);
        	startupLogin();
        	
        }
        
	}
	
	/**
	 * Shown by startEditingNewScript while the server creates a script; both upload-create
	 * callbacks dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == SIGN_IN_REQUEST) {
			if (resultCode == 1) {
				openFileList(ScriptListType.ALL, true);
				mViewFilterTitle = menuItems[1];   // onResume shows it
	        	
			}
			
		} else if (requestCode == START_NEW_SCRIPT_EDITOR_REQUEST) {
			// Runs after the new-script editor closes. The dialog cannot be cancelled by the back
			// key or an outside touch, so the user must pick one of the two buttons.
			if (!mAccountManager.hasAccount()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Backup your scripts");
				builder.setMessage("Login to taldevik to back up unlimited scripts for free.  Would you like to create an account now?");
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            // With false, no "not now" extra is added, and once the splash has been
			            // shown this opens the splash instead of the sign-in screen.
			            showCreateAccountLoginActivity(false);
			        }
			   	 });
				builder.setNegativeButton("Continue with no backups", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
			}
			
		}
		
	}
	
	/**
	 * Kept as a field so callbacks can call notifyDataSetChanged to redraw the account row after
	 * login, logout or a photo download.
	 */
	private MyMenuListAdapter mAdapter;
	
	/**
	 * getCount and getItem read menuItems directly, so the ArrayAdapter's own backing list is
	 * never filled.
	 */
	private class MyMenuListAdapter extends ArrayAdapter<String> {

		private final LayoutInflater mInflater;
		
		public MyMenuListAdapter(Context context, int resource) {
			super(context, resource);
			mInflater = LayoutInflater.from(context);
			
		}

		@Override
		public int getCount() {
			return menuItems.length;
		}
		
		@Override
		public String getItem(int position) {
			return menuItems[position];
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling apart: the account layout is only handed back for
			// position 0, and the plain item layout only for the other rows.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
				
			} else {
				return 1;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view always matches its row's layout because of the view types, so
			// inflation is needed only when none is supplied.
			if (convertView == null) {
				if (getItemViewType(position) == 1) {
					convertView = mInflater.inflate(R.layout.script_navigation_item, null);
					
				} else if (getItemViewType(position) == 0) {
					convertView = mInflater.inflate(R.layout.script_navigation_account, null);
					
				}
				
			}
			
			if (getItemViewType(position) == 1) {
				TextView navTitleText = ((TextView)convertView.findViewById(R.id.nav_title));
				navTitleText.setText(getItem(position));
				
			} else if (getItemViewType(position) == 0) {
				// Without an account the row shows placeholder text and the default user drawable.
				// Clearing the bitmap first drops any photo from a previous account.
				if (!mAccountManager.hasAccount()) {
					((TextView)convertView.findViewById(R.id.accountLine1)).setTextColor(Color.LTGRAY);
					((TextView)convertView.findViewById(R.id.accountLine1)).setText("Not signed in");
					((TextView)convertView.findViewById(R.id.accountLine2)).setTextColor(0xff0088cc);
					((TextView)convertView.findViewById(R.id.accountLine2)).setText("Sign in or Create an account");
					ImageView img = ((ImageView)convertView.findViewById(R.id.userThumb));
					img.setImageBitmap(null);
					img.setImageDrawable(getResources().getDrawable(R.drawable.user50));
					
				} else {
					final ImageView userthumb = (ImageView)convertView.findViewById(R.id.userThumb);
					userthumb.setVisibility(View.VISIBLE);
					// Falls back to the account username until the user-info request in
					// startupLogin stores "displayName".
					String displayName = PreferenceManager.getDefaultSharedPreferences(ScriptNavigation.this).getString("displayName", mAccountManager.getUsername());
					String displayPhoto = PreferenceManager.getDefaultSharedPreferences(ScriptNavigation.this).getString("displayPhoto", null);
					
					//TODO:  we need a user actual display thumb or get more efficient on getting the thumb
					if (mDisplayPhotoThumb == null && displayPhoto != null) {
						final String filename = getExternalFilesDir(null)+"/" + displayPhoto + ".jpg";
						if (new File(filename).exists()) {
							
							new AsyncTask<Void, Void, Bitmap>() {

								@Override
								protected Bitmap doInBackground(Void... params) {
									Bitmap b = BitmapFactory.decodeFile(filename);
									return b;
								}
		
								@Override
								protected void onPostExecute(Bitmap result) {
									// The result is cached in the activity, so later redraws reuse
									// it instead of decoding the file again.
									mDisplayPhotoThumb = result;
									userthumb.setImageBitmap(mDisplayPhotoThumb);
								}
								
							}.execute();
							
						}
						
					} else if (mDisplayPhotoThumb != null) {
						userthumb.setImageBitmap(mDisplayPhotoThumb);
						
					}
						
					((TextView)convertView.findViewById(R.id.accountLine1)).setTextColor(Color.WHITE);
					((TextView)convertView.findViewById(R.id.accountLine1)).setText(displayName);
					((TextView)convertView.findViewById(R.id.accountLine2)).setTextColor(Color.WHITE);
					((TextView)convertView.findViewById(R.id.accountLine2)).setText(mAccountManager.getUsername());
					
				}
				
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			// The id equals the position, and the click listener's switch works on that same
			// position.
			return position;
		}
	}
	
	
	private class NavigationMenuItemClickListener implements ListView.OnItemClickListener {
		/**
		 * Called when clicking on an item in the listview
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Cases follow the menuItems indices. List rows record a list type and title, other
			// rows record an intent, and row 0 logs out at once through a confirmation when an
			// account exists. Both row 2 and row 0 fall back to the sign-in screen when there is
			// no account.
			switch (position) {
			case 4:
				startActivityOnDrawerClosedIntent = new Intent(ScriptNavigation.this, ScriptSearchActivity.class);
				break;
			case 2:
				if (mAccountManager.hasAccount()) {
					startFileListOnDrawerClosedType = ScriptListType.SHARED_WITH_ME;
					// The title is stored now but only shown in the header by onDrawerClosed.
					mViewFilterTitle = menuItems[position];
				} else {
					startActivityOnDrawerClosedIntent = getSignInCreateAccountIntent();
				}
				break;
			case 1:
				startFileListOnDrawerClosedType = ScriptListType.ALL;
				mViewFilterTitle = menuItems[position];
				break;
			case 3:
				startFileListOnDrawerClosedType = ScriptListType.ON_DEVICE;
				mViewFilterTitle = menuItems[position];
				break;
			case 6:
				startActivityOnDrawerClosedIntent = getSettingsIntent();
				break;
			case 7:
				startActivityOnDrawerClosedIntent = getHelpIntent();
				break;
			case 5:
				startActivityOnDrawerClosedIntent = getMyStudioIntent();
				break;
			case 0:
				if (mAccountManager.hasAccount()) {
					doLogout();
					
				} else {
					startActivityOnDrawerClosedIntent = getSignInCreateAccountIntent();
				}
				break;
				
			}
			
			 // Closing fires onDrawerClosed, which carries out whichever pending action was just
			 // set; row 0 with an account sets none.
			 mDrawerLayout.closeDrawers(); 
		}
	}
	
	/**
	 * Clears the stored credentials, the cached profile preferences and the photo. It then has the
	 * list fragment rebuild its swipe-refresh setup and reload, and redraws the drawer's account
	 * row as signed out.
	 */
	public void forceLogout() {
		mAccountManager.purgeCredentials();
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("displayName").remove("displayPhoto").commit();
		mDisplayPhotoThumb = null;
		if (mScriptListFragment != null) {
			mScriptListFragment.setupSwipeRefresh();
			mScriptListFragment.refreshScriptList();
			
		}
		mAdapter.notifyDataSetChanged();
		
	}
	
	private void doLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logout).setMessage("Are you sure you want to logout '"+ mAccountManager.getUsername() + "'?");
		
		builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Credentials are cleared before the splash opens, so the splash sees no account.
				forceLogout();
				dialog.dismiss();
				Intent i = new Intent(ScriptNavigation.this, NewSignInSplashActivity.class);
				startActivity(i);
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private Intent getMyStudioIntent() {
		// ACTION_VIEW with the server config's studio URL, handled by whatever app on the device
		// opens web links.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CXServerConfig.getStudioHomeURL()));
		return i;
		
	}
	
	private Intent getHelpIntent() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.taldevik.com/"));
		return i;
		
	}
	
	private Intent getSignInCreateAccountIntent() {
		Intent i = new Intent(this, SignInCreateAccountActivity.class);
		return i;
		
	}
	

	private Intent getSettingsIntent() {
		Intent i = new Intent(this, ScriptPreferencesActivity.class);
		return i;
	}

	/**
	 * Returning from sign-in or another screen lands here. Redrawing the adapter updates the
	 * account row, and the header picks up a title changed in onActivityResult.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		
		if (mViewFilterTextView != null)
			mViewFilterTextView.setText(mViewFilterTitle);
		
		// Paired with the unregisterReceiver call in onPause, so the receiver is registered
		// exactly while the activity is resumed.
		registerReceiver(mListRefreshReceiver, new IntentFilter(REFRESH_LIST_INTENT));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Once the splash has been shown, every resume without an account leads back to it through
		// showCreateAccountLoginActivity; before that, the first-start check opens it once.
		if (!mAccountManager.hasAccount() && prefs.getBoolean("newLoginShown", false)) {
			showCreateAccountLoginActivity(false);
			
		} else {
			launchCloudLoginIfFirstStart();
		}
		
		// The return skips the refresh and upload checks below; they run when the verify screen
		// closes and this one resumes.
		if (prefs.getBoolean("needsAccountVerification", false)) {
			// The flag is not cleared here, so every resume while it is true opens the verify
			// screen again.
			Intent i = new Intent(this, NewVerifyAccountActivity.class);
			startActivity(i);
			return;
			
		}
		
		// This is a one-shot flag. It reopens the ALL list with a cloud refresh, resets the header
		// to "My Scripts" and removes the flag so later resumes skip it.
		if (prefs.getBoolean("needsFullRefresh", false)) {
			openFileList(ScriptListType.ALL, true);
			mViewFilterTitle = menuItems[1];
			mViewFilterTextView.setText(mViewFilterTitle);
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("needsFullRefresh").apply();
			
		}

		// This flag is left in place here, so every resume while it is true starts the local
		// upload service again. CXScriptUploadCreateFailed is the code here that sets it.
		if (prefs.getBoolean("needsLocalUpload", false)) {
			Intent i = new Intent(this, UploadLocalScriptsService.class);
			startService(i);
			
		}
		
		if (prefs.getBoolean("needsDirtyUpload", false)) {
			Intent i = new Intent(this, UploadDirtyScriptsService.class);
			startService(i);
			
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Must stay balanced with registerReceiver in onResume; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(mListRefreshReceiver);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.script_navigation_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes presses on the home button to open or close the drawer; other items
		// fall through to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
			
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a new fragment on every call and replaces whatever occupies content_frame. The filter
	 * travels as its enum ordinal, an int, together with the cloud-refresh flag.
	 */
	private void openFileList(ScriptListType filter, boolean cloudRefresh) {
		mScriptListFragment = (ScriptListFragment) ScriptListFragment.newInstance();
		Bundle arguments = new Bundle();
		arguments.putInt("scriptListType", filter.ordinal());
		arguments.putBoolean("needCloudRefresh", cloudRefresh);
        mScriptListFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mScriptListFragment).commit();
       
	}
	
	public void createDialogCreateScript() {
		// The two arrays are parallel and share an index. For example, choosing "Audio Play" at
		// index 3 passes the label "Audio Play" and the type id "radio" to the title dialog.
		final CharSequence[] itemIds = { "film", "theatre", "av", "radio", "comic" };
		final CharSequence[] items = { "Film", "Theatre", "Audio-Visual", "Audio Play", "Comic Book" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Create a new script");
		builder.setAdapter(new NewScriptAdapter(this, items, itemIds), new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				createDialogScriptTitle(items[item].toString(), itemIds[item].toString());
				
		    }

		});
		AlertDialog alert = builder.create();
		
		alert.show();
		
	}

	/**
	 * Adapter for the script-type chooser. getItem returns the position, and each row shows the
	 * label plus the icon chosen by the parallel type id.
	 */
	private class NewScriptAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private CharSequence[] mItems;
		private CharSequence[] mItemIds;
		
		public NewScriptAdapter(Context context, CharSequence[] items, CharSequence[] itemIds) {
			mInflater = LayoutInflater.from(context);
			
			mItems = items;
			mItemIds = itemIds;
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_script_listitem, null);
			}

			((TextView)convertView.findViewById(R.id.text1)).setText(mItems[position]);

			ImageView img = ((ImageView)convertView.findViewById(R.id.left_icon));
			// The icon comes from the type id, not the label; for example, "comic" maps to
			// comicbook_file.
			img.setImageDrawable(getResources().getDrawable(getImageResourceIdForFileType(mItemIds[position].toString())));
			
			return convertView;
		}

	}
	
	/**
	 * Asks for a title and then starts the new script. The add button is hidden 300 ms after the
	 * dialog begins, and both the cancel and dismiss listeners show it again. The positive button
	 * and the negative button each call dismiss.
	 */
	private void createDialogScriptTitle(final String scriptTypeName, final String scriptType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose a title");

		final View fab = findViewById(R.id.fab_add_script);
		fab.postDelayed(new Runnable() {
			@Override
			public void run() {
				fab.setVisibility(View.INVISIBLE);
				
			}
			
		}, 300);
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialogView = factory.inflate(R.layout.name_file_dialog, null, false);

		final EditText scriptTitleText = (EditText) dialogView.findViewById(R.id.scriptNameText);
		// Example: "Film" gives the default title "My New Film", fully selected so that typing
		// replaces it.
		scriptTitleText.setText("My New " + scriptTypeName);
		scriptTitleText.setSelection(0, scriptTitleText.length());

		builder.setView(dialogView);
		builder.setPositiveButton(R.string.create_script, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startEditingNewScript(scriptTitleText.getText().toString(), scriptType);
				
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				findViewById(R.id.fab_add_script).setVisibility(View.VISIBLE);
				
			}
		});
		
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				findViewById(R.id.fab_add_script).setVisibility(View.VISIBLE);
				
			}
		});
		
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		// Asks for the soft keyboard to be visible when the dialog window gains focus, so the user
		// can type the title at once.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// The watcher is added after setText, so the default title does not fire it and the
		// positive button starts enabled. It only runs on edits made after show, by which time
		// getButton returns the button.
		scriptTitleText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					
				} else {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					
				}
				
			}
			
		});

		alertDialog.show();
		
	}
	
	/**
	 * The match ignores case. A null or unknown type falls back to the film icon, the same icon as
	 * "film".
	 */
	public static int getImageResourceIdForFileType(String type) {
		if (type == null) {
			return R.drawable.script_file;
		
		} else if (type.equalsIgnoreCase("film")) {
			return R.drawable.script_file;
		} else if (type.equalsIgnoreCase("theatre")) {
			return R.drawable.stageplay_file;
		} else if (type.equalsIgnoreCase("av")) {
			return R.drawable.avscript_file;
		} else if (type.equalsIgnoreCase("radio")) {
			return R.drawable.audioplay_file;
		} else if (type.equalsIgnoreCase("comic")) {
			return R.drawable.comicbook_file;
		} else {
			return R.drawable.script_file;
			
		}
		
	}
	
	/**
	 * Loads the raw template for the type, builds a model and either creates it on the server or
	 * stores it locally. An unknown type uses the film template.
	 */
	public void startEditingNewScript(String scriptTitle, String scriptType) {
		try {
			InputStream ins = null;
			
			if (scriptType.equalsIgnoreCase("film")) {
				ins = getResources().openRawResource(R.raw.film_tmpl);
				
			} else if (scriptType.equalsIgnoreCase("theatre")) {
				ins = getResources().openRawResource(R.raw.theatre_tmpl);
				
			} else if (scriptType.equalsIgnoreCase("av")) {
				ins = getResources().openRawResource(R.raw.av_tmpl);
				
			} else if (scriptType.equalsIgnoreCase("radio")) {
				ins = getResources().openRawResource(R.raw.radio_tmpl);
				
			} else if (scriptType.equalsIgnoreCase("comic")) {
				ins = getResources().openRawResource(R.raw.comic_tmpl);
			
			} else {
				ins = getResources().openRawResource(R.raw.film_tmpl);
				
			}
		
			BufferedReader in = new BufferedReader(new InputStreamReader(ins));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
		    // readLine drops line terminators, so lines are joined with no separator. For example,
		    // template lines "ab" and "cd" give the text "abcd" and a size of "4".
		    while ((line = in.readLine()) != null) {
		    	stringBuilder.append(line);
		    }
		    in.close();
		    
			ScriptModel model = new ScriptModel();
			model.setScriptText(stringBuilder.toString());
			model.setTitle(scriptTitle);
			model.setScriptType(this, scriptType);
			model.setSize(stringBuilder.length()+"");
			
			// The published, updated and last-opened fields all get the same ISO 8601 timestamp
			// taken once here.
			model.setPublished(CXDateUtil.dateToISO8601String(new Date()));
			model.setUpdated(model.getPublished());
			model.setLastOpened(model.getPublished());
		    
		    // This checks isLoggedIn, not hasAccount, so an account that is not currently logged
		    // in takes the local path below.
		    if (CXAccountManager.defaultManager(this).isLoggedIn()) {
		    	model.setAppUser(mAccountManager.getUsername());
		    	// The task reports back through CXScriptUploadCreateSuccess or
		    	// CXScriptUploadCreateFailed. Both dismiss the progress dialog shown next and open
		    	// the editor.
		    	ScriptUploadCreateTask createTask = new ScriptUploadCreateTask(mAccountManager, this, model);
		    	createTask.start();
		    	
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(getString(R.string.creating));
				mProgressDialog.setMessage("Please wait...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
		    	
		    } else {
		    	UserStorageManager.getInstance().openDatabase();
				long primaryKey = UserStorageManager.getInstance().insertNewScript(model);
				UserStorageManager.getInstance().closeDatabase();

		    	Intent i = new Intent(this, ScriptEditor.class);
				// The long key is cast to int for the extra, keeping only its low 32 bits.
				i.putExtra("scriptPrimaryKey", (int)primaryKey);
				startActivityForResult(i, START_NEW_SCRIPT_EDITOR_REQUEST);
				
				// The list is reloaded and scrolled to the top so the new script is visible when
				// the editor returns.
				if (mScriptListFragment != null) {
					mScriptListFragment.refreshScriptList();
					mScriptListFragment.scrollScriptGridToTop();
					
	    		}
			
		    }

		} catch (IOException e) {
			Log.w("ExternalStorage", "Error writing file", e);
		    
		}
		
	}
	
	/**
	 * Reloads the current list and scrolls it to the top when REFRESH_LIST_INTENT arrives; it does
	 * nothing if no fragment has been opened yet.
	 */
	private BroadcastReceiver mListRefreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if (mScriptListFragment != null) {
				mScriptListFragment.refreshScriptList();
				mScriptListFragment.scrollScriptGridToTop();
				
    		}
			
		}
	};
	
	/**
	 * Runs on a fresh onCreate only. It counts the start, starts a login when an account exists
	 * but is not logged in, and, when logged in, downloads the user photo and fetches user info.
	 */
	private void startupLogin() {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("firstTime", true)) {
			
			// run your one time code
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putBoolean("firstTime", false);
		    editor.commit();
		    
		}
		
		incrementStartCount();
		
		if (mAccountManager.hasAccount() && !mAccountManager.isLoggedIn()) {
			UserLoginTask task = new UserLoginTask(this, mAccountManager, this);
			task.start();
			
		}
		
		if (mAccountManager.isLoggedIn()) {
			UserPhotoDownloadTask photoTask = new UserPhotoDownloadTask(this, mAccountManager, this);
			photoTask.start();
			
			new AsyncTask<Void, Void, Boolean>() {

				private boolean mHasPro = false;
				
				@Override
				protected Boolean doInBackground(Void... args) {
					// Sends the stored session cookie, when present, with the user-info request.
					// Any failure, including a missing "account" or "displayName" key in the JSON,
					// ends in the catch and returns false.
					DefaultHttpClient client = new DefaultHttpClient();
					Cookie cxCookie = CXAccountManager.getCXCookie();
					if (cxCookie != null) {
						client.getCookieStore().addCookie(cxCookie);
						
					}
					try {
						HttpGet getReq = new HttpGet(new CXServerConfig().GetServerUserInfoURL().toURI());
						HttpResponse getHttpResponse = client.execute(getReq);
						InputStream contentStream = getHttpResponse.getEntity().getContent();
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(contentStream)); 
						String line = null;
						String s = "";
						while ((line = reader.readLine()) != null) {
							s += line;
						}
						reader.close();
		
						JSONObject json = new JSONObject(s);
						JSONObject account = json.getJSONObject("account");
						// A missing hasProFeatures key counts as 0, and only the value 1 marks the
						// user as pro.
						int hasProFeatures = account.optInt("hasProFeatures", 0);
						// Stored before the pro check so that the account row, redrawn in
						// onPostExecute, shows the server's display name.
						prefs.edit().putString("displayName", json.getString("displayName")).commit();
						
						if (hasProFeatures == 1) {
							mHasPro = true;
							
						}

						return true;
						
					} catch (Exception e) {
						e.printStackTrace();

					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean success) {
					if (!success) {
						Log.d(TAG, "login error:  check failed");
						return;
						
					}
					
					mAdapter.notifyDataSetChanged();

					if (!mHasPro) {
						// Counts logged-in starts without pro features. Stored values 0 through 19
						// are incremented, and on the start that reads 20 the prompt shows and the
						// counter is removed, so it shows once every 21 such starts.
						// noProLoginShowInfoCount is incremented, but the threshold stays 20.
						int startCount = prefs.getInt("noProLoginStartCount", 0);
						int showInfoCount = prefs.getInt("noProLoginShowInfoCount", 1);
			
						if (startCount >= 20) {
							SharedPreferences.Editor editor = prefs.edit();
					        editor.putInt("noProLoginShowInfoCount", showInfoCount+1);
					        editor.remove("noProLoginStartCount");
					        editor.commit();
							showCreateProAccountDialog();
							
						} else {
							prefs.edit().putInt("noProLoginStartCount", startCount+1).commit();
							
						}
						
					}
					
				}
				
			}.execute();
		
		}
		
	}
	
	/**
	 * Always increments startCount. noLoginStartCount is incremented only from the second start on
	 * while there is no account; for example, a first start stores 1 and leaves noLoginStartCount
	 * untouched.
	 */
	private void incrementStartCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int count = prefs.getInt("startCount", 0) + 1;
		prefs.edit().putInt("startCount", count).commit();
		
		if (count > 1 && !mAccountManager.hasAccount()) {
			int noLoginCount = prefs.getInt("noLoginStartCount", 0);
			prefs.edit().putInt("noLoginStartCount", noLoginCount + 1).commit();
			
		}
		
	}

	@Override
	public void CXAuthenticationSucceeded() {
		Log.d(TAG, "Logged in on start");
		
	}

	@Override
	public void CXAuthenticationFailed(String message, int statusCode) {
		// A status code of 0 replaces the server message with a connection hint; the list is then
		// reloaded.
		String messageString = message;
		if (statusCode == 0) {
			messageString = "Check your connection";
			
		}
		Toast.makeText(this, getString(R.string.login_failed) + " " + messageString, Toast.LENGTH_LONG).show();
		
		if (mScriptListFragment != null)
			mScriptListFragment.refreshScriptList();
		
	}

	@Override
	public void CXAuthenticationError(String message, int statusCode) { }

	@Override
	public void CXPhotoDownloadSuccess() {
		// Redraws the account row so getView can decode the downloaded photo file when no bitmap
		// is cached yet.
		mAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void CXPhotoDownloadFailed() {
	}

	/**
	 * Stores the model returned by the upload task locally, records the new key on it, reloads the
	 * list and opens the editor with the same request code as the local path.
	 */
	@Override
	public void CXScriptUploadCreateSuccess(ScriptModel model) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();

		}
		
		//first create a new script in local DB
		UserStorageManager.getInstance().openDatabase();
		long primaryKey = UserStorageManager.getInstance().insertNewScript(model);
		model.setPrimaryKey((int)primaryKey);
		UserStorageManager.getInstance().closeDatabase();
	    
		//also refresh the script view
		if (mScriptListFragment != null)
			mScriptListFragment.refreshScriptList();
		
		//present a screen for creating a new script and let them modify it
		Intent intent = new Intent(this, ScriptEditor.class);
		intent.putExtra("scriptPrimaryKey", model.getPrimaryKey());
		startActivityForResult(intent, START_NEW_SCRIPT_EDITOR_REQUEST);
		
	}

	@Override
	public void CXScriptUploadCreateFailed(ScriptModel model) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			
		}
		
		// The script is still stored locally and opened. Setting needsLocalUpload makes the next
		// onResume start UploadLocalScriptsService for it.
		Toast.makeText(this, R.string.create_script_server_error, Toast.LENGTH_LONG).show();
		UserStorageManager.getInstance().openDatabase();
		long primaryKey = UserStorageManager.getInstance().insertNewScript(model);
		model.setPrimaryKey((int)primaryKey);
		UserStorageManager.getInstance().closeDatabase();
		
		if (mScriptListFragment != null)
			mScriptListFragment.refreshScriptList();
		
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("needsLocalUpload", true).commit(); 

		Intent intent = new Intent(this, ScriptEditor.class);
		intent.putExtra("scriptPrimaryKey", model.getPrimaryKey());
		startActivityForResult(intent, START_NEW_SCRIPT_EDITOR_REQUEST);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		
		// The drawer listener is added here and removed in onStop, so onDrawerClosed actions only
		// run while the activity is started.
		if (mDrawerLayout != null)
			mDrawerLayout.addDrawerListener(mDrawerToggle);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		
		if (mDrawerLayout != null)
			mDrawerLayout.removeDrawerListener(mDrawerToggle);
		
	}
	
	/**
	 * On a first start without an account, it counts the start again, marks the splash as shown
	 * and opens it. For example, a fresh install reaches here with startCount 1 from onCreate,
	 * which becomes 2 here, and noLoginStartCount becomes 1. Otherwise, without an account, it
	 * prompts when the no-login count hits a growing multiple of 10.
	 */
	private void launchCloudLoginIfFirstStart() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int startCount = prefs.getInt("startCount", 1);
		int noLoginStartCount = prefs.getInt("noLoginStartCount", 1);
		int noLoginShowInfoCount = prefs.getInt("noLoginShowInfoCount", 1);

		if (startCount == 1 && !mAccountManager.hasAccount()) {		
			incrementStartCount();
			
			prefs.edit().putBoolean("newLoginShown", true).apply();

			Intent i = new Intent(this, NewSignInSplashActivity.class);
			startActivity(i);
			
		} else if (!mAccountManager.hasAccount()) {
			// Missing counters default to 1. With noLoginShowInfoCount 1, the prompt fires when
			// noLoginStartCount is exactly 10; the counter is then removed and the multiplier
			// becomes 2, so the next prompt comes at 20.
			if (noLoginStartCount == (noLoginShowInfoCount * 10)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("noLoginShowInfoCount", noLoginShowInfoCount+1);
				editor.remove("noLoginStartCount");
				editor.commit();
				showCreateAccountLoginActivity(true);
				
			}
			
		}
		
	}
	
	/**
	 * Before the splash has been shown, it opens the sign-in screen for a result, optionally with
	 * a "not now" button. Once the splash has been shown, it opens the splash instead and
	 * addNotNow has no effect.
	 */
	public void showCreateAccountLoginActivity(boolean addNotNow) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean newLoginShown = prefs.getBoolean("newLoginShown", false);
		
		if (!newLoginShown) {
			Intent i = getSignInCreateAccountIntent();
			if (addNotNow)
				i.putExtra("showNotNowButton", true);
			
			startActivityForResult(i, SIGN_IN_REQUEST);
		} else {
			Intent i = new Intent(this, NewSignInSplashActivity.class);
			startActivity(i);
		}
	}
	
	/**
	 * Shows the pro information dialog. Its OK button dismisses it, and a touch outside also
	 * closes it.
	 */
	private void showCreateProAccountDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.create_pro_dialog, (ViewGroup)findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog mCreateAccountLoginDialog = builder.create();
        layout.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCreateAccountLoginDialog.dismiss();
			}
		});
        mCreateAccountLoginDialog.setCanceledOnTouchOutside(true);
        mCreateAccountLoginDialog.show();
    }
	
}
