/*
 * Each startRequestNetwork call copies the current headers and runs one blocking HttpURLConnection
 * exchange on its own new thread. The whole body is read as UTF-8 text, from the error stream for
 * statuses of 400 and up, and passed with the response headers to onResponse. Any exception goes
 * to onErrorResponse instead. Both callbacks are posted through the activity's runOnUiThread, and
 * the tag is passed back unchanged.
 */
package com.valsalor.savegram;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends one HTTP request off the main thread and hands the answer, or the failure, to the
 * listener on the activity's UI thread.
 */
public class RequestNetwork {
	
	private final Activity activity;
	private HashMap<String, Object> headers = new HashMap<>();
	
	public RequestNetwork(Activity _activity) {
		activity = _activity;
	}
	
	public void setHeaders(HashMap<String, Object> _headers) {
		// Stores the caller's map, not a copy, so later changes to that map reach later requests.
		headers = _headers;
	}
	
	public void startRequestNetwork(final String _method, final String _url, final String _tag, final RequestListener _listener) {
		// Because of this snapshot, edits to the map after this call never reach the running
		// request.
		final HashMap<String, Object> _headers = new HashMap<>(headers);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection _connection = (HttpURLConnection) new URL(_url).openConnection();
					_connection.setRequestMethod(_method);
					for (Map.Entry<String, Object> _header : _headers.entrySet()) {
						_connection.setRequestProperty(_header.getKey(), String.valueOf(_header.getValue()));
					}
					// An error status still has a body, which is handed on like any other answer.
					InputStream _stream = _connection.getResponseCode() >= 400 ? _connection.getErrorStream() : _connection.getInputStream();
					ByteArrayOutputStream _body = new ByteArrayOutputStream();
					// getErrorStream can return null, for example when there is no body; the
					// response is then empty text.
					if (_stream != null) {
						byte[] _buffer = new byte[8192];
						for (int _n; (_n = _stream.read(_buffer)) != -1; ) {
							_body.write(_buffer, 0, _n);
						}
						_stream.close();
					}
					final String _response = _body.toString("UTF-8");
					final HashMap<String, Object> _responseHeaders = new HashMap<>();
					for (Map.Entry<String, List<String>> _header : _connection.getHeaderFields().entrySet()) {
						// HttpURLConnection reports the status line under a null key, which is
						// skipped here; repeated headers are joined with a comma.
						if (_header.getKey() != null) {
							_responseHeaders.put(_header.getKey(), String.join(", ", _header.getValue()));
						}
					}
					_connection.disconnect();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.onResponse(_tag, _response, _responseHeaders);
						}
					});
				} catch (final Exception _e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// String.valueOf turns a null message into the text null.
							_listener.onErrorResponse(_tag, String.valueOf(_e.getMessage()));
						}
					});
				}
			}
		}).start();
	}
	
	public interface RequestListener {
		void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders);
		
		void onErrorResponse(String _tag, String _message);
	}
}
