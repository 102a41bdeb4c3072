/*
 * Drives the product notification receiver under Robolectric against a shop service started fresh
 * for each test. One test follows boot, alarm and product broadcasts and expects exactly one
 * notification for the newest product, whose id is kept in shared preferences so that product is
 * not posted again even after notifications are cleared. The other tests open the detail screen
 * with a notification's extras and turn the preference switch off. setUp routes AsyncTasks through
 * a counting executor so awaitChain can tell when background work has ended.
 */
package com.dratafen.ecplus.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.activity.MainActivity;
import com.dratafen.ecplus.activity.ProductDetailActivity;
import com.dratafen.ecplus.activity.R;

import example.shop.service.ShopService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BroadcastProductReceiverTest {

	/**
	 * Tasks handed to the executor below and not yet finished; static and atomic because pool
	 * threads change it while the test thread reads it.
	 */
	private static final AtomicInteger running = new AtomicInteger();
	private ShopService shop;
	private Application app;
	private NotificationManager manager;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startShop();
		app = RuntimeEnvironment.getApplication();
		manager = app.getSystemService(NotificationManager.class);
		// The count rises before the task is queued, so awaitChain never sees zero between
		// hand-off and start, and finally lowers it even when the task throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	@After
	public void tearDown() {
		// Undoes the executor override so later tests get the shadow's usual executor.
		ShadowPausedAsyncTask.reset();
		shop.stop();
	}

	/** Waits until the receiver's chain of tasks has ended. */
	private static void awaitChain() throws InterruptedException {
		// Both checks are needed: a finished AsyncTask delivers its result on the main looper, and
		// that step may start the next task, so only no running task plus an idle looper means the
		// chain is over.
		TestSupport.await(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	private void sendProductBroadcast() throws InterruptedException {
		app.sendBroadcast(new Intent("com.dratafen.ecplus.broadcast.Product"));
		awaitChain();
	}

	@Test
	public void bootAlarmNotifiesNewestProductOnce() throws Exception {
		// Boot must schedule an elapsed-realtime wakeup alarm repeating every 20 * 60 * 1000 =
		// 1,200,000 ms; the main looper is idled first so the receiver has run.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(20 * 60 * 1000, alarm.getIntervalMs());

		// Fires the alarm's PendingIntent as the system would.
		alarm.operation.send();
		awaitChain();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getNotification(1);
		// Inflates the notification's custom layout to read the product name shown in it.
		TextView name = notification.contentView.apply(app, null).findViewById(R.id.tv_product_name);
		assertEquals("无线耳机Pro", name.getText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(103, open.getIntExtra("productId", 0));
		assertEquals(1003, open.getIntExtra("defaultGoodsId", 0));
		assertTrue(open.getBooleanExtra("fromProductNotification", false));
		assertEquals(103, app.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE).getInt("prefer_n_product_id", 0));

		// After another product (id 201) appears, the single notification with id 1 is replaced
		// and now opens product 201.
		shop.addRow("product|201|2001|3|蓝牙音箱|便携防水|0|1|1|299|249");
		sendProductBroadcast();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertEquals(201, shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent().getIntExtra("productId", 0));

		// With nothing showing, a broadcast must still post nothing, because 201 was already
		// notified.
		manager.cancelAll();
		sendProductBroadcast();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void detailFromNotificationShowsProductAndGoesHome() throws Exception {
		Intent intent = new Intent(app, ProductDetailActivity.class).putExtra("productId", 104).putExtra("defaultGoodsId", 1004)
				.putExtra("fromProductNotification", true);
		ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		TextView name = activity.findViewById(R.id.tv_product_detail_name);
		// The name is filled in asynchronously, so the test waits for non-empty text before
		// comparing.
		TestSupport.await(() -> name.getText().length() > 0);
		assertEquals("拍照手机Y", name.getText().toString());
		assertEquals("一亿像素, 限时赠保护壳", ((TextView) activity.findViewById(R.id.tv_product_detail_brief)).getText().toString());

		// With fromProductNotification set, back must start MainActivity.
		activity.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchOffPostsNothing() throws Exception {
		// commit writes synchronously, so the switch is off before the broadcast is handled.
		app.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE).edit()
				.putBoolean("prefer_notification_product_useable", false).commit();
		sendProductBroadcast();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}
}
