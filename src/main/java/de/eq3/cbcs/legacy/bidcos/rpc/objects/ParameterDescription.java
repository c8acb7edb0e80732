/*
 * Describes one parameter as a struct. It starts as a copy of the members of a given struct, then
 * setters overwrite or add members under fixed names; only ID is read back.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/** Legacy description of one parameter (struct). */
public class ParameterDescription extends RpcStruct {
	private static final long serialVersionUID = 1L;

	/**
	 * This is the only constructor, so every description starts from an existing struct, which may
	 * be empty.
	 */
	public ParameterDescription(RpcStruct struct) {
		putAll(struct);
	}

	public String getIdentifier() {
		return (String) get("ID");
	}

	public void setIdentifier(String id) {
		put("ID", id);
	}

	public void setDataType(String type) {
		put("TYPE", type);
	}

	public void setOperations(int operations) {
		put("OPERATIONS", operations);
	}

	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	public void setDefaultValue(Object value) {
		put("DEFAULT", value);
	}

	public void setMinimumValue(Object value) {
		put("MIN", value);
	}

	public void setMaximumValue(Object value) {
		put("MAX", value);
	}

	public void setUnit(String unit) {
		put("UNIT", unit);
	}

	public void setTabOrder(int tabOrder) {
		put("TAB_ORDER", tabOrder);
	}

	public void setControl(String control) {
		put("CONTROL", control);
	}

	public void setValueList(String[] values) {
		put("VALUE_LIST", values);
	}
}
