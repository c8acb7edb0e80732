/*
 * Builds JsonObject configurations for other verticles from the service properties, filling in
 * defaults where a property is absent. Each method returns a new object on every call and keeps no
 * state.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.util.core.ServiceProperties;

import org.vertx.java.core.json.JsonObject;

@SuppressWarnings("static-method")
public class LocalServerVertxConfigurations {

   public JsonObject getPersistenceConfig() {
      JsonObject persistenceConfig = new JsonObject();

      // Taken from Persistence.Home with no default value.
      persistenceConfig.putString("directory", ServiceProperties.get("Persistence.Home"));

      return persistenceConfig;
   }

   public JsonObject getLegacyConfig() {
      JsonObject legacyConfig = new JsonObject();

      legacyConfig.putString("Legacy.Encoding", ServiceProperties.get("Legacy.Encoding", "UTF-8"));
      // The retry count is fixed at 10 and cannot be configured.
      legacyConfig.putNumber("maxRetry", 10);
      // The handler file sits one level above the persistence home; for example, /opt/data gives
      // /opt/data/../LegacyService.handlers.
      legacyConfig.putString("handlerFile", ServiceProperties.get("Persistence.Home") + "/../LegacyService.handlers");
      // Defaults to "20" and is parsed as a long; a non-numeric value throws NumberFormatException
      // out of this method.
      legacyConfig.putNumber("Legacy.ResponseTimeout",
            Long.parseLong(ServiceProperties.get("Legacy.ResponseTimeout", "20")));
      legacyConfig.putString("Legacy.ReplacementURL", ServiceProperties.get("Legacy.ReplacementURL", "127.0.0.1"));

      return legacyConfig;
   }

   public JsonObject getFirmwareUpdateLoaderConfig() {
      JsonObject firmwareUpdateConfig = new JsonObject();

      String firmwareUpdateDir = ServiceProperties.get("FirmwareUpdate.BG.OTAU.Home");

      // The directory key is left out entirely when the property is unset, so the consumer then
      // receives an empty object.
      if (firmwareUpdateDir != null) {
         firmwareUpdateConfig.putString("directory", firmwareUpdateDir);
      }

      return firmwareUpdateConfig;
   }

   /**
    * Copies four OTAU settings under their own property names, with defaults true, 50, 50, 40 and
    * 50 in order.
    */
   public JsonObject getFirmwareSubsystemConfig() {
      JsonObject firmwareSubsystemConfig = new JsonObject();

      firmwareSubsystemConfig.putBoolean("FirmwareUpdate.BG.OTAU.Multicast.Enabled",
            ServiceProperties.getBool("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true));

      firmwareSubsystemConfig.putNumber("FirmwareUpdate.BG.OTAU.handlers.max.permanent",
            ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50));

      firmwareSubsystemConfig.putNumber("FirmwareUpdate.BG.OTAU.handlers.max.event",
            ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.max.event", 50));

      firmwareSubsystemConfig.putNumber("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold",
            ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold", 40));

      firmwareSubsystemConfig.putNumber("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval",
            ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval", 50));

      return firmwareSubsystemConfig;
   }

}
