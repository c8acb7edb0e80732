package de.eq3.cbcs.devicedescription;

/**
 * A device type (id and manufacturer code as the device reports them) and the firmware versions
 * its device description covers.
 */
public class DeviceType {

	private final String label;

	private final int id;

	private final int manufacturerCode;

	private final boolean updatable;

	private final int minVersion;

	/**
	 * null means no upper bound; the five-argument constructor leaves it so.
	 */
	private final Integer maxVersion;

	/**
	 * Not final: HMIPDeviceDescription sets it after it receives the list of types.
	 */
	private IDeviceDescription deviceDescription;

	public DeviceType(String label, Integer id, Integer manufacturerCode, Boolean updateable, Integer minVersion) {
		this(label, id, manufacturerCode, updateable, minVersion, null);
	}

	public DeviceType(String label, Integer id, Integer manufacturerCode, Boolean updateable, Integer minVersion,
			Integer maxVersion) {
		this.label = label;
		// Unboxing throws NullPointerException if id, manufacturerCode, updateable or minVersion
		// is null; only maxVersion may be null.
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.updatable = updateable;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public int getMinVersion() {
		return minVersion;
	}

	/**
	 * The highest firmware version covered, null if there is none.
	 */
	public Integer getMaxVersion() {
		return maxVersion;
	}

	public IDeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(IDeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}
}
