/*
 * Stand-in for OpenORB's org.openorb.iiop.CDRInputStream (OpenORB is not served): JacORB's CDR
 * input stream does the unmarshalling. Only the constructor and bigEndian com.beldatra CDR calls.
 */
package org.openorb.iiop;

import org.omg.CORBA.ORB;
import org.omg.GIOP.Version;
import org.openorb.io.StorageBuffer;

public class CDRInputStream extends org.jacorb.orb.CDRInputStream {

	public CDRInputStream(ORB orb, boolean bigEndian, Version version, StorageBuffer buffer) {
		super(orb, buffer.linearize(), !bigEndian);
		setGIOPMinor(version.minor);
	}

	/**
	 * Switches the byte order for what is read next.
	 */
	public void bigEndian(boolean bigEndian) {
		setLittleEndian(!bigEndian);
	}
}
