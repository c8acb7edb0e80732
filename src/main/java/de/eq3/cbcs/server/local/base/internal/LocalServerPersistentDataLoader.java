/*
 * Once KryoPersistenceWorker is deployed, loads persisted access points and then devices through
 * persistence.hmip, and signals persistent.data.loaded after both replies have arrived. The device
 * request goes out only from the access-point reply handler, so the two loads never overlap; the
 * reply bodies are ignored.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

@WaitForDeployment("KryoPersistenceWorker")
public class LocalServerPersistentDataLoader extends Verticle {

   /**
    * Static reference used inside the nested handlers, where this would mean the anonymous Handler
    * instead of the verticle; it is set in start before any send.
    */
   private static LocalServerPersistentDataLoader m_Instance;

   public LocalServerPersistentDataLoader() {
   }

   @EnsuresCondition("persistent.data.loaded")
   @Override
   public void start() {
      m_Instance = this;

      IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO(
            PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINTS);

      vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new Handler<Message<JsonObject>>() {
         public void handle(Message<JsonObject> event) {
            PersistenceBaseCommandDTO commandDTO = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICES);

            vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new Handler<Message<JsonObject>>() {
               public void handle(Message<JsonObject> event) {
                  // The condition is fulfilled only after the second reply, so if either reply
                  // never arrives it stays unfulfilled.
                  Condition.fulfilled(m_Instance);
               }
            });
         };
      });

   }
}
