/*
 * Drives Alipay payments for an activity subclass. payAlipay builds a quoted key=value order
 * string, signs it with an RSA private key, and hands the signed string to the Alipay SDK's
 * PayTask on a new thread. checkAlipayAcount likewise asks PayTask, on a worker thread, whether
 * the device has an authenticated account. Both threads report back by posting a Message to
 * mAlipayHandler, which dispatches on msg.what either to paySuccess/payFailure or to the account
 * flag. Subclasses supply the host Activity and the success and failure callbacks.
 */
package com.dratafen.ecplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dratafen.ecplus.alipay.Result;
import com.dratafen.ecplus.alipay.SignUtils;
import com.dratafen.ecplus.tool.ExceptionUtils;
import com.dratafen.ecplus.tool.FileStorageType;
import com.dratafen.ecplus.tool.FileUtil;
import com.dratafen.ecplus.tool.NLog;
import com.dratafen.ecplus.tool.StringUtil;
import com.dratafen.ecplus.tool.UriUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public abstract class BaseAlipayActivity extends BaseActivity {
	/**
	 * Message.what codes that mAlipayHandler uses to tell a payment result, carried as a String,
	 * from an account check result, carried as a Boolean.
	 */
	protected static final int SDK_PAY_FLAG = 1;
	protected static final int SDK_CHECK_FLAG = 2;

	/**
	 * Written only by mAlipayHandler once checkAlipayAcount's worker thread has reported, so it
	 * reads false until that message is handled.
	 */
	protected boolean isExistedAuthenticateAlipayAccount = false;

	/**
	 * check whether the device has authentication alipay account. 查询终端设备是否存在支付宝认证账户
	 * 
	 */
	public void checkAlipayAcount() {

		// checkAccountIfExist runs off the calling thread. Its boolean is boxed into msg.obj and
		// read back in handleMessage through toString.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(getHostActivity());
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mAlipayHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		// Unlike the account check and the payment, this runs PayTask on the calling thread.
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	protected abstract void payFailure(Result payResult);

	protected abstract void paySuccess(Result payResult);

	/**
	 * get the order info push to Alipay. 创建订单信息
	 * 
	 * @param partner
	 *            商户ID
	 * @param seller
	 *            商户收款账号
	 * @param notifyUrl
	 *            交易结果通知URL
	 * @param resultUrl
	 *            交易成功后返回URL
	 * @param oddNumber
	 *            订单单号
	 * @param subject
	 *            订单名称
	 * @param body
	 *            订单描述
	 * @param payables
	 *            应付金额(和运费)
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getOrderInfo(String partner, String seller, String notifyUrl, String resultUrl, String oddNumber,
			String subject, String body, double payables) throws UnsupportedEncodingException {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + partner + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + seller + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + oddNumber + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + StringUtil.doubleFormat(payables) + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + URLEncoder.encode(notifyUrl, "UTF-8") + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，为空时使用通知URL的站点根路径
		orderInfo += "&return_url=" + "\"" + (StringUtil.isNullOrEmpty(resultUrl) ? UriUtils.getSiteRootUri(context, notifyUrl) : resultUrl) + "\"";
		// Appends a timestamp and the notify URL to a file. Any failure here is logged and
		// reported but swallowed, so the order string is still returned.
		try {
			long current = System.currentTimeMillis();
			SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			String text = sim.format(new Date(current));
			FileUtil.saveContent(context, text + "\r\n" + notifyUrl + "\r\n", "/ecplus/pay/pay.txt", FileStorageType.InternalSd, true);
		} catch (Exception ex) {
			NLog.e(ex);
			ExceptionUtils.reportError(context, ex);
		}

		// For example, partner P, seller S and order 1001 give
		// partner="P"&seller_id="S"&out_trade_no="1001"&…, with every value in double quotes and
		// only notify_url URL-encoded. payAlipay signs exactly this string.
		return orderInfo;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	private String getSignType() {
		// payAlipay appends this after the signature, so it lies outside the signed text.
		return "sign_type=\"RSA\"";
	}

	// 支付返回结果处理
	private Handler mAlipayHandler = new Handler() {
		// Built with the no-argument constructor, so it delivers on the looper of the thread that
		// constructs the activity. That is where paySuccess, payFailure and showMessage run.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				try {
					Result payResult = new Result((String) msg.obj);

					// Only the status "9000" counts as success. Any other status, including null,
					// goes to payFailure.
					if (TextUtils.equals(payResult.resultStatus, "9000")) {
						paySuccess(payResult);
					} else {
						payFailure(payResult);
					}
				} catch (Exception ex) {
					// Reached when the result string cannot be turned into a Result or a subclass
					// callback throws.
					ExceptionUtils.reportError(context, ex);
					NLog.e(ex);
					showMessage("支付宝支付发生未知异常, 请联系服务提供商", 3);
				}
				break;
			case SDK_CHECK_FLAG: {
				// msg.obj holds the Boolean posted by checkAlipayAcount.
				isExistedAuthenticateAlipayAccount = Boolean.valueOf(msg.obj.toString());
				if (isExistedAuthenticateAlipayAccount == false) {
					showMessage(R.string.miss_alipay_auth_account, 15);
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * The order of steps matters: the signature covers only the text from getOrderInfo, and the
	 * sign field and sign_type are added after signing. Any exception before the thread starts,
	 * such as one from encoding or signing, shows remote_call_failed and no payment is attempted.
	 */
	protected void payAlipay(String partner, String seller, String notifyUrl, String resultUrl, String oddNumber,
			String subject, String body, double payables, String privateKey, String publicKey) {

		try {
			// 订单
			final String orderInfo = getOrderInfo(partner, seller, notifyUrl, resultUrl, oddNumber, subject, body, payables);

			// 对订单做RSA 签名
			String sign = SignUtils.sign(orderInfo, privateKey);
			// Only the signature is URL-encoded here. An encoding failure returns before the
			// payment thread is created.
			try {
				// 仅需对sign 做URL编码
				sign = URLEncoder.encode(sign, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				showMessage(R.string.remote_call_failed, 3);
				NLog.e(e);
				ExceptionUtils.reportError(context, e);
				return;
			}

			// 完整的符合支付宝参数规范的订单信息
			final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

			// PayTask.pay runs on its own thread, and its raw result string goes as msg.obj to
			// handleMessage for status dispatch.
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(getHostActivity());
					// 调用支付接口
					String result = alipay.pay(payInfo);

					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mAlipayHandler.sendMessage(msg);
				}
			};

			// 异步调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception ex) {
			ExceptionUtils.reportError(context, ex);
			NLog.e(ex);
			showMessage(R.string.remote_call_failed, 3);
		}

	}

	/**
	 * Supplies the Activity passed to each PayTask that the worker threads construct.
	 */
	protected abstract Activity getHostActivity();
}
