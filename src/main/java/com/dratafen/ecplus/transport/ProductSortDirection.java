package com.dratafen.ecplus.transport;

/**
 * 产品排序方向.
 */
public enum ProductSortDirection {
    /** 降序 */
    Desc
}
