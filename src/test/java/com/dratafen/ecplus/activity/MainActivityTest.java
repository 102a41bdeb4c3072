/*
 * Runs MainActivity against the local shop service that TestSupport.startShop starts before each
 * test and stopTest ends after it. One test builds the expected product list from the seed file,
 * checks the first page of the home grid, scrolls to the end to load the rest, opens a product and
 * checks the sync services started at launch. The member tab asks for login when no token is
 * stored and shows the member's name and balance when one is.
 */
package com.dratafen.ecplus.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dratafen.ecplus.LoginStateApplication;
import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.bean.Product;
import com.dratafen.ecplus.service.SyncService;
import com.dratafen.ecplus.view.GridViewCompact;

import example.shop.service.ShopService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ShopService shop;
	private LoginStateApplication app;

	@Before
	public void setUp() throws Exception {
		// The service must be running before the activity is built, since the activity fetches
		// products during setup.
		shop = TestSupport.startShop();
		app = (LoginStateApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	@Test
	public void startsWithNewestProductsAndSyncsThenMemberTabNeedsLogin() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentTabHost tabs = activity.getTabHost();
		assertEquals(activity.getString(R.string.tab_home), shadowOf(shadowOf(tabs).getSpecByTag("home")).getIndicatorLabel());
		assertEquals(activity.getString(R.string.tab_member), shadowOf(shadowOf(tabs).getSpecByTag("member")).getIndicatorLabel());
		GridViewCompact grid = (GridViewCompact) activity.findViewById(R.id.gv_products);
		TestSupport.await(() -> grid.getCount() > 0);
		// Expected rows are the seed's product lines whose columns 7 and 8 are "1", ordered by
		// column 6 as an integer and shown as column 1 and column 4, matching shown()'s productId
		// and name.
		List<String> expected = Files.readAllLines(Paths.get("stubs/data/shop-seed.txt")).stream()
				.filter(l -> l.startsWith("product|")).map(l -> l.split("\\|"))
				.filter(r -> r[7].equals("1") && r[8].equals("1"))
				.sorted(Comparator.comparingInt(r -> Integer.parseInt(r[6])))
				.map(r -> r[1] + " " + r[4]).collect(Collectors.toList());
		// Only the first 8 rows are in the grid after the first load.
		assertEquals(expected.subList(0, 8), shown(grid));
		// scrolled to the end: the next page, up to the service's total
		grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible 6 plus 2 visible equals the total of 8, so the last item is in view, and
		// the change to idle then asks for the next page.
		grid.onScroll(grid, 6, 2, 8);
		grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.await(() -> grid.getCount() == expected.size());
		assertEquals(expected, shown(grid));
		// Position 8 is the first product of the second page, and its id travels in the productId
		// extra.
		grid.performItemClick(null, 8, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(expected.get(8).split(" ")[0], String.valueOf(detail.getIntExtra("productId", 0)));

		// Launch starts SyncService twice, for ProductCategory then BuyCarProduct, in that order.
		for (String command : new String[] {"ProductCategory", "BuyCarProduct"}) {
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
			assertEquals(command, started.getStringExtra("SyncCommand"));
		}

		// Tab 1 is the member tab; with no token it starts UserLoginActivity for a result.
		tabs.setCurrentTab(1);
		TestSupport.await(() -> true);
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Reads every grid item as a Product and lists it as productId and name, in grid order, for
	 * comparison with the seed.
	 */
	private static List<String> shown(GridViewCompact grid) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			Product product = (Product) grid.getItemAtPosition(i);
			shown.add(product.productId + " " + product.name);
		}
		return shown;
	}

	@Test
	public void memberTabShowsLoggedInMember() throws Exception {
		app.setMemberToken("token-alice");
		app.setLastLoginTime(new Date());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getTabHost().setCurrentTab(1);
		TestSupport.await(() -> {
			TextView name = (TextView) activity.findViewById(R.id.tv_member_name);
			return name != null && name.getText().length() > 0;
		});
		assertEquals("alice", ((TextView) activity.findViewById(R.id.tv_member_name)).getText().toString());
		// Name and balance come from the service for the stored token; no login screen is started.
		assertEquals("余额: 1250.50", ((TextView) activity.findViewById(R.id.tv_member_balance)).getText().toString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
