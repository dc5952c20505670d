package com.valbevan.vssmobile.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valbevan.vssviewer.R;

public class FLAlertView {

	public static void showAlertDialog(Context context, int resid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.alertTitle);
		alert.setMessage(resid);
		alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}
}
