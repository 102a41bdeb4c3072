/*
 * Exercises the member address and member info transports and a product list page against the shop
 * service started for each test, including how they answer for an unknown token. The last test
 * also starts a second HTTP server on loopback that answers every call with an empty SOAP response
 * element. It points CSharpSoapServiceHelper at that server through a system property and, in
 * finally, restores the shop URL so later tests reach the shop again.
 */
package com.dratafen.ecplus.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.bean.Product;
import com.dratafen.ecplus.entity.MemberAddressData.MemberAddress;
import com.dratafen.ecplus.entity.MemberAddressListData.MemberAddressList;
import com.dratafen.ecplus.entity.MemberInfoData.MemberInfo;
import com.dratafen.ecplus.entity.MemberInfoData.MemberOrder;
import com.sun.net.httpserver.HttpServer;

import example.shop.service.ShopService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberTransportTest {
	private ShopService shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startShop();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	private static MemberAddress address(int id, String text) {
		// New addresses are sent with id 0; addressCalls reads the assigned ids back from the
		// list.
		return MemberAddress.newBuilder().setId(id).setAddress(text).setRegionCode("110102").build();
	}

	private static List<String> list(MemberAddressListTransport t) {
		// Null arguments are passed to Query; each address becomes "id address isDefault".
		return ((MemberAddressList) t.Query(null, false, null)).getAddressesList().stream()
				.map(a -> a.getId() + " " + a.getAddress() + " " + a.getIsDefault()).collect(Collectors.toList());
	}

	private static List<String> orders(MemberInfo info) {
		return info.getOrdersList().stream().map(MemberOrder::getOddNumber).collect(Collectors.toList());
	}

	@Test
	public void addressCalls() {
		MemberAddressListTransport t = new MemberAddressListTransport("token-alice");
		assertTrue(t.insertMemberAddress(address(0, "王五 新村1号")));
		assertTrue(t.insertMemberAddress(address(0, "王五 新村2号")));
		// Alice already has two addresses, so the two just added are entries 2 and 3 of the list.
		List<String> added = list(t).subList(2, 4);
		int a = Integer.parseInt(added.get(0).split(" ")[0]), b = Integer.parseInt(added.get(1).split(" ")[0]);
		assertTrue(t.updateMemberAddress(address(a, "王五 新村9号")));
		assertTrue(t.setDefaultMemberAddress(b));
		// After deleting address 2 and marking b default, only b may carry the default flag.
		assertTrue(t.deleteMemberAddress(2));
		assertEquals(List.of("1 张三 13800000001 幸福路1号 false", a + " 王五 新村9号 false", b + " 王五 新村2号 true"), list(t));
		assertEquals("东城区 西城区", t.getMemberAddressRegions("110000").getRegionsList().stream()
				.map(r -> r.getName()).collect(Collectors.joining(" ")));
	}

	@Test
	public void memberCalls() {
		MemberInfo info = (MemberInfo) new MemberInfoTransport("token-alice").Query(null, false, null);
		assertEquals("alice", info.getName());
		assertEquals(1250.50, info.getBalance(), 0);
		MemberInfoTransport month = new MemberInfoTransport("token-alice", MemberInfo.getDefaultInstance(), true);
		month.setPagerArgument(2, 2);
		// Both pager arguments are 2, so this is the second page of two orders.
		assertEquals(List.of("A20003", "A20002"), orders((MemberInfo) month.Query(null, false, null)));
		MemberInfoTransport doing = new MemberInfoTransport("token-alice", MemberInfo.getDefaultInstance(), true);
		// Expected are only the orders still unpaid or in progress.
		assertEquals(List.of("A20003", "A20001"), orders(doing.GetDoingOrNotPayOrder()));
		assertTrue(doing.memberFaceUpload(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "token-alice"));
		assertTrue(doing.checkOrder("A20001", "token-alice"));
		assertFalse(doing.checkOrder("B20001", "token-alice"));
		assertEquals("bob", doing.getMemberInfoForBalance("token-bob").getName());
	}

	@Test
	public void helperResults() throws Exception {
		// The page holds two products, so setPagerArgument takes index 1 and size 2 here, while
		// getTotalCount reports all 4 of category 3.
		ProductListTransport products = new ProductListTransport("GetProductsByCategoryId", 3, true, false);
		products.setPagerArgument(1, 2);
		List<?> page = (List<?>) products.Query(null, false, null);
		assertEquals(List.of(103, 106), page.stream().map(p -> ((Product) p).productId).collect(Collectors.toList()));
		assertEquals(4, products.getTotalCount());

		// For an unknown token queries give null and changes give false instead of throwing.
		MemberAddressListTransport stranger = new MemberAddressListTransport("token-nobody");
		assertNull(stranger.Query(null, false, null));
		assertFalse(stranger.insertMemberAddress(address(0, "x")));
		assertNull(new MemberInfoTransport("token-nobody").Query(null, false, null));
		assertNull(new MemberInfoTransport().getMemberInfoForBalance("token-nobody"));
		assertFalse(new MemberInfoTransport().checkOrder("A20001", "token-nobody"));
		MemberAddressListTransport alice = new MemberAddressListTransport("token-alice");
		assertFalse(alice.deleteMemberAddress(3));
		assertThrows(Exception.class, () -> new CSharpSoapServiceHelper().callWebService("", "TransportUserInfo", new ArrayList<>()));

		// Port 0 lets the system choose a free port, read back through getAddress below.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", x -> {
			byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<TransportMemberAddressResponse xmlns=\"http://tempuri.org/\"/></soap:Body></soap:Envelope>").getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		empty.start();
		try {
			System.setProperty(CSharpSoapServiceHelper.SERVICE_URL_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
			// An empty response element makes callWebService return null, and the address query
			// then returns null rather than failing.
			assertNull(new CSharpSoapServiceHelper().callWebService("", "TransportMemberAddress", new ArrayList<>()));
			assertNull(alice.Query(null, false, null));
		} finally {
			empty.stop(0);
			System.setProperty(CSharpSoapServiceHelper.SERVICE_URL_PROPERTY, shop.url());
		}
	}
}
