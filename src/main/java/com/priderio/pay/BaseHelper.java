/*
 * Static helpers that build and show the payment screens' dialogs: a plain alert, an alert whose
 * 确定 finishes the given activity, and a progress dialog whose cancel is handled by
 * PayActivity.AlixOnCancelListener.
 */
package com.priderio.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class BaseHelper {
	public static void showDialog(Activity context, String strTitle, String strText) {
		new AlertDialog.Builder(context).setTitle(strTitle).setMessage(strText)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * the dialog of a payment's final result: its 确定 returns to the host.
	 */
	public static void showDialog2(final Activity context, String strTitle, String strText) {
		new AlertDialog.Builder(context).setTitle(strTitle).setMessage(strText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.finish();
					}
				}).show();
	}

	public static ProgressDialog showProgress(Context context, Context callback, String title,
			String message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// context is cast to Activity here, so a plain Context passed as the first argument throws
		// ClassCastException.
		dialog.setOnCancelListener(new PayActivity.AlixOnCancelListener((Activity) context));
		dialog.show();
		return dialog;
	}
}
