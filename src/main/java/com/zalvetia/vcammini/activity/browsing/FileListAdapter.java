/*
 * Binds MediaFile items to list rows. Each row shows the file name in a bold bundled typeface, a
 * snapshot thumbnail decoded from disk when one exists, a play overlay for videos, a readable file
 * size, and a checkbox that mirrors the item's selected flag. clearSelection() clears that flag on
 * every item and asks the list to redraw.
 */
package com.zalvetia.vcammini.activity.browsing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.domian.MyLong;

import java.io.File;
import java.util.LinkedList;

final class FileListAdapter extends ArrayAdapter<MediaFile> {

    private Typeface mItemNameTypeface;

    public FileListAdapter(Context context, int resource) {
        // Starts with an empty list; items are added through ArrayAdapter's own methods.
        super(context, resource, new LinkedList<>());
        // The typeface is loaded once per adapter, not once per row.
        mItemNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue.ttf");
    }

    public void clearSelection() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // A new row is inflated only when there is no recycled view to reuse; it is inflated
            // without a parent.
            v = vi.inflate(R.layout.view_file_view_list_item, null);
        }

        MediaFile mediaFile = getItem(position);
        File item = mediaFile.getFile();
        TextView itemView = v.findViewById(R.id.view_filelist_item_name);
        itemView.setText(item.getName());
        itemView.setTypeface(mItemNameTypeface, Typeface.BOLD);
        ImageView snapshot = v.findViewById(R.id.view_filelist_item_snapshot);
        // The image view is cleared first; the snapshot is decoded only when its file exists, and a
        // null decode result leaves the image view empty.
        snapshot.setImageDrawable(null);
        if (mediaFile.getSnapShotFile() != null && mediaFile.getSnapShotFile().exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(mediaFile.getSnapShotFile().getAbsolutePath());
            if (myBitmap != null) {
                snapshot.setImageBitmap(myBitmap);
            }
        }

        View playHoverIcon = v.findViewById(R.id.view_filelist_video_hover_icon);
        if (mediaFile.isVideo()) {
            playHoverIcon.setVisibility(View.VISIBLE);
        } else {
            playHoverIcon.setVisibility(View.INVISIBLE);
        }

        TextView mSizeText = v.findViewById(R.id.view_filelist_item_size);
        // The length is read from disk on every bind, so the shown size follows the file's current
        // length.
        mSizeText.setText(new MyLong(mediaFile.getFile().length()).humanReadableByteCount(true));

        CheckBox cb = v.findViewById(R.id.view_filelist_item_check);
        cb.setChecked(mediaFile.isSelected());
        return v;
    }
}
