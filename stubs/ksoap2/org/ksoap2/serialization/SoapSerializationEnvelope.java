/*
 * Stand-in for ksoap2-android (not served by the package registries here): only the members this
 * app calls. Writes the request as a SOAP 1.1 envelope and holds the response read back.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: parameters in the operation's namespace, without type attributes. */
    public boolean dotNet;
    public SoapObject bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The result (a SoapPrimitive), or null when the response held none. */
    public Object getResponse() {
        return bodyIn;
    }

    /** The request envelope as XML text. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append('<').append(bodyOut.name).append(" xmlns=\"").append(bodyOut.namespace).append("\">");
        for (String[] p : bodyOut.properties)
            sb.append('<').append(p[0]).append('>').append(escape(p[1])).append("</").append(p[0]).append('>');
        return sb.append("</").append(bodyOut.name).append("></soap:Body></soap:Envelope>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
