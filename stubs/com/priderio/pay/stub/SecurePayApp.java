/*
 * Stand-in for the secure-payment app (com.alipay.android.app), a billing service not rebuilt:
 * installed into Robolectric's Android, its pay service answers every request unpaid.
 */
package com.priderio.pay.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.*;

import com.priderio.pay.MobileSecurePayHelper;
import com.priderio.pay.MobileSecurePayer;

import org.robolectric.RuntimeEnvironment;

public class SecurePayApp {
	public static void install() {
		install(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply(msg, "resultStatus={6001};memo={用户取消了支付};result={}");
			}
		}));
	}

	public static void reply(Message request, String result) {
		Message reply = Message.obtain();
		reply.getData().putString("result", result);
		try {
			request.replyTo.send(reply);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	// installs the app with the given pay service, as Android does
	public static void install(Messenger payService) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = MobileSecurePayHelper.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MobileSecurePayer.ACTION_PAY).setPackage(MobileSecurePayHelper.PACKAGE),
				new ComponentName(MobileSecurePayHelper.PACKAGE, "PayService"), payService.getBinder());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:" + MobileSecurePayHelper.PACKAGE)));
	}
}
