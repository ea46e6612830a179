package com.priderio.pay;

import static org.junit.Assert.*;

import android.os.*;
import android.util.Base64;

import com.priderio.pay.stub.PayService;
import com.priderio.pay.stub.SecurePayApp;

import java.security.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
	/**
	 * Kept so that tearDown can restore RSA_PUBLIC after installPaying overwrites it with a test
	 * key.
	 */
	static final String PLACEHOLDER = ResultChecker.RSA_PUBLIC;
	final PayHost host;
	PayActivity activity;

	public PayActivityTest() throws Exception {
		host = new PayHost();
	}

	@After
	public void tearDown() {
		host.service.stop();
		ResultChecker.RSA_PUBLIC = PLACEHOLDER;
	}

	void open() throws Exception {
		activity = host.start("gems", "2.10", "100 gems for 2.10");
	}

	void buy() throws Exception {
		open();
		PayHost.press("购买");
		// host.data gets one entry per outcome broadcast, so a non-empty list means PayActivity
		// has reported.
		PayHost.idleUntil(() -> !host.data.isEmpty());
	}

	PayService.Order order() {
		// Orders are keyed by the id that CallWebServices stored last, which is the order made
		// during open().
		return host.service.orders.get(CallWebServices.strOrderId);
	}

	@Test
	public void openLogsInAndGetsOrderOfThePriceInCents() throws Exception {
		open();
		String id = Installation.Get_id(RuntimeEnvironment.getApplication());
		assertEquals(id, Installation.Get_id(RuntimeEnvironment.getApplication()));
		assertEquals(id, order().user);
		// The price "2.10" reaches the service in cents, as 210.
		assertEquals(210, order().money);
		assertEquals("100 gems for 2.10", PayHost.message());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openWithoutPayServiceToastsNetworkFailure() throws Exception {
		host.service.stop();
		open();
		// With the service stopped, the login step fails and the activity shows this toast instead
		// of the order dialog.
		assertEquals("初始化数据失败，请检测网络是否连接！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelSendsTwoAndFinishes() throws Exception {
		open();
		PayHost.press("取消");
		PayHost.idleUntil(() -> !host.data.isEmpty());
		assertEquals("2", host.data.get(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void buyWithStandInIsCancelled() throws Exception {
		SecurePayApp.install();
		buy();
		// In the signed order info the fee appears as 2.1, not as the 2.10 that was passed in.
		assertTrue(host.service.signed.get(0).contains("subject=\"gems\"&body=\"gems\"&total_fee=\"2.1\""));
		assertEquals("已取消支付", PayHost.message());
		assertEquals("2", host.data.get(0));
		assertFalse(activity.isFinishing());
		PayHost.press("确定");
		PayHost.idleUntil(() -> activity.isFinishing());
	}

	// a pay service answering 9000 with the order info signed by a key of the test's
	void installPaying(final String tamper) throws Exception {
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		ResultChecker.RSA_PUBLIC = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		SecurePayApp.install(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					String info = msg.getData().getString("info");
					info = info.substring(0, info.indexOf("&sign="));
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initSign(keys.getPrivate());
					// tamper is added only to the signed bytes, so any non-empty tamper gives a
					// signature that does not match the returned content.
					signature.update((info + tamper).getBytes("UTF-8"));
					// ResultChecker verifies exactly the text between result={ and &sign_type=,
					// which here is info.
					SecurePayApp.reply(msg, "resultStatus={9000};memo={};result={" + info + "&sign_type=\"RSA\"&sign=\""
							+ Base64.encodeToString(signature.sign(), Base64.NO_WRAP) + "\"}");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}));
	}

	@Test
	public void paidResultNotifiesPayService() throws Exception {
		installPaying("");
		buy();
		assertEquals("支付成功", PayHost.message());
		// Success arrives as the Integer 1, unlike the cancel string "2", so it is compared as a
		// number.
		assertEquals(1, host.data.get(0));
		PayHost.idleUntil(() -> order().paid);
	}

	@Test
	public void tamperedResultIsRefused() throws Exception {
		installPaying(" ");
		buy();
		assertEquals("您的订单信息已被非法篡改。", PayHost.message());
		assertEquals("2", host.data.get(0));
		assertFalse(order().paid);
	}

	@Test
	public void missingSecurePayAppPromptsAndPaysOnceAdded() throws Exception {
		open();
		PayHost.press("购买");
		// Waits until the order is signed and the progress dialog is gone; by then the install
		// prompt is showing.
		PayHost.idleUntil(() -> !host.service.signed.isEmpty() && PayHost.progress() == null);
		assertEquals("支付需要安全支付服务，是否现在安装？", PayHost.message());
		// install broadcasts ACTION_PACKAGE_ADDED, and the payment then goes ahead with no further
		// press.
		SecurePayApp.install();
		PayHost.idleUntil(() -> !host.data.isEmpty());
		assertEquals("已取消支付", PayHost.message());
	}

	@Test
	public void cancellingPaymentProgressFinishes() throws Exception {
		// This Handler has no handleMessage, so it never replies and the 正在支付 progress stays up to
		// be cancelled.
		SecurePayApp.install(new Messenger(new Handler(Looper.getMainLooper())));
		open();
		PayHost.press("购买");
		PayHost.idleUntil(() -> "正在支付".equals(PayHost.progress()));
		ShadowDialog.getLatestDialog().cancel();
		PayHost.idleUntil(() -> activity.isFinishing());
	}

	@Test
	public void refusedCallAndPlaceholderKey() {
		// The service answers 400 to Get_Sign with empty content.
		assertNotEquals(100, CallWebServices.Get_Sign(""));
		// A sign is present, but it cannot verify under the placeholder key, so checkSign returns
		// 1.
		assertEquals(1, new ResultChecker("result={a=\"1\"&sign_type=\"RSA\"&sign=\"AAAA\"}").checkSign());
	}
}
