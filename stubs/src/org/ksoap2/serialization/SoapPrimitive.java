/*
 * Stand-in for ksoap2's SoapPrimitive (the ksoap2 library is not served by any registry): a SOAP
 * result that is plain text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final Object value;

	public SoapPrimitive(String namespace, String name, Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}
}
