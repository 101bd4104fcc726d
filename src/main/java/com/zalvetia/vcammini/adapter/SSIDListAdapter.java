/*
 * Adapts a list of WifiAP entries to rows. Each row shows the SSID, a lock icon for access points
 * that are not public, and a signal icon chosen from the level. Rows are reused when the list
 * passes a convertView; otherwise a new row is inflated.
 */
package com.zalvetia.vcammini.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.domian.WifiAP;

import java.util.List;

public class SSIDListAdapter extends ArrayAdapter<WifiAP> {

	public SSIDListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public SSIDListAdapter(Context context, int resource, List<WifiAP> items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row keeps its old views, so every field below must be reset for the new item.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.view_wifi_setup_ssid_view_list_item, null);
		}
		
		ImageView lock = (ImageView) v.findViewById(R.id.lock);
		ImageView signal = (ImageView) v.findViewById(R.id.view_wifisetup_ssid_level);
		
		WifiAP p = getItem(position);
		// A null item skips the updates, so a recycled row keeps the previous entry's text and
		// icons.
		if (p != null) {
			TextView ssidLabel = (TextView) v.findViewById(R.id.view_wifisetup_ssid_item);
			if (p.isPublic()){
				// INVISIBLE, rather than GONE, keeps the lock icon's space, so SSIDs stay aligned
				// across rows.
				lock.setVisibility(View.INVISIBLE);
			}else{
				lock.setVisibility(View.VISIBLE);
			}
			
			ssidLabel.setText(p.getSSID());
			
			// Levels are split into three bands. For example, -75 gives one bar, -60 gives two,
			// and -50 gives three, because -50 is not below -50.
			if (p.getLevel() < -70){
				signal.setImageResource(R.drawable.icon_wifi_signal_1);
			}else if (p.getLevel() < -50){
				signal.setImageResource(R.drawable.icon_wifi_signal_2);				
			}else{
				signal.setImageResource(R.drawable.icon_wifi_signal_3);
			}
			
			signal.setVisibility(View.VISIBLE);
		}

		return v;

	}
	
	
	
}
