/*
 * Stand-in for ksoap2's SoapObject (the ksoap2 library is not served by any registry): a structured
 * SOAP result, the values of its child elements kept in order as properties.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
	}

	public SoapObject addProperty(String name, Object value) {
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}
}
