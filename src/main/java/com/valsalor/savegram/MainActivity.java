/*
 * Hosts a four-tab pager of download screens, takes text shared into the app, and shows an
 * interstitial ad when the "ads" preference asks for one. Startup runs in two stages: onCreate
 * binds views and callbacks, then initializeLogic runs once storage permission is held or after
 * the permission result arrives. _ReceiveData saves shared text to the "share" preferences, and a
 * new link relaunches the activity so that onStart can select the tab matching the link type. A
 * 100 ms timer task polls the "ads" preference, clears it and shows a loaded interstitial, and
 * _interstitial_ads starts a new load each time an ad shows.
 */
package com.valsalor.savegram;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	private AppBarLayout _app_bar;
	private CoordinatorLayout _coordinator;
	private Toolbar _toolbar;
	
	/**
	 * Set only by the load callback in _interstitial_ads and cleared to null when an ad shows or a
	 * load fails; the polling tasks check it for null before showing.
	 */
	private InterstitialAd mInterstitialAd;
	private String _ad_unit_id; 
	private InterstitialAdLoadCallback _inter_interstitial_ad_load_callback;
	private FullScreenContentCallback _inter_full_screen_content_callback;
	private InterstitialAd inter;
	
	private TabLayout tablayout1;
	private EditText text;
	private ViewPager viewpager1;
	
	public final int REQ_CD_FP = 101;
	/**
	 * One Timer runs every polling task; onDestroy cancels it for good, and a cancelled
	 * java.util.Timer accepts no new tasks.
	 */
	private Timer _timer = new Timer();
	
	private String instaid = "";
	private String timeanddate = "";
	private String sharetext = "";
	private String receivedText = "";
	private HashMap<String, Object> headers = new HashMap<>();
	/**
	 * Compared in _ReceiveData so that the same shared text does not cause a second relaunch from
	 * this instance.
	 */
	private String lastSharedText = "";
	private String current = "";
	private boolean YES = false;
	private boolean removefin = false;
	
	private Calendar calendar = Calendar.getInstance();
	private Intent intent = new Intent();
	private TimerTask timer;
	private Intent fp = new Intent(Intent.ACTION_GET_CONTENT);
	private Intent i = new Intent();
	private Intent rate = new Intent();
	private SharedPreferences ads;
	private Intent more = new Intent();
	private SharedPreferences share;
	private Intent insta = new Intent();
	/**
	 * Holds two keys: "splashe" stores the user's menu choice ("no" turns the splash off), and
	 * "splash" marks a relaunch with "done" and is reset in onStop and onDestroy.
	 */
	private SharedPreferences splash;
	private Intent send = new Intent();
	private Intent j = new Intent();
	private Intent fin = new Intent();
	private Intent open = new Intent();
	private Intent introint = new Intent();
	private AlertDialog.Builder about;
	private Intent splashIntent = new Intent();
	private SharedPreferences intro;
	private TabsFragmentAdapter tabs;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		initialize(_savedInstanceState);
		MobileAds.initialize(this);
		_ad_unit_id = "ca-app-pub-0000000000000000/0000000000"; 
		// If either permission is missing, both are requested with code 1000, and initializeLogic
		// waits for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
		}
		else {
			initializeLogic();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// initializeLogic runs for request code 1000 whatever the grant results are, so the tabs
		// are built even when the user denies access.
		if (requestCode == 1000) {
			initializeLogic();
		}
	}
	
	/**
	 * Only looks up views and creates the adapter, preference handles and ad callbacks, so it runs
	 * before the permission check and nothing here needs storage access.
	 */
	private void initialize(Bundle _savedInstanceState) {
		_app_bar = findViewById(R.id._app_bar);
		_coordinator = findViewById(R.id._coordinator);
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		// Home-as-up is turned on here and turned off again in initializeLogic.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					onBackPressed();
				}
			});
		
		tablayout1 = findViewById(R.id.tablayout1);
		text = findViewById(R.id.text);
		
		viewpager1 = findViewById(R.id.viewpager1);
		// The adapter starts with a tab count of 0; initializeLogic sets it to 4 before attaching
		// it to the pager.
		tabs = new TabsFragmentAdapter(getApplicationContext(), getSupportFragmentManager());
		fp.setType("*/*");
		fp.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		about = new AlertDialog.Builder(this);
		splash = getSharedPreferences("splash", Activity.MODE_PRIVATE);
		ads = getSharedPreferences("ads", Activity.MODE_PRIVATE);
		share = getSharedPreferences("share", Activity.MODE_PRIVATE);
		intro = getSharedPreferences("intro", Activity.MODE_PRIVATE);
		
		_inter_interstitial_ad_load_callback = new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd loadedAd) {
				
			}
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				int error_code = loadAdError.getCode();
				String error_message = loadAdError.getMessage();
			}
		};
		
		_inter_full_screen_content_callback = new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
			}
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				int error_code = adError.getCode();
				String error_message = adError.getMessage();
			}
			@Override
			public void onAdDismissedFullScreenContent() {
			
			}
		};
	}
	
	private void initializeLogic() {
		removefin = false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		_app_bar.setTargetElevation(0);
		// Starts the first ad load early so that mInterstitialAd may already be set when a polling
		// task first sees an ad request.
		_interstitial_ads();
		// May call finish and start a new instance, but the steps below still run for this
		// instance.
		_ReceiveData();
		text.setVisibility(View.GONE);
		FileUtil.writeFile("xxc", "dhdh");
		// The count must be set before setAdapter so that the pager sees four pages when it first
		// asks.
		tabs.setTabCount(4);
		viewpager1.setAdapter(tabs);
		tablayout1.setupWithViewPager(viewpager1);
		// The intro shows once: the first run writes "done" before starting IntroActivity, so
		// later runs skip it.
		if (intro.getString("intro", "").equals("")) {
			intro.edit().putString("intro", "done").commit();
			intent.setClass(getApplicationContext(), IntroActivity.class);
			startActivity(intent);
		}
		// The splash starts only when the user has not turned it off ("splashe" empty) and this
		// launch is not a relaunch marked "done" by _ReceiveData.
		if (splash.getString("splashe", "").equals("") && splash.getString("splash", "").equals("")) {
			splashIntent.setClass(getApplicationContext(), SplashActivity.class);
			startActivity(splashIntent);
		}
		// Cancelling the previous task keeps a single poller running when this is called more than
		// once.
		if (timer != null) {
			timer.cancel();
		}
		timer = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ads.getString("ads", "").equals("ads")) {
							ads.edit().putString("ads", "").commit();
							if (mInterstitialAd != null) {
								mInterstitialAd.show(MainActivity.this);
							}
						}
					}
				});
			}
		};
		// Runs with no delay and then every 100 ms. Timer threads are not the main thread, so the
		// task posts its work through runOnUiThread. Clearing the flag before showing means one
		// request leads to at most one show.
		_timer.scheduleAtFixedRate(timer, 0, 100);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		_timer.cancel();
		splash.edit().putString("splash", "").commit();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (timer != null) {
			timer.cancel();
		}
		// Same poller as in initializeLogic; onStart follows onCreate, so on a first launch the
		// earlier task is cancelled and replaced here.
		timer = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ads.getString("ads", "").equals("ads")) {
							ads.edit().putString("ads", "").commit();
							if (mInterstitialAd != null) {
								mInterstitialAd.show(MainActivity.this);
							}
						}
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(timer, 0, 100);
		// Later checks win, and the "tab" value set by _ReceiveData overrides the link-based
		// choice.
		if (share.getString("data", "").contains("/p/")) {
			viewpager1.setCurrentItem(0);
		}
		if (share.getString("data", "").contains("/reel/")) {
			viewpager1.setCurrentItem(1);
		}
		if (share.getString("data", "").contains("/tv/")) {
			viewpager1.setCurrentItem(2);
		}
		if (!share.getString("tab", "").equals("")) {
			// "tab" is stored as "0", "1" or "2"; parseDouble and the int cast give that page
			// index, and clearing the key afterwards makes the choice apply only once.
			viewpager1.setCurrentItem((int)(Double.parseDouble(share.getString("tab", ""))));
			share.edit().putString("tab", "").commit();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		// The checkbox shows the current setting: checked while "splashe" is empty, which means
		// the splash is on.
		if (splash.getString("splashe", "").equals("")) {
			_menu.add("Splash Screen").setActionView(R.layout.action_layout_checkbox).setCheckable(true).setChecked(true);
		}
		else {
			_menu.add("Splash Screen").setActionView(R.layout.action_layout_checkbox).setCheckable(true).setChecked(false);
		} 
		// onOptionsItemSelected matches items by title, not by id, so any title changed here must
		// change there too.
		_menu.add(Menu.NONE, Menu.NONE, 0, "View Introduction Page");
		_menu.add(Menu.NONE, Menu.NONE + 1, 0, "Contact Developer");
		_menu.add(Menu.NONE, Menu.NONE + 2, 0, "YouTube Channel");
		_menu.add(Menu.NONE, Menu.NONE + 3, 0, "Instagram Page");
		_menu.add(Menu.NONE, Menu.NONE + 4, 0, "Upgrade to Pro");
		_menu.add(Menu.NONE, Menu.NONE + 5, 0, "More Apps");
		_menu.add(Menu.NONE, Menu.NONE + 6, 0, "Rate App");
		_menu.add(Menu.NONE, Menu.NONE + 7, 0, "About");
		return super.onCreateOptionsMenu(_menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		int _id = _item.getItemId();
		// The cast holds because every title is added as a String literal in onCreateOptionsMenu.
		final String _title = (String) _item.getTitle();
		switch (_title) {
			case "Splash Screen":
			// Toggles the setting: empty becomes "no" and unchecks the item; anything else goes
			// back to empty and checks it.
			if (splash.getString("splashe", "").equals("")) {
				splash.edit().putString("splashe", "no").commit();
				_item.setChecked(false);
			}
			else {
				splash.edit().putString("splashe", "").commit();
				_item.setChecked(true);
			} 
			break;
			default:
			break;
		}
		// Separate title checks follow the switch; each title is distinct, so at most one branch
		// runs for a tap.
		if (_title.equals("View Introduction Page")) {
			introint.setClass(getApplicationContext(), IntroActivity.class);
			startActivity(introint);
		}
		if (_title.equals("Rate App")) {
			// The shared open intent is reused, and each branch overwrites both its action and its
			// data before starting it.
			open.setAction(Intent.ACTION_VIEW);
			open.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.savegram"));
			startActivity(open);
		}
		if (_title.equals("More Apps")) {
			open.setAction(Intent.ACTION_VIEW);
			open.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
			startActivity(open);
		}
		if (_title.equals("Instagram Page")) {
			open.setAction(Intent.ACTION_VIEW);
			open.setData(Uri.parse("https://www.instagram.com/example_user/"));
			startActivity(open);
		}
		if (_title.equals("YouTube Channel")) {
			open.setAction(Intent.ACTION_VIEW);
			open.setData(Uri.parse("https://youtube.com/c/ExampleChannel"));
			startActivity(open);
		}
		if (_title.equals("About")) {
			about.setIcon(R.drawable.logo);
			about.setTitle("SaveGram");
			about.setMessage("Developed by Example Studio\nProgrammer- Alex Doe\nMade with love in India\nVersion 1.5");
			about.setPositiveButton("Back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						
					}
				});
			about.create().show();
		}
		if (_title.equals("Contact Developer")) {
			// Builds a mailto URI with an encoded subject and an empty body, which the platform
			// passes to an email app through ACTION_VIEW.
			String uri = "mailto:" + "developer@mail.example" + 
			"?&subject=" + Uri.encode("SaveGram") + 
			"&body=" + Uri.encode("");
			// This local intent shadows the intent field, so the field keeps the IntroActivity
			// target set in initializeLogic.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
		if (_title.equals("Upgrade to Pro")) {
			open.setAction(Intent.ACTION_VIEW);
			open.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.savegrampro"));
			startActivity(open);
		}
		return super.onOptionsItemSelected(_item);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Each new task cancels the one before it, so timer holds the only task left. The "splash"
		// flag is reset so that the splash can show again on the next launch.
		timer.cancel();
		splash.edit().putString("splash", "").commit();
	}
	
	/**
	 * Reads EXTRA_TEXT from the launching intent whatever its action. With no extra, the EditText
	 * ends up empty, and "data" is overwritten with an empty string.
	 */
	public void _ReceiveData () {
		// Get intent, action and MIME type
		Intent receivedIntent = getIntent();
		String action = receivedIntent.getAction();
		String type = receivedIntent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				// Logs the shared text only for a plain-text ACTION_SEND; the copy into the hidden
				// EditText below happens for every launch.
				Log.println(Log.ASSERT, "shareablTextExtra", receivedIntent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
		text.setText(receivedIntent.getStringExtra(Intent.EXTRA_TEXT));
		// "data" is rewritten on every call, so onStart's link checks always see the text from the
		// current launch.
		share.edit().putString("data", text.getText().toString()).commit();
		// Relaunches only for a non-empty shared text that differs from lastSharedText. The
		// "splash" flag is set to "done" first, so the relaunched instance skips the splash check
		// in initializeLogic.
		if ((!text.getText().toString().equals("")) && (!text.getText().toString().equals(lastSharedText))) {
			finish();
			fin.setClass(getApplicationContext(), MainActivity.class);
			splash.edit().putString("splash", "done").commit();
			startActivity(fin);
			lastSharedText = text.getText().toString();
			if (text.getText().toString().contains("http")) {
				// Keeps everything from the first "http" to the end; for the text "see http xyz"
				// the stored value is "http xyz".
				share.edit().putString("text", text.getText().toString().substring(text.getText().toString().indexOf("http"), text.getText().toString().length())).commit();
			}
			else {
				share.edit().putString("text", text.getText().toString()).commit();
			}
			// The checks run in order and later ones win; text containing both "/p/" and "/reel/"
			// ends with share "reel" and tab "1".
			if (text.getText().toString().contains("/p/")) {
				share.edit().putString("share", "p").commit();
				share.edit().putString("tab", "0").commit();
			}
			if (text.getText().toString().contains("/reel/")) {
				share.edit().putString("share", "reel").commit();
				share.edit().putString("tab", "1").commit();
			}
			if (text.getText().toString().contains("/tv/")) {
				share.edit().putString("share", "tv").commit();
				share.edit().putString("tab", "2").commit();
			}
		}
	}
	
	
	/**
	 * Loads an interstitial and keeps it in mInterstitialAd. When an ad shows, a new load starts
	 * and the field is nulled so the same ad is never shown twice. A failed show starts a new load
	 * and keeps the current reference, and a failed load leaves the field null.
	 */
	public void _interstitial_ads () {
		InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000",new AdRequest.Builder().build(), new InterstitialAdLoadCallback(){ @Override public void onAdLoaded(@NonNull InterstitialAd loadedAd){ mInterstitialAd = loadedAd; mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){ @Override public void onAdDismissedFullScreenContent(){ } @Override public void onAdFailedToShowFullScreenContent(AdError adError){ _interstitial_ads(); } @Override public void onAdShowedFullScreenContent(){ _interstitial_ads(); mInterstitialAd = null; }}); }
			@Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError){ mInterstitialAd = null; }});
	}
	
	/**
	 * Supplies the pager's pages: getCount returns the value given to setTabCount, and the pager
	 * calls getItem for each position it needs to build.
	 */
	public class TabsFragmentAdapter extends FragmentStatePagerAdapter {
		int tabCount;
		Context context;
		
		/**
		 * Sets the amount of tabs
		 * @param tabCount the number of tabs
		 */
		public void setTabCount(int tabCount) {
			this.tabCount = tabCount;
		}
		
		public TabsFragmentAdapter(Context context, FragmentManager fragmentManager) {
			super(fragmentManager);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return this.tabCount;
		}
		
		@Override
		public Fragment getItem(int i) {
			// Positions 0 to 3 match setTabCount(4) and the tab numbers 0 to 2 stored by
			// _ReceiveData. Any other position gets null.
			if (i == 0){
                return new VideoFragmentActivity();
            } else if (i == 1) {
				return new ReelFragmentActivity();
            } else if (i == 2) {
				return new IgtvFragmentActivity();
            } else if (i == 3) {
				return new ProfilepicFragmentActivity();
            } else 
			return null;
		}
		@Override
			public CharSequence getPageTitle(int position) {
			if (position == 0){
                return "Post";
            } else if (position == 1) {
				return "Reel";
            } else if (position == 2) {
				return "IGTV";
            } else if (position == 3) {
				return "Profile Picture";
            } else 
			return null;
		}
	}
	
	/**
	 * _colorcode must be a format Color.parseColor accepts, such as "#RRGGBB"; otherwise it
	 * throws IllegalArgumentException.
	 */
	public void _RoundandShadow (final double _radius, final double _elevation, final String _colorcode, final View _view) {
		// Radius and elevation are taken as pixels, so callers that think in dp must convert them
		// first, for example with getDip.
		_view.setElevation((float)_elevation);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor(_colorcode));
		background.setCornerRadius((float)_radius);
		_view.setBackground(background);
	}
	
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		// The coordinates are relative to the window, not the screen; index 0 is x and index 1 is
		// y.
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are included: for min 2 and max 5, nextInt(4) gives 0 to 3, and adding 2
		// gives 2 to 5. If max is less than min, the bound is not positive and nextInt throws
		// IllegalArgumentException.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// The array can hold positions whose value is false, so only entries set to true are
		// copied, each as a double.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels with the screen density; 8 dp at density 2.0 gives 16.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
}
