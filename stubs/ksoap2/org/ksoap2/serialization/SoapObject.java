/*
 * Stand-in for ksoap2-android (not served by the package registries here): only the members this
 * app calls. A request: the operation's namespace and name, and its parameters in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new String[] {name, value == null ? "" : value.toString()});
        return this;
    }
}
