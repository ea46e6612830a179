/*
 * Runs PayActivity under Robolectric against a stub pay app, taking item, price and button from
 * system properties and printing the dialog before and after the press.
 */
package com.priderio.pay;

import com.priderio.pay.stub.SecurePayApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the start: runs PayActivity as its host does (README.md)
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	@Test
	public void run() throws Exception {
		PayHost host = new PayHost();
		// The stub's pay service answers every request with status 6001, memo "user cancelled".
		SecurePayApp.install();
		PayActivity activity = host.start(System.getProperty("name", "gems"),
				System.getProperty("money", "2.10"), System.getProperty("description", "100 gems for 2.10"));
		System.out.println("dialog: " + PayHost.message());
		// Only "cancel" presses 取消; any other value presses 购买.
		PayHost.press(System.getProperty("press", "buy").equals("cancel") ? "取消" : "购买");
		// Blocks until the host has recorded a result.
		PayHost.idleUntil(() -> !host.data.isEmpty());
		System.out.println("dialog: " + PayHost.message() + "\nfinishing: " + activity.isFinishing());
		host.service.stop();
	}
}
