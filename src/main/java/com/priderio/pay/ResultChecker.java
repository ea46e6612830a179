/*
 * Verifies a payment result string against the provider's public key. The signed content is the
 * text between "result={" and "&sign_type=", and the signature is the base64 SHA1withRSA value
 * quoted after &sign=". Any parsing, key-decoding or verification failure counts as an unverified
 * sign.
 */
package com.priderio.pay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class ResultChecker {
	// the payment provider's RSA public key (X.509, base64)
	public static String RSA_PUBLIC = "YOUR_RSA_PUBLIC_KEY";

	String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	// 0: no sign to check, 1: the sign does not verify, 2: it does
	public int checkSign() {
		int iSign = mContent.lastIndexOf("&sign=\"");
		if (iSign < 0)
			return 0;
		try {
			int iStart = mContent.indexOf("result={") + "result={".length();
			String content = mContent.substring(iStart, mContent.lastIndexOf("&sign_type="));
			// iSign + 7 skips the seven characters of &sign=", and the signature runs up to the
			// next quote.
			String sign = mContent.substring(iSign + 7, mContent.indexOf("\"", iSign + 7));
			PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(RSA_PUBLIC, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(pubKey);
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT)) ? 2 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
