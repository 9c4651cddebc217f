/*
 * A view that lists a directory's subfolders and .zip files, lets the user step into folders and
 * back out again, and reports the zip the user picks. setGvMain lists a path through getFileList
 * and installs a new adapter only when the listing has entries. The click listener either hands a
 * picked file to the registered callback, or opens the folder and pushes it onto backPaths;
 * gotoBack pops it again. The adapter and the click handler read the same filelist, so a clicked
 * position maps to the entry shown there.
 */
package com.quatelix.ota.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanex.systemUpdate.R;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RsFileBrowserControl extends LinearLayout
{
	private static final String TAG = "RsFileBrowserControl";

	private Context context;
	private IRsFileBrowser callback;
	private TextView tvPath;
	private ListView gvMain;
	private List<FileEntity> filelist;
	/**
	 * Folders entered by clicking, most recent last. When it is empty, isRoot reports that the
	 * view is at the starting path.
	 */
	private List<String> backPaths;
	/**
	 * Empty until setPath is called. The constructor lists this empty path, which yields no
	 * entries and, because initPath is empty, no toast.
	 */
	private String initPath = "";
	private static final String filterStr = "zip";

	public interface IRsFileBrowser
	{
		public void getResult(boolean isFile, String path);
	}


	public RsFileBrowserControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;		
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.layout_filebrowser, this, true);

		tvPath = v.findViewById(R.id.txtFilePath);
		gvMain = v.findViewById(R.id.gvFileBrowser);
		gvMain.setOnItemClickListener(itemClick);

		setGvMain(initPath);
		tvPath.setText(initPath);
		backPaths = new ArrayList<String>();
		TextView rs_txt = findViewById(R.id.textView10);
		rs_txt.setText(RsResStringManager.getInstance().getString("local_current_path"));
	}

	public void setRegisterCallBack(IRsFileBrowser rsFileBrowser)
	{
		callback = rsFileBrowser;
	}

	/**
	 * On an empty listing it returns false and keeps the previous list and adapter, so the screen
	 * does not change. The "cannot find zip" toast appears only once a start path has been set.
	 */
	private boolean setGvMain(String path)
	{
		List<FileEntity> entries = getFileList(path);
		// getFileList never returns null, so an empty result here means "keep the old list".
		filelist = entries.size() == 0 ? filelist : entries;
		if(entries == null || entries.size() == 0)
		{
			if (!TextUtils.isEmpty(initPath))    //ない初期値の場合あが、Toast表示しない
			{
				showToast(RsResStringManager.getInstance().getString("local_cannot_find_zip"));
			}
			return false;
		}
		else
		{
			FileBrowserAdapter adapter = new FileBrowserAdapter(context, filelist);
			gvMain.setAdapter(adapter);
			return true;
		}
	}

	/**
	 * Returns an empty list for a path that is not a directory or cannot be read. Folders are
	 * always kept. Files are kept only if the name ends in .zip in any case, so "UPDATE.ZIP" and a
	 * folder "ota" are kept, while "notes.txt" is dropped.
	 */
	private List<FileEntity> getFileList(String path)
	{
		List<FileEntity> result = new ArrayList<FileEntity>();
		File f = new File(path);
		if(f.isDirectory())
		{
			File[] files = f.listFiles();
			if(files == null || files.length == 0)
			{
				return result;
			}
			for(File file : files)
			{
				boolean isFileZipNot = false;
				if (file.isFile())
				{
					//ファイルタイプ判断
					if(!file.getName().toLowerCase(Locale.ROOT).endsWith(".zip"))
					{
						isFileZipNot = true;
					}
					else
					{
						isFileZipNot = false;
					}
				}
				//判断結果
				if (!isFileZipNot)    //zipファイル以外を省き、該当なファイルのみ表示
				{
					// isFile is the inverse of isDirectory, so anything that is not a directory
					// gets the zip icon.
					FileEntity fEntity = new FileEntity(!file.isDirectory(), file.getName(), file.getAbsolutePath());
					result.add(fEntity);
				}
			}
		}
		return result;
	}

	public boolean isRoot()
	{
		return backPaths == null || backPaths.size() == 0;
	}

	/**
	 * Shows the parent of the last folder entered. For example, with backPaths ["/sdcard/ota",
	 * "/sdcard/ota/v2"], the last entry "/sdcard/ota/v2" gives the parent "/sdcard/ota", which is
	 * listed and labelled, and the stack drops to one entry.
	 */
	public void gotoBack()
	{
		if(backPaths != null && backPaths.size() > 0)
		{
			String backPath = backPaths.get(backPaths.size() - 1);
			String parentPath = backPath.substring(0, backPath.lastIndexOf("/"));
			setGvMain(parentPath);
			tvPath.setText(parentPath);
			backPaths.remove(backPaths.size() - 1);
		}
		RsLog.d(TAG, "gotoBack");
	}

	public void showToast(String str)
	{
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Ignores clicks when there is nothing listed.
			if(filelist.size() == 0)
			{
				return;
			}
			FileEntity fEntity = filelist.get(position);
			if(fEntity.isFile)
			{
				callback.getResult(true, fEntity.Path);

			}
			else
			{
				// Pushes the folder and updates the label only when it had entries, so the label,
				// the stack and the list stay in step.
				if(setGvMain(fEntity.Path))
				{
					backPaths.add(fEntity.Path);
					tvPath.setText(fEntity.Path);
				}
			}
		}
	};

	/**
	 * Changes the listing and the label but leaves backPaths untouched.
	 */
	public void setPath(String path)
	{
		this.initPath = path;
		setGvMain(initPath);
		tvPath.setText(initPath);
	}

	public class ViewHolder
	{
		public ImageView img;
		public TextView tvName;
	}

	public class FileBrowserAdapter extends BaseAdapter
	{
		private Context context;
		private List<FileEntity> list;

		public FileBrowserAdapter(Context context, List<FileEntity> list)
		{
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder stored in the row's tag, and inflates a new
		 * row only when none is passed in.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_filebrowser, null);

				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgFilebrowser);
				holder.tvName = (TextView) convertView.findViewById(R.id.txtItemFilebrowser);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			FileEntity fEntity = list.get(position);
			if (fEntity.isFile)
			{
				holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.zip));
			}
			else
			{
				holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.file));
			}

			holder.tvName.setText(fEntity.Name);
			return convertView;
		}
	}

	public class FileEntity
	{
		public boolean isFile;
		public String Name;
		public String Path;

		public FileEntity(boolean isFile, String name, String path)
		{
			this.isFile = isFile;
			this.Name = name;
			this.Path = path;
		}
	}
}
