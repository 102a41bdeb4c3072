/*
 * Runs the app's main screen against a local shop service, saves it as a PNG, and prints its
 * visible text and tab labels. The service is started first so that the URL override is in place
 * before MainActivity makes its first request. The service is stopped in finally, even when
 * waiting or drawing fails.
 */
package com.dratafen.ecplus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dratafen.ecplus.activity.MainActivity;
import com.dratafen.ecplus.activity.R;

import example.shop.service.ShopService;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动应用: mvn -B test -Dtest=AppLauncher. Starts the stand-in service on 127.0.0.1, runs MainActivity
 * under Robolectric on a phone-sized screen, writes target/app-home.png and prints the screen's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppLauncher {

	@Test
	public void start() throws Exception {
		ShopService shop = TestSupport.startShop();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			GridView grid = (GridView) activity.findViewById(R.id.gv_products);
			// The product grid fills from a background load; await runs the main looper until the
			// grid has items and fails once its timeout passes.
			TestSupport.await(() -> grid.getCount() > 0);
			View screen = activity.getWindow().getDecorView();
			int width = screen.getResources().getDisplayMetrics().widthPixels;
			int height = screen.getResources().getDisplayMetrics().heightPixels;
			// The decor view is measured and laid out at the exact display size before drawing, so
			// the bitmap matches the configured screen qualifiers.
			screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, width, height);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// PNG is lossless, so the quality argument 100 has no effect.
			try (OutputStream out = new FileOutputStream("target/app-home.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen " + width + "x" + height + ", written to target/app-home.png:");
			print(screen);
			FragmentTabHost tabs = activity.getTabHost();
			// Tab labels are read through the shadows because the tab buttons are not drawn into
			// the bitmap.
			System.out.println("Tabs (Robolectric's TabHost keeps them but draws no tab buttons): "
					+ shadowOf(shadowOf(tabs).getSpecByTag("home")).getIndicatorLabel() + " | "
					+ shadowOf(shadowOf(tabs).getSpecByTag("member")).getIndicatorLabel());
		} finally {
			shop.stop();
		}
	}

	private static void print(View view) {
		// Views that are not VISIBLE are skipped along with their whole subtree, so only visible
		// text is printed, in depth-first child order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text is skipped; buttons and other TextView subclasses are printed as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
