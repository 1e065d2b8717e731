/*
 * Lets the user paste or receive a post link, fetches that post's data over the network, cuts the
 * video address out of the response text, previews it in a WebView and hands it to the system
 * DownloadManager. onCreateView binds views and wires listeners in initialize, then styles them in
 * initializeLogic. The get button builds the request and passes it to RequestNetwork together with
 * _fetch_request_listener. onResponse stores the parsed address in videoUrl, which the download
 * button later reads. While the fragment is started, a timer task watches the "share" preferences
 * and, when its marker matches, fills the text box and clicks the get button itself.
 */
package com.valsalor.savegram;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IgtvFragmentActivity extends Fragment {
	
	/**
	 * One Timer thread serves the whole life of the fragment: each onStart schedules a fresh
	 * TimerTask on it, and onDestroy ends it.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout linear3;
	private LinearLayout linear1;
	private LinearLayout linear2;
	private Button button_download;
	private EditText edittext1;
	private Button button_get;
	private LinearLayout linear_image;
	private WebView webview1;
	private ImageView imageview1;
	
	/**
	 * fetch performs the request, and its results arrive in onResponse or onErrorResponse of
	 * _fetch_request_listener.
	 */
	private RequestNetwork fetch;
	private RequestNetwork.RequestListener _fetch_request_listener;
	private SharedPreferences ads;
	private SharedPreferences share;
	private TimerTask timer;
	
	/**
	 * url is only a copy of videoUrl made at download time. videoUrl keeps the address parsed from
	 * the last successful response.
	 */
	private String url = "";
	private String videoUrl = "";
	// The Reel tab sets its own markers.
	protected String linkMarker = "/tv/";
	protected String shareMarker = "tv";
	private String name = "";
	private String path = "";
	/**
	 * The map is reused across clicks, and put overwrites the same keys, so each click sends the
	 * same seven entries.
	 */
	private HashMap<String, Object> headers = new HashMap<>();
	private Calendar calendar = Calendar.getInstance();
	
	@Override
	@NonNull
	public View onCreateView (@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		// initialize must bind the fields before initializeLogic runs, because initializeLogic
		// styles those same views.
		View _view = _inflater.inflate(R.layout.igtv_fragment, _container, false);
		initialize(_savedInstanceState, _view);
		initializeLogic();
		return _view;
	}
	
	private void initialize(Bundle _savedInstanceState, View _view) {
		linear3 = _view.findViewById(R.id.linear3);
		linear1 = _view.findViewById(R.id.linear1);
		linear2 = _view.findViewById(R.id.linear2);
		button_download = _view.findViewById(R.id.button_download);
		edittext1 = _view.findViewById(R.id.edittext1);
		button_get = _view.findViewById(R.id.button_get);
		linear_image = _view.findViewById(R.id.linear_image);
		webview1 = _view.findViewById(R.id.webview1);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setSupportZoom(true);
		imageview1 = _view.findViewById(R.id.imageview1);
		// The cast needs the fragment to be attached to an Activity host, since getContext returns
		// the host here.
		fetch = new RequestNetwork((Activity)getContext());
		ads = getContext().getSharedPreferences("ads", Activity.MODE_PRIVATE);
		share = getContext().getSharedPreferences("share", Activity.MODE_PRIVATE);
		
		button_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// videoUrl is set only by a successful parse in onResponse, so this stays empty
				// until a link has been fetched.
				if (!videoUrl.equals("")) {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Downloading...");
					calendar = Calendar.getInstance();
					url = videoUrl;
					// The pattern uses hh, the 12-hour clock, so a download at 14:07:09 gets hour
					// 02. The name is day, month, four-digit year, hour, minute and second plus
					// .mp4, so two taps within the same second give the same name.
					name = new SimpleDateFormat("ddMMyyyyhhmmss").format(calendar.getTime()).concat(".mp4");
					DownloadManager.Request request = new DownloadManager.Request (Uri.parse(url));
					request.setTitle("SaveGram");
					request.setDescription("your file is downloading ...");
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					// The file goes to the public Downloads folder under that name, and the
					// notification stays after completion so the user can open the file from it.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
					DownloadManager downloadManager=(DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
					downloadManager.enqueue(request);
					// The "ads" preference is written after each enqueued download, and never on
					// the Invalid Link path.
					ads.edit().putString("ads", "ads").commit();
				}
				else {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
				}
			}
		});
		
		button_get.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The linkMarker and "http" are looked for anywhere in the text.
				if (edittext1.getText().toString().contains(linkMarker) && edittext1.getText().toString().contains("http")) {
					headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.54 Safari/537.36");
					headers.put("sec-fetch-dest", "document");
					headers.put("sec-fetch-mode", "navigate");
					headers.put("sec-fetch-site", "none");
					headers.put("sec-fetch-user", "?1");
					headers.put("X-Requested-With", "XMLHttpRequest");
					headers.put("x-csrftoken", "all");
					// _fetch_request_listener is assigned further down in initialize. That works
					// because this code reads it only at click time, after initialize has
					// returned.
					fetch.setHeaders(headers);
					// The request URL runs from the first "http" up to, but not including, the
					// last "/", then gets "/?__a=1&__d=dis". Text ending ".../tv/ID/" becomes
					// ".../tv/ID/?__a=1&__d=dis".
					fetch.startRequestNetwork("GET", edittext1.getText().toString().substring(edittext1.getText().toString().indexOf("http"), edittext1.getText().toString().lastIndexOf("/")).concat("/?__a=1&__d=dis"), "a", _fetch_request_listener);
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Getting Data...");
					share.edit().putString("tab", "3").commit();
				}
				else {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
					// The placeholder image is shown again and the WebView is emptied, so no stale
					// preview stays on screen. videoUrl is left as it was.
					linear_image.setVisibility(View.VISIBLE);
					webview1.loadData("", "text/html", null);
				}
			}
		});
		
		// Setting a WebViewClient keeps pages loaded inside webview1 instead of handing them to
		// another app. Both overrides only defer to the superclass.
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
				// On this response videoUrl is left as it was, so a previously parsed link can
				// still be downloaded.
				if (_response.contains("\"require_login\":true,\"status\":\"fail\"")) {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Please wait a few minutes before you try again");
				}
				else {
					// The login-failure check above runs first, so a response holding both that
					// failure text and a video key shows the wait message. Both markers must be
					// present before the cut is taken, and indexOf uses only the first occurrence
					// of each.
					if (_response.contains("\"video_url\":") && _response.contains("\",\"video_view_count")) {
						videoUrl = _response.substring(_response.indexOf("\"video_url\":") + 12, _response.indexOf("\",\"video_view_count")).replace("\"", "");
						// The preview loads the video address straight into webview1, fitted to
						// its width by overview mode and the wide viewport, and the placeholder
						// image is hidden.
						webview1.getSettings().setLoadWithOverviewMode(true);
						webview1.getSettings().setUseWideViewPort(true);
						webview1.getSettings().setUserAgentString("Mozilla/5.0 (Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
						webview1.loadUrl(videoUrl);
						linear_image.setVisibility(View.GONE);
					}
					else {
						SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
						linear_image.setVisibility(View.VISIBLE);
						// videoUrl is not cleared here either.
						webview1.loadData("", "text/html", null);
					}
				}
			}
			// A network error shows its message.
			@Override
			public void onErrorResponse(String _tag, String _message) {
				SketchwareUtil.showMessage(getContext().getApplicationContext(), _message);
			}
		};
	}
	
	private void initializeLogic() {
		webview1.setBackgroundColor(Color.TRANSPARENT);
		// Both buttons, the text field and the placeholder image each get a 10 px corner radius
		// and a 10 px elevation, differing only in fill color.
		_RoundandShadow(10, 10, "#3F51B5", button_get);
		_RoundandShadow(10, 10, "#3F51B5", button_download);
		_RoundandShadow(10, 10, "#FFFFFF", edittext1);
		_RoundandShadow(10, 10, "#363636", imageview1);
		imageview1.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This polls the "share" preferences for text handed over with shareMarker. It runs on
		// the UI thread because it touches views. The marker is cleared before the click, so each
		// shared link is fetched only once.
		timer = new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a matching marker triggers a fetch. A different marker is left
						// untouched for whichever tab matches it.
						if (share.getString("share", "").equals(shareMarker)) {
							edittext1.setText(share.getString("text", ""));
							share.edit().putString("share", "").commit();
							button_get.performClick();
						}
					}
				});
			}
		};
		// The first poll runs 500 ms after start and then every 250 ms. At a fixed rate, runs that
		// fall behind are made up in quick succession.
		_timer.scheduleAtFixedRate(timer, 500, 250);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only the task is cancelled. _timer stays alive until onDestroy, and onStart schedules a
		// new task on it.
		timer.cancel();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer ends its thread. No new task can be scheduled on it afterwards, and
		// onStart does not run again for a destroyed fragment.
		_timer.cancel();
	}
	
	public void _RoundandShadow (final double _round, final double _shadow, final String _color, final View _v) {
		// Elevation and radius are used as raw pixels, not dp. The new GradientDrawable replaces
		// the view's whole background, and Color.parseColor throws IllegalArgumentException on a
		// malformed color string.
		_v.setElevation((float)_shadow);
		android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
		background.setColor(Color.parseColor(_color));
		background.setCornerRadius((float)_round);
		_v.setBackground(background);
	}
	

}
