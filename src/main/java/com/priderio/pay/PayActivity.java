/*
 * Runs a payment flow inside an Activity: it reads the amount, name and description from the
 * launching Intent, then runs web-service setup on a background thread while showing a confirm
 * dialog. Choosing buy builds the order string, has it signed off the UI thread, and hands the
 * signed string to MobileSecurePayer. Every background step and the final payer result come back
 * through mHandler, keyed by message codes 1500, 1400 and 14. Each outcome is reported by a
 * broadcast with the "data" extra on one fixed action, and PayReceiver retries the payment when a
 * specific package gets installed.
 */
package com.priderio.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * OrderInfo is written on the buy thread and later read by Show_Pay and PayReceiver, so the string
 * that was signed is the same one that gets paid.
 */
public class PayActivity extends Activity {
	private Context mContext;
	/**
	 * mProgress is the "paying" spinner and mInitProgress the "please wait" spinner; each has its
	 * own close method, which nulls the field after dismissing.
	 */
	private ProgressDialog mProgress = null;
	private float Price;
	private String MoneyCount = "";
	private String DESCRIPTION = "";
	private String Name = "";
	String OrderInfo = "";
	private ProgressDialog mInitProgress = null;
	/**
	 * Turns a dialog cancel into a back-key press on the given Activity, passing a null KeyEvent.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Intent in = getIntent(); 
		DESCRIPTION = in.getStringExtra("DESCRIPTION");
		MoneyCount = in.getStringExtra("MoneyCount");
		// A missing or non-numeric MoneyCount makes parseFloat throw here, so onCreate stops
		// before any dialog or receiver is set up.
		Price = Float.parseFloat(MoneyCount);
		Name = in.getStringExtra("NAME");
		final String InstallationID = Installation.Get_id(this);
		// mInitProgress is still null on first creation, so ShowInitProgress really shows a dialog
		// here.
		mInitProgress = ShowInitProgress();
		new Thread(new Runnable() {
			public void run() {
				// The three calls run one after another, and the amount goes in as whole
				// hundredths, for example 9.99 becomes Math.round(999.0) = 999.
				int StatLogin = CallWebServices.TVuserlog(InstallationID);
				int StatOrderId = CallWebServices.Get_OrderId(Math.round(Price * 100));
				int StatUrl = CallWebServices.Get_CallbackUrl(Math.round(Price * 100));
				// Setup counts as done only when all three calls return 100; otherwise message
				// 1500 carries arg1 0, which makes the handler show the network toast.
				if (StatLogin == 100 && StatOrderId == 100 && StatUrl ==100 ){
					mHandler.obtainMessage(1500, 1, 1).sendToTarget();
				}
				else{
					mHandler.obtainMessage(1500, 0, 0).sendToTarget();
				}
			}
		}).start();
		
		IntentFilter filter = new IntentFilter();  
		Log.i("tag", "on create");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);  
		filter.addDataScheme("package");  
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired.
		registerReceiver(PayReceiver, filter);  
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage(DESCRIPTION);
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel reports outcome "2" as a String extra and then closes the Activity.
				Intent in = new Intent();    
				in.putExtra("data", "2");    
				in.setAction("net.example.ane.callback.myreceiver.mole");    
				mContext.sendBroadcast(in);
				finish();
			}
			
		});
		dialog.setButton2("购买", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// ShowInitProgress returns null while a dialog is still tracked, so the old one is
				// closed first to get a fresh spinner.
				CloseInitProgress();
				mInitProgress = ShowInitProgress();
				new Thread(new Runnable() {
					public void run() {
						// getOrderInfo is called once and the result is stored, because each call
						// draws a new random trade number and the signature must match the sent
						// string.
						OrderInfo = getOrderInfo();
						int Stat = CallWebServices.Get_Sign(OrderInfo);
						mHandler.obtainMessage(1400, Stat, Stat).sendToTarget();
					}
				}).start();
				
			}
		});
		dialog.show();
	}

	/**
	 * Both values are non-empty literals, so as written this returns true.
	 */
	private boolean checkInfo() {
		String partner = "YOUR_PARTNER_ID";
		String seller = "YOUR_PARTNER_ID";
		if ((partner == null || partner.length() <= 0)
				|| (seller == null || seller.length() <= 0))
			return false;
		return true;
	}

	/**
	 * build the order info string for an order.
	 * 
	 */
	String getOrderInfo() {
		// Builds key="value" pairs joined by '&'; notify_url is already percent-encoded, and
		// total_fee is the float's toString, for example 9.99 gives "9.99".
		String strOrderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + Name + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + Name + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + Price + "\"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + "http%3A%2F%2Fnotify.example%2Falipayrpd.php" + "\"";
		return strOrderInfo;
	}

	/**
	 * get the out_trade_no for an order.
	 * 
	 */
	String getOutTradeNo() {
		// Takes a ten-character month-day-time stamp, appends a random int and keeps the first 15
		// characters, for example "0102030405" + "123456789" gives "010203040512345".
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String strKey = format.format(date);
		Random r = new Random();

		strKey = strKey + r.nextInt();

		strKey = strKey.substring(0, 15);
		return strKey;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		return "sign_type=\"RSA\"";
	}

	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the thread that created the Activity, so background threads post results here
	 * instead of touching dialogs themselves.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1500:
					if (msg.arg1 == 0){
						Toast.makeText(PayActivity.this, "初始化数据失败，请检测网络是否连接！", Toast.LENGTH_LONG)
						.show();
					}
					CloseInitProgress();
					break;
				case 1400:
					CloseInitProgress();
					// arg1 holds the Get_Sign status; anything other than 100 shows an error and
					// reports outcome "2" without starting payment.
					if (msg.arg1 != 100) {
						BaseHelper.showDialog2(PayActivity.this, "提示", "获取签名失败，请检测网络是否连接！");
						Intent in = new Intent();
						in.putExtra("data", "2");
						in.setAction("net.example.ane.callback.myreceiver.mole");
						mContext.sendBroadcast(in);
						break;
					}
					Show_Pay();
					break;
				case 14: {
					closeProgress();

					// msg.obj is the result string that MobileSecurePayer posts under code 14, as
					// passed to pay in Show_Pay.
					String strRet = (String) msg.obj;
					try {
						// the status code sits between "resultStatus=" and ";memo="
						String tradeStatus = "resultStatus=";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						// Keeps everything between the two markers, braces included, for example
						// "resultStatus={9000};memo=..." gives "{9000}", which is why the checks
						// below use contains rather than equals.
						tradeStatus = strRet.substring(imemoStart, imemoEnd);
						
						File mFile = new File("/sdcard/pay1.txt");  
						try (FileOutputStream mFileOutStream = new FileOutputStream(mFile)) {
						    mFileOutStream.write(tradeStatus.getBytes());  
						} catch (Exception e) {  
						    e.printStackTrace();  
						}

						ResultChecker resultChecker = new ResultChecker(strRet);
						int retVal = resultChecker.checkSign();
						// A checkSign result of 1 is treated as a tampered order and reported as
						// outcome "2".
						if (retVal == 1) {
							BaseHelper.showDialog2(PayActivity.this, "提示",
									"您的订单信息已被非法篡改。");
							Intent in = new Intent();    
							in.putExtra("data", "2");    
							in.setAction("net.example.ane.callback.myreceiver.mole");    
							mContext.sendBroadcast(in);
						}
						else{
							if (tradeStatus.contains("9000")) {
								// The service notification runs on its own thread so network work
								// stays off the handler's thread.
								new Thread(new Runnable() {
									public void run() {
										CallWebServices.NotifyServices();
									}
								}).start();
								BaseHelper.showDialog2(PayActivity.this, "提示", "支付成功");
								Intent in = new Intent();    
								// Success sends the int 1, while every failure path in this file
								// sends the String "2", so receivers reading this extra must
								// handle both types.
								in.putExtra("data", 1);    
								in.setAction("net.example.ane.callback.myreceiver.mole");    
								mContext.sendBroadcast(in);
								// The break skips the shared failure broadcast below.
								break;
							}else if (tradeStatus.contains("4000")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"系统异常");
							}else if (tradeStatus.contains("4003")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"该用户绑定的支付宝账户被冻结或不允许试用");
							}else if (tradeStatus.contains("4001")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"数据格式不正确");
							}else if (tradeStatus.contains("4004")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"改用户已解除绑定");
							}else if (tradeStatus.contains("4005")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"绑定失败或没有绑定");
							}else if (tradeStatus.contains("4006")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"订单支付失败");
							}else if (tradeStatus.contains("4010")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"重新绑定账户");
							}else if (tradeStatus.contains("6000")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"支付服务正在进行升级操作");
							}else if (tradeStatus.contains("6001")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"已取消支付");
							}else if (tradeStatus.contains("6002")){
								BaseHelper.showDialog2(PayActivity.this, "提示",
										"网络连接异常");
							}
							// Every status that is not 9000 reaches this broadcast, including
							// codes with no matching branch, which show no dialog.
							Intent in = new Intent();    
							in.putExtra("data", "2");    
							in.setAction("net.example.ane.callback.myreceiver.mole");    
							mContext.sendBroadcast(in);
						}
					}  catch (Exception e) {
						e.printStackTrace();
						// A result missing either marker makes substring throw, so the raw result
						// string is shown instead.
						BaseHelper.showDialog2(PayActivity.this, "提示", strRet);
						Intent in = new Intent();    
						in.putExtra("data", "2");    
						in.setAction("net.example.ane.callback.myreceiver.mole");    
						mContext.sendBroadcast(in);
					}
				}
				}
				super.handleMessage(msg);
			}catch (Exception e) {
				e.printStackTrace();
				Intent in = new Intent();    
				in.putExtra("data", "2");    
				in.setAction("net.example.ane.callback.myreceiver.mole");    
				mContext.sendBroadcast(in);
				// Any exception in the switch is reported as outcome "2" plus a generic error
				// dialog.
				BaseHelper.showDialog2(PayActivity.this, "提示", "运行出错");
			}
		}
	};
	
	
	/**
	 * Only package-added events for one exact package name start payment; the steps then match
	 * Show_Pay, using the OrderInfo and signature already in place.
	 */
	BroadcastReceiver PayReceiver = new BroadcastReceiver() {  
		@Override  
	    public void onReceive(Context context, Intent intent) {  
		    Log.i("tag", "action:" + intent.getAction()); 
		    if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){  
		    	String packageName = intent.getDataString();
		    	Log.i("Test", "---------------" + packageName);
		    	// getDataString returns a "package:" URI, so the comparison includes that prefix.
		    	if (packageName.equals("package:com.alipay.android.app")){
		    		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(mContext, PayActivity.this);
		    		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		    		Log.i("tag", "isMobile_spExist:" + isMobile_spExist); 
		    		if (!isMobile_spExist){
		    			return;
		    		}

		    		if (!checkInfo()) {
		    			BaseHelper
		    					.showDialog(
		    							PayActivity.this,
		    							"提示",
		    							"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。");
		    			return;
		    		}
		    		try {
		    			String strsign = CallWebServices.strSign;  
		    			strsign = URLEncoder.encode(strsign);
		    			String info = OrderInfo + "&sign=" + "\""
		    					+ strsign + "\"" + "&"
		    					+ getSignType();
		    			Log.i("tag", "pay...");
		    			// start the pay.
		    			MobileSecurePayer msp = new MobileSecurePayer();
		    			boolean bRet = msp.pay(info, mHandler, 14, PayActivity.this);

		    			if (bRet) {
		    				closeProgress();
		    				mProgress = BaseHelper.showProgress(PayActivity.this,
		    						mContext, null, "正在支付", false, true);
		    			}
		    		} catch (Exception ex) {
		    			ex.printStackTrace();
		    			Toast.makeText(mContext, "Failure calling remote service",
		    					Toast.LENGTH_SHORT).show();
		    		}
		    	}
		    }
		    if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){  
		    	String packageName = intent.getDataString();
		    	Log.i("Test", "---------------PACKAGE_REMOVED" + packageName);
		    }
	    }  
    };  
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(PayReceiver);  
    }
    
    /**
     * Returns null without showing anything when mInitProgress is still set, so callers should
     * call CloseInitProgress first.
     */
    ProgressDialog ShowInitProgress() {
		ProgressDialog dialog = null;
		if (mInitProgress == null) {
			dialog = new ProgressDialog(this);
			dialog.setTitle("提示");
			dialog.setMessage("请稍等...");
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}
		return dialog;
	}

	void CloseInitProgress() {
		try {
			if (mInitProgress != null) {
				mInitProgress.dismiss();
				mInitProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from handler code 1400 once signing returned 100; it stops quietly if detectMobile_sp
	 * reports the pay component missing.
	 */
	public void Show_Pay(){
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(mContext, this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist){
			return;
		}
		
		if (!checkInfo()) {
			BaseHelper
					.showDialog(
							PayActivity.this,
							"提示",
							"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。");
			return;
		}
		try {
			// strSign is a shared static on CallWebServices; it is read here after Get_Sign
			// reported success, then URL-encoded before being quoted into the string.
			String strsign = CallWebServices.strSign;  
			strsign = URLEncoder.encode(strsign);
			String info = OrderInfo + "&sign=" + "\""
					+ strsign + "\"" + "&"
					+ getSignType();
			Log.i("tag", "pay...");
			// start the pay.
			MobileSecurePayer msp = new MobileSecurePayer();
			// The result comes back asynchronously as message 14 on mHandler; true only means the
			// request was started, so the paying spinner replaces any earlier one.
			boolean bRet = msp.pay(info, mHandler, 14, PayActivity.this);

			if (bRet) {
				closeProgress();
				mProgress = BaseHelper.showProgress(PayActivity.this,
						mContext, null, "正在支付", false, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(mContext, "Failure calling remote service",
					Toast.LENGTH_SHORT).show();
		}
	}
}
