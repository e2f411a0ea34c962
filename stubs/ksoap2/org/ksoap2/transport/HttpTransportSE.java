/*
 * Stand-in for ksoap2-android (not served by the package registries here): only the members this
 * app calls. Posts the envelope over HTTP (SOAP 1.1: text/xml, UTF-8, SOAPAction header) and reads
 * the text of the <...Result> element of the response; a SOAP fault is thrown as an IOException.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] body = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        con.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        if (in == null) throw new IOException("HTTP " + code);
        Document doc;
        try (InputStream is = in) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            throw new IOException("HTTP " + code + ": not a SOAP response", e);
        } finally {
            con.disconnect();
        }
        NodeList body1 = doc.getElementsByTagNameNS(SoapEnvelope.ENV, "Body");
        if (body1.getLength() == 0) throw new IOException("HTTP " + code + ": no SOAP body");
        Element op = firstElement(body1.item(0));
        if (op != null && "Fault".equals(op.getLocalName()) && SoapEnvelope.ENV.equals(op.getNamespaceURI())) {
            NodeList s = op.getElementsByTagName("faultstring");
            throw new IOException("SOAP fault: " + (s.getLength() > 0 ? s.item(0).getTextContent() : ""));
        }
        Element result = op == null ? null : firstElement(op);
        // Only the first child element of the response operation is kept, and only as a
        // SoapPrimitive of its text. In ksoap2, bodyIn holds the whole response element as a
        // SoapObject.
        envelope.bodyIn = result != null && result.getLocalName().endsWith("Result")
                ? new SoapPrimitive(result.getTextContent()) : null;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        return null;
    }
}
