package pellera.skiapp.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file to back up, import, export or replay: either a filesystem path (from FileDialog or a
 * typed name) or a document Uri from the system picker.
 */
public final class BackupFile {
	private final File file;
	private final Uri uri;
	private final Context context;

	public BackupFile(String path) {
		this(new File(path));
	}

	public BackupFile(File file) {
		this.file = file;
		this.uri = null;
		this.context = null;
	}

	public BackupFile(Uri uri, Context context) {
		this.file = null;
		this.uri = uri;
		this.context = context;
	}

	public InputStream openInput() throws IOException {
		if (file != null) return new FileInputStream(file);
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) throw new FileNotFoundException(uri.toString());
		return in;
	}

	public OutputStream openOutput() throws IOException {
		if (file != null) return new FileOutputStream(file);
		OutputStream out = context.getContentResolver().openOutputStream(uri);
		if (out == null) throw new FileNotFoundException(uri.toString());
		return out;
	}

	public String getName() {
		if (file != null) return file.getName();
		String name = query(OpenableColumns.DISPLAY_NAME);
		return name != null ? name : uri.getLastPathSegment();
	}

	/** The extension with its dot in lower case, e.g. ".zip"; empty if the name has none. */
	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot).toLowerCase();
	}

	/** The length in bytes; 0 or less when unknown. */
	public long size() {
		if (file != null) return file.length();
		String size = query(OpenableColumns.SIZE);
		return size != null ? Long.parseLong(size) : -1;
	}

	/** Deletes a target that was only partly written. */
	public void discard() {
		if (file != null) {
			file.delete();
			return;
		}
		try {
			DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			// already gone
		}
	}

	private String query(String column) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
