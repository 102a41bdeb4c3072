package com.dratafen.ecplus.transport;

/**
 * 产品排序字段.
 */
public enum ProductSortType {
    /** 上架时间 */
    UpTime
}
