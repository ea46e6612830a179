/*
 * Checks whether the secure-payment package is installed. If it is, detectMobile_sp returns true.
 * If not, it shows a prompt whose 安装 opens the package's market page, and returns false at once
 * without waiting for the user.
 */
package com.priderio.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MobileSecurePayHelper {
	public static final String PACKAGE = "com.alipay.android.app";

	Context mContext;
	Activity mActivity;

	public MobileSecurePayHelper(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	public boolean detectMobile_sp() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is missing, and that
			// case falls through to the prompt.
			mContext.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		AlertDialog.Builder tDialog = new AlertDialog.Builder(mActivity);
		tDialog.setTitle("提示");
		tDialog.setMessage("支付需要安全支付服务，是否现在安装？");
		tDialog.setPositiveButton("安装", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + PACKAGE)));
			}
		});
		tDialog.setNegativeButton("取消", null);
		tDialog.show();
		return false;
	}
}
