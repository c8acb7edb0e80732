/*
 * Stores the radio coprocessor's application and bootloader firmware versions in two long fields
 * behind the IVersionInformation getters and setters; each setter stores any value unchecked, and
 * each getter reads 0 until its setter has run.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Firmware versions of an access point's radio coprocessor.
 */
public class VersionInformation implements IVersionInformation {

	private long coprocessorApplicationVersion;
	private long coprocessorBootloaderVersion;

	@Override
	public long getCoprocessorApplicationVersion() {
		return coprocessorApplicationVersion;
	}

	@Override
	public void setCoprocessorApplicationVersion(long version) {
		coprocessorApplicationVersion = version;
	}

	@Override
	public long getCoprocessorBootloaderVersion() {
		return coprocessorBootloaderVersion;
	}

	@Override
	public void setCoprocessorBootloaderVersion(long version) {
		coprocessorBootloaderVersion = version;
	}
}
