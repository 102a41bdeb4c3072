/*
 * Performs one SOAP 1.1 call over HTTP POST and turns the reply into ksoap2 result objects without
 * using ksoap2's own transport. callWebService writes the request envelope by hand and posts it.
 * It parses the response with a namespace-aware DOM parser and raises IOException on a SOAP Fault
 * or an HTTP error. It then maps the methodName+Result element to null, a SoapPrimitive or a flat
 * SoapObject. Instances hold no state, so callers may create one per call.
 */
package com.dratafen.ecplus.transport;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * C#(ASMX) Web服务调用类，使用SOAP 1.1协议。
 */
public class CSharpSoapServiceHelper {

    /**
     * Service namespace, used as the body element's xmlns, as the SOAPAction prefix and to find
     * the result element.
     */
    private static final String NAMESPACE = "http://tempuri.org/";

    /**
     * SOAP 1.1 envelope namespace, used for the envelope itself and to locate Fault elements in
     * the reply.
     */
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * 设置此系统属性后，所有调用都发往该地址(例如本机的替代服务)。
     */
    public static final String SERVICE_URL_PROPERTY = "ecplus.service.url";

    /**
     * 调用Web服务方法。
     * @param url 服务地址。
     * @param methodName 方法名。
     * @param parameters 参数列表，byte[]值以Base64文本发送，null值不发送。
     * @return 文本结果为SoapPrimitive，结构结果为SoapObject，无结果为null。
     * @throws Exception 网络错误或服务拒绝(SOAP Fault)。
     */
    public Object callWebService(String url, String methodName, List<WebServiceParameter> parameters) throws Exception {
        // The method element sets the service namespace as its default xmlns, so the parameter
        // elements inherit it without prefixes.
        StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(SOAP_NAMESPACE).append("\"><soap:Body><").append(methodName).append(" xmlns=\"").append(NAMESPACE).append("\">");
        for (WebServiceParameter parameter : parameters) {
            Object value = parameter.getParameterValue();
            // Null-valued parameters are left out entirely rather than sent as empty elements.
            if (value != null) {
                // Other values use toString, so an int 5 is sent as 5 and a boolean as true or
                // false.
                String text = value instanceof byte[] ? Base64.encode((byte[]) value) : value.toString();
                // Only the value passes through escape; the parameter name is written as given.
                envelope.append('<').append(parameter.getParameterName()).append('>').append(escape(text))
                        .append("</").append(parameter.getParameterName()).append('>');
            }
        }
        envelope.append("</").append(methodName).append("></soap:Body></soap:Envelope>");

        // When the system property is set, it replaces the URL of every caller.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(SERVICE_URL_PROPERTY, url)).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 expects a quoted SOAPAction; here it is the namespace followed directly by
            // the method name.
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + methodName + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so error bodies,
            // which carry SOAP faults, are read from the error stream. That stream is null when
            // the server sent no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException(methodName + ": HTTP " + status);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            in.close();

            NodeList faults = document.getElementsByTagNameNS(SOAP_NAMESPACE, "Fault");
            // A Fault fails the call even with a success status, and an error status fails it even
            // without a Fault, in which case the HTTP code is the message; faultstring is matched
            // by plain tag name because SOAP 1.1 leaves it unqualified.
            if (faults.getLength() > 0 || status >= 400) {
                NodeList reasons = document.getElementsByTagName("faultstring");
                throw new IOException(methodName + ": " + (reasons.getLength() > 0 ? reasons.item(0).getTextContent() : "HTTP " + status));
            }

            // Only the first element named methodName plus Result in the service namespace is
            // read; for TransportMemberLogin that is TransportMemberLoginResult.
            NodeList results = document.getElementsByTagNameNS(NAMESPACE, methodName + "Result");
            if (results.getLength() == 0) {
                return null;
            }
            Element result = (Element) results.item(0);
            SoapObject soapObject = null;
            // Only element children count, so whitespace text between them is skipped. Each child
            // becomes a SoapPrimitive of its full text, which flattens any deeper structure.
            // Properties keep document order, which ProductListTransport relies on to read
            // TotalCount and then Products by position.
            for (Node child = result.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (soapObject == null) {
                        soapObject = new SoapObject(NAMESPACE, methodName + "Result");
                    }
                    soapObject.addProperty(child.getLocalName(), new SoapPrimitive(NAMESPACE, child.getLocalName(), child.getTextContent()));
                }
            }
            // Without child elements the result is plain text: a result element holding just abc
            // gives a SoapPrimitive whose toString is abc, and an empty element gives empty text,
            // not null.
            return soapObject != null ? soapObject : new SoapPrimitive(NAMESPACE, methodName + "Result", result.getTextContent());
        } finally {
            // Runs on every path, including thrown faults and parse errors.
            connection.disconnect();
        }
    }

    /**
     * Replaces & first so that the entities added by the later replacements are not escaped again:
     * a<b&c becomes a&lt;b&amp;c. Quotes are left alone because values only appear as element
     * text.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
