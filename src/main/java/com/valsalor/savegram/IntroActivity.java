/*
 * Shows a six-page introduction in a ViewPager, with a row of six dot images and Skip and Next
 * controls. initializeLogic fills the parallel pageTitles and pageTexts lists and attaches
 * Viewpager1Adapter, which inflates one intro_custom page per index and picks its picture by
 * position. When a page is selected, the listener fills the matching dot, outlines the others and
 * relabels Next as Start on the last page. Next steps forward one page and finishes the activity
 * on the last page, as Skip does from any page. A set of small @Deprecated helpers for toasts,
 * view positions, random numbers, checked list rows and screen metrics sits beside this flow.
 */
package com.valsalor.savegram;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class IntroActivity extends AppCompatActivity {
	
	
	private ViewPager viewpager1;
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private LinearLayout linear4;
	private TextView textview_skip;
	private ImageView imageview1;
	private ImageView imageview2;
	private ImageView imageview3;
	private ImageView imageview4;
	private ImageView imageview5;
	private ImageView imageview6;
	private TextView textview_next;
	
	/**
	 * Each entry of pageTitles holds one "title" key, and each entry of pageTexts holds one "text"
	 * key. The adapter reads both lists by page index.
	 */
	private ArrayList<HashMap<String, Object>> pageTitles = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> pageTexts = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.intro);
		initialize(_savedInstanceState);
		// MobileAds is started after the views are bound and before the pages are built. Nothing
		// in this class waits for it to finish.
		MobileAds.initialize(this);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		viewpager1 = findViewById(R.id.viewpager1);
		linear1 = findViewById(R.id.linear1);
		linear2 = findViewById(R.id.linear2);
		linear3 = findViewById(R.id.linear3);
		linear4 = findViewById(R.id.linear4);
		textview_skip = findViewById(R.id.textview_skip);
		imageview1 = findViewById(R.id.imageview1);
		imageview2 = findViewById(R.id.imageview2);
		imageview3 = findViewById(R.id.imageview3);
		imageview4 = findViewById(R.id.imageview4);
		imageview5 = findViewById(R.id.imageview5);
		imageview6 = findViewById(R.id.imageview6);
		textview_next = findViewById(R.id.textview_next);
		
		viewpager1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int _param1, float _param2, int _param3) {
			}
			
			@Override
			public void onPageSelected(int _position) {
				// Each branch fills exactly one dot, so the filled dot matches the selected page,
				// and a position outside 0 to 5 changes nothing. For example, swiping from page 4
				// to page 5 fills imageview6, outlines imageview5 and turns Next into Start.
				// Swiping back to page 4 restores "Next".
				if (_position == 0) {
					imageview1.setImageResource(R.drawable.ic_fill);
					imageview2.setImageResource(R.drawable.ic_outline);
					imageview3.setImageResource(R.drawable.ic_outline);
					imageview4.setImageResource(R.drawable.ic_outline);
					imageview5.setImageResource(R.drawable.ic_outline);
					imageview6.setImageResource(R.drawable.ic_outline);
					textview_next.setText("Next");
				}
				if (_position == 1) {
					imageview1.setImageResource(R.drawable.ic_outline);
					imageview2.setImageResource(R.drawable.ic_fill);
					imageview3.setImageResource(R.drawable.ic_outline);
					imageview4.setImageResource(R.drawable.ic_outline);
					imageview5.setImageResource(R.drawable.ic_outline);
					imageview6.setImageResource(R.drawable.ic_outline);
					textview_next.setText("Next");
				}
				if (_position == 2) {
					imageview1.setImageResource(R.drawable.ic_outline);
					imageview2.setImageResource(R.drawable.ic_outline);
					imageview3.setImageResource(R.drawable.ic_fill);
					imageview4.setImageResource(R.drawable.ic_outline);
					imageview5.setImageResource(R.drawable.ic_outline);
					imageview6.setImageResource(R.drawable.ic_outline);
					textview_next.setText("Next");
				}
				if (_position == 3) {
					imageview1.setImageResource(R.drawable.ic_outline);
					imageview2.setImageResource(R.drawable.ic_outline);
					imageview3.setImageResource(R.drawable.ic_outline);
					imageview4.setImageResource(R.drawable.ic_fill);
					imageview5.setImageResource(R.drawable.ic_outline);
					imageview6.setImageResource(R.drawable.ic_outline);
					textview_next.setText("Next");
				}
				if (_position == 4) {
					imageview1.setImageResource(R.drawable.ic_outline);
					imageview2.setImageResource(R.drawable.ic_outline);
					imageview3.setImageResource(R.drawable.ic_outline);
					imageview4.setImageResource(R.drawable.ic_outline);
					imageview5.setImageResource(R.drawable.ic_fill);
					imageview6.setImageResource(R.drawable.ic_outline);
					textview_next.setText("Next");
				}
				if (_position == 5) {
					imageview1.setImageResource(R.drawable.ic_outline);
					imageview2.setImageResource(R.drawable.ic_outline);
					imageview3.setImageResource(R.drawable.ic_outline);
					imageview4.setImageResource(R.drawable.ic_outline);
					imageview5.setImageResource(R.drawable.ic_outline);
					imageview6.setImageResource(R.drawable.ic_fill);
					textview_next.setText("Start");
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int _param1) {
			}
		});
		
		textview_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Skip ends the introduction at once from any page, with the same finish call that
				// Next uses on the last page.
				finish();
			}
		});
		
		textview_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The chain moves to the current page plus one for pages 0 to 4 and finishes on
				// page 5. For example, a tap on page 2 selects page 3, and onPageSelected(3) then
				// updates the dots. Adding a page means extending this chain, onPageSelected and
				// instantiateItem, as well as both lists.
				if (viewpager1.getCurrentItem() == 0) {
					viewpager1.setCurrentItem(1);
				}
				else {
					if (viewpager1.getCurrentItem() == 1) {
						viewpager1.setCurrentItem(2);
					}
					else {
						if (viewpager1.getCurrentItem() == 2) {
							viewpager1.setCurrentItem(3);
						}
						else {
							if (viewpager1.getCurrentItem() == 3) {
								viewpager1.setCurrentItem(4);
							}
							else {
								if (viewpager1.getCurrentItem() == 4) {
									viewpager1.setCurrentItem(5);
								}
								else {
									if (viewpager1.getCurrentItem() == 5) {
										finish();
									}
								}
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * The adapter reads pageTitles and pageTexts by the same index but counts only pageTitles, so
	 * the two lists must keep the same length and order.
	 */
	private void initializeLogic() {
		// Each pair of blocks adds one title and its matching text at the same index. _item and
		// _item2 must point to new maps each time, because the lists hold references: reusing one
		// map would make every page show the last strings.
		HashMap<String, Object> _item = new HashMap<>();
		_item.put("title", "Welcome to SaveGram");
		pageTitles.add(_item);
		
		HashMap<String, Object> _item2 = new HashMap<>();
		_item2.put("text", "Download IG Photos, Videos, Reels, \nIGTVs and much more");
		pageTexts.add(_item2);
		
		_item = new HashMap<>();
		_item.put("title", "Choose Post");
		pageTitles.add(_item);
		
		_item2 = new HashMap<>();
		_item2.put("text", "Select the post you want to download\nand click on three dots");
		pageTexts.add(_item2);
		
		_item = new HashMap<>();
		_item.put("title", "Share Post");
		pageTitles.add(_item);
		
		_item2 = new HashMap<>();
		_item2.put("text", "Click on share button to share \nthe post link to SaveGram");
		pageTexts.add(_item2);
		
		_item = new HashMap<>();
		_item.put("title", "Select SaveGram");
		pageTitles.add(_item);
		
		_item2 = new HashMap<>();
		_item2.put("text", "Select SavaGram option to open \npost link in SaveGram");
		pageTexts.add(_item2);
		
		_item = new HashMap<>();
		_item.put("title", "Download Post");
		pageTitles.add(_item);
		
		_item2 = new HashMap<>();
		_item2.put("text", "Click on Download button to save \nthe post into your gallery");
		pageTexts.add(_item2);
		
		_item = new HashMap<>();
		_item.put("title", "Open Notification ");
		pageTitles.add(_item);
		
		_item2 = new HashMap<>();
		_item2.put("text", "Click on notification to open the \ndownloaded file");
		pageTexts.add(_item2);
		
		// The page count comes from pageTitles.size(), which is 6 here.
		viewpager1.setAdapter(new Viewpager1Adapter(pageTitles));
		// The first dot is filled directly below. The other five dots show whatever the layout
		// defines until the page changes.
		viewpager1.setCurrentItem(0);
		imageview1.setImageResource(R.drawable.ic_fill);
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Both location helpers fill a two-element array from getLocationInWindow, where index 0
		// is x and index 1 is y. The values are pixels relative to the window, not the screen.
		int _location[] = new int[2];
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
		// Both ends are included. For min 3 and max 5, nextInt(3) gives 0 to 2, and adding 3 gives
		// 3 to 5. When max is less than min the bound is not positive, and nextInt throws
		// IllegalArgumentException.
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		// The array can keep positions whose value is false, so only true entries are collected.
		// Positions come out as doubles in ascending key order: checked rows 4 and 1 give [1.0,
		// 4.0].
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels with the display density, so 16 at density 2.0 gives 32.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Both size helpers read the resources' current display metrics, in pixels.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * As an inner class, the adapter can reach the activity's pageTitles, pageTexts and
	 * getApplicationContext.
	 */
	public class Viewpager1Adapter extends PagerAdapter {
		
		Context _context;
		ArrayList<HashMap<String, Object>> _data;
		
		public Viewpager1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			// The one-argument constructor inflates pages with the application context. The
			// two-argument constructor accepts any context.
			_context = getApplicationContext();
			_data = _arr;
		}
		
		public Viewpager1Adapter(Context _ctx, ArrayList<HashMap<String, Object>> _arr) {
			_context = _ctx;
			_data = _arr;
		}
		
		@Override
		public boolean isViewFromObject(View _view, Object _object) {
			// instantiateItem returns the page view itself as its key, so a view matches its key
			// only by identity.
			return _view == _object;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public CharSequence getPageTitle(int _position) {
			// These titles are only the labels "page 0" to "page 5". The text shown on each page
			// comes from pageTitles.
			return "page ".concat(String.valueOf(_position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup _container, int _position) {
			LayoutInflater _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _inflater.inflate(R.layout.intro_custom, _container, false);
			
			final LinearLayout linear1 = _view.findViewById(R.id.linear1);
			final TextView textview_title = _view.findViewById(R.id.textview_title);
			final ImageView imageview_logo = _view.findViewById(R.id.imageview_logo);
			final ImageView imageview_phone = _view.findViewById(R.id.imageview_phone);
			final TextView textview_text = _view.findViewById(R.id.textview_text);
			// Text comes from the outer pageTitles and pageTexts, not from _data, so _data only sets
			// the page count.
			textview_title.setText(pageTitles.get(_position).get("title").toString());
			textview_text.setText(pageTexts.get(_position).get("text").toString());
			// Position 0 shows the logo and hides the phone picture. Positions 1 to 5 do the
			// reverse and show ph1 to ph5, so position n uses phn.
			if (_position == 0) {
				imageview_logo.setVisibility(View.VISIBLE);
				imageview_phone.setVisibility(View.GONE);
			}
			if (_position == 1) {
				imageview_phone.setVisibility(View.VISIBLE);
				imageview_logo.setVisibility(View.GONE);
				imageview_phone.setImageResource(R.drawable.ph1);
			}
			if (_position == 2) {
				imageview_phone.setVisibility(View.VISIBLE);
				imageview_logo.setVisibility(View.GONE);
				imageview_phone.setImageResource(R.drawable.ph2);
			}
			if (_position == 3) {
				imageview_phone.setVisibility(View.VISIBLE);
				imageview_logo.setVisibility(View.GONE);
				imageview_phone.setImageResource(R.drawable.ph3);
			}
			if (_position == 4) {
				imageview_phone.setVisibility(View.VISIBLE);
				imageview_logo.setVisibility(View.GONE);
				imageview_phone.setImageResource(R.drawable.ph4);
			}
			if (_position == 5) {
				imageview_phone.setVisibility(View.VISIBLE);
				imageview_logo.setVisibility(View.GONE);
				imageview_phone.setImageResource(R.drawable.ph5);
			}
			// A PagerAdapter must add the view to the container itself. The ViewPager does not add
			// it from the returned key.
			_container.addView(_view);
			return _view;
		}
		
		@Override
		public void destroyItem(ViewGroup _container, int _position, Object _object) {
			// Removes the same view that instantiateItem added and returned as the key.
			_container.removeView((View)_object);
		}
		
		@Override
		public int getItemPosition(Object _object) {
			// The PagerAdapter default answers POSITION_UNCHANGED, so notifyDataSetChanged keeps
			// the pages that already exist instead of rebuilding them.
			return super.getItemPosition(_object);
		}
	}
}
