/*
 * Plain data holder for one cart row; its fields match the buy_car columns that BuyCarBiz reads
 * and writes.
 */
package com.dratafen.ecplus.bean;

/**
 * 本地购物车中的一项.
 */
public class BuyCar {
	/** 本地行号 */
	public int id;
	public String memberToken;
	/** 远端购物车号 */
	public int remoteId;
	public int goodId;
	public int productId;
	public int buyQuanlity;
	public double marketPrice;
	public double salePrice;
	public String picture;
	public String name;
	public String specValueNames;
	public String specValueIds;
	public String shopName;
}
