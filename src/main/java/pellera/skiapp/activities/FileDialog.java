/*
 * Builds its layout in code in onCreate, then lists START_PATH, or "/" when that extra is absent.
 * showDirectory fills entries and the shown names in the same order, so a list position indexes
 * entries directly. Clicking a directory lists it, and clicking a file makes it selectedFile.
 * prepareNewFile and selectDirectory swap which of the two bottom rows is visible.
 */
package pellera.skiapp.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pellera.skiapp.lite.R;

/**
 * In-app file picker used below API 19. Extras in: START_PATH, CAN_SELECT_DIR, FORMAT_FILTER
 * (extensions without a dot) and TITLE. Returns RESULT_OK with the chosen path in RESULT_PATH.
 */
public final class FileDialog extends ListActivity {
	/**
	 * Package-private, like currentPath and selectedFile, so classes in this package, such as the
	 * click listeners built with this dialog, can reach them.
	 */
	EditText fileNameInput;

	/**
	 * Set only by showDirectory, so it stays the listed directory's path even after a file is
	 * clicked.
	 */
	String currentPath;

	/**
	 * The choice Select acts on, or null when nothing can be chosen; the Select button is enabled
	 * exactly when this is non-null.
	 */
	File selectedFile;

	private TextView pathText;

	private Button selectButton;

	private LinearLayout selectRow;

	private LinearLayout createRow;

	private boolean canSelectDir;

	private String[] formatFilter;

	private final List<File> entries = new ArrayList<File>();

	/** Shows the name field for a new file instead of the select row. */
	static void prepareNewFile(final FileDialog dialog, final View v) {
		dialog.selectRow.setVisibility(View.GONE);
		dialog.createRow.setVisibility(View.VISIBLE);
	}

	/** Goes back from the name field to selecting in the current directory. */
	static void selectDirectory(final FileDialog dialog, final View v) {
		dialog.createRow.setVisibility(View.GONE);
		dialog.selectRow.setVisibility(View.VISIBLE);
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		this.canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
		this.formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
		if (intent.getStringExtra("TITLE") != null) {
			setTitle(intent.getStringExtra("TITLE"));
		}
		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		this.pathText = new TextView(this);
		root.addView(this.pathText);
		final ListView list = new ListView(this);
		list.setId(android.R.id.list);
		// Height 0 with weight 1 lets the list take all the height left by the path text and the
		// button rows.
		root.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		this.selectRow = new LinearLayout(this);
		this.selectButton = addButton(this.selectRow, "Select", new SelectPathClickListener(this));
		addButton(this.selectRow, "New", new ClearInputClickListener(this));
		root.addView(this.selectRow);
		this.createRow = new LinearLayout(this);
		this.fileNameInput = new EditText(this);
		this.createRow.addView(this.fileNameInput, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addButton(this.createRow, getString(R.string.cancel), new DirectoryClickListener(this));
		addButton(this.createRow, "Create", new ConfirmNameClickListener(this));
		this.createRow.setVisibility(View.GONE);
		root.addView(this.createRow);
		setContentView(root);
		final String start = intent.getStringExtra("START_PATH");
		showDirectory(new File(start != null ? start : "/"));
	}

	/**
	 * Each button gets width 0 and weight 1, so the buttons in a row share its width equally.
	 */
	private Button addButton(final LinearLayout row, final String label, final View.OnClickListener listener) {
		final Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	/** Lists the parent, the subdirectories and the files passing FORMAT_FILTER, each sorted. */
	private void showDirectory(final File dir) {
		final File[] files = dir.listFiles();
		// listFiles returns null when the path is not a readable directory; only the alert is
		// shown, and the previous listing, entries and currentPath stay as they were.
		if (files == null) {
			new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage(dir.getPath())
					.setPositiveButton(R.string.ok, new NoOpDialogClickListener(this)).show();
			return;
		}
		final List<File> dirs = new ArrayList<File>();
		final List<File> matches = new ArrayList<File>();
		for (final File file : files) {
			if (file.isDirectory()) {
				dirs.add(file);
			} else if (accepts(file.getName())) {
				matches.add(file);
			}
		}
		Collections.sort(dirs);
		Collections.sort(matches);
		this.entries.clear();
		final List<String> names = new ArrayList<String>();
		// The root has no parent, so "/" gets no "../" entry.
		if (dir.getParentFile() != null) {
			this.entries.add(dir.getParentFile());
			names.add("../");
		}
		for (final File d : dirs) {
			this.entries.add(d);
			names.add(d.getName() + "/");
		}
		for (final File f : matches) {
			this.entries.add(f);
			names.add(f.getName());
		}
		this.currentPath = dir.getPath();
		this.pathText.setText(this.currentPath);
		// With CAN_SELECT_DIR the shown directory itself can be chosen until a file is clicked.
		this.selectedFile = this.canSelectDir ? dir : null;
		this.selectButton.setEnabled(this.selectedFile != null);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean accepts(final String name) {
		if (this.formatFilter == null) {
			return true;
		}
		for (final String ext : this.formatFilter) {
			// Case-insensitive suffix match with the dot added, so filter "gpx" accepts "Run.GPX"
			// but not "rungpx".
			if (name.toLowerCase().endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected final void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Valid because entries and the adapter's names were filled in the same order; the "../"
		// entry is a directory, so clicking it moves up one level.
		final File file = this.entries.get(position);
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			this.selectedFile = file;
			this.selectButton.setEnabled(true);
			// Only the label changes here; currentPath keeps the directory.
			this.pathText.setText(file.getPath());
		}
	}
}
