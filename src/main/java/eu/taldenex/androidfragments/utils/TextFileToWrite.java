package eu.taldenex.androidfragments.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A new plain text file in a folder of the app's external files folder, named from the time it
 * was opened.
 */
public class TextFileToWrite {

	private final String workingFileName; // path without the extension
	private final BufferedWriter writer;

	public TextFileToWrite(Context context, String dirName) throws IOException {
		File dir = new File(context.getExternalFilesDir(null), dirName);
		dir.mkdirs();
		String base = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date())).getPath();
		// A second recording in the same second gets a numbered name instead of overwriting.
		String name = base;
		for (int i = 1; new File(name + ".txt").exists(); i++) {
			name = base + "_" + i;
		}
		workingFileName = name;
		writer = new BufferedWriter(new FileWriter(workingFileName + ".txt"));
	}

	public void writeln(String line) throws IOException {
		writer.write(line);
		writer.newLine();
		writer.flush();
	}

	public void close() throws IOException {
		writer.close();
	}

	public String getWorkingFileName() {
		return workingFileName;
	}

	public boolean isZip() {
		return false;
	}
}
