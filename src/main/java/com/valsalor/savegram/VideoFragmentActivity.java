/*
 * Turns a pasted post link into a downloadable file. The Get button rewrites the link into a JSON
 * query for RequestNetwork. The response listener then picks video or photo and shows a preview,
 * and the Download button hands the chosen url to the system DownloadManager. The fields url and
 * photo carry the result from the listener to the Download button, so a download needs a fetch
 * first. While the fragment is started, a timer polls the "share" preferences for a link handed
 * over from elsewhere and replays it through the Get button.
 */
package com.valsalor.savegram;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragmentActivity extends Fragment {
	
	private Timer _timer = new Timer();
	
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private Button button_download;
	private EditText edittext1;
	private Button button_get;
	private LinearLayout linear_image;
	private WebView webview1;
	private ImageView imageview1;
	
	private RequestNetwork fetch;
	private RequestNetwork.RequestListener _fetch_request_listener;
	private SharedPreferences ads;
	private SharedPreferences share;
	
	private TimerTask timer;
	/**
	 * Empty until a response sets it; the Download button treats empty as having nothing to
	 * download.
	 */
	private String url = "";
	private String name = "";
	private String path = "";
	/**
	 * Reused across clicks; each Get overwrites the same keys before handing the map to fetch.
	 */
	private HashMap<String, Object> headers = new HashMap<>();
	/**
	 * Set by the response listener; true gives the saved file a .jpg name, false an .mp4 name.
	 */
	private boolean photo = false;
	private Calendar calendar = Calendar.getInstance();
	
	
	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		View _view = _inflater.inflate(R.layout.video_fragment, _container, false);
		initialize(_savedInstanceState, _view);
		initializeLogic();
		return _view;
	}
	
	/**
	 * Binds the views and builds both button listeners and the response listener; onCreateView
	 * runs it before initializeLogic.
	 */
	private void initialize(Bundle _savedInstanceState, View _view) {
		linear1 = _view.findViewById(R.id.linear1);
		linear2 = _view.findViewById(R.id.linear2);
		linear3 = _view.findViewById(R.id.linear3);
		button_download = _view.findViewById(R.id.button_download);
		edittext1 =  _view.findViewById(R.id.edittext1);
		button_get = _view.findViewById(R.id.button_get);
		linear_image = _view.findViewById(R.id.linear_image);
		webview1 = _view.findViewById(R.id.webview1);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setSupportZoom(true);
		imageview1 = _view.findViewById(R.id.imageview1);
		// The cast requires the fragment's context to be an Activity.
		fetch = new RequestNetwork((Activity)getContext());
		ads = getContext().getSharedPreferences("ads", Activity.MODE_PRIVATE);
		share = getContext().getSharedPreferences("share", Activity.MODE_PRIVATE);
		
		// Both branches below are the same apart from the file extension chosen by photo.
		button_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (!url.equals("")) {
					if (photo) {
						SketchwareUtil.showMessage(getContext().getApplicationContext(), "Downloading...");
						calendar = Calendar.getInstance();
						// The name is day, month and year followed by 12-hour clock time to the
						// second, so two downloads started in the same second get the same name.
						name = new SimpleDateFormat("ddMMyyyyhhmmss").format(calendar.getTime()).concat(".jpg");
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						request.setTitle("SaveGram");
						request.setDescription("your file is downloading ...");
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
						((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
						// Records under key "ads" that a download was queued; commit writes
						// synchronously.
						ads.edit().putString("ads", "ads").commit();
					}
					else {
						SketchwareUtil.showMessage(getContext().getApplicationContext(), "Downloading...");
						calendar = Calendar.getInstance();
						name = new SimpleDateFormat("ddMMyyyyhhmmss").format(calendar.getTime()).concat(".mp4");
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						request.setTitle("SaveGram");
						request.setDescription("your file is downloading ...");
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
						((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
						ads.edit().putString("ads", "ads").commit();
					}
				}
				else {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
				}
			}
		});
		
		button_get.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Both substrings must appear: "/p/" marks a post link, and "http" is where the
				// url is cut from, so any text typed before it is dropped.
				if (edittext1.getText().toString().contains("/p/") && edittext1.getText().toString().contains("http")) {
					headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.54 Safari/537.36");
					headers.put("sec-fetch-dest", "document");
					headers.put("sec-fetch-mode", "navigate");
					headers.put("sec-fetch-site", "none");
					headers.put("sec-fetch-user", "?1");
					headers.put("X-Requested-With", "XMLHttpRequest");
					headers.put("x-csrftoken", "all");
					fetch.setHeaders(headers);
					fetch.startRequestNetwork("GET", edittext1.getText().toString().substring(edittext1.getText().toString().indexOf("http"), edittext1.getText().toString().lastIndexOf("/")).concat("/?__a=1&__d=dis"), "a", _fetch_request_listener);
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Getting Data...");
					share.edit().putString("tab", "1").commit();
				}
				else {
					// Invalid input puts the placeholder image back and blanks the web view.
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
					linear_image.setVisibility(View.VISIBLE);
					imageview1.setImageResource(R.drawable.image);
					webview1.loadData("", "text/html", null);
				}
			}
		});
		
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView _param1, String _param2, Bitmap _param3) {
				super.onPageStarted(_param1, _param2, _param3);
			}
			
			@Override
			public void onPageFinished(WebView _param1, String _param2) {
				super.onPageFinished(_param1, _param2);
			}
		});
		
		_fetch_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				// This check only shows a message. The video test below still runs, and a response
				// without video_url falls into the photo branch.
				if (_response.contains("\"require_login\":true,\"status\":\"fail\"")) {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Please wait a few minutes before you try again");
				}
				if (_response.contains("\"video_url\":") && _response.contains("\",\"video_view_count")) {
					url = _response.substring(_response.indexOf("\"video_url\":") + 12, _response.indexOf("\",\"video_view_count")).replace("\"", "");
					webview1.getSettings().setLoadWithOverviewMode(true);
					webview1.getSettings().setUseWideViewPort(true);
					webview1.getSettings().setUserAgentString("Mozilla/5.0 (Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
					webview1.loadUrl(url);
					linear_image.setVisibility(View.GONE);
					webview1.setVisibility(View.VISIBLE);
					photo = false;
				}
				else {
					// Photos are not read from the response; the url is rebuilt from the typed
					// link, cut as in Get, with "/media/?size=l" appended.
					url = edittext1.getText().toString().substring(edittext1.getText().toString().indexOf("http"), edittext1.getText().toString().lastIndexOf("/")).concat("/media/?size=l");
					Glide.with(getContext().getApplicationContext()).load(Uri.parse(url)).into(imageview1);
					linear_image.setVisibility(View.VISIBLE);
					webview1.setVisibility(View.GONE);
					photo = true;
					// Blanking the web view clears any earlier video preview.
					webview1.loadData("", "text/html", null);
				}
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				SketchwareUtil.showMessage(getContext().getApplicationContext(), _message);
			}
		};
	}
	
	private void initializeLogic() {
		// The layout behind the web view shows through.
		webview1.setBackgroundColor(Color.TRANSPARENT);
		 _RoundandShadow(10, 10, "#3F51B5", button_get);
		 _RoundandShadow(10, 10, "#3F51B5", button_download);
		 _RoundandShadow(10, 10, "#FFFFFF", edittext1);
		 _RoundandShadow(10, 10, "#363636", imageview1);
		imageview1.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		timer = new TimerTask() {
			@Override
			public void run() {
				// A TimerTask runs on the Timer's background thread, so reading views and clicking
				// are posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// "p" under "share" signals that a handed-over link is waiting under
						// "text".
						if (share.getString("share", "").equals("p")) {
							edittext1.setText(share.getString("text", ""));
							// The flag is cleared before the click so the next tick, 250 ms later,
							// does not submit the same link again.
							share.edit().putString("share", "").commit();
							button_get.performClick();
						}
					}
				});
			}
		};
		// The first check comes after 500 ms, then one every 250 ms until onStop cancels this
		// task.
		_timer.scheduleAtFixedRate(timer, 500, 250);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// A cancelled TimerTask cannot be scheduled again, which is why onStart builds a new one
		// each time. The Timer thread itself keeps running until onDestroy.
		timer.cancel();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the Timer thread; a cancelled Timer accepts no new tasks.
		_timer.cancel();
	}
	/**
	 * _radius and _elevation are in pixels. _color must be a string Color.parseColor accepts, such
	 * as "#3F51B5".
	 */
	public void _RoundandShadow (final double _radius, final double _elevation, final String _color, final View _view) {
		// The rounded GradientDrawable set below gives the view the outline its elevation shadow
		// follows.
		_view.setElevation((float)_elevation);
		GradientDrawable roundRoundedRect = new GradientDrawable();
		// Color.parseColor throws IllegalArgumentException for a colour string it does not
		// recognise.
		roundRoundedRect.setColor(Color.parseColor(_color));
		roundRoundedRect.setCornerRadius((float)_radius);
		_view.setBackground(roundRoundedRect);
	}
}
