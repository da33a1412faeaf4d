/*
 * Stand-in for OpenORB's org.openorb.CORBA.dynany.DynAnyFactoryImpl (OpenORB is not served):
 * JacORB's DynAny factory does the work. It needs a full JacORB ORB, so one is created when the
 * given ORB is only the singleton; the ORB classes are named explicitly because CDR sets the
 * org.omg.CORBA.ORBClass system properties to OpenORB names.
 */
package org.openorb.CORBA.dynany;

import java.util.Properties;

import org.omg.CORBA.ORB;

public class DynAnyFactoryImpl extends org.jacorb.orb.dynany.DynAnyFactoryImpl {
	private static final long serialVersionUID = 1L;

	public DynAnyFactoryImpl(ORB orb) {
		super(fullOrb(orb));
	}

	private static org.jacorb.orb.ORB fullOrb(ORB orb) {
		if (orb instanceof org.jacorb.orb.ORB) {
			return (org.jacorb.orb.ORB) orb;
		}
		Properties props = new Properties();
		props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		return (org.jacorb.orb.ORB) ORB.init(new String[0], props);
	}
}
