package com.dratafen.ecplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratafen.ecplus.transport.CSharpSoapServiceHelper;

import example.shop.service.ShopService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test support: the stand-in shop service on this machine, and waiting for the app's background tasks. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts a fresh stand-in service on a free port of 127.0.0.1 and points the app at it. */
	public static ShopService startShop() throws IOException {
		ShopService shop = ShopService.start(0);
		System.setProperty(CSharpSoapServiceHelper.SERVICE_URL_PROPERTY, shop.url());
		return shop;
	}

	/** Runs the main looper until the condition holds; AsyncTasks run on real background threads. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
