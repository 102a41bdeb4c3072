/*
 * Runs the update check and download of SettingActivity against the local shop service. offer()
 * clicks the check button and waits for the version dialog; accepting it opens a progress dialog
 * and downloads the package to external storage, then starts the installer. Lowering the reported
 * installed version is not needed for the offer, raising it to 1.1 gives the last-version toast,
 * and holding the service's monitor keeps the download from progressing until cancel is clicked.
 */
package com.dratafen.ecplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratafen.ecplus.TestSupport;

import example.shop.service.ShopService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private ShopService shop;
	private SettingActivity screen;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startShop();
		screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** Clicks the update check and waits for the offer dialog. */
	private AlertDialog offer() throws Exception {
		screen.findViewById(R.id.image_check_update_btn).performClick();
		// Waits for a dialog with this title, since an earlier dialog may still be the latest one.
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "版本检查".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateCheckOffersOnlyANewerVersion() throws Exception {
		assertEquals("发现新版本,是否进行更新?", shadowOf(offer()).getMessage());

		// With the installed version changed to 1.1 the service offers nothing newer, so only the
		// is_last_version toast appears.
		shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).versionName = "1.1";
		screen.findViewById(R.id.image_check_update_btn).performClick();
		String lastVersion = screen.getString(R.string.is_last_version);
		TestSupport.await(() -> lastVersion.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadFetchesPackageAndStartsInstaller() throws Exception {
		AlertDialog offer = offer();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click work, which replaces the offer with the download dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(offer, download);
		// The installer start is the last step of the download, so waiting for it means the file
		// is complete.
		TestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);

		File apk = new File(Environment.getExternalStorageDirectory(), "EcPlus/Update/update.apk");
		// The saved file equals the package in the stub data byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/update.apk")), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// Progress reaches 100, and the total message shows the file length in bytes.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.dialog_progress_bar)).getProgress());
		assertEquals(String.valueOf(apk.length()), ((TextView) download.findViewById(R.id.dialog_total_message)).getText().toString());
	}

	@Test
	public void cancelStopsDownload() throws Exception {
		AlertDialog offer = offer();
		synchronized (shop) {
			// the service answers no block while this test holds it
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Cancel is clicked on the download dialog while no data can arrive, so the download
			// stops before it finishes.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		String cancelled = screen.getString(R.string.downloadCancelled);
		TestSupport.await(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
		// A cancelled download starts no installer.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
