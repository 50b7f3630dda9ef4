/*
 * Shows a modal dialog for browsing the filesystem from a starting path and picking a folder or,
 * when Config.acceptFiles is set, a file. setPath and row clicks update the listed folder (mPath)
 * and the chosen file (mFilePath). updateAdapter then rebuilds the rows from disk: a parent row
 * unless at the root, then folders, then files. Ok records the folder in the static LastDir and
 * reports BUTTON_POSITIVE to the listener, and the caller reads the result with getPath. Folder
 * rows use a two-layer drawable that cross-fades from closed to open while a row stays pressed or
 * selected.
 */
package com.rd.visuals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FolderPicker extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Shared by every picker in the process: written when Ok is pressed, and used by setPath
	 * whenever the requested path does not exist.
	 */
	public static String LastDir = "/";
	/**
	 * Folder whose contents are listed; in file mode it is the parent of the chosen file.
	 */
	private Folder mPath;
	/**
	 * Chosen file in file mode, or null while none is chosen; getPath returns this instead of
	 * mPath when files are accepted.
	 */
	private Folder mFilePath;
	private ListView mFolders;
	private TextView mCurrentFolder;
	private Button mOkButton;
	private Button mCancelButton;
	/**
	 * Root folder "/"; updateAdapter leaves out the parent row when mPath equals it.
	 */
	private File mRoot;
	private FolderAdapter mAdapter;
	private DialogInterface.OnClickListener mListener;
	private Integer id;
	private FileComparator comp = new FileComparator();
	private Config config;

	/**
	 * The picker keeps the caller's instance, so setAcceptFiles writes through to the caller's
	 * object. The drawables become row icons and the strings become the title and button labels.
	 */
	public static class Config {
		public Boolean acceptFiles = false;
		public Drawable file;
		public Drawable folderClosed;
		public Drawable folderOpen;
		public Drawable folderUpClosed;
		public Drawable folderUpOpen;

		public String textCancel = "$Cancel";
		public String textChooseFile = "$Choose file";
		public String textChooseFolder = "$Choose folder";
		public String textSelect = "$Select";
		
		/**
		 * Window size, applied in setLayout only when both values are greater than zero; otherwise
		 * the theme's size is kept.
		 */
		public int expectedWidth = 0;
		public int expectedHeight = 0;
	}

	/**
	 * Puts folders before files and sorts entries of the same kind by name, ignoring case; for
	 * example dir b, file A.txt and dir a sort to a, b, A.txt.
	 */
	public static class FileComparator implements Comparator<File>
	{
		@Override
		public int compare(File object1, File object2)
		{
			if (((object1.isDirectory() && object2.isDirectory()) || (!object1.isDirectory() && !object2.isDirectory())))
			{	// same types

				return object1.getName().compareToIgnoreCase(object2.getName());// alphabetic
			}
			else
			{
				return object1.isDirectory() ? -1 : 1;// folders first
			}
		}
	}

	/**
	 * Order matters: setLayout creates the label, list and buttons, and mRoot and the adapter must
	 * exist before setPath calls updateAdapter. cfg must not be null, since the title is read from
	 * it at once.
	 */
	public FolderPicker(Context context, DialogInterface.OnClickListener listener, int themeId, String Path, Config cfg)
	{
		super(context, themeId);
		config = cfg;
		mListener = listener;

		setTitle(config.acceptFiles ? config.textChooseFile : config.textChooseFolder);
		setLayout(context);

		mRoot = new File("/");// filesystem root

		mAdapter = new FolderAdapter();
		mFolders.setAdapter(mAdapter);
		setPath(Path);
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	/**
	 * A missing path falls back to LastDir. A file path is split into the chosen file and its
	 * folder, so /sdcard/a.txt gives mFilePath /sdcard/a.txt and mPath /sdcard. In file mode Ok is
	 * enabled only when a file was given; in folder mode it is always enabled.
	 */
	public void setPath(String Path)
	{
		mPath = new Folder(Path);
		if (!mPath.exists())
		{
			mPath = new Folder(LastDir);
		}
		mOkButton.setEnabled(true);
		
		if (mPath.isFile())
		{
			mFilePath = mPath;
			mPath = new Folder(mFilePath.getParent());
		}
		else
		{
			mFilePath = null;
		}
		if (config.acceptFiles)
		{
			if (mFilePath != null)
			{
				mOkButton.setEnabled(true);
				mCurrentFolder.setText(mFilePath.getAbsolutePath());
			}
			else
			{
				mOkButton.setEnabled(false);
				mCurrentFolder.setText(mPath.getAbsolutePath());
			}
		}
		else
		{
			mOkButton.setEnabled(true);
			mCurrentFolder.setText(mPath.getAbsolutePath());
		}

		updateAdapter();
	}

	/**
	 * Builds the view tree in code: a path label above the list, then Ok and Cancel sharing the
	 * bottom row equally through weight 1 each. The other methods use these widgets, so this must
	 * run first.
	 */
	private LinearLayout setLayout(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.setLayoutParams(lp);
		LinearLayout layContent = new LinearLayout(context);
		layContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		layContent.setOrientation(LinearLayout.VERTICAL);
		layContent.setPadding(8, 0, 8, 0);
		layout.addView(layContent);

		mCurrentFolder = new TextView(context);
		mCurrentFolder.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mCurrentFolder.setTextAppearance(context, android.R.style.TextAppearance_Large);
		mCurrentFolder.setTextColor(Color.WHITE);
		mCurrentFolder.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mCurrentFolder.setSingleLine(true);
		mCurrentFolder.setPadding(3, 3, 3, 3);
		mCurrentFolder.setBackgroundColor(0x33FEFEFE);

		layContent.addView(mCurrentFolder);

		mFolders = new ListView(context);
		mFolders.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// A transparent cache color hint keeps the list from being painted with a solid background
		// while scrolling.
		mFolders.setCacheColorHint(0);
		mFolders.setSelector(android.R.drawable.list_selector_background);
		mFolders.setDrawingCacheEnabled(false);
		layContent.addView(mFolders);

		LinearLayout layButton = new LinearLayout(context);
		layButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layButton.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(layButton);

		mOkButton = new Button(context);
		mOkButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		layButton.addView(mOkButton);
		mCancelButton = new Button(context);
		mCancelButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		layButton.addView(mCancelButton);

		setContentView(layout);

		// Marquee scrolling on a single-line label runs only while the view is selected, so long
		// paths scroll instead of being cut off.
		mCurrentFolder.setSelected(true);
		mFolders.setOnItemClickListener(this);
		mOkButton.setText(config.textSelect);
		mOkButton.setOnClickListener(this);
		mCancelButton.setText(config.textCancel);
		mCancelButton.setOnClickListener(this);

		// updateAdapter replays this 250 ms fade-in on the rows after each rebuild.
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(250);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		mFolders.setLayoutAnimation(controller);
		
		if(config.expectedWidth>0 && config.expectedHeight>0){
			WindowManager.LayoutParams lpp = getWindow().getAttributes();
			lpp.width = config.expectedWidth;
			lpp.height = config.expectedHeight;
	
			getWindow().setAttributes( lpp);
		}

		return layout;
	}

	public String getPath()
	{
		// Folder mode returns the listed folder; file mode returns the chosen file, or null if no
		// file has been clicked.
		return !config.acceptFiles ? mPath.getAbsolutePath() : (mFilePath != null ? mFilePath.getAbsolutePath() : null);
	}

	@Override
	public void onClick(View v)
	{
		if (v == mOkButton)
		{
			// Stores the listed folder, in file mode too, so that a later setPath with a missing
			// path opens here.
			LastDir = mPath.getAbsolutePath();
		}
		if (v == mOkButton && mListener != null)
		{
			mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		}
		// Both buttons close the dialog; Cancel does so without calling the listener.
		dismiss();
	}

	/**
	 * updateAdapter lists folders and files in separate passes with these two filters, so each
	 * group is sorted on its own.
	 */
	private FileFilter mDirFilter = new FileFilter()
	{
		@Override
		public boolean accept(File file)
		{
			return file.isDirectory();
		}
	};

	private FileFilter mFileFilter = new FileFilter()
	{
		@Override
		public boolean accept(File file)
		{
			return file.isFile();
		}
	};

	/**
	 * Rebuilds the rows: the [..] parent row (skipped at the root), then sorted subfolders, then
	 * sorted files in file mode. If listing the folders returns null, only the parent row remains.
	 */
	private void updateAdapter()
	{
		mAdapter.clear();

		if (!mPath.equals(mRoot))
		{
			// Folder(mPath, true) wraps the parent of mPath, so clicking this row moves up one
			// level.
			mAdapter.add(new Folder(mPath, true));
		}

		File[] dirs = mPath.listFiles(mDirFilter);

		if (dirs != null)
		{
			Arrays.sort(dirs, comp);

			int i;

			for (i = 0; i < dirs.length; i++)
			{
				mAdapter.add(new Folder(dirs[i]));
			}

			if (config.acceptFiles)
			{
				File[] files = mPath.listFiles(mFileFilter);
				Arrays.sort(files, comp);
				for (i = 0; i < files.length; i++)
				{
					mAdapter.add(new Folder(files[i]));
				}
			}
		}

		mAdapter.notifyDataSetChanged();
		// Returns to the first row so a newly opened folder is not shown at the old scroll
		// position.
		mFolders.setSelection(0);
		mFolders.startLayoutAnimation();
	}

	/**
	 * In file mode, a folder click navigates and disables Ok until a file is clicked, while a file
	 * click only selects the file. In folder mode any row, [..] included, becomes the listed
	 * folder and Ok stays enabled. The label always shows the clicked item's path.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Folder item = (Folder) mAdapter.getItem(position);
		if (config.acceptFiles)
		{
			if (item.isDirectory())
			{
				mPath = item;
				mOkButton.setEnabled(false);
				updateAdapter();
				mFilePath = null;
			}
			else
			{
				mFilePath = item;
				mOkButton.setEnabled(true);
			}
		}
		else
		{
			mOkButton.setEnabled(true);
			mPath = item;
			updateAdapter();
		}
		mCurrentFolder.setText(item.getAbsolutePath());
	}

	/**
	 * A File that can also mark the synthetic parent row, which getView shows as [..].
	 */
	class Folder extends File
	{
		private boolean isParent;

		public Folder(File path)
		{
			super(path.getAbsolutePath());
		}

		public Folder(String path)
		{
			super(path);
		}

		/**
		 * Wraps the parent of path rather than path itself, and flags the row as the parent entry.
		 */
		public Folder(File path, boolean isParent)
		{
			super(path.getParent());
			this.isParent = true;
		}
	}

	/**
	 * Holds its own list of Folder rows. add and clear do not notify the list view, so
	 * updateAdapter calls notifyDataSetChanged after refilling it.
	 */
	class FolderAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mFolders.size();
		}

		ArrayList<Folder> mFolders = new ArrayList<Folder>();

		public FolderAdapter()
		{}

		public void add(Folder folder)
		{
			mFolders.add(folder);
		}

		public void clear()
		{
			mFolders.clear();
		}

		@Override
		public Object getItem(int index)
		{
			return mFolders.get(index);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		LayoutInflater mInflater = LayoutInflater.from(getContext());

		/**
		 * Builds a fresh row on every call, so each folder row gets its own transition drawable
		 * with its own fade state. File rows all share the single config.file drawable.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Drawable d;

			Context context = getContext();
			LinearLayout v = new LinearLayout(context);
			v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			v.setOrientation(LinearLayout.HORIZONTAL);

			ImageView icon = new ImageView(context);
			icon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			icon.setPadding(4, 0, 0, 0);
			v.addView(icon);

			TextView name = new TextView(context);
			name.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			name.setPadding(4, 0, 0, 0);
			name.setTextAppearance(context, android.R.style.TextAppearance_Large);
			name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			v.addView(name);

			Folder folder = mFolders.get(position);
			if (folder.isParent)
			{
				name.setText("[..]");
				d = new FolderTransitionDrawable(mFolderUpLayers);
			}
			else
			{
				name.setText(folder.getName());
				d = folder.isDirectory() ? new FolderTransitionDrawable(mFolderLayers) : mFileDrawable;
			}
			icon.setBackgroundDrawable(d);
			return v;
		}

		/**
		 * Layer 0 is the closed image and layer 1 the open one. These are read from config when
		 * the constructor creates the adapter, after config has been assigned.
		 */
		private Drawable[] mFolderUpLayers = { config.folderUpClosed, config.folderUpOpen };

		private Drawable[] mFolderLayers = { config.folderClosed, config.folderOpen };

		private Drawable mFileDrawable = config.file;

	}

	/**
	 * Cross-fades two layers: mAlpha is the alpha of layer 0, and layer 1 gets 255 minus mAlpha. A
	 * row that stays pressed or selected for 500 ms starts a fade to the open layer, and releasing
	 * it fades back.
	 */
	static class FolderTransitionDrawable extends LayerDrawable implements Runnable
	{
		private static final int TRANSITION_DURATION = 400;

		/**
		 * Whether the row was pressed or selected at the last state change; only a change in this
		 * value starts or cancels a fade.
		 */
		private boolean mActive;
		private int mAlpha = 255;
		/**
		 * Zero means no fade is running; draw sets it back to zero when a fade ends.
		 */
		private long mStartTime;
		private long mEndTime;
		private int mFrom;
		private int mTo;

		public FolderTransitionDrawable(Drawable[] layers)
		{
			super(layers);
		}

		private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
		private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };

		@Override
		public boolean isStateful()
		{
			return true;
		}

		@Override
		protected boolean onStateChange(int[] states)
		{
			boolean changed = false;
			boolean active = StateSet.stateSetMatches(STATE_SELECTED, states) | StateSet.stateSetMatches(STATE_PRESSED, states);

			if (active != mActive)
			{
				mActive = active;

				if (!active)
				{
					// Cancels a pending delayed start. If a fade has already moved mAlpha away
					// from 255, it fades back to fully closed.
					unscheduleSelf(this);
					if (mAlpha != 255)
					{
						startTransition(false);
					}
				}
				else
				{
					// The fade starts only if the row is still active after 500 ms; a release
					// before then unschedules it.
					scheduleSelf(this, SystemClock.uptimeMillis() + 500);
				}
				changed = true;
			}

			return changed;
		}

		public void run()
		{
			startTransition(true);
		}

		/**
		 * Fade time scales with the distance still to cover. From 255 a fade-in takes 400 ms; from
		 * 128 it takes 128*400/255 = 200 ms, so a reversal mid-fade keeps the same speed.
		 */
		private void startTransition(boolean fadeIn)
		{
			mStartTime = SystemClock.uptimeMillis();
			mFrom = mAlpha;
			mEndTime = mStartTime;

			if (fadeIn)
			{
				mTo = 0;
				mEndTime += mAlpha * TRANSITION_DURATION / 255;
			}
			else
			{
				mTo = 255;
				mEndTime += (255 - mAlpha) * TRANSITION_DURATION / 255;
			}
			invalidateSelf();
		}

		/**
		 * While a fade runs, mAlpha moves linearly from mFrom to mTo over elapsed time, and the
		 * drawable invalidates itself to request frames until the end time passes.
		 */
		@Override
		public void draw(Canvas canvas)
		{

			boolean done = true;
			if (mStartTime != 0)
			{
				long time = SystemClock.uptimeMillis();

				done = time > mEndTime;

				if (done)
				{
					mStartTime = 0;
					mAlpha = mTo;
				}
				else
				{
					// Halfway through a fade-in from 255 to 0, a is 0.5 and mAlpha becomes (int)
					// 127.5 = 127.
					float a = ((float) (time - mStartTime)) / (mEndTime - mStartTime);
					mAlpha = (int) (mFrom + (mTo - mFrom) * a);
				}
			}

			Drawable d = getDrawable(0);
			d.setAlpha(mAlpha);
			d.draw(canvas);

			d = getDrawable(1);
			d.setAlpha(255 - mAlpha);
			d.draw(canvas);

			if (!done)
			{
				invalidateSelf();
			}
		}

	}

	/**
	 * Only the shared config changes. The listing reflects it the next time updateAdapter runs,
	 * and the title set in the constructor stays as it was.
	 */
	public void setAcceptFiles(boolean acceptFiles)
	{
		config.acceptFiles = acceptFiles;
	}
}
