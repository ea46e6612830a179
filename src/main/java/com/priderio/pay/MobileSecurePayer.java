/*
 * Binds to the secure-payment package's PAY service and, once connected, sends it the order string
 * in a Message whose replyTo points back to a local Handler. That Handler forwards the reply's
 * "result" string to callback with what = myWhat, then unbinds. pay returns only whether binding
 * started; the result arrives later through callback.
 */
package com.priderio.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

// hands the order to the secure-payment app, and its answer to the handler
public class MobileSecurePayer {
	public static final String ACTION_PAY = MobileSecurePayHelper.PACKAGE + ".PAY";

	public boolean pay(final String strOrderInfo, final Handler callback, final int myWhat,
			final Activity activity) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				final ServiceConnection self = this;
				Message msg = Message.obtain();
				msg.getData().putString("info", strOrderInfo);
				// A Handler built without a Looper uses the current thread's looper, and
				// onServiceConnected runs on the main thread, so replies are handled there.
				msg.replyTo = new Messenger(new Handler() {
					@Override
					public void handleMessage(Message reply) {
						callback.obtainMessage(myWhat, reply.getData().getString("result")).sendToTarget();
						activity.unbindService(self);
					}
				});
				try {
					new Messenger(service).send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(ACTION_PAY);
		// Ties the intent to the secure-payment package, so only that package can answer the bind.
		intent.setPackage(MobileSecurePayHelper.PACKAGE);
		return activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
}
