package de.eq3.cbcs.hmipcommand;

/**
 * A task for the transceiver itself (not a radio frame): link partners, address, duty cycle,
 * factory reset. The address is the radio address of the device or transceiver it concerns.
 */
public class AdapterCommand implements ICommand {

	private final CommandTypes commandType;
	private final String address;

	/**
	 * The type is passed in, so this one class serves every transceiver task; toString shows type
	 * and address.
	 */
	public AdapterCommand(CommandTypes commandType, String address) {
		this.commandType = commandType;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		return 5000;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return commandType;
	}

	@Override
	public String toString() {
		return commandType + " " + address;
	}
}
