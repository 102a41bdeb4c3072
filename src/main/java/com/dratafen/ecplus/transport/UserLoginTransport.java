/*
 * Sends a member's user name and password to TransportMemberLogin and keeps the service's answer
 * as text. Query runs Transport and returns that answer, which is either a member token or one of
 * the failure codes listed on mLoginResult. A non-null answer only means the service replied; the
 * caller must still compare the text with those failure codes to know whether the login succeeded.
 */
package com.dratafen.ecplus.transport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * 会员登录数据交换类。
 *
 */
public class UserLoginTransport implements IDataTransport {

    /**
     * The credentials are kept for the object's lifetime and sent again on every Transport call;
     * the helper drops a null value from the request.
     */
    private String mUserName = null;
    private String mPassword = null;

    /**
     * 服务中心的回答: 会员token，或usernoneexist、passworderror、toomanyloginerror、userdisabled、mustcheckemail之一。
     */
    private String mLoginResult = null;

    /**
     * 默认构造方法。
     * @param userName 用户名。
     * @param password 密码。
     */
    public UserLoginTransport(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }

    /**
     * 登录服务中心。
     * @param context app的上下文信息。
     * @return 是否得到服务中心的回答。
     */
    @Override
    public boolean Transport(Context context) {
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            WebServiceParameter.add(inputParameters, "UserName", String.class, this.mUserName);
            WebServiceParameter.add(inputParameters, "Password", String.class, this.mPassword);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportMemberLogin",
                    inputParameters);

            // A null result means the reply had no TransportMemberLoginResult element; the stored
            // answer then stays unchanged and the call counts as failed.
            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    // With child elements, the answer is the text of the first one.
                    if (soapObject.getPropertyCount() != 0) {
                        this.mLoginResult = soapObject.getProperty(0).toString();
                        transportIsOk = true;
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    // For a plain-text result the answer is the whole text, which is empty if the
                    // service returned an empty element.
                    this.mLoginResult = transportResult.toString();
                    transportIsOk = true;
                }
            }
        } catch (Exception e) {
            // Faults, HTTP errors and parse failures are logged and reported as false.
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return transportIsOk;
    }

    /**
     * 数据交换接口schema实现方法，永远返回true。
     * @param context app的上下文信息。
     * @return 永远返回true。
     */
    @Override
    public boolean NeedUpdate(Context context) { return true; }

    /**
     * 登录。
     * @return 会员token或登录失败的代码，调用失败时为null。
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] additional) {
        // On failure this returns null, even if an earlier call stored an answer.
        return Transport(context) ? this.mLoginResult : null;
    }

    /**
     * The filter arguments are ignored, and projection is passed on as additional.
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return Query(context, forceUpdate, projection);
    }
}
