/*
 * Abstract activity base that resolves a login token and time, then loads data off the UI thread
 * through subclass hooks. onCreate installs a crash handler and reads the forwarded query strings.
 * onStart calls getIntentGlobalExtra, then initView and initListener once. onResume calls
 * refreshData, which fills the login fields from the intent, the application object or shared
 * preferences. When login is required and the token is valid, or not required, refreshData starts
 * AsyncLoadDataTask, which runs getData in the background and passes its map to fillUI.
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
import android.util.Log;
import android.widget.Toast;

import com.dratafen.ecplus.LoginStateApplication;
import com.dratafen.ecplus.R;
import com.dratafen.ecplus.contract.ICrashRecoveryHandler;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.tool.AsyncImageLoader;
import com.dratafen.ecplus.tool.CrashHandler;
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

public abstract class BaseActivity extends Activity{
	protected Context context;
	/**
	 * Key/value pairs handed from one screen to the next; setQueryString packs them into one
	 * bundle extra, fillQueryStrings copies them as flat extras, and getQueryString rebuilds the
	 * map from the bundle.
	 */
	protected HashMap<String, String> queryStrings;
	
	private CrashHandler unCrashHandler;
	
	/**
	 * Extra keys used in intents between activities of this base, so every subclass reads and
	 * writes the same names.
	 */
	private final String QUERYSTRINGBUNDLENAME="BaseActivity_QueryString_Bundle_Identity";
	private final String LOGINTOKENBUNDLENAME="BaseActivity_LoginToken_Bundle_Identity";
	private final String LOGINTIMEBUNDLENAME="BaseActivity_LoginTime_Bundle_Identity";
	
	
	protected String mLoginToken;
	private Date mLoginTime;
	
	
	/**
	 * Flags set by subclasses before onResume to steer refreshData: require a network, require a
	 * valid login, treat a failed load as an error, reload on each resume.
	 */
	private boolean mustNetworkConnected=false;
	private boolean mustLoginActivity=false;
	private boolean mustLoadDataCorrect=false;
	private boolean mustRefreshDataOnResume=false;
	
	/**
	 * When false, onBackPressed sends the user to clsAction, or to MainActivity if it is null,
	 * instead of the default back action.
	 */
	private boolean useDefaultBackPressedAction=true;
	
	private Class<?> clsAction=null;
	
	/**
	 * Subclasses that load nothing set this to false so refreshData never starts
	 * AsyncLoadDataTask.
	 */
	protected boolean haveAsyncDataLoad=true;
	private boolean initedListener;
	private Dialog asyncLoadDialog=null;
	protected boolean isDataLoaded=false;
	protected boolean isDataLoading=false;
	protected boolean isDataLoadCorrect=true;
	protected boolean isFillUICorrect=true;
	
	private AsyncImageLoader loader=null;
	
	/**
	 * When true, a login screen closed with its back result also runs the default back action
	 * here, so the user leaves this screen too.
	 */
	private boolean pressBackedLoginCanceled=false;
	
	public void setPressBackedLoginCanceled(boolean pressBackedLoginCanceled){
		this.pressBackedLoginCanceled=pressBackedLoginCanceled;
	}
	
	/**
	 * Creates the image loader on first use with this activity's context and reuses it for later
	 * calls.
	 */
	protected AsyncImageLoader getImageLoader(){
		if(loader==null){
			synchronized(BaseActivity.class){
				if(loader==null){
					loader=new AsyncImageLoader(context);
				}
			}
		}
		return loader;
	}
	
	public void setDataLoadCorrect(boolean isDataLoadCorrect){
		this.isDataLoadCorrect=isDataLoadCorrect;
	}
	
	protected boolean getDataLoadCorrent(){
		return this.isDataLoadCorrect;
	}
	
	public  void setMustRefreshDataOnResume(boolean mustRefreshDataOnResume){
		this.mustRefreshDataOnResume=mustRefreshDataOnResume;
	}
	
	protected boolean getMustRefreshDataOnResume(){
		return this.mustRefreshDataOnResume;
	}
	
	public  void setMustNetworkConnected(boolean mustNetworkConnected){
		this.mustNetworkConnected=mustNetworkConnected;
	}
	
	protected boolean getMustNetworkConnected(){
		return this.mustNetworkConnected;
	}
	
	public void setBackPressedMode(boolean isUseDefaultAction){
		this.useDefaultBackPressedAction=isUseDefaultAction;
	}
	
	protected boolean getBackPressedMode(){
		return this.useDefaultBackPressedAction;
	}
	
	public void setMustLoginActivity(boolean mustLoginActivity){
		this.mustLoginActivity=mustLoginActivity;
	}
	
	protected boolean getMustLoginActivity(){
		return this.mustLoginActivity;
	}
	
	public void setMustLoadDataCorrect(boolean mustLoadDataCorrect){
		this.mustLoadDataCorrect=mustLoadDataCorrect;
	}
	
	protected boolean getMustLoadDataCorrent(){
		return this.mustLoadDataCorrect;
	}
	
	public void setBackPressedClasses(Class<?> cls){
		clsAction=cls;
	}

	/**
	 * Copies the token into an outgoing intent so the next activity's initLoginToken finds it
	 * there first; nothing is written when the token is null or empty.
	 */
	public void setLoginToken(Intent intent){
		if(intent!=null&&StringUtil.isNotNull(mLoginToken)){
			intent.putExtra(LOGINTOKENBUNDLENAME, mLoginToken);
		}
	}
	
	public void setLoginTime(Intent intent){
		if(intent!=null && mLoginTime!=null){
			intent.putExtra(LOGINTIMEBUNDLENAME, mLoginTime.getTime());
		}
	}
	
	/**
	 * Connected means the Wi-Fi state or the mobile state reported by NetworkUtil is CONNECTED;
	 * any other state on both counts as offline.
	 */
	public boolean checkIsConnectedNetwork(){
		NetworkUtil instance= NetworkUtil.getServiceHelper(context);
		return instance.getWifiNetworkState()==NetworkInfo.State.CONNECTED||instance.getMobileNetworkState()==NetworkInfo.State.CONNECTED;
	}
	
	/**
	 * Returns true when there is no token or time, or the session has expired, and false only for
	 * a valid session; with mustLoginActivity set it also opens the login screen, so callers just
	 * skip their work on true.
	 */
	protected boolean checkLoginTokenExpire(){
		boolean result=true;
	    if(mLoginTime==null||StringUtil.isNullOrEmpty(mLoginToken)){
	    	if(mustLoginActivity){
	    		login();
	    	}
   	    }else{
		    // The session counts as expired once the date DateUtil.addTimeToDate derives from
		    // mLoginTime with 24, 0, 0 lies before now; both fields are then cleared so later
		    // checks take the missing-login branch.
		    Date expireTime= DateUtil.addTimeToDate(mLoginTime, 24, 0, 0);
		    Date curTime= Calendar.getInstance().getTime();
		    if(expireTime.before(curTime)){
		    	mLoginTime=null;
		    	mLoginToken=null;
		    	if(mustLoginActivity){
		    		login();
		    	}
		    }else{
		    	result=false;
		    }
	    }
	    
	    return result;
	}
	
	/**
	 * Rewrites the stored login time only for the session already saved, so it cannot store a time
	 * for a different token.
	 */
	protected void updateLoginTime(String memberToken,Date lastLoginTime){
		SharedPreferences prefer=context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
		String savedLastLoginToken=prefer.getString("prefer_login_token", null);
		Date savedLastLoginTime=null;
		long savedLastLoginMillsecond= prefer.getLong("prefer_login_time", -1L);
		if(savedLastLoginMillsecond!=-1L){
			savedLastLoginTime=new Date(savedLastLoginMillsecond);
		}
		
		// A null memberToken never matches, since equalsIgnoreCase returns false for null, and
		// nothing is written in that case.
		if(StringUtil.isNotNull(savedLastLoginToken)
				&&savedLastLoginTime!=null
				&&savedLastLoginToken.equalsIgnoreCase(memberToken)){
			SharedPreferences.Editor tokenEditor=getSharedPreferences("ecam_shared_prefer", MODE_PRIVATE).edit();
			tokenEditor.putLong("prefer_login_time", lastLoginTime.getTime());
			tokenEditor.commit();
		}
	}
	
	/**
	 * Looks in three places in order: intent extras, then the LoginStateApplication fields, then
	 * shared preferences, stopping at the first place that has both a token and a time.
	 */
	private void initLoginToken(Intent intent){
		if(intent!=null){
			mLoginToken=intent.getStringExtra(LOGINTOKENBUNDLENAME);
			long paramLoginTime=intent.getLongExtra(LOGINTIMEBUNDLENAME, -1L);
			if(paramLoginTime!=-1L){
				mLoginTime=new Date(paramLoginTime);
			}else{
				mLoginTime=null;
			}
			//再到应用程序中做全局变量中获取
			if(StringUtil.isNullOrEmpty(mLoginToken)||mLoginTime==null){
				LoginStateApplication loginApplication=(LoginStateApplication)getApplicationContext();
				mLoginToken=loginApplication.getMemberToken();
				mLoginTime=loginApplication.getLastLoginTime();
				//最后到共享配置文件中检索
				if(StringUtil.isNullOrEmpty(mLoginToken)
						||mLoginTime==null){
					SharedPreferences prefer=context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
					mLoginToken=prefer.getString("prefer_login_token", null);
					// When no time is stored, the default is the current time, so a stored token
					// with no saved time is treated as a login made just now and passes the expiry
					// check.
					mLoginTime=new Date(prefer.getLong("prefer_login_time", (new Date()).getTime()));
				}
			}
			
		}else{
			SharedPreferences prefer=context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
			mLoginToken=prefer.getString("prefer_login_token", null);
			mLoginTime=new Date(prefer.getLong("prefer_login_time", (new Date()).getTime()));
		}
	}
	
	/**
	 * Puts the whole map under QUERYSTRINGBUNDLENAME in one bundle; an empty or null map adds
	 * nothing.
	 */
	protected void setQueryString(Intent intent){
		if(queryStrings!=null&&queryStrings.size()>0){
			Bundle queryBundle=new Bundle();
			for(String key: queryStrings.keySet()){
				 queryBundle.putString(key,queryStrings.get(key));
			}
			intent.putExtra(QUERYSTRINGBUNDLENAME, queryBundle);
		}
	}
	
	private void getQueryString(Intent intent){
		Bundle queryBundle=intent.getBundleExtra(QUERYSTRINGBUNDLENAME);
		if(queryBundle!=null){
			queryStrings=new HashMap<String,String>();
			for(String key: queryBundle.keySet()){
				 // Bundle values are turned into strings with toString, so non-string values put
				 // in by other code arrive as their text form.
				 queryStrings.put(key, queryBundle.get(key).toString());
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		  //获取未捕获的异常实例
	     unCrashHandler = CrashHandler.getInstance();
	     // On an uncaught exception the recovery callback sends the user to the home screen and
	     // kills the process.
	     unCrashHandler.init(this, new ICrashRecoveryHandler() {
	    	@Override
			public void disasterRecovery(Throwable ex) {
	    		performHomeKeyAction();
			}
	    	});
		// queryStrings is still null here, so the overridden getIntent adds nothing to the intent
		// before it is read.
		getQueryString(this.getIntent());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getIntentGlobalExtra();
		
		// The view and listener setup runs only on the first onStart, while getIntentGlobalExtra
		// runs on every start.
		if(!initedListener){
			initView();
			initListener();
			initedListener=true;
		}
	}
	
	public boolean isDebugMode(){
	    // Starts as true, so a package that cannot be looked up is reported as debuggable.
	    boolean isDebug= true;
	    PackageManager pm = context.getPackageManager();
	    try {
	        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
	        isDebug=(info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	    } catch (PackageManager.NameNotFoundException e) {
	        isDebug= true;
	    }
	    return isDebug;
	}
	
	/**
	 * Called by every getIntent overload, so each intent this class returns also carries the query
	 * strings as plain extras, overwriting extras with the same keys.
	 */
	private void fillQueryStrings(Intent intent){
		if(queryStrings!=null&&queryStrings.size()>0){
			for(Map.Entry<String,String> entry: queryStrings.entrySet()){
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
	}
	  
	@Override
	public Intent getIntent() {
	    Intent intent = super.getIntent();
	    fillQueryStrings(intent);
	    return intent;
	}
	
	public Intent getIntent(String action) {
	    Intent intent = new Intent(action);
	    fillQueryStrings(intent);
	    return intent;
	}
	
	public Intent getIntent(String action,Uri uri) {
	    Intent intent = new Intent(action,uri);
	    fillQueryStrings(intent);
	    return intent;
	}
	
	public Intent getIntent(Context packageContext, Class<?> cls) {
	    Intent intent = new Intent(packageContext, cls);
	    fillQueryStrings(intent);
	    return intent;
	}
	
	public Intent getIntent(String action,Uri uri,Context packageContext, Class<?> cls) {
	    Intent intent = new Intent(action,uri,packageContext, cls);
	    fillQueryStrings(intent);
	    return intent;
	}
	
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	    //检查登录Token是否过期,如果过期或者用户没有登录,则跳转到登录页面
	    refreshData();
	}
	
	public void refreshData(){
		initLoginToken(getIntent());
	    updateLoginTime(mLoginToken,mLoginTime);
		
	    // Loads only when no load is in progress and the data is not yet loaded or a reload on
	    // resume is wanted. When mustLoginActivity is set and the session is invalid,
	    // checkLoginTokenExpire has already opened the login screen, and the reload comes later
	    // from loginSystemCallback.
	    if(!mustLoginActivity||(mustLoginActivity&&!checkLoginTokenExpire())){
		    //检查数据是否进行了加载
 		    if(haveAsyncDataLoad&&!isDataLoading&&(!isDataLoaded||mustRefreshDataOnResume)){
	 			if(mustNetworkConnected){
				    //检查以来的网络是否连接
				    if(checkIsConnectedNetwork()){
						new AsyncLoadDataTask(context).execute();
					}else if(mustNetworkConnected&&!checkIsConnectedNetwork()){
					    // Offline with a network required: the dialog's click shows a message and
					    // clears the task back to MainActivity, so no load runs.
					    DialogUtil.showNetworkConnectErrorDialog(context, new DialogInterface.OnClickListener() {
									
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showMessage("网络连接不可用,将返回首页",3);
								backToHome(true, null);
							}
						}, null);
					}
	 			}else{
					new AsyncLoadDataTask(context).execute();
	 			}
 		    }
	    }
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back during a load just finishes this activity; the task's post-execute step then skips
		// fillUI because isAlive is false.
		if(isDataLoading){
			finish();
		}else if(!useDefaultBackPressedAction){
			if(clsAction!=null){
				Intent controlIntent=new Intent(this,clsAction);
				startActivity(controlIntent);
				finish();
			}else{
				backToHome(true,null);
				finish();
			}
		}else{
		    super.onBackPressed();
		}
	}
	
	@SuppressLint("InlinedApi")
	public void backToHome(boolean clearTaskToRoot,Bundle data){
		// With clearTaskToRoot, NEW_TASK with CLEAR_TASK drops every activity in the task so
		// MainActivity is the only one left; otherwise CLEAR_TOP removes just the activities above
		// an existing MainActivity.
		Intent mainIntent=new Intent(this, MainActivity.class);
		if(clearTaskToRoot){
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}else{
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if(data!=null){
			mainIntent.putExtras(data);
		}
		startActivity(mainIntent);
	}
	
	class AsyncLoadDataTask extends
	AsyncDataTransportHandlerExceptionTask<Void, Void, HashMap<String, Object>>{
	
		public AsyncLoadDataTask(Context context){
			super(context);
			// The fatal flag is read from mustLoadDataCorrect when the task is built, so changing
			// that flag later does not affect a running load.
			setIsFatalError(mustLoadDataCorrect);
		}
		
		@Override
		protected HashMap<String, Object> doAsyncTaskInBackground(Void... params) {
			return getData();
		}
   		
		@Override
		protected void onAsyncTaskPostExecute(HashMap<String, Object> result) {
			// The condition below reduces to an error combined with mustLoadDataCorrect; without
			// that flag fillUI still gets the result even when the load failed.
			isDataLoadCorrect=!getIsOccurError();
			if(isAlive()){
				if(!isDataLoadCorrect&&(isDataLoadCorrect||mustLoadDataCorrect)){
					NLog.e("页面["+this.toString()+"]数据加载错误");
					isDataLoaded=false;
				}else{
					fillUI(result);
					isDataLoaded=true;
				}
			}
		}
		  
		@Override
		protected void onAsyncTaskPreExecute() {
			// Set on the UI thread as the task starts; refreshData starts no second load and
			// onBackPressed finishes rather than navigates while a load runs.
			isDataLoading=true;
			showLoaderDialog();
		}
		  
		@Override
		protected void onAsyncTaskFinally() {
			// Clears the loading state and resets the error flag to true, so the next refreshData
			// may start a new load.
			isDataLoading=false;
			isDataLoadCorrect=true;
			hideLoaderDialog();
		}
	}
	
	/**
	 * On success the login fields are read again, because the login screen may have saved a new
	 * token, and the data is reloaded; on cancel the user is sent home.
	 */
	private void loginSystemCallback(boolean loginSuccess){
		if(loginSuccess){
			initLoginToken(getIntent());
			updateLoginTime(mLoginToken,mLoginTime);
			refreshData();
			showMessage("登录成功!",3);
		}else{
			backToHome(true,null);
		}
	}
	
	/**
	 * Only resultCode is checked; requestCode is ignored, so any child activity returning these
	 * codes triggers the login callback.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent intent){
		// 998: login succeeded, 999: login canceled
		if(resultCode==UserLoginActivity.RESULTCODE_LOGIN){
			loginSystemCallback(true);
		}else if(resultCode==UserLoginActivity.RESULTCODE_BACK){
			loginSystemCallback(false);
			if(pressBackedLoginCanceled){
				super.onBackPressed();
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	protected void forceExit(){
		// CLEAR_TASK exists from HONEYCOMB on, which the InlinedApi suppression covers; older
		// versions kill the process directly instead.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			Intent intent = new Intent(context,ForceExitActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	startActivity(intent);
		}else{
			try{
				android.os.Process.killProcess(android.os.Process.myPid());
			}catch(Exception ex){
				
			}
		}
	}
	
	/**
	 * Brings the launcher to the front before killing the process, so the user lands on the home
	 * screen and not on a dead activity.
	 */
	protected void performHomeKeyAction(){
		Intent intent = new Intent(Intent.ACTION_MAIN);   
        intent.addCategory(Intent.CATEGORY_HOME);   
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
        startActivity(intent);
        try{
			android.os.Process.killProcess(android.os.Process.myPid());
		}catch(Exception ex){
			
		}
	}
	
	protected abstract void getIntentGlobalExtra();
	protected abstract void initView();
	protected abstract void initListener();
	
	protected abstract HashMap<String,Object> getData();
	protected abstract void fillUI(HashMap<String, Object> datas);
	
	protected void login(){
		Intent intent=new Intent(context,UserLoginActivity.class);
		// The 998 request code is not checked in onActivityResult; only the login screen's result
		// code decides what happens.
		startActivityForResult(intent,998);
	}
	
	/**
	 * Clears the token in shared preferences, the application object, this field and the current
	 * intent; the stored login time is kept, but initLoginToken then finds no token and the next
	 * expiry check opens login when it is required.
	 */
	protected void logout(){
		SharedPreferences.Editor tokenEditor=getSharedPreferences("ecam_shared_prefer", MODE_PRIVATE).edit();
		tokenEditor.putString("prefer_login_token", null);
		tokenEditor.commit();
		LoginStateApplication globalApp=(LoginStateApplication)getApplicationContext();
		globalApp.setMemberToken(null);
		mLoginToken=null;
		getIntent().removeExtra(LOGINTOKENBUNDLENAME);
	}
	
	public void showMessage(int stringResourceId,int duration){
		String message=context.getResources().getString(stringResourceId);
		Toast toast=Toast.makeText(context, message, Toast.LENGTH_LONG);
		// Any duration other than Toast.LENGTH_SHORT becomes LENGTH_LONG; the 3 passed elsewhere
		// in this class shows a long toast.
		toast.setDuration(duration==Toast.LENGTH_SHORT?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);
		toast.show();
	}
	
	public void showMessage(String message,int duration){
		Toast toast=Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.setDuration(duration==Toast.LENGTH_SHORT?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);
		toast.show();
	}
	
	public void showMessage(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public void showMessage(int stringResourceId){
		String message=context.getString(stringResourceId);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	protected boolean isAlive() {
		// Used before showing dialogs or filling the UI, so neither runs on an activity that is
		// already finishing.
		return !isFinishing();
	}
	
	private Dialog initialLoadDialog;
	
	public void showLoaderDialog(){
		initialLoadDialog=DialogUtil.showLoading(context);
		// The dialog is created even when the activity is finishing but shown only while it is
		// alive; hideLoaderDialog still dismisses and drops it.
		if(isAlive()){
			try {
				  initialLoadDialog.show();
			} catch (Exception e) {
				  Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
		}
	}
	  
	public void hideLoaderDialog(){
		if(initialLoadDialog!=null){
			try{
				initialLoadDialog.dismiss();
		    } catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
			// Dropping the reference lets a repeat hide call do nothing, and the next show creates
			// a new dialog.
			initialLoadDialog = null;
		}
	}

	public void showAsyncDiglog(String message) {
		asyncLoadDialog= DialogUtil.showLoading(context, message);
		if (isAlive()) {
			try {
				asyncLoadDialog.show();
			} catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
		}
	}
	
	public void hideAsyncDiglog() {

		if(asyncLoadDialog!=null){
			try{
				asyncLoadDialog.dismiss();
			}catch (Exception e) {
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
			asyncLoadDialog = null;
		}
	}
	
	public void showAsyncDiglog() {
		showAsyncDiglog(context.getResources().getString(R.string.asyncDataTransport));
	}

}
