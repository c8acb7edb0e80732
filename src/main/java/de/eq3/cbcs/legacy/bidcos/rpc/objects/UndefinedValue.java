package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/** A value with the flag whether it is still undefined (the default) and its time (struct). */
public class UndefinedValue extends RpcStruct {
	private static final long serialVersionUID = 1L;

	public void setUndefined(boolean undefined) {
		put("UNDEFINED", undefined);
	}

	public void setValue(Object value) {
		put("VALUE", value);
	}

	/**
	 * TIME is stored as a long, which RpcTypeFactory writes as int, or as double beyond the int
	 * range.
	 */
	public void setTime(long time) {
		put("TIME", time);
	}
}
