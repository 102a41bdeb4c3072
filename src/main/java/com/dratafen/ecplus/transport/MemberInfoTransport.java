/*
 * Exchanges member profile and order data with a remote SOAP service, and Transport runs in one of
 * two modes chosen by the constructor. The token-only constructor fetches the member's own
 * profile. The three-argument constructor switches to an order query, which also sends the
 * last-month flag, the serialized mMemberInfo criteria, and the picture and paging settings. Those
 * settings start at -1 and must be set through setPictureArgument and setPagerArgument before
 * Transport or GetDoingOrNotPayOrder if other values are wanted. A successful Transport parses the
 * Base64 reply back into mMemberInfo, which Query returns. The upload, order-check and balance
 * methods take their own token and return results without touching that field.
 */
package com.dratafen.ecplus.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dratafen.ecplus.entity.MemberInfoData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * 会员资料相关数据交换类。
 *
 */
public class MemberInfoTransport implements IDataTransport {

    /**
     * Read by Transport and GetDoingOrNotPayOrder. It is null after the no-argument constructor.
     * memberFaceUpload, checkOrder and getMemberInfoForBalance ignore it and use their own token
     * argument.
     */
    private String mMemberToken = null;
    /**
     * Serves as both request and response. In order mode it is serialized as DataBytes, and each
     * successful Transport replaces it with the parsed reply, so a second Transport sends the
     * previous reply as its criteria.
     */
    private MemberInfoData.MemberInfo mMemberInfo = null;
    /**
     * The mode switch, set by the constructor. It is true only after the three-argument
     * constructor, which selects the order operation and its extra parameters.
     */
    private boolean mIsGetMemberOrder = false;
    /**
     * Sent as IsInLastMonth only in order mode. In profile mode the default true is never sent.
     */
    private boolean mInLastMonth = true;

    /**
     * The picture and paging values start at -1 and are sent as -1 unless the setters run first.
     * No code here checks them for range or sign.
     */
    private int mPictureWidth = -1;
    private int mPictureHeight = -1;
    private int mPictureQuantity = -1;
    private int mPageIndex = -1;
    private int mPageSize = -1;

    /**
     * 构造方法。
     */
    public MemberInfoTransport() {}

    /**
     * 获取会员个人信息。
     * @param memberToken 授权信息。
     */
    public MemberInfoTransport(String memberToken) {
        // Profile mode: mMemberInfo stays null until the first successful Transport fills it, and
        // the picture and paging values are never sent.
        this.mMemberToken = memberToken;
        this.mIsGetMemberOrder = false;
    }

    /**
     * 获取会员个人信息及订单信息。
     * @param memberToken 授权信息。
     * @param memberInfo 会员查询条件信息。
     * @param inLastMonth 是否仅查询最近一个月以内。
     */
    public MemberInfoTransport(String memberToken, MemberInfoData.MemberInfo memberInfo, boolean inLastMonth) {
        // In this mode memberInfo is required. If null is passed, Transport and
        // GetDoingOrNotPayOrder throw at toByteArray and return false or null without calling the
        // service.
        this.mMemberToken = memberToken;
        this.mMemberInfo = memberInfo;
        this.mIsGetMemberOrder = true;
        this.mInLastMonth = inLastMonth;
    }

    /**
     * 设置分页信息。
     * @param pageIndex 当前页码。
     * @param pageSize 分页大小。
     */
    public void setPagerArgument(int pageIndex, int pageSize) {
        // Only stores the values, without checking them. They are used by the next order-mode
        // Transport and by GetDoingOrNotPayOrder, never by profile-mode Transport.
        this.mPageIndex = pageIndex;
        this.mPageSize = pageSize;
    }

    /**
     * 设置图片信息。
     * @param width 图片宽度。
     * @param height 图片高度。
     * @param quantity 图片质量。
     */
    public void setPictureArgument(int width, int height, int quantity) {
        // Stored as given, with no range check. Only order-mode Transport and
        // GetDoingOrNotPayOrder send them, as Width, Height and Quantity.
        this.mPictureWidth = width;
        this.mPictureHeight = height;
        this.mPictureQuantity = quantity;
    }

    /**
     * 会员数据交换方法实现，获取会员信息或会员订单信息。
     * @param context app的上下文信息。
     * @return 返回值，数据交换是否成功。
     */
    @Override
    public boolean Transport(Context context) {
        // Becomes true only once a reply has been decoded and parsed into mMemberInfo.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);

            // The token always goes first. In order mode seven more parameters follow in a fixed
            // order: IsInLastMonth, DataBytes, Width, Height, Quantity, PageIndex and PageSize.
            if(this.mIsGetMemberOrder) {
                //IsInLastMonth
                WebServiceParameter inMonthParameter = new WebServiceParameter();
                inMonthParameter.setParameterName("IsInLastMonth");
                inMonthParameter.setParameterType(boolean.class);
                inMonthParameter.setParameterValue(mInLastMonth);
                inputParameters.add(inMonthParameter);

                //DataBytes
                WebServiceParameter memberInfoParameter = new WebServiceParameter();
                memberInfoParameter.setParameterName("DataBytes");
                memberInfoParameter.setParameterType(byte[].class);
                // Throws when mMemberInfo is null, so Transport then returns false before any
                // service call.
                memberInfoParameter.setParameterValue(this.mMemberInfo.toByteArray());
                inputParameters.add(memberInfoParameter);

                //Width
                WebServiceParameter widthParameter = new WebServiceParameter();
                widthParameter.setParameterName("Width");
                widthParameter.setParameterType(int.class);
                widthParameter.setParameterValue(this.mPictureWidth);
                inputParameters.add(widthParameter);

                //Height
                WebServiceParameter heightParameter = new WebServiceParameter();
                heightParameter.setParameterName("Height");
                heightParameter.setParameterType(int.class);
                heightParameter.setParameterValue(this.mPictureHeight);
                inputParameters.add(heightParameter);

                //Quantity
                WebServiceParameter quantityParameter = new WebServiceParameter();
                quantityParameter.setParameterName("Quantity");
                quantityParameter.setParameterType(int.class);
                quantityParameter.setParameterValue(this.mPictureQuantity);
                inputParameters.add(quantityParameter);

                //PageIndex
                WebServiceParameter pageIndexParameter = new WebServiceParameter();
                pageIndexParameter.setParameterName("PageIndex");
                pageIndexParameter.setParameterType(int.class);
                pageIndexParameter.setParameterValue(this.mPageIndex);
                inputParameters.add(pageIndexParameter);

                //PageSize
                WebServiceParameter pageSizeParameter = new WebServiceParameter();
                pageSizeParameter.setParameterName("PageSize");
                pageSizeParameter.setParameterType(int.class);
                pageSizeParameter.setParameterValue(this.mPageSize);
                inputParameters.add(pageSizeParameter);
            }

            Object transportResult = null;
            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            // Both branches use the same service address, and only the operation name follows the
            // mode. Either reply is parsed into the same MemberInfo type.
            if(this.mIsGetMemberOrder) {
                transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                        "TransportGetMemberOrder3",
                        inputParameters);
            } else {
                transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                        "TransportGetMemberInfo3",
                        inputParameters);
            }

            //解析返回结果
            if(transportResult != null) {
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    // An empty SoapObject carries no payload, so mMemberInfo is left unchanged and
                    // the result stays false.
                    if (soapObject.getPropertyCount() != 0) {
                        byte[] parseBytes = Base64.decode(soapObject.getProperty(0).toString());
                        // Overwrites the criteria object with the response, and only on success. A
                        // failed call leaves the previous value in place.
                        this.mMemberInfo = MemberInfoData.MemberInfo.parseFrom(parseBytes);
                        transportIsOk = true;
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    byte[] parseBytes = Base64.decode(transportResult.toString());
                    this.mMemberInfo = MemberInfoData.MemberInfo.parseFrom(parseBytes);
                    transportIsOk = true;
                }
            }
        } catch (Exception e) {
            // Any exception ends here: a null criteria object, a failure inside the helper, bad
            // Base64 or a parse error. Transport then returns false.
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return transportIsOk;
    }

    /**
     * 会员资料永远需要更新，此处永远返回true。
     * @param context app的上下文信息。
     * @return 永远返回true。
     */
    @Override
    public boolean NeedUpdate(Context context) { return true; }

    @Override
    public Object Query(Context context, boolean forceUpdate, String[] additional) {
        // NeedUpdate always returns true, so forceUpdate makes no difference and each Query runs
        // Transport, which makes a network call.
        if(NeedUpdate(context) || forceUpdate == true) {
            // Returns mMemberInfo as just stored on success. On failure it returns null, even
            // though the field may still hold an earlier value.
            return Transport(context) ? this.mMemberInfo : null;
        } else {
            return null;
        }
    }

    @Override
    public Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // The SQL-style arguments are ignored. The projection is passed on as additional, which
        // the three-argument Query does not use.
        return Query(context, forceUpdate, projection);
    }

    /**
     * 会员头像上传实现方法
     * @param memberFace 会员头像图片位图数据。
     * @param memberToken 会员令牌。
     * @return 会员头像是否上传成功。
     */
    public boolean memberFaceUpload(Bitmap memberFace, String memberToken) {
        // Does not read or change any field, so it also works on an instance made with the
        // no-argument constructor.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            // The token comes from the argument, not from mMemberToken.
            memberTokenParameter.setParameterValue(memberToken);
            inputParameters.add(memberTokenParameter);

            //FileBytes
            WebServiceParameter memberFaceParameter = new WebServiceParameter();
            memberFaceParameter.setParameterName("FileBytes");
            memberFaceParameter.setParameterType(Byte.class);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is encoded as PNG into memory and the bytes are sent as FileBytes. PNG is
            // lossless, so the quality value 100 does not change the output. A null bitmap throws
            // here, and the method returns false.
            memberFace.compress(Bitmap.CompressFormat.PNG, 100, baos);
            memberFaceParameter.setParameterValue(baos.toByteArray());
            inputParameters.add(memberFaceParameter);

            //call webservice
            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "MemberFaceUpload",
                    inputParameters);

            //解析返回结果
            if(transportResult != null) {
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
                        // Success requires the reply text to be "true", ignoring case. Any other
                        // text gives false.
                        transportIsOk = Boolean.valueOf(soapObject.getProperty(0).toString());
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    transportIsOk = Boolean.valueOf(transportResult.toString());
                }
            }
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return transportIsOk;
    }

    /**
     * 检查订单号是否已存且属于自己实现方法。
     * @param oddNumber 需要检查的订单号。
     * @param memberToken 授权信息。
     * @return 是否属于自己且存在。
     */
    public boolean checkOrder(String oddNumber, String memberToken) {
        // Uses only its arguments and leaves the instance's fields untouched.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(memberToken);
            inputParameters.add(memberTokenParameter);

            //OddNumber
            WebServiceParameter oddNumberParameter = new WebServiceParameter();
            oddNumberParameter.setParameterName("OddNumber");
            oddNumberParameter.setParameterType(String.class);
            oddNumberParameter.setParameterValue(oddNumber);
            inputParameters.add(oddNumberParameter);

            //call webservice
            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportCheckOrder",
                    inputParameters);

            //解析返回结果
            if(transportResult != null) {
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
                        // The reply is read as an integer status, and only 1 means the order
                        // exists and belongs to the member. For example "1" gives true and "0"
                        // gives false. Text that is not a number throws NumberFormatException,
                        // which is caught below and also gives false.
                        int checkStatus = Integer.valueOf(soapObject.getProperty(0).toString());
                        if(checkStatus == 1) {
                            transportIsOk = true;
                        }
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    // A primitive reply gets the same integer check, where only a status of 1
                    // means success.
                    int checkStatus = Integer.valueOf(transportResult.toString());
                    if(checkStatus == 1) {
                        transportIsOk = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return transportIsOk;
    }

    /**
     * 获得会员处理中或者未处理订单数据。
     * @return 处理订单数据。
     */
    public MemberInfoData.MemberInfo GetDoingOrNotPayOrder() {
        // Sends the same parameters as order-mode Transport except IsInLastMonth. Unlike
        // Transport, it returns the parsed reply and does not store it in mMemberInfo.
        MemberInfoData.MemberInfo memberInfo = null;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);


            //DataBytes
            WebServiceParameter memberInfoParameter = new WebServiceParameter();
            memberInfoParameter.setParameterName("DataBytes");
            memberInfoParameter.setParameterType(byte[].class);
            // Needs a non-null mMemberInfo, set either by the three-argument constructor or by a
            // successful Transport. Otherwise this throws and the method returns null.
            memberInfoParameter.setParameterValue(this.mMemberInfo.toByteArray());
            inputParameters.add(memberInfoParameter);

            //Width
            WebServiceParameter widthParameter = new WebServiceParameter();
            widthParameter.setParameterName("Width");
            widthParameter.setParameterType(int.class);
            widthParameter.setParameterValue(this.mPictureWidth);
            inputParameters.add(widthParameter);

            //Height
            WebServiceParameter heightParameter = new WebServiceParameter();
            heightParameter.setParameterName("Height");
            heightParameter.setParameterType(int.class);
            heightParameter.setParameterValue(this.mPictureHeight);
            inputParameters.add(heightParameter);

            //Quantity
            WebServiceParameter quantityParameter = new WebServiceParameter();
            quantityParameter.setParameterName("Quantity");
            quantityParameter.setParameterType(int.class);
            quantityParameter.setParameterValue(this.mPictureQuantity);
            inputParameters.add(quantityParameter);

            //PageIndex
            WebServiceParameter pageIndexParameter = new WebServiceParameter();
            pageIndexParameter.setParameterName("PageIndex");
            pageIndexParameter.setParameterType(int.class);
            pageIndexParameter.setParameterValue(this.mPageIndex);
            inputParameters.add(pageIndexParameter);

            //PageSize
            WebServiceParameter pageSizeParameter = new WebServiceParameter();
            pageSizeParameter.setParameterName("PageSize");
            pageSizeParameter.setParameterType(int.class);
            pageSizeParameter.setParameterValue(this.mPageSize);
            inputParameters.add(pageSizeParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            // Calls the same operation name as order-mode Transport, so the two differ only in the
            // missing last-month parameter and in where the result goes.
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                        "TransportGetMemberOrder3",
                        inputParameters);

            //解析返回结果
            if(transportResult != null) {
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
                        byte[] parseBytes = Base64.decode(soapObject.getProperty(0).toString());
                        // The parsed reply becomes the return value, and the instance's criteria
                        // stay as they were.
                        memberInfo = MemberInfoData.MemberInfo.parseFrom(parseBytes);
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    byte[] parseBytes = Base64.decode(transportResult.toString());
                    memberInfo = MemberInfoData.MemberInfo.parseFrom(parseBytes);
                }
            }
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        // Null when the reply was null or empty, or when any step threw.
        return memberInfo;
    }

    /**
     * 获取会员余额信息。
     * @param memberToken 会员令牌。
     * @return 会员信息集。
     */
    public MemberInfoData.MemberInfo getMemberInfoForBalance(String memberToken) {
        // Uses the token argument and leaves every field untouched, so later Query calls are not
        // affected.
        MemberInfoData.MemberInfo memberInfo = null;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(memberToken);
            inputParameters.add(memberTokenParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            // A separate operation from Transport's profile call, although its reply is parsed
            // into the same MemberInfo type.
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportUserInfo",
                    inputParameters);

            //解析返回结果
            if(transportResult != null) {
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
                        byte[] parseBytes = Base64.decode(soapObject.getProperty(0).toString());
                        // If the Base64 text is malformed or the bytes do not parse, the exception
                        // is caught below and null is returned.
                        memberInfo = MemberInfoData.MemberInfo.parseFrom(parseBytes);
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    byte[] parseBytes = Base64.decode(transportResult.toString());
                    memberInfo = MemberInfoData.MemberInfo.parseFrom(parseBytes);
                }
            }
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return memberInfo;
    }
}
