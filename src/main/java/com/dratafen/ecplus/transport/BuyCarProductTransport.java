/*
 * Talks to a member's remote shopping cart, which is identified by a token, through two service
 * calls that keep no state. getShopCartList decodes the Base64 reply into a BuyCarList message.
 * addCartShop reads the reply as an integer cart number. Both methods log every failure and return
 * null or 0.
 */
package com.dratafen.ecplus.transport;

import android.util.Log;

import com.dratafen.ecplus.entity.BuyCarListData;

import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;

/**
 * 远端购物车数据交换类。
 */
public class BuyCarProductTransport {

    /**
     * 获取会员的远端购物车。
     * @param memberToken 账户访问令牌。
     * @param width 图片宽度。
     * @param height 图片高度。
     * @return 购物车, 失败时为null。
     */
    public BuyCarListData.BuyCarList getShopCartList(String memberToken, int width, int height) {
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();
            WebServiceParameter.add(inputParameters, "MemberToken", String.class, memberToken);
            // Width and height are sent as the image size requested for the cart entries.
            WebServiceParameter.add(inputParameters, "Width", int.class, width);
            WebServiceParameter.add(inputParameters, "Height", int.class, height);

            Object transportResult = new CSharpSoapServiceHelper().callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportGetShopCart",
                    inputParameters);
            // 回复为购物车的Base64文本(空购物车为空文本); 没有结果时抛出异常, 视为失败
            return BuyCarListData.BuyCarList.parseFrom(Base64.decode(transportResult.toString()));
        } catch (Exception e) {
            // Any failure, including a malformed Base64 or protobuf payload, is logged and mapped
            // to null.
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 向会员的远端购物车加入产品。
     * @return 远端购物车号, 失败时 <= 0。
     */
    public int addCartShop(String memberToken, int productId, int goodId, int quantity) {
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();
            WebServiceParameter.add(inputParameters, "MemberToken", String.class, memberToken);
            WebServiceParameter.add(inputParameters, "ProductId", int.class, productId);
            // The service parameter is named GoodsId, while the Java argument is goodId.
            WebServiceParameter.add(inputParameters, "GoodsId", int.class, goodId);
            WebServiceParameter.add(inputParameters, "Quantity", int.class, quantity);

            Object transportResult = new CSharpSoapServiceHelper().callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportAddShopCart",
                    inputParameters);
            // The reply must be decimal integer text; other text throws NumberFormatException and
            // ends in the catch. A null reply and every failure give 0, which lies in the
            // documented failure range of <= 0.
            return transportResult == null ? 0 : Integer.parseInt(transportResult.toString());
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
            return 0;
        }
    }
}
