package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;

/** An XML-RPC struct: member names to values. */
public class RpcStruct extends HashMap<String, Object> {
	/**
	 * A HashMap, so member order is not kept and equality is by content unless a subclass
	 * overrides it.
	 */
	private static final long serialVersionUID = 1L;
}
