/*
 * Base fragment that restores login state, carries query-string parameters through intents, and
 * runs a one-shot or repeatable asynchronous data load behind a loading dialog. onCreate stores
 * the host as context and reads the query-string bundle from the host intent, and onStart wires
 * listeners once. When refreshData is called, it restores the login token and time from the
 * intent, the application or shared preferences, in that order. It then updates the stored time
 * and, if login is required, checks the 24-hour expiry. Finally it starts AsyncLoadDataTask, which
 * calls the subclass's getData and then fillUI, setting the isData* flags around them.
 */
package com.dratafen.ecplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.dratafen.ecplus.LoginStateApplication;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.tool.AsyncImageLoader;
import com.dratafen.ecplus.tool.DateUtil;
import com.dratafen.ecplus.tool.DialogUtil;
import com.dratafen.ecplus.tool.NLog;
import com.dratafen.ecplus.tool.NetworkUtil;
import com.dratafen.ecplus.tool.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseFragment extends Fragment {
	/**
	 * Intent extra key under which setQueryString nests the query strings as a Bundle and
	 * getQueryString reads them back.
	 */
	private final String QUERYSTRINGBUNDLENAME = "BaseActivity_QueryString_Bundle_Identity";
	/**
	 * Extra keys written by setLoginToken and setLoginTime and read by initLoginToken. For the
	 * time, -1 marks it as absent.
	 */
	private final String LOGINTOKENBUNDLENAME = "BaseActivity_LoginToken_Bundle_Identity";
	private final String LOGINTIMEBUNDLENAME = "BaseActivity_LoginTime_Bundle_Identity";

	/**
	 * 页面是否必须网络连接状态
	 */
	private boolean mustNetworkConnected = false;
	/**
	 *页面是否必须要求登陆状态
	 */
	private boolean mustLoginActivity = false;
	/**
	 *页面是否必须加载完数据 
	 */
	private boolean mustLoadDataCorrect = false;
	/**
	 * onResume时是否需要刷新页面数据或状态
	 */
	private boolean mustRefreshDataOnResume = false;

	/**
	 * Set by showLoaderDialog and dismissed and nulled by hideLoaderDialog, which
	 * AsyncLoadDataTask and onPause call.
	 */
	private Dialog initialLoadDialog;

	/**
	 * Filled by initLoginToken and cleared by checkLoginTokenExpire once the token is past its
	 * 24-hour window.
	 */
	protected String mLoginToken;
	private Date mLoginTime;

	/**
	 * Assigned getActivity() in onCreate. getHostMainActivity falls back to it once the fragment
	 * is detached.
	 */
	protected Context context;
	/**
	 * Stays null until the host intent carries a query-string bundle. It is copied into outgoing
	 * intents by setQueryString (nested) and fillQueryStrings (flat).
	 */
	protected HashMap<String, String> queryStrings;

	/**
	 * 页面组件事件监听是否已初始化状态
	 */
	private boolean initedListener = false;

	/**
	 * 页面是否包含获取数据或刷新数据的异步事件
	 */
	protected boolean haveAsyncDataLoad = true;
	/**
	 * A second dialog slot, independent of initialLoadDialog, driven by showAsyncDiglog and
	 * hideAsyncDiglog.
	 */
	private Dialog asyncLoadDialog = null;

	/**
	 * 异步事件数据加载是否完成状态
	 */
	protected boolean isDataLoaded = false;

	/**
	 * 异步事件数据是否加载中状态
	 */
	protected boolean isDataLoading = false;
	/**
	 * 异步事件数据是否正确加载或已加载
	 */
	protected boolean isDataLoadCorrect = true;

	/**
	 * 页面UI是否正确加载
	 */
	protected boolean isFillUICorrect = true;

	private AsyncImageLoader loader = null;

	/**
	 * Lazily builds one loader per fragment, rechecking under a lock on the class object. Call it
	 * after onCreate, because the loader is built from context.
	 */
	protected AsyncImageLoader getImageLoader() {
		if (loader == null) {
			synchronized (BaseFragment.class) {
				if (loader == null) {
					loader = new AsyncImageLoader(context);
				}
			}
		}
		return loader;
	}

	public boolean getIsDataLoading() {
		return isDataLoading;
	}

	public void setDataLoadCorrect(boolean isDataLoadCorrect) {
		this.isDataLoadCorrect = isDataLoadCorrect;
	}

	public void setMustRefreshDataOnResume(boolean mustRefreshDataOnResume) {
		this.mustRefreshDataOnResume = mustRefreshDataOnResume;
	}

	public void setMustNetworkConnected(boolean mustNetworkConnected) {
		this.mustNetworkConnected = mustNetworkConnected;
	}

	public void setMustLoginActivity(boolean mustLoginActivity) {
		this.mustLoginActivity = mustLoginActivity;
	}

	public void setMustLoadDataCorrect(boolean mustLoadDataCorrect) {
		this.mustLoadDataCorrect = mustLoadDataCorrect;
	}

	public void setLoginToken(Intent intent) {
		if (intent != null) {
			// Adds the extra only when a token exists, and ignores a null intent.
			if (StringUtil.isNotNull(mLoginToken)) {
				intent.putExtra(LOGINTOKENBUNDLENAME, mLoginToken);
			}
		}
	}

	public void setLoginTime(Intent intent) {
		if (intent != null) {
			if (mLoginTime != null) {
				// Stores the time as epoch millis. initLoginToken treats a missing value, read as
				// -1, as no login time.
				intent.putExtra(LOGINTIMEBUNDLENAME, mLoginTime.getTime());
			}
		}
	}

	/**
	 * 判断登录标记是否过期
	 * @return 过期(true), 未过期(false)
	 */
	private boolean checkLoginTokenExpire() {
		// Starts out as expired. A missing token or time, or a time more than 24 hours old, leaves
		// it true. For example, a login at 10:00 expires at 10:00 the next day, and from then on
		// the token and time are cleared and login() runs if mustLoginActivity is set.
		boolean isExpire = true;
		if (mLoginTime != null && !StringUtil.isNullOrEmpty(mLoginToken)) {
			Date expireDate = DateUtil.addTimeToDate(mLoginTime, 24, 0, 0);// 登陆后24小时过期
			if (expireDate.before(Calendar.getInstance().getTime())) {
				mLoginTime = null;
				mLoginToken = null;
				if (mustLoginActivity) {
					login();
				}
			} else {
				isExpire = false;
			}
		} else {
			if (mustLoginActivity) {
				login();
			}
		}

		return isExpire;
	}

	/**
	 * 初始化登录标记
	 * @param intent
	 */
	private void initLoginToken(Intent intent) {

		// Fallback chain: intent extras, then the application's member token and last login time,
		// then shared preferences. If preferences lack a time, it defaults to now, so a stored
		// token without a time looks freshly logged in. Nothing changes when there is no host
		// activity.
		Activity hostActivity = getHostMainActivity();

		if (hostActivity != null) {
			if (intent != null) {
				mLoginToken = intent.getStringExtra(LOGINTOKENBUNDLENAME);
				long paramLoginTime = intent.getLongExtra(LOGINTIMEBUNDLENAME, -1);
				if (paramLoginTime != -1) {
					mLoginTime = new Date(paramLoginTime);
				} else {
					mLoginTime = null;
				}

				if (StringUtil.isNullOrEmpty(mLoginToken) || mLoginTime == null) {
					LoginStateApplication application = (LoginStateApplication) hostActivity.getApplicationContext();
					mLoginToken = application.getMemberToken();
					mLoginTime = application.getLastLoginTime();

					if (StringUtil.isNullOrEmpty(mLoginToken) || mLoginTime == null) {
						SharedPreferences prefer = context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
						mLoginToken = prefer.getString("prefer_login_token", null);
						mLoginTime = new Date(prefer.getLong("prefer_login_time", new Date().getTime()));
					}
				}
			} else {
				SharedPreferences prefer = context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
				mLoginToken = prefer.getString("prefer_login_token", null);
				mLoginTime = new Date(prefer.getLong("prefer_login_time", new Date().getTime()));
			}

		}
	}

	protected void setQueryString(Intent intent) {
		// Does nothing when queryStrings is null or empty. Otherwise the intent must be non-null.
		if (queryStrings != null && queryStrings.size() > 0) {
			Bundle queryBundle = new Bundle();
			for (String key : queryStrings.keySet()) {
				queryBundle.putString(key, queryStrings.get(key));
			}
			intent.putExtra(QUERYSTRINGBUNDLENAME, queryBundle);
		}
	}

	/**
	 * 获取页面URL参数
	 * @param intent
	 */
	private void getQueryString(Intent intent) {
		// Rebuilds queryStrings from the nested bundle, converting each value with toString.
		// Without the bundle, the existing map is left as it is.
		Bundle queryBundle = intent.getBundleExtra(QUERYSTRINGBUNDLENAME);
		if (queryBundle != null) {
			queryStrings = new HashMap<String, String>();
			Set<String> bundles = queryBundle.keySet();
			for (String key : bundles) {
				queryStrings.put(key, queryBundle.get(key).toString());
			}

		}
	}

	/**
	 * 初始化页面数据，返回页面完整数据Map
	 * @return
	 */
	protected abstract HashMap<String, Object> getData();

	/**
	 * 将数据填充到页面UI
	 * @param datas
	 */
	protected abstract void fillUI(HashMap<String, Object> datas);

	/**
	 * 初始化页面组件监听事件
	 */
	protected abstract void initListener();

	/**
	 * 获取页面数据异步类，非UI线程运行设置
	 */
	class AsyncLoadDataTask extends AsyncDataTransportHandlerExceptionTask<Void, Void, HashMap<String, Object>> {
		public AsyncLoadDataTask(Context context) {
			super(context);
			// Passes mustLoadDataCorrect to the base task as its fatal-error flag.
			setIsFatalError(mustLoadDataCorrect);
		}

		@Override
		protected HashMap<String, Object> doAsyncTaskInBackground(Void... params) {
			// Marks loading before calling getData in the task's background step.
			// onAsyncTaskFinally clears the flag.
			isDataLoading = true;
			return getData();
		}

		@Override
		protected void onAsyncTaskPreExecute() {
			showLoaderDialog();
		}

		@Override
		protected void onAsyncTaskPostExecute(HashMap<String, Object> datas) {
			// The condition reduces to isDataLoadCorrect || !mustLoadDataCorrect. For example,
			// with an error and mustLoadDataCorrect false, fillUI still receives datas and
			// isDataLoaded becomes true. Nothing is filled once the host is finishing or gone.
			isDataLoadCorrect = !getIsOccurError();

			if (isAlive()) {
				if (isDataLoadCorrect || (!isDataLoadCorrect && !mustLoadDataCorrect)) {
					fillUI(datas);
					isDataLoaded = true;
				} else {// 数据加载错误
					NLog.e("页面[" + this.toString() + "]数据加载错误");
					isDataLoaded = false;
				}
			}
		}

		@Override
		protected void onAsyncTaskFinally() {
			// Resets the flags, so isDataLoadCorrect is true again before the next load, whatever
			// this run produced.
			isDataLoading = false;
			isDataLoadCorrect = true;// reset
			hideLoaderDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context must be set before getQueryString, because getIntent and later helpers depend on
		// it.
		context = getActivity();
		getQueryString(getIntent());
	}

	@Override
	public void onStart() {
		super.onStart();
		// initListener runs once per fragment instance, even though onStart repeats.
		if (!initedListener) {
			initListener();
			initedListener = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses both dialogs so that none stays on screen while the fragment is paused.
		MobclickAgent.onPause(context);
		hideLoaderDialog();
		hideAsyncDiglog();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(context);
	}

	public boolean checkIsConnectedNetwork() {
		boolean result = false;
		NetworkUtil helper = NetworkUtil.getServiceHelper(context);
		// True when either Wi-Fi or mobile reports CONNECTED.
		if ((helper.getWifiNetworkState() == NetworkInfo.State.CONNECTED)
				|| (helper.getMobileNetworkState() == NetworkInfo.State.CONNECTED)) {
			result = true;
		}
		return result;
	}

	public boolean isDebugMode() {
		// Reads FLAG_DEBUGGABLE from the package's ApplicationInfo. If the package lookup fails,
		// it stays true.
		boolean result = true;

		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
			result = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return result;
	}

	private void fillQueryStrings(Intent intent) {
		// Puts each entry in as a top-level string extra, unlike setQueryString, which nests the
		// entries in one Bundle.
		if (queryStrings != null && queryStrings.size() > 0) {
			for (Map.Entry<String, String> entry : queryStrings.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
	}

	public Intent getIntent() {
		// Returns the host's own intent after adding the query strings to it as extras, so the
		// host intent is modified. It is null only when the fragment has neither a host nor
		// context.
		Activity activity = getHostMainActivity();
		Intent intent = null;
		if (activity == null) {
			intent = null;
		} else {
			intent = activity.getIntent();
			fillQueryStrings(intent);
		}
		return intent;
	}

	/**
	 * Each of these overloads builds a new intent and copies the query strings into it.
	 */
	public Intent getIntent(String action, Uri uri) {
		Intent intent = new Intent(action, uri);
		fillQueryStrings(intent);
		return intent;
	}

	public Intent getIntent(String action) {
		Intent intent = new Intent(action);
		fillQueryStrings(intent);
		return intent;
	}

	public Intent getIntent(Context from, Class<?> cls) {
		Intent intent = new Intent(from, cls);
		fillQueryStrings(intent);
		return intent;
	}

	public Intent getIntent(String action, Uri uri, Context from, Class<?> cls) {
		Intent intent = new Intent(action, uri, from, cls);
		fillQueryStrings(intent);
		return intent;
	}
	
	/**
	 * 根据用户登录token持久化登录时间
	 * @param loginToken 用户登录Token
	 * @param lastLoginTime 登录时间
	 */
	protected void updateLoginTime(String loginToken, Date lastLoginTime) {
		// Overwrites the stored login time only when preferences already hold a token and a time
		// and the token equals loginToken, ignoring case. commit writes synchronously.
		Activity hostActivity = getHostMainActivity();
		if (hostActivity != null) {
			SharedPreferences prefer = context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
			String storeToken = prefer.getString("prefer_login_token", null);
			long storeLoginMillis = prefer.getLong("prefer_login_time", -1);
			Date storeLoginTime = null;
			if (storeLoginMillis != -1) {
				storeLoginTime = new Date(storeLoginMillis);
			}
			if (StringUtil.isNotNull(storeToken) && storeLoginTime != null && storeToken.equalsIgnoreCase(loginToken)) {
				SharedPreferences.Editor tokenEditor = hostActivity.getSharedPreferences("ecam_shared_prefer",
						Context.MODE_PRIVATE).edit();
				tokenEditor.putLong("prefer_login_time", lastLoginTime.getTime());
				tokenEditor.commit();
			}
		}
	}

	public void refreshData() {
		// The order is: restore the token, persist its time, then check expiry. When login is
		// required and the token has expired, checkLoginTokenExpire has already launched login,
		// and no data is loaded.
		initLoginToken(getIntent());
		updateLoginTime(mLoginToken, mLoginTime);
		if (mustLoginActivity) {
			boolean isLoginExpiry = checkLoginTokenExpire();
			if (isLoginExpiry) {
				return;
			}
		}

		// 页面包含获取或刷新数据异步事件
		if (haveAsyncDataLoad) {
			// 重新加载数据条件为 数据仅加载一次或页面必须onResume加载数据
			if (!isDataLoaded || mustRefreshDataOnResume) {
				// 页面不要求网络连接或页面当前有网络连接
				if (!mustNetworkConnected || checkIsConnectedNetwork()) {
					// Loads when it has never loaded, or on every call when
					// mustRefreshDataOnResume is set, and only if the network is either not
					// required or connected.
					new AsyncLoadDataTask(context).execute();
				} else if (mustNetworkConnected && !checkIsConnectedNetwork()) {// 有网络连接验证，网络连接不可用
					// Required network is down: confirming the dialog toasts a message and
					// switches to the first tab.
					DialogUtil.showNetworkConnectErrorDialog(context, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessage("网络连接不可用,将返回首页", 3);
							backToHome();
						}

					}, null);
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	public void backToHome() {
		// Assumes the host is MainActivity, and switches to tab 0 only if it is not already the
		// last selected position.
		MainActivity activity = (MainActivity) getHostMainActivity();
		if (!activity.getTabAdapter().isLastSelectedPosition(0))
			activity.getTabHost().setCurrentTab(0);
	}

	@SuppressLint("InlinedApi")
	protected void forceExit() {
		// From Honeycomb on, a new cleared task is started with ForceExitActivity. Before that,
		// the process is killed directly, and any exception is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent forceExitIntent = new Intent(context, ForceExitActivity.class);
			forceExitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(forceExitIntent);
		} else {
			try {
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e) {
			}
		}
	}

	protected void performHomeKeyAction() {
		// Starts the home screen first, then kills this process.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}
	}

	protected void login() {
		Intent intent = new Intent(context, UserLoginActivity.class);
		// Request code 998 identifies the login result in onActivityResult.
		startActivityForResult(intent, 998);
	}

	public void showMessage(int id, int duration) {
		String msg = context.getResources().getString(id);
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		// Only Toast.LENGTH_SHORT stays short. Any other value gives a long toast, so the 3 or 15
		// passed by callers both mean LENGTH_LONG.
		toast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.show();
	}

	public FragmentActivity getHostMainActivity() {
		// When detached, falls back to context, cast to FragmentActivity.
		return getActivity() == null ? (FragmentActivity) context : getActivity();
	}

	public void showMessage(String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.show();
	}

	public void showMessage(String msg) {
		// These single-argument overloads always show a short toast.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(int msgId) {
		String msg = context.getString(msgId);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 检测页面是否正常存活
	 * @return 存活(true), 销毁(false)
	 */
	protected boolean isAlive() {
		// False when there is neither a host nor context, or when the host is finishing.
		Activity hostActivity = getHostMainActivity();
		// 检测页面是否已销毁
		if (hostActivity != null && !hostActivity.isFinishing()) {
			return true;
		} else {
			return false;
		}
	}

	public void showLoaderDialog() {
		// The dialog is always created but shown only while alive. An exception from show is
		// logged, not thrown.
		initialLoadDialog = DialogUtil.showLoading(context);
		if (isAlive()) {
			try {
				initialLoadDialog.show();
			} catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
		}
	}

	public void hideLoaderDialog() {
		// Safe to call repeatedly: the reference is nulled after dismissal, so later calls do
		// nothing.
		if (initialLoadDialog != null) {
			try {
				initialLoadDialog.dismiss();
			} catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
			initialLoadDialog = null;
		}
	}

	public void showAsyncDiglog(String loadingMessage) {
		// Same pattern as showLoaderDialog, but with a caller-supplied message, in the separate
		// asyncLoadDialog slot.
		asyncLoadDialog = DialogUtil.showLoading(context, loadingMessage);
		if (isAlive()) {
			try {
				asyncLoadDialog.show();
			} catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
		}
	}

	public void hideAsyncDiglog() {
		if (asyncLoadDialog != null) {
			try {
				asyncLoadDialog.dismiss();
			} catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
			asyncLoadDialog = null;
		}
	}

	public void showAsyncDiglog() {
		// Uses the asyncDataTransport string resource as the default message.
		showAsyncDiglog(context.getResources().getString(R.string.asyncDataTransport));
	}
}
