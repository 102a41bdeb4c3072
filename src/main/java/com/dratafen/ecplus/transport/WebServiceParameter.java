/*
 * Holds one named, typed value for a service call; the transports build lists of these with add,
 * and the helper writes each name with its non-null value as a request element, in list order.
 */
package com.dratafen.ecplus.transport;

import java.util.List;

/**
 * Web服务调用参数(名称、类型、值)。
 */
public class WebServiceParameter {

    private String mParameterName;
    private Class<?> mParameterType;
    private Object mParameterValue;

    public String getParameterName() { return mParameterName; }

    public void setParameterName(String parameterName) { this.mParameterName = parameterName; }

    public Class<?> getParameterType() { return mParameterType; }

    public void setParameterType(Class<?> parameterType) { this.mParameterType = parameterType; }

    public Object getParameterValue() { return mParameterValue; }

    public void setParameterValue(Object parameterValue) { this.mParameterValue = parameterValue; }

    /** 加入一个调用参数(本包的数据交换类共用)。 */
    static void add(List<WebServiceParameter> parameters, String name, Class<?> type, Object value) {
        // Appends to the list, so parameters go out in the order they are added, and a repeated
        // name is sent twice.
        WebServiceParameter parameter = new WebServiceParameter();
        parameter.setParameterName(name);
        parameter.setParameterType(type);
        parameter.setParameterValue(value);
        parameters.add(parameter);
    }
}
