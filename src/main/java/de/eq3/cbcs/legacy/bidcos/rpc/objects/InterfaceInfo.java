package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/** Legacy description of a radio interface (struct); filled by whoever lists the interfaces. */
public class InterfaceInfo extends RpcStruct {
	/**
	 * There are no setters; members are put directly, as on any RpcStruct.
	 */
	private static final long serialVersionUID = 1L;
}
