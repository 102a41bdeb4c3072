/*
 * Checks how CodeScanner.showBarcodeScanner picks a target from the activities the package manager
 * can resolve. With nothing registered it shows an error toast, with only a package installer it
 * copies barcode_scaner.apk from assets to the files dir and starts the install, and with a
 * scanner it starts the scan for a result. Registrations add up on one ShadowPackageManager, so
 * the cases run in this order.
 */
package com.dratafen.ecplus.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeScannerTest {
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	private static final String APK = "application/vnd.android.package-archive";

	/**
	 * Registers an activity in another package with the filter plus the default category, which
	 * implicit intents need to resolve.
	 */
	private static void register(ShadowPackageManager pm, String name, IntentFilter filter) throws Exception {
		ComponentName component = new ComponentName("example.other", name);
		pm.addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void scanOrInstall() throws Exception {
		// Makes starting an activity with no handler fail, so the scanner's fallbacks can be seen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());

		CodeScanner.showBarcodeScanner(BarcodeScanMode.QRCode, activity);
		// With no scanner and no installer nothing starts, and a contact-the-provider toast is
		// shown.
		assertNull(shadow.getNextStartedActivity());
		assertEquals("启动条码扫描窗口失败, 请联系服务提供商", ShadowToast.getTextOfLatestToast());

		IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW);
		installer.addDataType(APK);
		register(pm, "Installer", installer);
		// With only an installer, the bundled package is copied to the files dir and an install
		// for it is started, with a toast asking to install the plugin.
		CodeScanner.showBarcodeScanner(BarcodeScanMode.Barcode, activity);
		Intent install = shadow.getNextStartedActivity();
		File copy = new File(activity.getFilesDir(), "barcode_scaner.apk");
		assertEquals(Uri.fromFile(copy), install.getData());
		assertEquals(APK, install.getType());
		try (InputStream asset = activity.getAssets().open("barcode_scaner.apk")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		assertEquals("启动条码扫描窗口失败, 请安装条码扫描的辅助插件", ShadowToast.getTextOfLatestToast());

		register(pm, "Scanner", new IntentFilter(SCAN));
		for (BarcodeScanMode mode : BarcodeScanMode.values()) {
			// Each mode starts the scan with request code 0, with SCAN_MODE QR_CODE_MODE for
			// QRCode and PRODUCT_MODE for Barcode.
			CodeScanner.showBarcodeScanner(mode, activity);
			ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
			assertEquals(SCAN, scan.intent.getAction());
			assertEquals(mode == BarcodeScanMode.QRCode ? "QR_CODE_MODE" : "PRODUCT_MODE", scan.intent.getStringExtra("SCAN_MODE"));
			assertEquals(0, scan.requestCode);
		}
		shadow.clearNextStartedActivities();
		// A null mode starts nothing.
		CodeScanner.showBarcodeScanner(null, activity);
		assertNull(shadow.getNextStartedActivity());
	}
}
