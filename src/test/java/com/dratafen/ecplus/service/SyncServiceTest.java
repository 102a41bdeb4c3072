/*
 * Runs SyncService's onHandleIntent with a sync command and an optional member token, then checks
 * local cart rows and stored categories against the shop service started for each test. Cart sync
 * with a token touches only that member; without one every member is synced, and a member whose
 * sync fails keeps its rows as they were.
 */
package com.dratafen.ecplus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.bean.BuyCar;
import com.dratafen.ecplus.biz.BuyCarBiz;
import com.dratafen.ecplus.entity.ProductCategoryData.ProductCategoryList;
import com.dratafen.ecplus.transport.BuyCarProductTransport;
import com.dratafen.ecplus.transport.ProductCategoryTransport;

import example.shop.service.ShopService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private ShopService shop;
	private Application app;
	private BuyCarBiz biz;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startShop();
		app = RuntimeEnvironment.getApplication();
		biz = BuyCarBiz.getInstance(app);
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	private void sync(String command, String token) {
		Intent intent = new Intent(app, SyncService.class).putExtra("SyncCommand", command).putExtra("MemberToken", token);
		// Calls onHandleIntent on the test thread, so the whole sync is done when this method
		// returns.
		Robolectric.buildIntentService(SyncService.class, intent).create().get().onHandleIntent(intent);
	}

	/** A local cart row; its goods id is the product id + 900, as in the seed. */
	private void local(String token, int productId, int remoteId) {
		BuyCar car = new BuyCar();
		car.memberToken = token;
		car.productId = productId;
		car.goodId = productId + 900;
		car.buyQuanlity = 1;
		car.remoteId = remoteId;
		biz.saveOrUpdateBuyCar(car, true);
	}

	/** A member's local rows as "productId:remoteId ...". */
	private String rows(String token) {
		StringBuilder text = new StringBuilder();
		for (BuyCar car : biz.getAllBuyCars(token)) {
			text.append(car.productId).append(':').append(car.remoteId).append(' ');
		}
		// trim drops the trailing space; a member with no rows gives an empty string.
		return text.toString().trim();
	}

	@Test
	public void cartSyncOneMemberThenAll() {
		local("token-alice", 104, 0);
		local("token-bob", 106, 0);
		// Only alice is synced: local 104 gets remote id 3, remote-only 102 is added with remote
		// id 1 and its name, and bob's row keeps remote id 0.
		sync("BuyCarProduct", "token-alice");
		assertEquals("104:3 102:1", rows("token-alice"));
		assertEquals("轻薄笔记本Air", biz.getAllBuyCars("token-alice").get(1).name);
		assertEquals("106:0", rows("token-bob"));
		// Page 1 of size 1 still reports 3, so the count is expected to cover the whole remote
		// cart, not the page.
		assertEquals(3, new BuyCarProductTransport().getShopCartList("token-alice", 1, 1).getBuyCarsCount());

		// A second pass over all members leaves alice's rows as they were, with no duplicates, and
		// gives bob's 106 remote id 4.
		sync("BuyCarProduct", null);
		assertEquals("104:3 102:1", rows("token-alice"));
		assertEquals("106:4", rows("token-bob"));
	}

	@Test
	public void giftsNeverMatchAndFailuresKeepLocalRows() {
		// Row 999 with remote id 7 must come through unchanged, while token-zed's row keeps remote
		// id 0.
		local("token-alice", 999, 7);
		local("token-alice", 109, 0);
		local("token-zed", 104, 0);
		sync("BuyCarProduct", null);
		assertEquals("999:7 109:3 102:1", rows("token-alice"));
		assertEquals("104:0", rows("token-zed"));
	}

	@Test
	public void categorySyncWhenNoneKeptOrOld() {
		ProductCategoryTransport transport = new ProductCategoryTransport();
		assertTrue(transport.NeedUpdate(app));
		sync("ProductCategory", null);
		assertFalse(transport.NeedUpdate(app));
		ProductCategoryList list = (ProductCategoryList) transport.Query(app, false, null);
		assertEquals(3, list.getCategoriesCount());
		assertEquals("手机", list.getCategories(0).getName());

		// Backdating the stored time by 25 hours (90,000,000 ms) makes the categories count as old
		// again.
		app.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE).edit()
				.putLong("prefer_product_category_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		assertTrue(transport.NeedUpdate(app));
		sync("ProductCategory", null);
		assertFalse(transport.NeedUpdate(app));
	}
}
