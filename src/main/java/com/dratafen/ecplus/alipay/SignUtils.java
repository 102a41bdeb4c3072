/*
 * Signs text with an RSA private key supplied as Base64 PKCS#8 text, returning a Base64 signature.
 */
package com.dratafen.ecplus.alipay;

import android.util.Base64;

import com.dratafen.ecplus.tool.NLog;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单签名工具。
 * 
 */
public class SignUtils {

	/**
	 * RSA(SHA1WithRSA) 签名。
	 * 
	 * @param content
	 *            待签名内容(UTF-8)
	 * @param privateKey
	 *            PKCS#8 私钥的 Base64 文本
	 * @return Base64 签名, 失败时返回 null
	 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the encoded signature free of line breaks.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception ex) {
			// Any failure, such as a malformed key or an unavailable algorithm, is logged and
			// becomes a null return, so callers must check for null.
			NLog.e(ex);
			return null;
		}
	}
}
