/*
 * Plays the host app in tests. Each instance starts a PayService on a free loopback port, points
 * CallWebServices.strUrl at it, and registers a receiver that appends each outcome broadcast's
 * data extra to data. start launches PayActivity with the extras it reads and waits until its
 * loading progress dialog is gone. The static helpers read or click Robolectric's latest alert
 * dialog, or step the main looper until a condition holds.
 */
package com.priderio.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.Button;

import com.priderio.pay.stub.PayService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// the host app's part: the pay service stand-in, the receiver of the outcome and the start
class PayHost {
	final PayService service = PayService.start(0);
	final List<Object> data = new ArrayList<Object>();

	PayHost() throws Exception {
		// strUrl is static, so the most recently built PayHost sets the target for all later
		// calls.
		CallWebServices.strUrl = service.url;
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				data.add(intent.getExtras().get("data"));
				System.out.println("host: data " + data);
			}
		}, new IntentFilter("net.example.ane.callback.myreceiver.mole"));
	}

	PayActivity start(String name, String money, String description) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
		in.putExtra("NAME", name).putExtra("MoneyCount", money).putExtra("DESCRIPTION", description);
		PayActivity activity = Robolectric.buildActivity(PayActivity.class, in).setup().get();
		idleUntil(() -> progress() == null);
		return activity;
	}

	static void idleUntil(BooleanSupplier done) throws Exception {
		// The limit is 10 seconds. Each round idles the main looper, then sleeps 10 ms so the
		// service's thread can answer.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// the message of the progress dialog that shows, or null
	static String progress() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The isShowing check skips progress dialogs that were shown and then dismissed.
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return shadowOf((ProgressDialog) dialog).getMessage().toString();
		}
		return null;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// BUTTON_NEUTRAL is -3 and BUTTON_POSITIVE is -1, so this tries the neutral, negative and
		// positive buttons and clicks each one carrying the label.
		for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
			Button button = dialog.getButton(which);
			if (button != null && label.equals(button.getText().toString()))
				button.performClick();
		}
	}
}
