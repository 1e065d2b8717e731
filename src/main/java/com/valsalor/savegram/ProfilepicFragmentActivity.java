/*
 * A click on the get button builds the request address from the pasted text and sends it through
 * RequestNetwork with a fixed set of headers. The listener runs on the UI thread. It either
 * reports the login-wall answer, or pulls profile_pic_url_hd out of the text into url and previews
 * that picture with Glide. The download button reads url, so it acts only after such an answer. It
 * then queues a DownloadManager request named after the current time and sets the ads flag in the
 * ads preferences.
 */
package com.valsalor.savegram;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen that takes a pasted profile link, fetches the profile's JSON, previews the full-size
 * profile picture found there, and downloads it through DownloadManager.
 */
public class ProfilepicFragmentActivity extends Fragment {
	
	private Button button_download;
	private EditText edittext1;
	private Button button_get;
	private ImageView imageview1;
	
	private RequestNetwork fetch;
	private RequestNetwork.RequestListener _fetch_request_listener;
	private SharedPreferences ads;
	
	/**
	 * Empty until an answer holds a picture address; the download button's check depends on this
	 * starting value.
	 */
	private String url = "";
	private String name = "";
	/**
	 * One map serves every click: the same keys are put again each time, and RequestNetwork copies
	 * the map when a request starts.
	 */
	private HashMap<String, Object> headers = new HashMap<>();
	private Calendar calendar = Calendar.getInstance();
	
	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		View _view = _inflater.inflate(R.layout.profilepic_fragment, _container, false);
		initialize(_savedInstanceState, _view);
		initializeLogic();
		return _view;
	}
	
	private void initialize(Bundle _savedInstanceState, View _view) {
		button_download = _view.findViewById(R.id.button_download);
		edittext1 = _view.findViewById(R.id.edittext1);
		button_get = _view.findViewById(R.id.button_get);
		imageview1 = _view.findViewById(R.id.imageview1);
		// In onCreateView the context is the host activity, and RequestNetwork posts its callbacks
		// through that activity's runOnUiThread.
		fetch = new RequestNetwork((Activity)getContext());
		ads = getContext().getSharedPreferences("ads", Activity.MODE_PRIVATE);
		
		button_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// url is set only by an answer that held the picture's address.
				if (!url.equals("")) {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Downloading...");
					calendar = Calendar.getInstance();
					// The name is 14 digits made of day, month, year, hour, minute and second,
					// followed by .jpg.
					name = new SimpleDateFormat("ddMMyyyyhhmmss").format(calendar.getTime()).concat(".jpg");
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setTitle("SaveGram");
					request.setDescription("your file is downloading ...");
					request.allowScanningByMediaScanner();
					// The notification shows while the download runs and after it completes, and
					// the file goes to the public Downloads folder.
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
					((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
					// This sets the ads flag; SaveGramTest checks that the running main screen
					// clears it and loads a new interstitial. commit writes the value before
					// returning.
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
				// Only text containing http gets a request; any other text resets the preview to
				// the placeholder.
				if (edittext1.getText().toString().contains("http")) {
					headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.54 Safari/537.36");
					headers.put("sec-fetch-dest", "document");
					headers.put("sec-fetch-mode", "navigate");
					headers.put("sec-fetch-site", "none");
					headers.put("sec-fetch-user", "?1");
					headers.put("X-Requested-With", "XMLHttpRequest");
					headers.put("x-csrftoken", "all");
					fetch.setHeaders(headers);
					// The address keeps the text from the first http up to, but not including, the
					// last slash, then adds /?__a=1&__d=dis. A trailing ?igsh=abc after the final
					// slash is therefore dropped, and the slash comes back before the query.
					fetch.startRequestNetwork("GET", edittext1.getText().toString().substring(edittext1.getText().toString().indexOf("http"), edittext1.getText().toString().lastIndexOf("/")).concat("/?__a=1&__d=dis"), "a", _fetch_request_listener);
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Getting Data...");
				}
				else {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
					imageview1.setImageResource(R.drawable.image);
				}
			}
		});
		
		// This is assigned after the get button's handler is set, which works because that handler
		// reads the field only when clicked.
		_fetch_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				// The login-wall check is an exact substring match, so the answer must have no
				// spaces around these colons and commas.
				if (_response.contains("\"require_login\":true,\"status\":\"fail\"")) {
					SketchwareUtil.showMessage(getContext().getApplicationContext(), "Please wait a few minutes before you try again");
				}
				else {
					if (_response.contains("\"profile_pic_url_hd\":\"")) {
						// The key with its quotes, colon and the value's opening quote is 22
						// characters; the value runs to the next quote.
						url = _response.substring(_response.indexOf("\"profile_pic_url_hd\":\"") + 22);
						url = url.substring(0, url.indexOf("\""));
						// With the application context, the Glide load is not tied to this
						// fragment's lifecycle.
						Glide.with(getContext().getApplicationContext()).load(Uri.parse(url)).into(imageview1);
					}
					else {
						SketchwareUtil.showMessage(getContext().getApplicationContext(), "Invalid Link");
						imageview1.setImageResource(R.drawable.image);
					}
				}
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				// _message is the exception's message, or the text null when the exception had
				// none.
				SketchwareUtil.showMessage(getContext().getApplicationContext(), _message);
			}
		};
	}
	
	private void initializeLogic() {
		// The tab lives in MainActivity, which gives the same look to its views.
		MainActivity _main = (MainActivity) getActivity();
		_main._RoundandShadow(10, 10, "#3F51B5", button_get);
		_main._RoundandShadow(10, 10, "#3F51B5", button_download);
		_main._RoundandShadow(10, 10, "#FFFFFF", edittext1);
		_main._RoundandShadow(10, 10, "#363636", imageview1);
	}
}
