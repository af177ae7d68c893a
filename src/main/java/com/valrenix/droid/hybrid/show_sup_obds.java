/*
 * Shows MainActivity.ProtocolList as a plain list on the settings_page layout, whose back button
 * only closes the screen.
 */
package com.valrenix.droid.hybrid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists the protocols that this tool's OBDII adapters speak, with a back button.
 */
public class show_sup_obds extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_page);
		ListView listView = (ListView) findViewById(R.id.btListView1);
		// Each entry of the static ProtocolList becomes one row, drawn with the platform's
		// one-line list item layout.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MainActivity.ProtocolList));
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
