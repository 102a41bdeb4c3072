/*
 * Shows one product's name and brief. getIntentGlobalExtra reads the ids and the notification flag
 * from the intent, getData queries by productId, and fillUI shows the first product returned, or a
 * remote-call failure message when none comes back.
 */
package com.dratafen.ecplus.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dratafen.ecplus.bean.Product;
import com.dratafen.ecplus.transport.ProductListTransport;

import java.util.HashMap;
import java.util.List;

/**
 * 产品详情页面: 显示产品的名称和简介。从新品通知打开时, 返回键回到首页。
 */
public class ProductDetailActivity extends BaseActivity {

    private TextView nameText;

    private TextView briefText;

    private int productId;

    /** 默认货品号(本页只显示产品本身, 暂不用它) */
    private int defaultGoodsId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        setMustNetworkConnected(true);
    }

    @Override
    protected void getIntentGlobalExtra() {
        // A missing extra gives 0, which is then sent as the product id.
        productId = getIntent().getIntExtra("productId", 0);
        defaultGoodsId = getIntent().getIntExtra("defaultGoodsId", 0);
        // 从通知打开时没有上一页, 返回首页
        if (getIntent().getBooleanExtra("fromProductNotification", false)) {
            setBackPressedMode(false);
        }
    }

    @Override
    protected void initView() {
        nameText = (TextView) findViewById(R.id.tv_product_detail_name);
        briefText = (TextView) findViewById(R.id.tv_product_detail_brief);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected HashMap<String, Object> getData() {
        HashMap<String, Object> datas = new HashMap<String, Object>();
        // Queries by product id with both boolean flags false, unlike the home list query, which
        // passes true for both.
        datas.put("products", new ProductListTransport("GetProductsByProductId", productId, false, false).Query(context, true, null));
        return datas;
    }

    @Override
    protected void fillUI(HashMap<String, Object> datas) {
        List<Product> products = (List<Product>) datas.get("products");
        // Only the first product is shown; a null or empty list shows the remote-call failure
        // message instead.
        if (products != null && products.size() > 0) {
            nameText.setText(products.get(0).name);
            briefText.setText(products.get(0).breif);
        } else {
            showMessage(R.string.remote_call_failed);
        }
    }
}
