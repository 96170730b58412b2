/*
 * Network helpers for the screens: isAndroidOnline reports whether a connected active network
 * exists, and showNetworkDialog offers the wireless settings in a CustomDialog with a tick that
 * silences later offers.
 */
package com.talvirio.perm.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.widget.CheckBoxView;
import com.talvirio.perm.ui.widget.CustomDialog;

public class ApplicationUtils {

	public static boolean isAndroidOnline(Context context) {
		return DataMethod.isNetAvailable(context);
	}

	/**
	 * Offers the system's network settings. Its "don't show again" tick turns the "network_show"
	 * preference off, so later starts no longer show it.
	 */
	public static void showNetworkDialog(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_network, null);
		// The click listener flips the tick and the change listener below stores the result, so
		// one tap both shows and saves the choice.
		final CheckBoxView nextNoSee = (CheckBoxView) view.findViewById(R.id.network_dialog_next_no_see);
		nextNoSee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextNoSee.setChecked(!nextNoSee.isChecked());
			}
		});
		nextNoSee.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View view, boolean isChecked) {
				// Stored inverted: ticked means network_show false, and unticking before the
				// dialog closes sets it back to true.
				SharedPreferenceUtil.setBooleanPref(context, "network_show", !isChecked);
			}
		});

		new CustomDialog.Builder(context)
			.setTitle(context.getString(R.string.network_dialog_title))
			.setContentView(view)
			.setPositiveButton(context.getString(R.string.network_dialog_setting),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button opens settings; CustomDialog closes the
							// dialog afterwards, and the negative button, with no listener, only
							// closes it.
							context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
			})
			.setNegativeButton(context.getString(R.string.network_dialog_continue), null)
			.create().show();
	}
}
