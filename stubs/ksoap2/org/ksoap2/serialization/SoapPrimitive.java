/*
 * Stand-in for ksoap2-android (not served by the package registries here): only the members this
 * app calls. A simple result value: the text of the operation's <...Result> element.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
