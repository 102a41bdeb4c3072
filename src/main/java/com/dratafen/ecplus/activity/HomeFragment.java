/*
 * Shows the newest products in a paging grid. getData queries page 1 (PAGE_SIZE items) and the
 * total count into a map with the keys products and total, and fillUI reads that map back to build
 * a fresh adapter. Later pages come through the grid's load-more listener, which uses the same
 * newTransport and queryProducts path. refreshData is called on every onResume, while the inflated
 * view is cached across tab switches. Tapping an item opens ProductDetailActivity with the product
 * id, the default goods id and the current login token and time.
 */
package com.dratafen.ecplus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dratafen.ecplus.adapter.ArrayLoadMoreAdapter;
import com.dratafen.ecplus.bean.Product;
import com.dratafen.ecplus.transport.ProductListTransport;
import com.dratafen.ecplus.transport.ProductSortDirection;
import com.dratafen.ecplus.transport.ProductSortType;
import com.dratafen.ecplus.view.GridViewCompact;
import com.dratafen.ecplus.view.OnListViewLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页选项卡: 最新上架的商品, 滚动到底部时加载下一页.
 */
public class HomeFragment extends BaseFragment {
	/**
	 * Page size for the first query and for each load-more request, and also handed to the grid
	 * with the total count.
	 */
	private static final int PAGE_SIZE = 8;

	private View rootView;
	private GridViewCompact gvProducts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this tab as requiring a network connection.
		setMustNetworkConnected(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 切换选项卡时视图被销毁, 再次显示时沿用同一视图(数据只加载一次)
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_home, container, false);
			gvProducts = (GridViewCompact) rootView.findViewById(R.id.gv_products);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the first page and total are queried again each time the tab
		// comes back, not only on first creation.
		refreshData();
	}

	@Override
	protected void initListener() {
		gvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the adapter, so the cast to Product holds while
				// ProductAdapter backs the grid.
				Product product = (Product) parent.getItemAtPosition(position);
				Intent intent = getIntent(context, ProductDetailActivity.class);
				intent.putExtra("productId", product.productId);
				intent.putExtra("defaultGoodsId", product.goodId);
				// Passes the login state along so the detail page sees the same token and time as
				// this tab.
				setLoginToken(intent);
				setLoginTime(intent);
				startActivity(intent);
			}
		});
		gvProducts.setListViewLoadMoreListener(new OnListViewLoadMoreListener<Product>() {
			@Override
			public ArrayList<Product> asyncLoadData(int pageIndex, int pageSize) {
				// Used for pages after the first; a null list from Query is passed to the grid as
				// null.
				return queryProducts(newTransport(pageIndex, pageSize));
			}
		});
	}

	@Override
	protected HashMap<String, Object> getData() {
		// First page only; the same transport object is kept so its total count can be read after
		// the query.
		ProductListTransport transport = newTransport(1, PAGE_SIZE);
		HashMap<String, Object> datas = new HashMap<String, Object>();
		datas.put("products", queryProducts(transport));
		// Read only after queryProducts, on the line above, has run Query on this same transport.
		datas.put("total", transport.getTotalCount());
		return datas;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void fillUI(HashMap<String, Object> datas) {
		// With no map, the product list is null and the total is zero; the adapter turns the null
		// list into an empty one.
		ArrayList<Product> products = datas == null ? null : (ArrayList<Product>) datas.get("products");
		gvProducts.setPageSize(PAGE_SIZE);
		gvProducts.setItemCount(datas == null ? 0 : (Integer) datas.get("total"));
		// A new adapter each time drops any pages appended earlier, so each refresh starts again
		// from page 1.
		gvProducts.setAdapter(new ProductAdapter(context, products));
	}

	/** 按上架时间倒序取某一页商品 */
	private ProductListTransport newTransport(int pageIndex, int pageSize) {
		// Queries category 0 with both boolean flags set, sorted by shelf time, newest first, so
		// page 1 holds the latest products.
		ProductListTransport transport = new ProductListTransport("GetProductsByCategoryId", 0, true, true);
		transport.setPagerArgument(pageIndex, pageSize);
		transport.setSortArgument(ProductSortType.UpTime, ProductSortDirection.Desc);
		return transport;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Product> queryProducts(ProductListTransport transport) {
		// A null result from Query stays null; otherwise the list is copied into an ArrayList, the
		// type the adapter and the load-more listener take.
		List<Product> products = (List<Product>) transport.Query(context, true, null);
		return products == null ? null : new ArrayList<Product>(products);
	}

	/**
	 * Grid adapter that shows each product's name in a TextView inflated from item_product;
	 * recycled views are cast straight to TextView, so that layout's root must be a TextView.
	 */
	static class ProductAdapter extends ArrayLoadMoreAdapter<Product> {
		public ProductAdapter(Context context, ArrayList<Product> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.item_product, parent, false));
			view.setText(getItem(position).name);
			return view;
		}
	}
}
