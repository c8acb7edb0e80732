/*
 * A struct with only NAME and DESCRIPTION members, one setter each; it keeps HashMap's
 * member-by-member equality.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/** Name and description of a link (struct). */
public class LinkShortInfo extends RpcStruct {
	private static final long serialVersionUID = 1L;

	public void setName(String name) {
		put("NAME", name);
	}

	public void setDescription(String description) {
		put("DESCRIPTION", description);
	}
}
