/*
 * Exercises the shared BaseActivity and BaseFragment behaviour through small subclasses: login
 * gating with a 24-hour token limit, background data loading, network checks, back and exit
 * handling, crash logging, logout, settings storage and the error handling of
 * AsyncDataTransportHandlerExceptionTask. Page and Part record what getData and fillUI saw, and
 * the tests poll those fields with TestSupport.await. Login state is set on the shared
 * LoginStateApplication through login(), and most pages are built with open() so their flags are
 * set before setup runs.
 */
package com.dratafen.ecplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.dratafen.ecplus.LoginStateApplication;
import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BasePageTest {
	/**
	 * Activity under test: getData records the thread it ran on, can be made to throw, and returns
	 * the login token it saw, while fillUI counts calls and keeps the map.
	 */
	public static class Page extends BaseActivity {
		boolean fail;
		boolean background;
		int fills;
		HashMap<String, Object> filled;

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
			// True when getData runs off the main looper, which shows the load runs in the
			// background.
			background = Looper.myLooper() != Looper.getMainLooper();
			// Set before setup to make the load fail, so the strict and lenient handling of a
			// failed load can be compared.
			if (fail) {
				throw new IllegalStateException("load failed");
			}
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("token", mLoginToken);
			return data;
		}

		@Override
		protected void fillUI(HashMap<String, Object> datas) {
			filled = datas;
			fills++;
		}
	}

	/**
	 * Fragment under test; its getData returns the token it saw, so a test can tell whether login
	 * reached it.
	 */
	public static class Part extends BaseFragment {
		HashMap<String, Object> filled;

		@Override
		public void onResume() {
			// Loads again on every resume, so a login finished while the host was paused is picked
			// up when it resumes.
			super.onResume();
			refreshData();
		}

		@Override
		protected void initListener() {
		}

		@Override
		protected HashMap<String, Object> getData() {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("token", mLoginToken);
			return data;
		}

		@Override
		protected void fillUI(HashMap<String, Object> datas) {
			filled = datas;
		}
	}

	/**
	 * Task that records each callback in order; the Boolean argument makes the background step
	 * throw, and post-execute always throws, to show later steps still run.
	 */
	static class Task extends AsyncDataTransportHandlerExceptionTask<Boolean, Void, String> {
		final List<String> steps = new ArrayList<String>();

		Task() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		protected String doAsyncTaskInBackground(Boolean... fail) {
			if (fail[0]) {
				throw new IllegalStateException("background");
			}
			return "done";
		}

		@Override
		protected void onAsyncTaskPreExecute() {
			steps.add("pre");
		}

		@Override
		protected void onAsyncTaskPostExecute(String result) {
			// Stores the result with the error flag, e.g. "null:true" when the background step
			// threw and "done:false" when it returned.
			steps.add(result + ":" + getIsOccurError());
			throw new IllegalStateException("post");
		}

		@Override
		protected void onAsyncTaskFinally() {
			steps.add("finally");
		}
	}

	private LoginStateApplication app;

	@Before
	public void setUp() {
		app = (LoginStateApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Hands the unstarted activity to config before setup, so flags such as setMustLoginActivity
	 * are in place before onCreate and onResume read them.
	 */
	private Page open(Intent intent, Consumer<Page> config) {
		ActivityController<Page> controller = Robolectric.buildActivity(Page.class, intent);
		config.accept(controller.get());
		return controller.setup().get();
	}

	/**
	 * Class name of the next activity the given activity started, removing it from the shadow's
	 * queue.
	 */
	private static String started(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Stores a token and login time on the application, as a finished login leaves them.
	 */
	private void login(long time) {
		app.setMemberToken("token-alice");
		app.setLastLoginTime(new Date(time));
	}

	@Test
	public void pageNeedingLoginAsksLoginAndPassesToken() throws Exception {
		ActivityController<Page> controller = Robolectric.buildActivity(Page.class);
		// Set before setup, because setup is what checks the login and starts UserLoginActivity.
		controller.get().setMustLoginActivity(true);
		Page page = controller.setup().get();
		Intent request = shadowOf(page).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), request.getComponent().getClassName());
		login(new Date().getTime());
		// Pausing before the result and resuming after mimics a return from the login screen, so
		// the resume runs with the stored token.
		controller.pause();
		shadowOf(page).receiveResult(request, 998, null);
		controller.resume();
		TestSupport.await(() -> page.fills == 1 && !page.isDataLoading);
		// The loading dialog shown for the data load is closed again once the load is done.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals("token-alice", page.filled.get("token"));
		// Result code 999 on the same request sends the page to MainActivity instead of loading.
		shadowOf(page).receiveResult(request, 999, null);
		assertEquals(MainActivity.class.getName(), started(page));

		page.queryStrings = new HashMap<String, String>();
		page.queryStrings.put("id", "7");
		Intent next = new Intent(page, Page.class);
		// Copies token, login time and query strings into the intent; the application token is
		// then cleared, so the second page can only have the token from the intent.
		page.setLoginToken(next);
		page.setLoginTime(next);
		page.setQueryString(next);
		app.setMemberToken(null);
		Page second = open(next, p -> p.setMustLoginActivity(true));
		TestSupport.await(() -> second.fills == 1);
		// Nothing is started, so the token from the intent met the login requirement by itself.
		assertNull(shadowOf(second).getNextStartedActivity());
		assertEquals("token-alice", second.filled.get("token"));
		assertEquals("7", second.queryStrings.get("id"));
	}

	@Test
	public void tokenExpiresAfter24Hours() throws Exception {
		long now = new Date().getTime();
		// 86340000 ms is 24 hours less one minute (86400000 - 60000), so the token still counts as
		// valid and the page loads without asking for login.
		login(now - 86340000);
		Page fresh = open(null, p -> p.setMustLoginActivity(true));
		TestSupport.await(() -> fresh.fills == 1);
		assertNull(shadowOf(fresh).getNextStartedActivity());
		// 86460000 ms is 24 hours plus one minute, so the token is too old and the page starts
		// UserLoginActivity.
		login(now - 86460000);
		Page old = open(null, p -> p.setMustLoginActivity(true));
		assertEquals(UserLoginActivity.class.getName(), started(old));
	}

	@Test
	public void fragmentPageNeedsLoginThenLoadsOnResume() throws Exception {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		Part part = new Part();
		part.setMustLoginActivity(true);
		// commitNow attaches the fragment at once, so its login check has run when the next line
		// looks for the started activity.
		host.get().getSupportFragmentManager().beginTransaction().add(part, "part").commitNow();
		assertEquals(UserLoginActivity.class.getName(), started(host.get()));
		login(new Date().getTime());
		host.pause().resume();
		TestSupport.await(() -> part.filled != null);
		assertEquals("token-alice", part.filled.get("token"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageLoadsInBackgroundAndFailedLoadSkipsFillUiWhenStrict() throws Exception {
		Page page = open(null, p -> {
		});
		TestSupport.await(() -> page.fills == 1);
		assertTrue(page.background);
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

		Page strict = open(null, p -> {
			p.fail = true;
			// With setMustLoadDataCorrect, the failed load only shows remote_call_failed and
			// fillUI never runs.
			p.setMustLoadDataCorrect(true);
		});
		TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.remote_call_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, strict.fills);

		// Without the strict flag the failed load still calls fillUI once, with a null map.
		Page lenient = open(null, p -> p.fail = true);
		TestSupport.await(() -> lenient.fills == 1);
		assertNull(lenient.filled);
	}

	@Test
	public void noNetworkShowsErrorDialogWhoseButtonGoesHome() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the mobile network as disconnected, so a page requiring a network sees none.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Page page = open(null, p -> p.setMustNetworkConnected(true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's positive button sends the page to MainActivity, and idling the main looper
		// lets the queued click work run first.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), started(page));
		// Data is never loaded while the network check fails.
		assertEquals(0, page.fills);

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Part part = new Part();
		part.setMustNetworkConnected(true);
		host.getSupportFragmentManager().beginTransaction().add(part, "part").commitNow();
		// The fragment shows the same no-network dialog when it is attached.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backForceExitCrashAndLogout() throws Exception {
		// These extra keys are what the page reads its token and login time from, so it opens as
		// signed in.
		Intent signedIn = new Intent().putExtra("BaseActivity_LoginToken_Bundle_Identity", "token-alice")
				.putExtra("BaseActivity_LoginTime_Bundle_Identity", new Date().getTime());
		Page page = open(signedIn, p -> {
			p.setBackPressedMode(false);
			p.setBackPressedClasses(SettingActivity.class);
		});
		page.forceExit();
		Intent exit = shadowOf(page).getNextStartedActivity();
		assertEquals(ForceExitActivity.class.getName(), exit.getComponent().getClassName());
		// The exit screen is started as a new task that clears the old one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());

		// Calls the default uncaught exception handler the page installed: it starts the home
		// launcher and appends the exception to ecplus/log/error.log on external storage.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash-42"));
		Intent launcher = shadowOf(page).getNextStartedActivity();
		assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
		File log = new File(Environment.getExternalStorageDirectory(), "ecplus/log/error.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("crash-42"));

		login(new Date().getTime());
		SharedPreferences prefs = app.getSharedPreferences("ecam_shared_prefer", 0);
		prefs.edit().putString("prefer_login_token", "token-alice").commit();
		// Logout clears both the application token and the stored token preference.
		page.logout();
		assertNull(app.getMemberToken());
		assertNull(prefs.getString("prefer_login_token", null));

		TestSupport.await(() -> page.fills == 1 && !page.isDataLoading);
		// Reloading after logout leaves mLoginToken null.
		page.refreshData();
		assertNull(page.mLoginToken);
		// With back mode false and SettingActivity set as the back target, back starts that class
		// and finishes the page.
		page.onBackPressed();
		assertEquals(SettingActivity.class.getName(), started(page));
		assertTrue(page.isFinishing());
		Page home = open(null, p -> p.setBackPressedMode(false));
		TestSupport.await(() -> home.fills == 1 && !home.isDataLoading);
		// With no back target set, back goes to MainActivity.
		home.onBackPressed();
		assertEquals(MainActivity.class.getName(), started(home));
	}

	@Test
	public void settingSwitchesAreSavedAndShownAgain() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("ecam_shared_prefer", 0);
		// Only the picture setting is stored; the notification switch is not stored yet and still
		// shows checked.
		prefs.edit().putBoolean("prefer_download_pic_useable", true).commit();
		SettingActivity first = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TestSupport.await(() -> first.isDataLoaded);
		CheckBox pic = first.findViewById(R.id.sb_is_download_pic);
		CheckBox notice = first.findViewById(R.id.sb_notification_product);
		assertTrue(pic.isChecked());
		assertTrue(notice.isChecked());
		// Each click saves the new state to preferences at once, and the second screen shows both
		// switches unchecked from what was saved.
		pic.performClick();
		notice.performClick();
		assertFalse(prefs.getBoolean("prefer_download_pic_useable", true));
		assertFalse(prefs.getBoolean("prefer_notification_product_useable", true));

		SettingActivity second = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TestSupport.await(() -> second.isDataLoaded);
		assertFalse(((CheckBox) second.findViewById(R.id.sb_notification_product)).isChecked());
		assertFalse(((CheckBox) second.findViewById(R.id.sb_is_download_pic)).isChecked());
	}

	@Test
	public void taskErrorsStillReachPostExecuteAndFinally() throws Exception {
		Task failing = new Task();
		// A fatal error in the background step gives post-execute a null result with the error
		// flag set, then finally, plus a remote_call_failed toast.
		failing.setIsFatalError(true);
		failing.execute(true);
		TestSupport.await(() -> failing.steps.contains("finally"));
		assertEquals(Arrays.asList("pre", "null:true", "finally"), failing.steps);
		assertEquals(app.getString(R.string.remote_call_failed), ShadowToast.getTextOfLatestToast());

		Task post = new Task();
		// The exception thrown in post-execute still lets finally run and sets the error flag, but
		// adds no toast, so the count stays at 1.
		post.execute(false);
		TestSupport.await(() -> post.steps.contains("finally"));
		assertEquals(Arrays.asList("pre", "done:false", "finally"), post.steps);
		assertTrue(post.getIsOccurError());
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
