/*
 * Adapts a caller-owned list of DTCitem rows to a ListView. Each row shows its code with a status
 * label and background colour chosen by its type, and its description below. The list is held by
 * reference, so callers change it and then call notifyDataSetChanged.
 */
package com.valrenix.droid.hybrid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class CustomListAdaptor extends BaseAdapter {

	ArrayList<DTCitem> list;
	Context contxt;
	CustomListAdaptor(Context C , ArrayList<DTCitem> List){
		list=List;
		contxt=C;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; the recycled convertView is not used.
		View row = ((LayoutInflater) contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_view_row, parent, false);
        TextView Title = (TextView) row.findViewById(R.id.textView1);
        TextView Descrip = (TextView) row.findViewById(R.id.textView2);        
        DTCitem temp = list.get(position);
        Descrip.setText(temp.description);
        // Types 1 to 5 append a status label to the code. Any other type, such as the 7 that
        // DTCRead uses for its "No Data" row, shows "No Reported DTCs" and ignores the code; the
        // description is still set.
        switch (temp.type) {
		case 1:row.setBackgroundColor(Color.GRAY); Title.setText(temp.dtc + "   (Stored)"); break;
        case 2:Title.setText(temp.dtc + "   (Current)"); row.setBackgroundColor(Color.RED);	break;
        case 3:Title.setText(temp.dtc + "   (History)"); row.setBackgroundColor(Color.BLUE);	break;
        case 4:Title.setText(temp.dtc + "   (Pending)"); row.setBackgroundColor(Color.GREEN);	break;
        case 5:Title.setText(temp.dtc + "   (Permenent)"); row.setBackgroundColor(Color.BLUE);	break;
		default:Title.setText("No Reported DTCs"); row.setBackgroundColor(Color.GRAY);	break;
		}
        
       
        return row;
	}

}
