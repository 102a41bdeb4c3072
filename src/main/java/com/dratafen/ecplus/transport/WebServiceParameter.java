package com.dratafen.ecplus.transport;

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
}
