/*
 * Reads numbered adapter entries from the service properties at start-up, opens a serial HomeMatic
 * IP adapter for each, and hands it to an HMIPTRXInitialResponseListener with its network address,
 * optional network key, duty-cycle flag and first-connect timestamp. Start runs only after
 * "persistent.data.loaded", as the WaitForCondition annotation declares. An address comes from the
 * service properties, then from an address file, then from a random value written back to that
 * file. The listener reports back through update, which publishes an access-point-connected
 * notification and fulfils "connector.open". Stop closes every adapter collected in adapterList.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Random;

import org.vertx.java.platform.Verticle;

@WaitForCondition("persistent.data.loaded")
public class LocalServerAdapterInitialization extends Verticle implements Observer {

   static private IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerAdapterInitialization.class);
   /**
    * Holds each adapter created in start so that stop can close it; adapters added before a later
    * entry fails stay in the list.
    */
   List<ShareableHomeMaticIPTRXCommAdapter> adapterList = new ArrayList<ShareableHomeMaticIPTRXCommAdapter>();
   /**
    * Initial adapter address, replaced by the configured or a generated one.
    */
   private static final int C_HMIP_DEFAULT_NETWORK_ADDRESS = 0x782100;

   private static final String CALLER_ID = "localAdapterInitialization";

   public LocalServerAdapterInitialization() {

   }

   /**
    * Walks Adapter.1, Adapter.2, ... and stops at the first index with no Type, so a gap ends the
    * scan: with only Adapter.1 and Adapter.3 configured, only Adapter.1 is set up. A type other
    * than HMIP_CCU2 (case-insensitive), or any failure during setup, aborts the scan with
    * AdapterConfigurationException, which is only logged, and adapters already started keep
    * running.
    */
   @Override
   public void start() {

      try {
         boolean stop = false;
         int i = 1;
         while (!stop) {
            if (ServiceProperties.has("Adapter.{0}.Type", i)) {
               String type = ServiceProperties.get("Adapter.{0}.Type", i);
               if (type != null && type.equalsIgnoreCase("HMIP_CCU2")) {
                  String port = ServiceProperties.get("Adapter.{0}.Port", i);
                  try {
                     int apIPaddress = C_HMIP_DEFAULT_NETWORK_ADDRESS;
                     String configAddress = ServiceProperties.get("Adapter.{0}.Address", i);
                     if (configAddress != null && !configAddress.isEmpty()) {
                        // The configured string is converted to bytes, and all of those bytes are
                        // read as one integer.
                        byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
                        apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
                     }
                     else {
                        // The fallback file defaults to /etc/config/hmip_address.conf; a missing
                        // file leaves the Properties empty, so the random branch below runs.
                        String addressConfigFilePath = ServiceProperties.get("Adapter.{0}.Address.File", i, "/etc/config/hmip_address.conf");
                        File addressFile = new File(addressConfigFilePath);
                        Properties addressProperties = new Properties();
                        if (addressFile.exists()) {
                           try (FileInputStream is = new FileInputStream(addressFile)) {
                              addressProperties.load(is);
                           }
                        }
                        // The file uses the same key, Adapter.N.Address, as the service
                        // properties, with N the current index.
                        configAddress = addressProperties.getProperty(MessageFormat.format("Adapter.{0}.Address", i));

                        if (configAddress != null && !configAddress.isEmpty()) {
                           byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
                           apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
                        }
                        else {
                           boolean addressIsValid = false;
                           Random r = new Random();
                           // OR-ing 0xB00000 onto the low 20 random bits gives 0xB00000 to
                           // 0xBFFFFF; for example, low bits 0x12345 give 0xB12345, inside the
                           // accepted 0x200000..0xBFFFFF range. The loop redraws while the value
                           // lies outside that range.
                           apIPaddress =0xB00000 | (r.nextInt() & 0x0FFFFF);
                           while (!addressIsValid) {
                              addressIsValid = true;
                              if (apIPaddress < 0xC00000 && apIPaddress >= 0x200000) {

                              }
                              else {
                                 apIPaddress = 0xB00000 | (r.nextInt() & 0x0FFFFF);
                                 addressIsValid = false;
                              }

                           }

                           try {
                              // Stored as six uppercase hex digits (0xB12345 becomes "B12345") so
                              // that the same address is read back on the next start.
                              addressProperties.put(MessageFormat.format("Adapter.{0}.Address", i), String.format("%06X", apIPaddress));
                              // Parent directories are created first, because FileOutputStream
                              // cannot create a file in a missing folder.
                              addressFile.getAbsoluteFile().getParentFile().mkdirs(); // create folder
                                                                    // if necessary
                              try (FileOutputStream os = new FileOutputStream(addressFile)) {
                                 addressProperties.store(os, "Create random address");
                              }
                              logger.info(String.format("SYSTEM: New random address (0x%6X) was written to %s", apIPaddress, addressFile.getAbsolutePath()));
                           }
                           catch (IOException e) {

                              // Continue with the unsaved random address
                              logger.warn(String.format("SYSTEM: New random address (0x%6X) could not be written to %s", apIPaddress,
                                    addressFile.getAbsolutePath()), e);

                           }
                        }
                     }

                     // This check applies to every address source, so a configured or stored
                     // address outside 0x200000..0xBFFFFF ends the whole JVM rather than skipping
                     // this adapter.
                     if (apIPaddress >= 0xC00000 || apIPaddress < 0x200000) {
                        logger.error("SYSTEM: invalid adapter address, address must be between 0x200000 and 0xBFFFFF");
                        System.exit(-1);
                     }

                     byte[] networkKey = null;
                     // The network key is shared by all adapters; when present it is converted to
                     // bytes and validated against a length of 16, otherwise the listener gets
                     // null.
                     final String configuredNetworkKey = ServiceProperties.get("Network.Key", "Network.Key.File", "");
                     if ((configuredNetworkKey != null) && (!configuredNetworkKey.isEmpty())) {
                        networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
                        ByteArrayUtils.validateParameterLength(networkKey, 16, "Adapter network key");
                     }

                     final boolean dutyCycleInactive = ServiceProperties.getBool("Adapter.DutyCycleInactive", false);

                     // Defaults to the current time. An Adapter.N.DefaultFirstConnectionTimestamp
                     // in "yyyy-MM-dd HH:mm:ss" form, parsed in the JVM default time zone,
                     // replaces it, and a malformed value throws ParseException, which the catch
                     // below wraps.
                     long defaultFirstConnectTimestamp = System.currentTimeMillis();
                     String defaultFirstConnectTimestampString = ServiceProperties.get("Adapter.{0}.DefaultFirstConnectionTimestamp", i);
                     if (defaultFirstConnectTimestampString != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date parsedDate = dateFormat.parse(defaultFirstConnectTimestampString);
                        defaultFirstConnectTimestamp = parsedDate.getTime();
                     }

                     // The adapter is added to adapterList right after creation, so stop can close
                     // it even if a later step throws.
                     ShareableHomeMaticIPTRXCommAdapter hmip_adapter = new ShareableHomeMaticIPTRXCommAdapter(getSerialComDevice(port));
                     adapterList.add(hmip_adapter);
                     // Passing this lets the listener report back through update once the adapter
                     // is initialized.
                     HMIPTRXInitialResponseListener responseListener = new HMIPTRXInitialResponseListener(hmip_adapter, vertx, apIPaddress,
                           networkKey, dutyCycleInactive, defaultFirstConnectTimestamp, this);
                     hmip_adapter.addResponseListener(responseListener);
                     hmip_adapter.addIdentifyReceivedListener(responseListener);

                     logger.debug("Identify application");
                     // Both listeners are registered before this request so that its response can
                     // reach them.
                     hmip_adapter.getSGTIN(0);

                     logger.debug("Added HMIP Adapter");

                     // The index advances only after a successful setup; a failure leaves the loop
                     // through the exception instead.
                     i++;

                  }
                  catch (Exception e) {
                     throw new AdapterConfigurationException(type, i, e);
                  }

               }
               else {
                  throw new AdapterConfigurationException(type, i);
               }

            }
            else {
               stop = true;
            }
         }

      }
      catch (AdapterConfigurationException ex) {
         logger.error("FATAL: could not initialize adapter", ex);
      }

   }
   
   /**
    * Creates the serial device for the configured port; as a public method it can be overridden to
    * supply another ICommDevice.
    */
   public ICommDevice getSerialComDevice(String port) throws Exception {
      return new SerialCommDevice(port);
   }
   /**
    * arg is cast to String, so the observable must pass a String. The notification is published to
    * every handler of backend.notification.hmip, and Condition.fulfilled then reports
    * connector.open, which LocalServerFirmwareUpdateInitialization waits for.
    */
   @EnsuresCondition({ "connector.open" })
   @Override
   public void update(Observable o, Object arg) {
      AccessPointNotificationDTO notification = new AccessPointNotificationDTO((String) arg, CALLER_ID, -1,
            BackendNotificationType.ACCESS_POINT_CONNECTED);
      vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

      logger.info("HMIPTRXInitialResponseListener said that Adapter was initialized");

      Condition.fulfilled(this);

   }
   /**
    * Each adapter is closed on its own, so a failing close is logged and the remaining adapters
    * are still closed.
    */
   @Override
   public void stop() {
      logger.info("HMIPTRXInitialResponseListener stop rxtx adapter");
      for (ShareableHomeMaticIPTRXCommAdapter adapter : adapterList) {
         try {
            adapter.close();
         }
         catch (Exception e) {
            logger.error("Unable to close rxtx adapter");
         }
      }
      super.stop();
   }

}
