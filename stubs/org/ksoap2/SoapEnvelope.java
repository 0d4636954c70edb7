// Stands in for ksoap2-android's org.ksoap2.SoapEnvelope: only what the app uses.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	/** The answer's first Body element, set by the transport. */
	public Object bodyIn;
	/** The request's method element, sent by the transport. */
	public Object bodyOut;

	/** Only SOAP 1.1 is written, whatever the version. */
	public SoapEnvelope(int version) {
	}
}
