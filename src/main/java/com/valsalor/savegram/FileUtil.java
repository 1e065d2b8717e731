/*
 * Saves a string to a file and overwrites what was there. The parent folder is made first, because
 * FileWriter cannot open a file inside a missing folder.
 */
package com.valsalor.savegram;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
	
	/**
	 * Writes _str to _path, creating the missing folders; a failure is only logged.
	 */
	public static void writeFile(String _path, String _str) {
		File _file = new File(_path);
		// getAbsoluteFile gives a bare file name a parent folder.
		File _parent = _file.getAbsoluteFile().getParentFile();
		if (_parent != null) {
			_parent.mkdirs();
		}
		try (FileWriter _writer = new FileWriter(_file, false)) {
			_writer.write(_str);
		} catch (IOException _e) {
			Log.e("FileUtil", "writeFile " + _path, _e);
		}
	}
}
