package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/** Description of a parameter set (struct): parameter ID to its ParameterDescription. */
public class ParamsetDescription extends RpcStruct {
	private static final long serialVersionUID = 1L;

	public ParamsetDescription(RpcStruct struct) {
		putAll(struct);
	}

	/**
	 * The parameter ID is the member name. A second call with the same ID replaces the first
	 * description.
	 */
	public void setParameterDesciption(String id, ParameterDescription description) {
		put(id, description);
	}
}
