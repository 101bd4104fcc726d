/*
 * Lists update files found in folders. getUpdateFileList keeps the names in a folder that match
 * the mx*.mxip pattern, ignoring case and surrounding spaces. fillWith adds a File for each of
 * those names to the adapter. Each row shows the file name after a source tag, SD or USB, taken
 * from the name of the file's parent folder.
 */
package com.zalvetia.vcammini.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class UpdateFileAdapter extends ArrayAdapter<File>{
    @SuppressWarnings("unused")
    private static final String TAG = "[UpdateFileAdapter] ";
    private static final boolean DEBUG = false;
    /**
     * The whole name must match: it must start with "mx" and end with ".mxip". Names are trimmed
     * and lowercased before matching, so " MX_a.MXIP" is accepted.
     */
    private static Pattern mFileNamePattern = Pattern.compile("mx.*\\.mxip$");

	public UpdateFileAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		init();
	}

    public UpdateFileAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		init();
	}

    public UpdateFileAdapter(Context context, int textViewResourceId, File[] objects) {
		super(context, textViewResourceId, objects);
		init();
	}

	public UpdateFileAdapter(Context context, int resource,
			int textViewResourceId, File[] objects) {
		super(context, resource, textViewResourceId, objects);
		init();
	}

	public UpdateFileAdapter(Context context, int textViewResourceId,
			List<File> objects) {
		super(context, textViewResourceId, objects);
		init();
	}

	public UpdateFileAdapter(Context context, int resource,
			int textViewResourceId, List<File> objects) {
		super(context, resource, textViewResourceId, objects);
		init();
	}

    private void init() {
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.list_update_view, null);
		}
		File updateFile = getItem(position);
        final TextView itemView = (TextView) v.findViewById(R.id.list_update_view_textview);
        final String parentName;
        
        // Any parent folder whose name contains external_sd is tagged SD; every other folder is
        // tagged USB. For example, a file named mx1.mxip there shows as "SD  / mx1.mxip".
        if (updateFile.getParentFile().getName().contains("external_sd")) {
            parentName = "SD ";
        } else{
          parentName = "USB";
        }
        
        itemView.setText(parentName + " / " + updateFile.getName());
		return v;
	}
	
	/**
	 * Appends to the existing items without clearing them first, so filling from the same folder
	 * twice lists each file twice.
	 */
	public void fillWith(File folder) {
        final List<String> fileNames = getUpdateFileList(folder);
        for (String name : fileNames) {
            add(new File(folder, name));
        }
    }
	
	/**
     * Get the names of update files (mx*.mxip) in the folder.
     */
    public static List<String> getUpdateFileList(File folder) {
        List<String> rs = new ArrayList<String>();
        
        // A null folder, or one that File.list cannot read (null result), yields an empty list
        // rather than an exception.
        if (folder == null) {
            return rs;
        }
            
        String[] names = folder.list();
        if (null == names) {
            return rs;
        }
        
        for (String name : names) {
            if (!StringUtils.isBlank(name) && name != null) {
                if (mFileNamePattern.matcher(name.trim().toLowerCase()).matches()) {
                    // The original, untrimmed name is kept, so the File built in fillWith points
                    // at the real entry.
                    rs.add(name);
                }
            }
        }
        
        return rs;
    }
    
    public static void main(String[] args) {
		// The byte keeps the low eight bits, which is -1. Widening to int extends the sign, so -1
		// is printed, not 255.
		byte signedByte = (byte)255;
		int widened = signedByte;
		System.out.println(widened);
		
	}
}
