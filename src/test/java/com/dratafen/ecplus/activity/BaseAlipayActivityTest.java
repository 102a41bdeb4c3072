/*
 * Drives the Alipay payment flow of BaseAlipayActivity through a minimal subclass inside a
 * Robolectric activity. PayActivity records the Result passed to payFailure or paySuccess, and the
 * test waits for those fields. A generated RSA key pair supplies a Base64 private key to payAlipay
 * and a public key for checking SignUtils.sign. The PayTask success switch is shared static state,
 * so the test resets it in a finally block. The account check and SDK version calls are checked
 * through the toasts they show.
 */
package com.dratafen.ecplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.alipay.Result;
import com.dratafen.ecplus.alipay.SignUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseAlipayActivityTest {

	/**
	 * Subclass whose lifecycle hooks do nothing and whose pay results land in fields the test
	 * polls from another thread.
	 */
	public static class PayActivity extends BaseAlipayActivity {
		Result failed, paid;

		{
			// Runs in an instance initializer so the flag is already false before onCreate, which
			// keeps setup from starting a data load with the null getData.
			haveAsyncDataLoad = false;
		}

		@Override
		protected void payFailure(Result payResult) {
			failed = payResult;
		}

		@Override
		protected void paySuccess(Result payResult) {
			paid = payResult;
		}

		@Override
		protected Activity getHostActivity() {
			return this;
		}

		@Override
		protected void getIntentGlobalExtra() {
		}

		@Override
		protected void initView() {
		}

		@Override
		protected void initListener() {
		}

		@Override
		protected HashMap<String, Object> getData() {
			return null;
		}

		@Override
		protected void fillUI(HashMap<String, Object> datas) {
		}

		/**
		 * Fixed order values with a total of 12.5, so the order string can be checked as total_fee
		 * "12.50" with two decimals.
		 */
		void pay(String key) {
			payAlipay("2088", "seller@shop.example", "https://pay.shop.example/notify", null, "A20001", "手机", "新款手机X", 12.5, key, null);
		}
	}

	@Test
	public void payAndAccount() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// PKCS#8 bytes of the private key, Base64 encoded, in the form payAlipay and
		// SignUtils.sign take as their key argument.
		String key = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
		PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();

		activity.pay(key);
		TestSupport.await(() -> activity.failed != null);
		assertEquals("6001", activity.failed.resultStatus);
		// The failed result carries the order string that was sent, starting with out_trade_no and
		// then the formatted total_fee.
		assertTrue(activity.failed.result.startsWith("out_trade_no=\"A20001\"&total_fee=\"12.50\""));
		assertNull(activity.paid);
		// The switch is static, so the finally block turns it off again even when the wait fails,
		// keeping later payments on the failure path.
		PayTask.setPaidForTest(true);
		try {
			activity.pay(key);
			TestSupport.await(() -> activity.paid != null);
		} finally {
			PayTask.setPaidForTest(false);
		}
		assertEquals("9000", activity.paid.resultStatus);

		String content = "partner=\"2088\"&out_trade_no=\"A20001\"";
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(content.getBytes("UTF-8"));
		// Checks SignUtils.sign as SHA1withRSA over the UTF-8 bytes, with a Base64 signature the
		// matching public key accepts.
		assertTrue(verifier.verify(Base64.getDecoder().decode(SignUtils.sign(content, key))));

		// A key that cannot be used shows remote_call_failed, and the toast is checked at once
		// with no wait.
		activity.pay("AAAA");
		assertEquals(activity.getString(R.string.remote_call_failed), ShadowToast.getTextOfLatestToast());

		activity.checkAlipayAcount();
		String missing = activity.getString(R.string.miss_alipay_auth_account);
		TestSupport.await(() -> missing.equals(ShadowToast.getTextOfLatestToast()));
		// No Alipay account is authenticated under the test, so the check shows
		// miss_alipay_auth_account and leaves the flag false.
		assertFalse(activity.isExistedAuthenticateAlipayAccount);

		activity.getSDKVersion();
		assertEquals(new PayTask(activity).getVersion(), ShadowToast.getTextOfLatestToast());
	}
}
