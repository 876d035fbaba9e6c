/*
 * Lets the user pick a destination folder under external storage for files passed in the intent,
 * then copies or moves them there. onCreate reads the files and the cut flag, builds the adapter
 * and starts at the storage root. refreshList rebuilds the shared entries list for
 * currentDirectory, and each navigation step updates the title, refreshes the list and notifies
 * the adapter. The back key and the header's left button go up one level and only leave the screen
 * at the root. The confirm button runs the transfer on a worker thread and closes the screen
 * afterwards.
 */
package com.torvenex.mfiles.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.BaseActivity;

import app.media.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class TargetFilesActivity extends BaseActivity {
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	/**
	 * Backs the adapter and is refilled in place by refreshList; the navigation paths call
	 * notifyDataSetChanged after each refill.
	 */
	private final ArrayList<FileEntry> entries = new ArrayList<>();
	/**
	 * Top of navigation: goUp stops here, no parent row is added, and the title shows a fixed
	 * string instead of the folder name.
	 */
	private final File rootDirectory = Environment.getExternalStorageDirectory();
	private File currentDirectory = null;
	private TextView titleText = null;
	private ImageButton confirmButton = null;
	/**
	 * Read from the "checkedFiles" extra and walked in list order by copyFiles or moveFiles on the
	 * worker thread.
	 */
	private List<File> checkedFiles;
	private boolean isCut;

	/**
	 * Runs on the worker thread started by the confirm button, one FileUtils call per file in list
	 * order.
	 */
	private void copyFiles(File targetDirectory) {
		for(final File file : checkedFiles) {
			FileUtils.copyFile(file, targetDirectory);
		}
	}


	private void initAdapter() {
		adapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public int getItemViewType(int position) {
				FileEntry entry = (FileEntry) getItem(position);
				// Returns 1 for the parent-folder row and 2 for file rows; getView uses this to
				// choose the layout.
				return entry.isParentEntry ? 1 : 2;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FileEntry entry = (FileEntry) getItem(position);
				// Fresh views: the parent row is a plain item_top layout with no holder or
				// binding, while a file row gets a ViewHolder stored as its tag and is bound at
				// once.
				if(convertView == null) {
					if(getItemViewType(position) == 1) {
						convertView = inflateTopItem(parent);
					} else {
						convertView = inflateFileItem(parent);
						ViewHolder holder = createHolder(convertView);
						bindItem(holder, entry);
					}
				} else {
					// A recycled view is told apart by its tag, since only file rows carry a
					// ViewHolder. A parent row handed a file-row view inflates item_top anew. A
					// file row handed a view without a holder inflates item_file; otherwise it
					// rebinds the existing holder.
					ViewHolder holder = (ViewHolder) convertView.getTag();
					if(getItemViewType(position) == 1) {
						if(holder != null) {
							convertView = inflateTopItem(parent);
						}
					} else {
						if(holder != null) {
							bindItem(holder, entry);
						} else {
							convertView = inflateFileItem(parent);
							ViewHolder newHolder = createHolder(convertView);
							bindItem(newHolder, entry);
						}
					}
				}
				return convertView;
			}
		};
		listView.setAdapter(adapter);
	}

	private void moveFiles(File targetDirectory) {
		for(final File file : checkedFiles) {
			FileUtils.moveFile(file, targetDirectory);
		}
	}

	@Override
	protected void initEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The parent row lands here too; its file is the parent folder, so tapping it goes
				// up one level. Taps on plain files do nothing.
				FileEntry entry = (FileEntry) adapter.getItem(position);
				if(entry.file.isDirectory()) {
					currentDirectory = entry.file;
					updateTitle();
					refreshList();
					adapter.notifyDataSetChanged();
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The "cut" extra defaults to false, so a missing extra copies. The files go off the
				// main thread into the folder shown now, and the screen closes when they are done.
				final File targetDirectory = currentDirectory;
				// Disabling the button keeps a second tap from starting another transfer while
				// this one runs.
				confirmButton.setEnabled(false);
				new Thread(() -> {
					if(isCut) {
						moveFiles(targetDirectory);
					} else {
						copyFiles(targetDirectory);
					}
					// finish has to run on the UI thread, so it is posted back only after the
					// whole loop has finished.
					runOnUiThread(() -> finish());
				}).start();
			}
		});
	}

	/**
	 * Returns false at the root without changing anything; onKeyBack and the left button use that
	 * to decide whether to leave. Example: at root/Download it moves to root and returns true, and
	 * a second call returns false.
	 */
	private boolean goUp() {
		if(currentDirectory.equals(rootDirectory)) {
			return false;
		} else {
			currentDirectory = currentDirectory.getParentFile();
			refreshList();
			updateTitle();
			adapter.notifyDataSetChanged();
			return true;
		}
	}


	@Override
	protected void initViews() {
		setContentView(R.layout.activity_target_files);
		listView = findViewById(R.id.list_view);
		RelativeLayout headerBar = findViewById(R.id.header_bar);
		titleText = headerBar.findViewById(R.id.title_tv);
		confirmButton = headerBar.findViewById(R.id.right_btn);

		confirmButton.setImageResource(R.mipmap.btn_ok);
		ImageButton leftButton = headerBar.findViewById(R.id.left_btn);
		leftButton.setImageResource(R.drawable.ic_back_dark_24dp);
		leftButton.setOnClickListener(v -> {
			if(!goUp()) {
				finish();
			}
		});
	}

	private void refreshList() {
		entries.clear();
		// With no folder set, entries stays empty.
		if(currentDirectory == null) {
			return;
		}
		// Below the root a parent row goes first, so position 0 always leads up one level there.
		if(!currentDirectory.equals(rootDirectory)) {
			FileEntry topEntry = new FileEntry();
			topEntry.file = currentDirectory.getParentFile();
			topEntry.isParentEntry = true;
			entries.add(topEntry);
		}
		// Entries keep the unsorted order from listFiles. listFiles returns null when the folder
		// can't be read, which leaves only the parent row.
		File[] files = currentDirectory.listFiles(new HiddenFileFilter());
		if(files != null) {
			for(final File file : files) {
				FileEntry entry = new FileEntry();
				entry.file = file;
				entries.add(entry);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkedFiles = (List<File>) getIntent().getSerializableExtra("checkedFiles");
		isCut = getIntent().getBooleanExtra("cut", false);
		// initAdapter and updateTitle use listView and titleText, which only initViews assigns, so
		// they rely on initViews having run during super.onCreate.
		initAdapter();
		currentDirectory = rootDirectory;
		updateTitle();
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected boolean onKeyBack() {
		return goUp();
	}

	private static class HiddenFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File f, String filename) {
			// Rejects every name starting with a dot, so hidden files and hidden folders both drop
			// out of the list.
			return !filename.startsWith(".");
		}
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.icon = convertView.findViewById(R.id.icon_iv);
		holder.nameText = convertView.findViewById(R.id.name_tv);
		holder.dateText = convertView.findViewById(R.id.date_tv);
		holder.sizeText = convertView.findViewById(R.id.size_tv);
		holder.checkIcon = convertView.findViewById(R.id.check_iv);
		convertView.setTag(holder);
		return holder;
	}

	private void bindItem(ViewHolder holder, FileEntry entry) {
		holder.nameText.setText(entry.file.getName());
		holder.dateText.setText(FileUtils.formatDate(entry.file.lastModified()));
		// The check icon is reset and hidden for every row on this screen.
		holder.checkIcon.setImageResource(R.mipmap.ic_check_off);
		holder.checkIcon.setVisibility(View.GONE);
		// Folders hide the size with INVISIBLE rather than GONE, so the row keeps the space that
		// field takes.
		if(entry.file.isDirectory()) {
			holder.icon.setImageResource(R.mipmap.ic_folder);
			holder.sizeText.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setImageResource(FileUtils.getFileIconRes(entry.file.getName()));
			holder.sizeText.setText(FileUtils.formatSize(entry.file.length()));
			holder.sizeText.setVisibility(View.VISIBLE);
		}
	}

	private View inflateTopItem(ViewGroup parent) {
		return LayoutInflater.from(this).inflate(R.layout.item_top, parent, false);
	}

	private View inflateFileItem(ViewGroup parent) {
		return LayoutInflater.from(this).inflate(R.layout.item_file, parent, false);
	}

	private void updateTitle() {
		if(currentDirectory.equals(rootDirectory)) {
			titleText.setText(R.string.activity_title_target_directory);
		} else {
			titleText.setText(currentDirectory.getName());
		}
	}

	private static class FileEntry {
		File file = null;
		boolean isParentEntry = false;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView dateText;
		TextView sizeText;
		ImageView checkIcon;
	}
	
}
