/*
 * Caches the product category list in private shared preferences as Base64 text, together with the
 * time it was fetched. Query refreshes the cache through Transport when forced, or when NeedUpdate
 * finds the list missing or older than EXPIRE_MILLIS. It then decodes whatever is stored, so after
 * a failed refresh it still serves the previous list.
 */
package com.dratafen.ecplus.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratafen.ecplus.entity.ProductCategoryData;

import java.util.ArrayList;

import org.kobjects.base64.Base64;

/**
 * 产品分类数据交换类: 分类列表(Base64)及获取时间保存在共享配置中。
 */
public class ProductCategoryTransport implements IDataTransport {

    /** 本地分类列表的有效期: 24小时。 */
    private static final long EXPIRE_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Transport, NeedUpdate and Query all read and write this one preferences file, so they share
     * a single cache.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
    }

    /**
     * 从服务获取产品分类列表并保存到本地。
     * @return 是否成功。
     */
    @Override
    public boolean Transport(Context context) {
        boolean transportIsOk = false;
        try {
            Object transportResult = new CSharpSoapServiceHelper().callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportProductCategory",
                    new ArrayList<WebServiceParameter>());
            // A null result throws here and is logged, leaving the stored list and its time
            // untouched.
            String categories = transportResult.toString();
            // 先检验能否解析, 再保存
            ProductCategoryData.ProductCategoryList.parseFrom(Base64.decode(categories));
            // The text and the time are written in one commit, so they change together; the result
            // is commit's return value, which is false if the write to storage failed.
            transportIsOk = getPreferences(context).edit().putString("prefer_product_category", categories)
                    .putLong("prefer_product_category_time", System.currentTimeMillis()).commit();
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }
        return transportIsOk;
    }

    /**
     * 本地没有分类列表或已超过有效期时需要更新。
     */
    @Override
    public boolean NeedUpdate(Context context) {
        SharedPreferences prefer = getPreferences(context);
        // A missing time reads as 0, which always counts as expired. A list saved at 10:00 becomes
        // stale just after 10:00 the next day. A clock set backwards gives a negative age and
        // keeps the cache.
        return prefer.getString("prefer_product_category", null) == null
                || System.currentTimeMillis() - prefer.getLong("prefer_product_category_time", 0L) > EXPIRE_MILLIS;
    }

    /**
     * @return 本地的产品分类列表(ProductCategoryData.ProductCategoryList), 需要时先更新; 没有时为null。
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] additional) {
        // The refresh result is ignored; the stored copy is read either way.
        if (forceUpdate || NeedUpdate(context)) {
            Transport(context);
        }
        String categories = getPreferences(context).getString("prefer_product_category", null);
        try {
            // The text was checked before it was saved, but a parse failure here is still mapped
            // to null.
            return categories == null ? null : ProductCategoryData.ProductCategoryList.parseFrom(Base64.decode(categories));
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The filter arguments are ignored, and projection becomes additional, which the other
     * overload also ignores.
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return Query(context, forceUpdate, projection);
    }
}
