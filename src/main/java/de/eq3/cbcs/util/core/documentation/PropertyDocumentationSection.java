package de.eq3.cbcs.util.core.documentation;

/**************************************************************************************************
 * The {@link PropertyDocumentationSection} list all property sections occurring in documentation *
 **************************************************************************************************/
public enum PropertyDocumentationSection {
  /**
   * The constant name is the stable identifier, while the string passed here is only the display
   * name shown in documentation and may be reworded freely.
   */
  PERSISTENCE("MongoDB"),
  ACCESSPOINT("Home Control Access Point"),
  CLIENT_API("Client API"),
  IP_SERVICES("Web Services"),
  SOLUTION_SECURITY("Point Solution Security"),
  HAP_FIRMWARE("Access Point Firmware Update"),
  DEVICE_FIRMWARE("Device Firmware Update"),
  ADAPTER("Adapter"),
  MONITORING("Monitoring"),
  ADMINISTRATION("Administration"),
  LEGACY("Legacy"),
  COMMON("Common");

  private final String section;

  /**
   * Exclusive constructor.
   *
   * @param section
   *          section
   */
  private PropertyDocumentationSection(final String section) {
    this.section = section;

  }

  /**
   * Return the display name of the section.
   *
   * @return section name
   */
  public String value() {
    // Never null, since every constant passes a literal to the constructor.
    return this.section;
  }

}
