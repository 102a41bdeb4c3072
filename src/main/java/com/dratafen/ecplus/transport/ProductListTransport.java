/*
 * Fetches one page of products from a configurable service method and maps the protobuf reply into
 * Product beans. A caller builds the transport with the method name and filter, can set page and
 * sort arguments, and then calls Query. Query runs Transport and returns the page list. After
 * that, getTotalCount gives the total reported with that page. Page, sort and filter settings
 * persist between calls, so moving to the next page means calling setPagerArgument with the next
 * index before the next Query.
 */
package com.dratafen.ecplus.transport;

import android.content.Context;
import android.util.Log;

import com.dratafen.ecplus.bean.Product;
import com.dratafen.ecplus.entity.ProductListData;

import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * 产品列表数据交换类。
 */
public class ProductListTransport implements IDataTransport {

    /**
     * Called as given, so it must name a service method that accepts every parameter built in
     * Transport.
     */
    private String mMethodName;
    private int mId;
    private boolean mOnlyOnSale;
    private boolean mOnlyRecommended;
    /**
     * By default the first page of 10 is requested, sorted by UpTime in descending order.
     */
    private int mPageIndex = 1;
    private int mPageSize = 10;
    private ProductSortType mSortType = ProductSortType.UpTime;
    private ProductSortDirection mSortDirection = ProductSortDirection.Desc;

    /**
     * Products of the last successful reply; the whole list is replaced on each success and never
     * appended to.
     */
    private List<Product> mProducts = null;
    /**
     * Counts matches across all pages, not the size of mProducts; for example, 23 matches at page
     * size 10 span three pages.
     */
    private int mTotalCount = 0;

    /**
     * 构造方法。
     * @param methodName 服务方法名: GetProductsByCategoryId(按分类号, 0为全部分类)或GetProductsByProductId(按产品号)。
     * @param id 分类号或产品号。
     * @param onlyOnSale 是否仅查询在售(已上架)产品。
     * @param onlyRecommended 是否仅查询推荐产品。
     */
    public ProductListTransport(String methodName, int id, boolean onlyOnSale, boolean onlyRecommended) {
        this.mMethodName = methodName;
        this.mId = id;
        this.mOnlyOnSale = onlyOnSale;
        this.mOnlyRecommended = onlyRecommended;
    }

    /**
     * 设置分页信息。
     * @param pageIndex 当前页码(从1开始)。
     * @param pageSize 分页大小。
     */
    public void setPagerArgument(int pageIndex, int pageSize) {
        // The values are sent without checks, so a page index of 0 goes to the service as is.
        this.mPageIndex = pageIndex;
        this.mPageSize = pageSize;
    }

    /**
     * 设置排序信息。
     */
    public void setSortArgument(ProductSortType sortType, ProductSortDirection sortDirection) {
        // Sent as enum names, so any new constant must match a name the service accepts.
        this.mSortType = sortType;
        this.mSortDirection = sortDirection;
    }

    /**
     * @return 最近一次回复中符合条件的产品总数。
     */
    public int getTotalCount() {
        // Holds the value from the last successful reply; a failed Transport does not reset it.
        return mTotalCount;
    }

    @Override
    public boolean Transport(Context context) {
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();
            WebServiceParameter.add(inputParameters, "Id", int.class, mId);
            WebServiceParameter.add(inputParameters, "OnlyOnSale", boolean.class, mOnlyOnSale);
            WebServiceParameter.add(inputParameters, "OnlyRecommended", boolean.class, mOnlyRecommended);
            WebServiceParameter.add(inputParameters, "PageIndex", int.class, mPageIndex);
            WebServiceParameter.add(inputParameters, "PageSize", int.class, mPageSize);
            // Enums are sent as their names, for example UpTime and Desc.
            WebServiceParameter.add(inputParameters, "SortType", String.class, mSortType.name());
            WebServiceParameter.add(inputParameters, "SortDirection", String.class, mSortDirection.name());

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    mMethodName,
                    inputParameters);

            //解析返回结果: TotalCount 及 Products(Base64)
            if (transportResult instanceof SoapObject) {
                // Properties are read by position: child 0 must be the total as integer text and
                // child 1 the Base64 product list. A plain-text or null result skips this block
                // and leaves transportIsOk false.
                SoapObject soapObject = (SoapObject) transportResult;
                int totalCount = Integer.parseInt(soapObject.getProperty(0).toString());
                ProductListData.ProductList productList = ProductListData.ProductList.parseFrom(Base64.decode(soapObject.getProperty(1).toString()));
                List<Product> products = new ArrayList<Product>();
                // Each protobuf entry becomes a new bean that carries its product id, goods id,
                // name and brief; the brief is stored in the bean field breif.
                for (ProductListData.Product item : productList.getProductsList()) {
                    Product product = new Product();
                    product.productId = item.getProductId();
                    product.goodId = item.getGoodsId();
                    product.name = item.getName();
                    product.breif = item.getBrief();
                    products.add(product);
                }
                // Both fields are set only after the whole reply has been parsed, so a failure
                // partway through keeps the previous list and total together.
                this.mProducts = products;
                this.mTotalCount = totalCount;
                transportIsOk = true;
            }
        } catch (Exception e) {
            // Any failure keeps the earlier results and returns false.
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return transportIsOk;
    }

    /**
     * 永远返回true。
     */
    @Override
    public boolean NeedUpdate(Context context) { return true; }

    /**
     * @return 产品列表(List&lt;Product&gt;), 失败时为null。
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] additional) {
        // Returns null on failure even when mProducts still holds an older list.
        return Transport(context) ? this.mProducts : null;
    }

    /**
     * The filter arguments are ignored, and projection is passed on as additional.
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return Query(context, forceUpdate, projection);
    }
}
