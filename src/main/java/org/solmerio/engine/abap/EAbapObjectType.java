package org.solmerio.engine.abap;

/** The types of ABAP source objects, named as in the SAP system (and in the folders of exported sources). */
public enum EAbapObjectType {

	/** A program (report). */
	PROG,

	/** A class. */
	CLAS,

	/** An interface. */
	INTF,

	/** A function group: its main program SAPL&lt;name&gt; and its includes. */
	FUGR
}
