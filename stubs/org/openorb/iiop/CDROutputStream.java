/*
 * Stand-in for OpenORB's org.openorb.iiop.CDROutputStream (OpenORB is not served): JacORB's CDR
 * output stream does the marshalling; the bytes are taken through the MarshalBuffer. Only the
 * constructor com.beldatra CDR calls.
 */
package org.openorb.iiop;

import org.omg.CORBA.ORB;
import org.omg.GIOP.Version;
import org.openorb.io.MarshalBuffer;

public class CDROutputStream extends org.jacorb.orb.CDROutputStream {

	public CDROutputStream(ORB orb, Version version, MarshalBuffer buffer) {
		super(orb);
		setGIOPMinor(version.minor);
		buffer.attach(this);
	}
}
