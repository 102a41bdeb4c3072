/*
 * Fetches the latest update description from the service and downloads update packages in blocks.
 * Query runs Transport, which sends the current version name as TransportAutoUpdater,
 * Base64-decodes the reply and parses it into an AutoUpdater message held in mAutoUpdater; Query
 * then returns that message or null. downloadBlock is static and uses no instance state: each call
 * asks TransportAutoUpdaterBlock for one slice of a package version and returns its decoded bytes,
 * so the caller requests each block index itself.
 */
package com.dratafen.ecplus.transport;

import android.content.Context;
import android.util.Log;

import com.dratafen.ecplus.entity.AutoUpdaterData;

import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * 程序自动更新数据交换类。
 *
 */
public class AutoUpdaterTransport implements IDataTransport {

    /**
     * Sent as VersionName; if it is null, the helper leaves the parameter out of the request.
     */
    private String mVersionName = null;

    /**
     * 服务中心的最新版本信息。
     */
    private AutoUpdaterData.AutoUpdater mAutoUpdater = null;

    /**
     * 默认构造方法。
     * @param versionName 当前程序版本号。
     */
    public AutoUpdaterTransport(String versionName) {
        mVersionName = versionName;
    }

    /**
     * 获取服务中心的最新版本信息。
     * @param context app的上下文信息。
     * @return 是否成功获取。
     */
    @Override
    public boolean Transport(Context context) {
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            WebServiceParameter.add(inputParameters, "VersionName", String.class, this.mVersionName);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportAutoUpdater",
                    inputParameters);

            // A null result means the reply had no TransportAutoUpdaterResult element, so
            // transportIsOk stays false.
            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    // With a structured result, the Base64 payload is the text of the first child
                    // element.
                    if (soapObject.getPropertyCount() != 0) {
                        byte[] parseBytes = Base64.decode(soapObject.getProperty(0).toString());
                        // parseFrom throws on malformed bytes before the assignment, so the catch
                        // returns false and mAutoUpdater keeps its earlier value.
                        this.mAutoUpdater = AutoUpdaterData.AutoUpdater.parseFrom(parseBytes);
                        transportIsOk = true;
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    byte[] parseBytes = Base64.decode(transportResult.toString());
                    this.mAutoUpdater = AutoUpdaterData.AutoUpdater.parseFrom(parseBytes);
                    transportIsOk = true;
                }
            }
        } catch (Exception e) {
            // Network errors, SOAP faults and decode or parse failures all end here; they are
            // logged and the method returns false.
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
     * 下载更新包的一段。
     * @param fullVersion 更新包版本号。
     * @param blockIndex 段号，从0开始。
     * @param blockSize 每段的字节数。
     * @return 这一段的内容，最后一段可能不足blockSize。
     * @throws Exception 调用失败或服务中心没有这一段。
     */
    public static byte[] downloadBlock(String fullVersion, int blockIndex, int blockSize) throws Exception {
        List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

        WebServiceParameter.add(inputParameters, "FullVersion", String.class, fullVersion);
        // With 0-based indices and a fixed size, index 2 at size 65536 names the slice that starts
        // at byte 131072.
        WebServiceParameter.add(inputParameters, "BlockIndex", int.class, blockIndex);
        WebServiceParameter.add(inputParameters, "BlockSize", int.class, blockSize);

        CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
        Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                "TransportAutoUpdaterBlock",
                inputParameters);

        // Unlike Transport, this method throws failures instead of logging them, so the caller
        // sees each one.
        if (transportResult == null) {
            throw new Exception("TransportAutoUpdaterBlock: no result");
        }
        // The reply text is the Base64 block; a decode error propagates as an exception.
        return Base64.decode(transportResult.toString());
    }

    /**
     * 获取服务中心的最新版本信息。
     * @return 最新版本信息，失败时为null。
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] additional) {
        // Each call goes to the network again, and forceUpdate and additional are ignored because
        // NeedUpdate is always true.
        return Transport(context) ? this.mAutoUpdater : null;
    }

    /**
     * This overload ignores its filter arguments and passes projection as the additional array.
     */
    @Override
    public Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return Query(context, forceUpdate, projection);
    }
}
