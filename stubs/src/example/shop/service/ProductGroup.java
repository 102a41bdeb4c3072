/*
 * Part of the stand-in for the shop's SOAP service (see ShopService): the product, category and cart
 * methods that ProductListTransport, ProductCategoryTransport and BuyCarProductTransport call, answered
 * from the product, category and cart rows of stubs/data/shop-seed.txt (carts change in memory).
 */
package example.shop.service;

import com.dratafen.ecplus.entity.BuyCarData.BuyCar;
import com.dratafen.ecplus.entity.BuyCarListData.BuyCarList;
import com.dratafen.ecplus.entity.ProductCategoryData.ProductCategory;
import com.dratafen.ecplus.entity.ProductCategoryData.ProductCategoryList;
import com.dratafen.ecplus.entity.ProductListData.Product;
import com.dratafen.ecplus.entity.ProductListData.ProductList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ProductGroup implements MethodGroup {

	private final ShopService service;
	/** Cart rows: id, member name, product id, goods id, quantity, primaryProduct, props. */
	private final List<String[]> carts = new ArrayList<String[]>();
	private int nextCartId = 1;

	ProductGroup(ShopService service) {
		this.service = service;
		for (String[] row : service.rows("cart")) {
			carts.add(row);
			nextCartId = Math.max(nextCartId, Integer.parseInt(row[0]) + 1);
		}
	}

	@Override
	public Object call(String method, Map<String, String> params) throws ShopService.Fault {
		switch (method) {
		case "GetProductsByCategoryId":
		case "GetProductsByProductId":
			int id = Integer.parseInt(params.get("Id"));
			boolean byCategory = method.equals("GetProductsByCategoryId");
			boolean onlyOnSale = Boolean.parseBoolean(params.get("OnlyOnSale"));
			boolean onlyRecommended = Boolean.parseBoolean(params.get("OnlyRecommended"));
			if (!"UpTime".equals(params.get("SortType"))) {
				throw new ShopService.Fault("unknown sort type: " + params.get("SortType"));
			}
			List<String[]> found = new ArrayList<String[]>();
			for (String[] row : service.rows("product")) {
				if ((byCategory ? id == 0 || row[2].equals(String.valueOf(id)) : row[0].equals(String.valueOf(id)))
						&& (!onlyOnSale || row[6].equals("1")) && (!onlyRecommended || row[7].equals("1"))) {
					found.add(row);
				}
			}
			// Up-time: hours before now, so the newest has the fewest hours.
			int direction = "Desc".equals(params.get("SortDirection")) ? 1 : -1;
			found.sort((a, b) -> direction * Integer.compare(Integer.parseInt(a[5]), Integer.parseInt(b[5])));
			int pageSize = Math.max(Integer.parseInt(params.get("PageSize")), 1);
			int from = Math.min((Math.max(Integer.parseInt(params.get("PageIndex")), 1) - 1) * pageSize, found.size());
			ProductList.Builder page = ProductList.newBuilder();
			for (String[] row : found.subList(from, Math.min(from + pageSize, found.size()))) {
				page.addProducts(Product.newBuilder().setProductId(Integer.parseInt(row[0])).setGoodsId(Integer.parseInt(row[1]))
						.setName(row[3]).setBrief(row[4]));
			}
			Map<String, String> reply = new LinkedHashMap<String, String>();
			reply.put("TotalCount", String.valueOf(found.size()));
			reply.put("Products", ShopService.encode(page.build()));
			return reply;
		case "TransportProductCategory":
			ProductCategoryList.Builder categories = ProductCategoryList.newBuilder();
			for (String[] row : service.rows("category")) {
				categories.addCategories(ProductCategory.newBuilder().setId(Integer.parseInt(row[0])).setName(row[1]));
			}
			return ShopService.encode(categories.build());
		case "TransportGetShopCart":
			String token = params.get("MemberToken");
			ShopService.Member member = service.member(token);
			BuyCarList.Builder cart = BuyCarList.newBuilder();
			for (String[] row : carts) {
				String[] product = product(row[2], row[3]);
				if (row[1].equals(member.name) && product != null) {
					cart.addBuyCars(BuyCar.newBuilder().setId(Integer.parseInt(row[0])).setMemberToken(token)
							.setProductId(Integer.parseInt(row[2])).setGoodsId(Integer.parseInt(row[3]))
							.setBuyQuantity(Integer.parseInt(row[4])).setPrimaryProduct(Integer.parseInt(row[5])).setProps(row[6])
							.setGoodsName(product[3]).setMktPrice(Double.parseDouble(product[8])).setSalesPrice(Double.parseDouble(product[9]))
							.setDefaultPic("https://img.shop.example/goods/" + row[3] + "_" + params.get("Width") + "x" + params.get("Height") + ".jpg"));
				}
			}
			return ShopService.encode(cart.build());
		case "TransportAddShopCart":
			member = service.member(params.get("MemberToken"));
			int quantity = Integer.parseInt(params.get("Quantity"));
			if (product(params.get("ProductId"), params.get("GoodsId")) == null || quantity < 1) {
				return "0";
			}
			int cartId = nextCartId++;
			carts.add(new String[] {String.valueOf(cartId), member.name, params.get("ProductId"), params.get("GoodsId"),
					String.valueOf(quantity), "1", ""});
			return String.valueOf(cartId);
		default:
			return NOT_MINE;
		}
	}

	/** The product row with these product and goods ids, or null. */
	private String[] product(String productId, String goodsId) {
		for (String[] row : service.rows("product")) {
			if (row[0].equals(productId) && row[1].equals(goodsId)) {
				return row;
			}
		}
		return null;
	}
}
