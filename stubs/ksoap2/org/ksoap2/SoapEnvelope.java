/*
 * Stand-in for ksoap2-android (not served by the package registries here): only the members this
 * app calls. The envelope: its SOAP version, and the response text once HttpTransportSE.call has
 * read it.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
