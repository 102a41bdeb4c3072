/*
 * Exchanges one member's delivery-address data with a remote SOAP web service, using the token
 * given to the constructor. Each operation builds a list of named, typed WebServiceParameter
 * entries and makes one call through a new CSharpSoapServiceHelper. The reply may come back as a
 * SoapObject, whose first property holds the value, or as a bare SoapPrimitive. Transport decodes
 * the Base64 address list into mMemberAddresses, which Query returns. The insert, update, delete
 * and set-default calls read the reply as a boolean, and the region lookup returns its parsed
 * result without touching any field. Every operation catches all exceptions, logs them and reports
 * false or null instead of throwing.
 */
package com.dratafen.ecplus.transport;

import android.content.Context;
import android.util.Log;

import com.dratafen.ecplus.entity.MemberAddressData;
import com.dratafen.ecplus.entity.MemberAddressListData;
import com.dratafen.ecplus.entity.SubordinateRegionsData;

import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * 会员收货地址列表数据交换类。
 *
 */
public class MemberAddressListTransport implements IDataTransport {

    /**
     * Sent as the MemberToken parameter by every call except the region lookup. It is fixed at
     * construction and is not checked, so a null token is passed on as it is.
     */
    private String mMemberToken = null;
    /**
     * The last address list parsed successfully. It stays null until Transport succeeds and is
     * replaced only on success, so a failed refresh leaves the earlier list here, although Query
     * returns null for that call.
     */
    private MemberAddressListData.MemberAddressList mMemberAddresses = null;

    /**
     * 默认构造方法。
     * @param memberToken 账户访问令牌。
     */
    public MemberAddressListTransport(String memberToken) {
        mMemberToken = memberToken;
    }

    /**
     * 获取会员收货地址列表。
     * @param context app的上下文信息。
     * @return 是否成功获取收货地址列表。
     */
    @Override
    public boolean Transport(Context context) {
        // Starts false and becomes true only after the reply has been decoded and parsed. A null
        // or empty reply or any exception therefore yields false.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            // The operation is chosen by its name. The reply is whatever the helper returns; a
            // null reply is treated as failure below.
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportMemberAddress",
                    inputParameters);

            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    // A SoapObject with no properties carries no payload, so the result stays
                    // false instead of reading property 0.
                    if (soapObject.getPropertyCount() != 0) {
                        // The payload is Base64 text. If the text is malformed or the bytes do not
                        // parse, the exception goes to the catch below, the method returns false
                        // and mMemberAddresses keeps its old value.
                        byte[] parseBytes = Base64.decode(soapObject.getProperty(0).toString());
                        this.mMemberAddresses = MemberAddressListData.MemberAddressList.parseFrom(parseBytes);
                        transportIsOk = true;
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    // A bare primitive reply has no property list, so its text form is decoded and
                    // parsed directly.
                    byte[] parseBytes = Base64.decode(transportResult.toString());
                    this.mMemberAddresses = MemberAddressListData.MemberAddressList.parseFrom(parseBytes);
                    transportIsOk = true;
                }
            }
        } catch (Exception e) {
            // Any exception thrown by parameter building, the helper or parsing ends here, so the
            // method never throws to its caller.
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
     * 新增加一个新的会员收货地址。
     * @param memberAddress 新会员收货地址。
     * @return 是否成功。
     */
    public boolean insertMemberAddress (MemberAddressData.MemberAddress memberAddress) {
        // Success is the boolean the service sends back, not just the fact that the call finished.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //DataBytes
            WebServiceParameter memberAddressParameter = new WebServiceParameter();
            memberAddressParameter.setParameterName("DataBytes");
            memberAddressParameter.setParameterType(byte[].class);
            // The address is serialized with toByteArray and sent as DataBytes. A null
            // memberAddress throws here, so the service is never called and false is returned.
            memberAddressParameter.setParameterValue(memberAddress.toByteArray());
            inputParameters.add(memberAddressParameter);

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);


            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportAddMemberAddress",
                    inputParameters);

            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
                        // Boolean.valueOf gives true only for the text "true" in any letter case.
                        // Any other reply, for example "1", counts as failure.
                        transportIsOk = Boolean.valueOf(soapObject.getProperty(0).toString());
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    // A primitive reply is read by the same rule: only the text "true", ignoring
                    // case, means success.
                    transportIsOk = Boolean.valueOf(transportResult.toString());
                }
            }
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return transportIsOk;
    }

    /**
     * 删除会员收货地址。
     * @param memberAddressId 收货地址号。
     * @return 是否删除成功。
     */
    public boolean deleteMemberAddress(int memberAddressId) {
        // Sends the same token-plus-id pair as setDefaultMemberAddress and differs only in the
        // operation name. The reply is read as a boolean in the same way.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);

            //MemberAddressId
            WebServiceParameter memberAddressIdParameter = new WebServiceParameter();
            memberAddressIdParameter.setParameterName("MemberAddressId");
            memberAddressIdParameter.setParameterType(int.class);
            // The id is sent as a plain int with no range check, so zero or negative ids reach the
            // service unchanged.
            memberAddressIdParameter.setParameterValue(memberAddressId);
            inputParameters.add(memberAddressIdParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportDeleteMemberAddress",
                    inputParameters);

            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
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
     * 更新会员收货地址。
     * @param memberAddress 新会员收货地址信息。
     * @return 是否更新成功。
     */
    public boolean updateMemberAddress (MemberAddressData.MemberAddress memberAddress) {
        // Builds exactly the same parameters as insertMemberAddress. Only the operation name tells
        // the service whether to update or add.
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //DataBytes
            WebServiceParameter memberAddressParameter = new WebServiceParameter();
            memberAddressParameter.setParameterName("DataBytes");
            memberAddressParameter.setParameterType(byte[].class);
            memberAddressParameter.setParameterValue(memberAddress.toByteArray());
            inputParameters.add(memberAddressParameter);

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportUpdateMemberAddress",
                    inputParameters);

            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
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
     * 获取下级地区信息
     * @param codeId 当前地区编码。
     * @return 下级地区信息列表。
     */
    public SubordinateRegionsData.SubordinateRegions getMemberAddressRegions(String codeId) {
        // Starts null and stays null for a null reply, an empty SoapObject or any exception, so
        // the caller cannot tell these cases apart.
        SubordinateRegionsData.SubordinateRegions subordinateRegions = null;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //CodeId
            WebServiceParameter codeIdParameter = new WebServiceParameter();
            codeIdParameter.setParameterName("CodeId");
            codeIdParameter.setParameterType(String.class);
            // Only the region code is sent here, with no member token. The code is passed through
            // unchecked, even if it is null.
            codeIdParameter.setParameterValue(codeId);
            inputParameters.add(codeIdParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportRegionByCodeId",
                    inputParameters);

            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
                        byte[] parseBytes = Base64.decode(soapObject.getProperty(0).toString());
                        // The parsed regions are returned directly and not kept in a field, so
                        // each lookup makes a new service call.
                        subordinateRegions = SubordinateRegionsData.SubordinateRegions.parseFrom(parseBytes);
                    }
                } else if (transportResult instanceof SoapPrimitive) {
                    byte[] parseBytes = Base64.decode(transportResult.toString());
                    subordinateRegions = SubordinateRegionsData.SubordinateRegions.parseFrom(parseBytes);
                }
            }
        } catch (Exception e) {
            Log.e("N_DRATAFEN_PLUS_DATATRANSPORT", e.getMessage(), e);
        }

        return subordinateRegions;
    }

    /**
     * Asks the service to make the given address the member's default. It returns true only when
     * the reply text is "true", and false on any other reply or error.
     */
    public boolean setDefaultMemberAddress(int memberAddressId) {
        boolean transportIsOk = false;
        try {
            List<WebServiceParameter> inputParameters = new ArrayList<WebServiceParameter>();

            //MemberToken
            WebServiceParameter memberTokenParameter = new WebServiceParameter();
            memberTokenParameter.setParameterName("MemberToken");
            memberTokenParameter.setParameterType(String.class);
            memberTokenParameter.setParameterValue(this.mMemberToken);
            inputParameters.add(memberTokenParameter);

            //MemberAddressId
            WebServiceParameter memberAddressIdParameter = new WebServiceParameter();
            memberAddressIdParameter.setParameterName("MemberAddressId");
            memberAddressIdParameter.setParameterType(int.class);
            memberAddressIdParameter.setParameterValue(memberAddressId);
            inputParameters.add(memberAddressIdParameter);

            CSharpSoapServiceHelper webServiceHelper = new CSharpSoapServiceHelper();
            Object transportResult = webServiceHelper.callWebService("https://service.shop.example/ECSync/EcsMobileInterface.asmx",
                    "TransportSetDefaultAddress",
                    inputParameters);

            if(transportResult != null) {
                //解析返回结果
                if (transportResult instanceof SoapObject) {
                    SoapObject soapObject = (SoapObject) transportResult;
                    if (soapObject.getPropertyCount() != 0) {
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

    @Override
    public Object Query(Context context, boolean forceUpdate, String[] additional) {
        // NeedUpdate always returns true, so forceUpdate changes nothing and every Query makes a
        // network call through Transport.
        if(NeedUpdate(context) || forceUpdate == true) {
            // Returns the list only when this Transport succeeded. On failure it returns null,
            // even if an earlier list is still held in mMemberAddresses.
            return Transport(context) ? this.mMemberAddresses : null;
        } else {
            return null;
        }
    }

    @Override
    public Object Query(Context context, boolean forceUpdate, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // The selection, grouping and ordering arguments are dropped. The projection is passed on
        // as additional, which the three-argument Query does not read.
        return Query(context, forceUpdate, projection);
    }
}
