/*
 * Once persistent data is loaded, a connector is open and the firmware update subsystem has
 * started, this verticle sends a single load-all command to the firmware update loader over the
 * event bus.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForConditions;

import org.vertx.java.platform.Verticle;

@WaitForConditions({ 
   @WaitForCondition("persistent.data.loaded"),
   @WaitForCondition("connector.open"),
   @WaitForCondition("firmware.update.subsystem.started") })
public class LocalServerFirmwareUpdateInitialization extends Verticle {
   
   @Override
   public void start() {
      FirmwareLoaderBaseCommandDTO initFirmwareUpdates = new FirmwareLoaderBaseCommandDTO(
            FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);

      // This is a point-to-point send with no reply handler, so one consumer receives it and
      // nothing waits for an answer.
      vertx.eventBus().send("firmware.update.loader.command", initFirmwareUpdates.toJson());
   }

}
