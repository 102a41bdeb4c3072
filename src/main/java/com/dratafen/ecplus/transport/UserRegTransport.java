/*
 * Registers a member by sending a user name and password to TransportMemberRegister and returns
 * the service's answer as text. Unlike the IDataTransport classes, it keeps no result between
 * calls; each register call is a new request.
 */
package com.dratafen.ecplus.transport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员注册数据交换类。
 *
 */
public class UserRegTransport {

    private String mUserName = null;
    private String mPassword = null;

    /**
     * 默认构造方法。
     * @param userName 用户名。
     * @param password 密码。
     */
    public UserRegTransport(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }

    /**
     * 在服务中心注册会员。
     * @return 服务中心的回答: "true"表示注册成功，"userexist"表示用户名已存在；调用失败时为null。
     */
    public String register() {
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            WebServiceParameter.add(inputParameters, "UserName", String.class, this.mUserName);
            WebServiceParameter.add(inputParameters, "Password", String.class, this.mPassword);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportMemberRegister",
                    inputParameters);

            // The answer is the result's text whatever its shape; a missing result element gives
            // null.
            return transportResult == null ? null : transportResult.toString();
        } catch (Exception e) {
            // Faults and network errors are logged and end in the null return below.
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return null;
    }
}
