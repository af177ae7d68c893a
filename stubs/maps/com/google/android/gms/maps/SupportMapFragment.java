/*
 * Stand-in for Google Maps' SupportMapFragment (a map needs Google's services, which are not here):
 * a support Fragment whose view is the stand-in GoogleMap, drawing the lines and markers it is
 * given. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().view;
	}

	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(getActivity());
		return map;
	}
}
