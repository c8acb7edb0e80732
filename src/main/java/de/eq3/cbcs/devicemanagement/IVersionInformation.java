package de.eq3.cbcs.devicemanagement;

/**
 * Firmware versions of an access point's radio coprocessor.
 */
public interface IVersionInformation {

	long getCoprocessorApplicationVersion();

	/**
	 * Application and bootloader versions are stored and set independently.
	 */
	void setCoprocessorApplicationVersion(long version);

	long getCoprocessorBootloaderVersion();

	void setCoprocessorBootloaderVersion(long version);
}
