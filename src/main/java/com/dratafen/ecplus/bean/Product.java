/*
 * Plain data holder for a product shown in lists and on the detail page.
 */
package com.dratafen.ecplus.bean;

/**
 * 产品.
 */
public class Product {
	public int productId;
	/** 默认货品号 */
	public int goodId;
	public String name;
	/** 简介(促销语) */
	public String breif;
}
