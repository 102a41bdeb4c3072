/*
 * Drives UserLoginActivity and UserRegActivity against the local shop service by typing into their
 * fields and clicking their buttons. submit waits until the screen finishes or a new toast
 * appears, so a null return means success and a string means the message shown. Tokens are checked
 * by calling MemberInfoTransport and UserLoginTransport directly. Seeded accounts cover wrong
 * passwords, unknown, disabled and unverified users and the lockout after repeated failures.
 */
package com.dratafen.ecplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dratafen.ecplus.LoginStateApplication;
import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.entity.MemberInfoData;
import com.dratafen.ecplus.transport.MemberInfoTransport;
import com.dratafen.ecplus.transport.UserLoginTransport;

import example.shop.service.ShopService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	private ShopService shop;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startShop();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** Types into the screen and clicks its button; returns the toast shown, or null when the screen finished. */
	private String submit(BaseActivity screen, int name, int pass, int button, String userName, String password) throws Exception {
		((EditText) screen.findViewById(name)).setText(userName);
		((EditText) screen.findViewById(pass)).setText(password);
		// Counting toasts first lets a repeat of the same message still count as new.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(button).performClick();
		TestSupport.await(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return screen.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
	}

	private String login(UserLoginActivity screen, String userName, String password) throws Exception {
		return submit(screen, R.id.user_input_username, R.id.user_input_password, R.id.user_login_btn, userName, password);
	}

	private String memberName(String token) {
		// Asks the service directly who owns the token; a null answer gives a null name.
		MemberInfoData.MemberInfo info = (MemberInfoData.MemberInfo) new MemberInfoTransport(token).Query(app, true, null);
		return info == null ? null : info.getName();
	}

	@Test
	public void loginKeepsTokenAndAutoLoginPreference() throws Exception {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		TestSupport.await(() -> screen.isDataLoaded);
		// The auto-login box is clicked, so a successful login also saves token and time to
		// preferences.
		screen.findViewById(R.id.check_auto_login).performClick();

		assertEquals(app.getString(R.string.password_error), login(screen, "alice", "wrong123"));
		// After a refused login, no progress dialog is left open.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertNull(login(screen, "alice", "alice123"));

		assertEquals(UserLoginActivity.RESULTCODE_LOGIN, shadowOf(screen).getResultCode());
		LoginStateApplication state = (LoginStateApplication) app;
		String token = state.getMemberToken();
		assertEquals("alice", memberName(token));
		SharedPreferences prefs = app.getSharedPreferences("ecam_shared_prefer", 0);
		assertEquals(token, prefs.getString("prefer_login_token", null));
		// The saved time is the same instant as the application's last login time.
		assertEquals(state.getLastLoginTime().getTime(), prefs.getLong("prefer_login_time", 0));
	}

	@Test
	public void loginWithoutAutoLoginSavesNoPreference() throws Exception {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		assertNull(login(screen, "bob", "bob12345"));
		assertEquals("bob", memberName(((LoginStateApplication) app).getMemberToken()));
		// Without clicking the auto-login box, the login still succeeds but stores no token
		// preference.
		assertNull(app.getSharedPreferences("ecam_shared_prefer", 0).getString("prefer_login_token", null));
	}

	@Test
	public void serviceRefusalsAreShown() throws Exception {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		assertEquals(app.getString(R.string.user_none_exist), login(screen, "nobody", "secret12"));
		assertEquals(app.getString(R.string.user_disabled), login(screen, "carol", "carol123"));
		assertEquals(app.getString(R.string.must_check_email), login(screen, "dave", "dave1234"));
		for (int i = 0; i < 5; i++) {
			// Five wrong passwords in a row lock the account, so the sixth try is refused even
			// with the right password.
			assertEquals(app.getString(R.string.password_error), login(screen, "bob", "wrong123"));
		}
		assertEquals(app.getString(R.string.too_many_login_error), login(screen, "bob", "bob12345"));
		// No refused login leaves a token behind.
		assertNull(((LoginStateApplication) app).getMemberToken());
	}

	@Test
	public void registerThroughLoginScreen() throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.user_register_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).peekNextStartedActivityForResult();
		// Register is started for a result with REQUESTCODE_REG.
		assertEquals(UserLoginActivity.REQUESTCODE_REG, started.requestCode);
		assertEquals(UserRegActivity.class.getName(), started.intent.getComponent().getClassName());

		UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class, started.intent).setup().get();
		assertEquals(app.getString(R.string.user_name_exist),
				submit(reg, R.id.user_reg_username, R.id.user_reg_password, R.id.user_reg_btn, "alice", "erin1234"));
		// A free name registers and finishes the screen with result 99.
		assertNull(submit(reg, R.id.user_reg_username, R.id.user_reg_password, R.id.user_reg_btn, "erin", "erin1234"));
		assertEquals(99, shadowOf(reg).getResultCode());

		// Login passes result 99 on to its caller and finishes too.
		shadowOf(login).receiveResult(started.intent, 99, null);
		assertEquals(99, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// The new account can log in through the transport, and its token names it.
		String token = (String) new UserLoginTransport("erin", "erin1234").Query(app, true, null);
		assertEquals("erin", memberName(token));

		UserRegActivity back = Robolectric.buildActivity(UserRegActivity.class, started.intent).setup().get();
		// Back on the register screen returns RESULTCODE_BACK, and login passes that on and
		// finishes as well.
		back.onBackPressed();
		assertEquals(UserLoginActivity.RESULTCODE_BACK, shadowOf(back).getResultCode());
		UserLoginActivity login2 = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login2.findViewById(R.id.user_register_btn).performClick();
		shadowOf(login2).receiveResult(started.intent, UserLoginActivity.RESULTCODE_BACK, null);
		assertEquals(UserLoginActivity.RESULTCODE_BACK, shadowOf(login2).getResultCode());
		assertTrue(login2.isFinishing());
	}

	@Test
	public void lengthChecks() throws Exception {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		String nameError = app.getString(R.string.user_name_length_error);
		String passError = app.getString(R.string.password_length_error);
		String noUser = app.getString(R.string.user_none_exist);
		// Fifty 'x' characters, built from a zeroed char array.
		String x50 = new String(new char[50]).replace('\0', 'x');
		// Names of 1 and 51 characters are refused locally, while 2 and 50 reach the service.
		assertEquals(nameError, login(screen, "a", "secret12"));
		assertEquals(nameError, login(screen, x50 + "x", "secret12"));
		// Passwords of 5 and 21 characters are refused locally, while 6 and 20 pass the check and
		// the unknown user is reported instead.
		assertEquals(passError, login(screen, "alice", "12345"));
		assertEquals(passError, login(screen, "alice", x50.substring(0, 21)));
		assertEquals(noUser, login(screen, "ab", "123456"));
		assertEquals(noUser, login(screen, x50, x50.substring(0, 20)));
	}
}
