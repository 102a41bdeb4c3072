package com.dratafen.ecplus.transport;

import android.content.Context;

/**
 * 数据交换接口。
 */
public interface IDataTransport {

    /**
     * 与服务中心交换数据。
     * @param context app的上下文信息。
     * @return 数据交换是否成功。
     */
    boolean Transport(Context context);

    /**
     * 本地数据是否需要更新。
     * @param context app的上下文信息。
     * @return 是否需要更新。
     */
    boolean NeedUpdate(Context context);

    Object Query(Context context, boolean forceUpdate, String[] additional);

    Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);
}
