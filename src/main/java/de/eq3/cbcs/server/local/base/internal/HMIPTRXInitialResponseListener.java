/*
 * Walks a transceiver adapter through its start-up sequence, one request at a time, and then
 * registers it as a connected access point. Each private helper sends one command tagged with a
 * transaction id. responseReceived dispatches each reply by that id and sends the next request.
 * The chain runs: SGTIN, identify, optional network key, address, send attempts, versions, MCU
 * type, duty cycle, security counter, network key backup or restore, link partners, and finally
 * initAdapter. Busy or timed-out steps are retried, and other failures end in a
 * FatalDeploymentException. State gathered along the way lives in fields that initAdapter uses to
 * merge devices, persist through the event bus and hand the adapter to the runtime listeners
 * before notifying the observer.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.internal.HMIPAdapterDutyCycleEventListener;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXOtauResponseListener;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 *	This class is the ResponseListener of the HomeMaticIP TRX Adapter which
 *  will receive the INIT Response from the HomeMatic IP Access Point.
 *
 */
public class HMIPTRXInitialResponseListener extends Observable implements IResponseListener, IIdentifyEventListener {

	/** the logger object. */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXInitialResponseListener.class);

	/** Transaction constants */
	private final int TRANSACTION_ID_GETSGTIN = 0;
	/**
	 * Each request carries one of these ids and its reply returns it, so responseReceived can tell
	 * which step answered; the values must therefore stay distinct from one another and from the
	 * SGTIN id above.
	 */
	private final int TRANSACTION_ID_IDENTIFY = 1;
	private final int TRANSACTION_ID_START_BOOTLOADER = 2;
	private final int TRANSACTION_ID_GET_BOOTLOADER_VERSION = 3;
	private final int TRANSACTION_ID_START_APPLICATION = 4;
	private final int TRANSACTION_ID_SET_NETWORKKEY = 5;
	private final int TRANSACTION_ID_SET_ADDRESS = 6;
	private final int TRANSACTION_ID_SET_MAX_ATTEMPT = 7;
	private final int TRANSACTION_ID_GET_APPLICATION_VERSION = 8;
	private final int TRANSACTION_ID_GET_MCU_TYPE = 9;
	private final int TRANSACTION_ID_GET_DUTYCYCLE = 10;
	private final int TRANSACTION_ID_SET_DUTYCYCLE_LIMIT = 11;
	private final int TRANSACTION_ID_GET_SECURITY_COUNTER = 12;
	private final int TRANSACTION_ID_GET_LINK_PARTNER = 13;
	private final int TRANSACTION_ID_SET_SECURITY_COUNTER = 14;
	private final int TRANSACTION_ID_NWK_EXCHANGE_READ = 15;
	private final int TRANSACTION_ID_NWK_EXCHANGE_WRITE = 16;
	
	
	/**
	 * Sent to the transceiver by setAddress, and in initAdapter turned into three bytes in hex to
	 * compare with the stored access point address.
	 */
	private final int ipAddress;
	/**
	 * Written to the transceiver only when exactly 16 bytes long; null or any other length skips
	 * that step and routes the start-up through the stored key exchange data in checkNWKBackup
	 * instead.
	 */
	private final byte[] networkKey;
	private Vertx vertx;
	private ShareableHomeMaticIPTRXCommAdapter hmip_adapter;
	private String accessPointId;
	private float dutyCycle;
	/**
	 * Filled from the GET_SECURITY_COUNTER reply and compared in checkAndUpdateSecurityCounter,
	 * which only runs after that reply.
	 */
	private Long currentSecurityCounter;
	private boolean dutyCycleLimitInactive;
	/**
	 * Baseline in milliseconds for the elapsed time behind the security counter, used unless a
	 * stored access point has an older first-connect time.
	 */
	private final long defaultFirstConnectTimestamp;
	
	/** Array of access point versions strings - [0] - app version; [1] - bootloader version; [2] - HMOS version */
	private String[] coproVersions = null;
	
	/** Is true if the access point already exists in the shared access point map */
	private boolean accesspointAlreadyExist = false;
	/** True if we need to update the access point information inside database */
	private boolean needSaveAccessPoint = false;
	
	/** Map to all shared access points */
	private ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap;

	/** Found access point */
	private ShareableHMIPAccessPoint accessPoint = null;
	
	/** Newly created access point */
	private ShareableHMIPAccessPoint newAccessPoint;

	/** Error counter for transaction handling */
	private int errorCounter = 0;
	
	/**
	 * Constructor for the listener used during coprocessor discovery.
	 */
	public HMIPTRXInitialResponseListener(ShareableHomeMaticIPTRXCommAdapter hmip_adapter, Vertx vertx, int ipAddress, byte[] networkKey, boolean dutyCycleLimitInactive, long defaultFirstConnectTimestamp, Observer observer){
		this.vertx = vertx;
		this.ipAddress = ipAddress;
		this.hmip_adapter = hmip_adapter;
		this.networkKey = networkKey;
		this.dutyCycleLimitInactive = dutyCycleLimitInactive;
		// The observer receives the access point id once initAdapter has finished.
		addObserver(observer);
		this.defaultFirstConnectTimestamp = defaultFirstConnectTimestamp;
		
		// Shared Vert.x map keyed by access point id; it is read on the SGTIN reply and rewritten
		// in initAdapter.
		accessPointMap = this.vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
	}


	/**
	 * Handles the responses of the initialisation steps and triggers the next step.
	 */
	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		// A failed reply counts toward errorCounter and a successful one resets it to zero, so the
		// retry limit applies to consecutive failures only.
		logger.debug("Receive adapter response for transacation: " + response.getTransactionId());
		
		if (!response.isCommandSuccess()) {
			errorCounter++;
			// A failure to read the MCU type or the link partners is not fatal: initialisation
			// jumps straight to initAdapter with a null list. When the MCU type fails, the duty
			// cycle, security counter and key steps are skipped.
			if ((response.getTransactionId() == TRANSACTION_ID_GET_MCU_TYPE) 
					|| (response.getTransactionId() == TRANSACTION_ID_GET_LINK_PARTNER)) {
				logger.error("Not Supported Method for Transaction: " + response.getTransactionId());
				initAdapter(null);
			} else {
				logger.error("Adapter error response: " + response.getResponsetype().toString());
				// SUBSYSTEM_NOT_SUPPORTED restarts either from startApplication, once the SGTIN
				// reply has set the access point id, or from the SGTIN request.
				if (response.getResponsetype().equals(HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED)) {
					if (accessPointId != null) {
						startApplication();
					} else {
						getSGTIN();
					}
				} else if (response.getResponsetype().equals(HMIPTRXResponseType.BUSY) 
						|| response.getResponsetype().equals(HMIPTRXResponseType.TIMEOUT)) {

					// With the counter at 1 or 2 the same step is requested again; the third
					// consecutive failure throws. Failures of starting the bootloader or the
					// application request nothing again here.
					if (errorCounter < 3) {
						switch (response.getTransactionId()) {
						case TRANSACTION_ID_GETSGTIN:
							getSGTIN();
							break;
						case TRANSACTION_ID_IDENTIFY:
							identify();
							break;
						case TRANSACTION_ID_START_BOOTLOADER:
							
							break;
						case TRANSACTION_ID_GET_BOOTLOADER_VERSION:
							getBootloaderVersion();
							break;
						case TRANSACTION_ID_START_APPLICATION:
							
							break;
						case TRANSACTION_ID_SET_NETWORKKEY:
							setNetworkKey();
							break;
						case TRANSACTION_ID_SET_ADDRESS:
							setAddress();
							break;
						case TRANSACTION_ID_SET_MAX_ATTEMPT:
							setDefaultAttempt();
							break;
						case TRANSACTION_ID_GET_APPLICATION_VERSION:
							getApplicationVersion();
							break;
						case TRANSACTION_ID_GET_MCU_TYPE:
							getMCUType();
							break;
						case TRANSACTION_ID_GET_DUTYCYCLE:
							getDutyCycle();
							break;
						case TRANSACTION_ID_SET_DUTYCYCLE_LIMIT:
							setDutyCycleLimit();
							break;
						case TRANSACTION_ID_GET_SECURITY_COUNTER:
							getSecurityCounter();
							break;
						case TRANSACTION_ID_GET_LINK_PARTNER:
							getLinkpartner();
							break;
						case TRANSACTION_ID_SET_SECURITY_COUNTER:
							checkAndUpdateSecurityCounter();
							break;
						case TRANSACTION_ID_NWK_EXCHANGE_READ:
						// Read and write both restart through checkNWKBackup, which chooses again
						// between reading and writing from the access point state.
						case TRANSACTION_ID_NWK_EXCHANGE_WRITE:
							checkNWKBackup();
							break;
						}
					} else {
						throw new FatalDeploymentException("Could not initialize local adapter, error response or too much errors");
					}
				} else {
					// Any other error type ends initialisation at once, and the exception
					// propagates out of this callback to its caller.
					throw new FatalDeploymentException("Could not initialize local adapter, error response or too much errors");
				}
			}
		} else {
			errorCounter = 0;
			switch (response.getTransactionId()) {
			case TRANSACTION_ID_GETSGTIN: {
				// The SGTIN bytes in hex become the access point id used in every later request
				// and as the key in the shared map.
				byte[] sgtinBuffer24 = (byte[])response.getResponsedata();
				accessPointId = ByteArrayUtils.getHexString(sgtinBuffer24);
				accesspointAlreadyExist = accessPointMap.containsKey(accessPointId);
				ICommDevice communicationDevice = hmip_adapter.setAccessPointIdToDefaultCommunicationData(accessPointId);
				if (communicationDevice instanceof SerialCommDevice) {
					((SerialCommDevice)communicationDevice).setAccessPointId(accessPointId);
				}
				// Exactly one of accessPoint and newAccessPoint is set here; every later step
				// chooses between them by accesspointAlreadyExist.
				if (accesspointAlreadyExist) {
					accessPoint = accessPointMap.get(accessPointId);
				} else {
					newAccessPoint = new ShareableHMIPAccessPoint(vertx, accessPointId);
				}
				identify();
				break;
			}
			case TRANSACTION_ID_IDENTIFY: {
				String identifyString = (String)response.getResponsedata();
				logger.info("trx adapter state: " + identifyString);
				// An identify string other than these two starts no next step.
				if (identifyString.equals("HMIP_TRX_Bl")) {
					logger.info("trx adapter is in bootloader -> get Bootloader version");
					getBootloaderVersion();
				} else if (identifyString.equals("HMIP_TRX_App")) {
					logger.info("trx adapter application is already runing");
					// A key is sent only with 16 bytes, as in IdentifyReceived.
					if (networkKey != null && networkKey.length == 16) {
						logger.info("try to set NWK");
						setNetworkKey();
					} else {
						logger.info("no NWK, try to set address");
						setAddress();
					}
				}
				break;
			}
			case TRANSACTION_ID_START_BOOTLOADER:
				
				break;
			case TRANSACTION_ID_GET_BOOTLOADER_VERSION:
				String bootloaderVersion = (String)response.getResponsedata();
				logger.info("Bootloader version: " + bootloaderVersion);
				startApplication();
				break;
			// The start request's reply starts nothing; the sequence resumes through
			// IdentifyReceived.
			case TRANSACTION_ID_START_APPLICATION:
				break;
			// From here the order is fixed: key (when sent), address, send attempts, then
			// versions.
			case TRANSACTION_ID_SET_NETWORKKEY:
				setAddress();
				break;
			case TRANSACTION_ID_SET_ADDRESS:
				setDefaultAttempt();
				break;
			case TRANSACTION_ID_SET_MAX_ATTEMPT:
				getApplicationVersion();
				break;
			case TRANSACTION_ID_GET_APPLICATION_VERSION: {
				String[] versions = (String[]) response.getResponsedata();
				
				// A reply with up to two entries logs only the application version, yet the whole
				// array is kept, so setAccessPointVersion can still use a second entry.
				if (versions.length > 2) {
					logger.info("Application version " + versions[0]);
					logger.info("Bootloader version " + versions[1]);
					logger.info("hmos version " + versions[2]);
				} else {
					logger.info("Application version " + versions[0]);
				}
				coproVersions = versions;
				getMCUType();
				break;
			}
			case TRANSACTION_ID_GET_MCU_TYPE:
				String MCU_type = (String)response.getResponsedata();
				logger.info("MCU type: " + MCU_type);
				getDutyCycle();
				break;
			case TRANSACTION_ID_GET_DUTYCYCLE: {
				// Kept only for logging; the next step sets the limit whatever value was read.
				dutyCycle = (float)response.getResponsedata();
				logger.info("Duty Cycle: " + dutyCycle);
				setDutyCycleLimit();
				break;
			}
			case TRANSACTION_ID_SET_DUTYCYCLE_LIMIT: {
				// TODO is it important to know that set was successful? or is call of get back enough
				response.getResponsedata();
				logger.info("set Duty Cycle Limit");
				getSecurityCounter();
				break;
			}
			case TRANSACTION_ID_GET_SECURITY_COUNTER: {
				currentSecurityCounter = (Long)response.getResponsedata();
				logger.info("Current Security Counter: " + currentSecurityCounter);
				checkAndUpdateSecurityCounter();
				break;
			}
			case TRANSACTION_ID_GET_LINK_PARTNER: {
				// Each link partner address becomes a hex string; an empty reply still reaches
				// initAdapter as an empty list rather than null, so stored devices are matched
				// against it.
				byte[][] linkpartnerList = (byte[][])response.getResponsedata();
				if (linkpartnerList.length > 0) {
					logger.info("TRX adapter has " + linkpartnerList.length + " link partner");
				} else {
					logger.info("TRX adapter has no linkpartner");
				}
				List<String> linkPartnerAddresses = new ArrayList<String>(linkpartnerList.length);
				for (int i=0; i<linkpartnerList.length; i++) {
					linkPartnerAddresses.add(ByteArrayUtils.getHexString(linkpartnerList[i]));
				}
				initAdapter(linkPartnerAddresses);
				break;
			}
			case TRANSACTION_ID_SET_SECURITY_COUNTER:
				checkNWKBackup();
				break;
			case TRANSACTION_ID_NWK_EXCHANGE_READ:{
					// A read means the transceiver's key was backed up: the state becomes
					// BACKUP_DONE and the encrypted key goes to persistence with the access point
					// id before the link partner list is requested.
					EncryptedNetworkKey encryptedNetworkKey = (EncryptedNetworkKey)response.getResponsedata();	
					if (accesspointAlreadyExist) {
						accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
					} else {
						newAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
					}
					PersistenceAccessPointNetworkKeyExchangeCommandDTO storeCommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, accessPointId, new AccessPointNetworkKeyExchangeDTO(encryptedNetworkKey));
					vertx.eventBus().send("persistence.hmip", storeCommandDTO.toJson());
					getLinkpartner();
				}
				break;
			case TRANSACTION_ID_NWK_EXCHANGE_WRITE:
				// A write means stored key data was restored to the transceiver; the state is
				// likewise set to BACKUP_DONE, but only the access point itself is saved.
				if (accesspointAlreadyExist) {
					accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
				} else {
					newAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
				}
				PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPointId);
				vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
				getLinkpartner();
				break;
			}
		}
	}

	
	/**
	 * Runs the key backup or restore when no 16-byte key was given; with such a key, which the
	 * transceiver got at this start, it backs that key up.
	 */
	private void checkNWKBackup() {
		// Without a usable key the stored exchange state decides: BACKUP_NEEDED reads the
		// encrypted key from the transceiver, while BACKUP_DONE and RESTORE_NEEDED both reload the
		// stored exchange data and write it back.
		if (networkKey == null || (networkKey.length != 16)) {
			AccessPointNetworkKeyExchangeState keyExchangeState;
			if (accesspointAlreadyExist) {
				keyExchangeState = accessPoint.getNwkExchangeState();
			} else {
				keyExchangeState = newAccessPoint.getNwkExchangeState();
			}
			switch (keyExchangeState) {
			case BACKUP_NEEDED:
				getEncryptedNetworkKey();
				break;
			case BACKUP_DONE:
			case RESTORE_NEEDED:
				PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, accessPointId);
				// Request-reply over the event bus: the handler runs when persistence answers,
				// builds the DTO from the reply body and sends the stored encrypted key with the
				// write id, whose reply continues the chain in responseReceived. A failure to send
				// is only logged and starts no further step.
				vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new Handler<Message<JsonObject>>() {
					@Override
					public void handle(Message<JsonObject> event) {
						
						AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
						keyExchangeDTO.init(event.body());
						
						try {
							hmip_adapter.setEncryptedNetworkKey(keyExchangeDTO.getEncryptedNetworkKey(), accessPointId, TRANSACTION_ID_NWK_EXCHANGE_WRITE);
						} catch (Exception e) {
							logger.error("Could not set encrypted network key");
						}
					}
				});
				break;
			}
		} else {
			getEncryptedNetworkKey();
		}
	}


	/**
	 * Derives a security counter from elapsed time and raises the transceiver's counter only when
	 * the derived value is larger, so it never lowers it. Example: 600000 ms elapsed gives 600000
	 * / 300 + 1 = 2001; a current counter of 1500 leads to sending 2001, while 2500 leaves it and
	 * moves on to checkNWKBackup.
	 */
	private void checkAndUpdateSecurityCounter() {
		long newSecurityCounter;
		long timeDiff = System.currentTimeMillis() - defaultFirstConnectTimestamp;
		boolean updateCounter = false;
		ShareableHMIPAccessPoint tmpAccessPoint = null;
		if (accesspointAlreadyExist) {
			// A stored first-connect time below the fixed threshold is replaced by the default
			// timestamp when that is also below it, else by the threshold itself, and the access
			// point is marked for saving.
			if (accessPoint.getFirstConnectTimestamp() < 1404165600000L) {
				if (defaultFirstConnectTimestamp < 1404165600000L) {
					accessPoint.setFirstConnectTimestamp(defaultFirstConnectTimestamp);
				} else {
					accessPoint.setFirstConnectTimestamp(1404165600000L);
				}
				needSaveAccessPoint = true;
			}
			tmpAccessPoint = accessPoint;
			updateCounter = true;
		} else {
			// A new access point replacing exactly one stored one inherits its first-connect time,
			// so counting goes on from there; with none or several stored, the time starts now and
			// the counter is left unchanged.
			if (accessPointMap.size() == 1) {
				ShareableHMIPAccessPoint oldAccessPoint = (ShareableHMIPAccessPoint) (accessPointMap.values().toArray())[0];
				newAccessPoint.setFirstConnectTimestamp(oldAccessPoint.getFirstConnectTimestamp());
				needSaveAccessPoint = true;
				updateCounter = true;
				tmpAccessPoint = newAccessPoint;
			} else {
				newAccessPoint.setFirstConnectTimestamp(System.currentTimeMillis());
				tmpAccessPoint = newAccessPoint;
				needSaveAccessPoint = true;
			}
		}
		
		if (updateCounter) {
			logger.debug("updateCounter == true");
			// A first-connect time older than the default measures the elapsed time from that
			// older point, giving the larger of the two counts.
			if (tmpAccessPoint.getFirstConnectTimestamp() < defaultFirstConnectTimestamp) {
				long currentTime = System.currentTimeMillis();
				timeDiff = currentTime - tmpAccessPoint.getFirstConnectTimestamp();
				logger.debug("time difference: " +timeDiff+ ";current: " + currentTime + "; firstConnect: " + tmpAccessPoint.getFirstConnectTimestamp());
			}
			timeDiff = timeDiff / 300;
			timeDiff += 1;
			newSecurityCounter = timeDiff;
			if (newSecurityCounter > currentSecurityCounter) {
				setSecurityCounter(newSecurityCounter);
			} else {
				logger.debug("old>new; no Security Counter update necessary");
				checkNWKBackup();
			}
		} else {
			logger.debug("no Security Counter update necessary");
			checkNWKBackup();
		}
	}

	private void getDutyCycle() {
		try {
			hmip_adapter.getDutyCycle(accessPointId, TRANSACTION_ID_GET_DUTYCYCLE);
		} catch (Exception e) {
			logger.error("Could not get DutyCycle", e);
		}
	}

	private void setDutyCycleLimit() {
		try {
			// Only two byte values are ever sent: 0xC8 by default, 0xFF when
			// dutyCycleLimitInactive is set.
			byte value = (byte)0xC8;
			if (dutyCycleLimitInactive) {
				value = (byte)0xFF;   // duty cycle limit inactive
			}
			if (logger.isInfoEnabled()) { logger.info("set DutyCycle limit to " + Integer.toHexString(value)); }
			hmip_adapter.setDutyCycleLimit(value, accessPointId, TRANSACTION_ID_SET_DUTYCYCLE_LIMIT);
		} catch (Exception e) {
			logger.error("Could not set default IP", e);
		}
	}
	
	private void setDefaultAttempt() {
		try {
			// The configured value is narrowed to a byte before it is sent with the max-attempt
			// transaction id.
			byte count = (byte)ServiceProperties.getInt("Adapter.{0}.MaxSendAttempt", 1, 3);
			logger.info("Set max send attempts for " + accessPointId + " to " + count);			
			hmip_adapter.setDefaultSentAttempts(count, accessPointId, TRANSACTION_ID_SET_MAX_ATTEMPT);
		} catch (Exception e) {
			logger.error("Could not set max send attempts", e);
		}
	}
	
	/**
	 * Identify events pushed by the adapter take the same branches as an IDENTIFY reply; this is
	 * how the sequence continues after startApplication. Other identify strings are ignored.
	 */
	@Override
	public void IdentifyReceived(Object sender, String identifyString) {
		logger.info("trx adapter state: " + identifyString);
		if (identifyString.equals("HMIP_TRX_App")) {
			if (networkKey != null && networkKey.length == 16) {
				setNetworkKey();
			} else {
				setAddress();
			}
		} else if (identifyString.equals("HMIP_TRX_Bl")) {
			getBootloaderVersion();
		}
	}
	
	/**
	 * The request helpers below share one pattern: send a single command tagged with its
	 * transaction id and log if sending throws. A thrown exception starts no retry, since retries
	 * come only from error replies in responseReceived.
	 */
	private void getSGTIN() {
		try {
			hmip_adapter.getSGTIN(TRANSACTION_ID_GETSGTIN);
		} catch (Exception e) {
			logger.error("Could not get SGTIN", e);
		}
	}
	
	private void getBootloaderVersion() {
		try {
			hmip_adapter.getBootloaderVersion(accessPointId, TRANSACTION_ID_GET_BOOTLOADER_VERSION);
		} catch (Exception e) {
			logger.error("Could not get bootloader version");
		}
	}
	
	private void startApplication() {
		try {
			hmip_adapter.startApplication(accessPointId, TRANSACTION_ID_START_APPLICATION);
		} catch (Exception e) {
			logger.error("Could not start application", e);
		}
	}
	
	private void setNetworkKey() {
		try {
			hmip_adapter.setNetworkKey(networkKey, accessPointId, TRANSACTION_ID_SET_NETWORKKEY);
		} catch (Exception e) {
			logger.error("Could not set network key", e);
		}
	}
	
	private void getEncryptedNetworkKey() {
		try {
			hmip_adapter.getEncryptedNetworkKey(accessPointId, TRANSACTION_ID_NWK_EXCHANGE_READ);
		} catch (Exception e) {
			logger.error("Could not get encrypted network key");
		}
	}
	
	/**
	 * Sends the constructor's ipAddress as the transceiver's default address.
	 */
	private void setAddress() {
		try {
			hmip_adapter.setDefaultIP(ipAddress, accessPointId, TRANSACTION_ID_SET_ADDRESS);
		} catch (Exception e) {
			logger.error("Could not set default IP", e);
		}
	}
	
	private void getApplicationVersion() {
		try {
			hmip_adapter.getVersions(accessPointId, TRANSACTION_ID_GET_APPLICATION_VERSION);
		} catch (Exception e) {
			logger.error("Could not get application version");
		}
	}
	
	private void getMCUType() {
		try {
			hmip_adapter.getMCUType(accessPointId, TRANSACTION_ID_GET_MCU_TYPE);
		} catch (Exception e) {
			logger.error("Could not get MCU type");
		}
	}
	
	private void getSecurityCounter() {
		try {
			hmip_adapter.getSecurityCounter(accessPointId, TRANSACTION_ID_GET_SECURITY_COUNTER);
		} catch (Exception e) {
			logger.error("Could not request link partner list");
		}
	}
	
	private void getLinkpartner() {
		try {
			hmip_adapter.getLinkPartnerList(accessPointId, TRANSACTION_ID_GET_LINK_PARTNER);
		} catch (Exception e) {
			logger.error("Could not request link partner list");
		}
	}
	
	private void setSecurityCounter(Long newSecurityCounter) {
		try {
			logger.info("New Security Counter: " + newSecurityCounter);
			hmip_adapter.setSecurityCounter(newSecurityCounter, accessPointId, TRANSACTION_ID_SET_SECURITY_COUNTER);
		} catch (Exception e) {
			logger.error("Could not request link partner list");
		}
	}

	/**
	 * First request that carries the access point id, sent right after the SGTIN reply sets it.
	 */
	private void identify() {
		try {
			hmip_adapter.getIdentify(accessPointId, TRANSACTION_ID_IDENTIFY);
		} catch (Exception e) {
			logger.error("Could not request the identify", e);
		}
	}
	
	/**
	 * Final step, reached after the link partner reply or when reading the MCU type or link
	 * partners fails. It publishes the adapter in the shared map, swaps this listener for the
	 * runtime listeners, reconciles devices, persists the access point and notifies the observer
	 * with the access point id.
	 */
	public void initAdapter(List<String> linkPartnerAddresses) {
		logger.debug("Add or load Adapter to global Map");
		ConcurrentSharedMap<Object, Object> commAdapterMap = vertx.sharedData().getMap("localserver.hmip.trx.comm.adapter");
		commAdapterMap.put(accessPointId, hmip_adapter);
		logger.debug("Initialise listener");
		HMIPTRXListener listener = new HMIPTRXListener(vertx.eventBus());
		HMIPTRXOtauResponseListener otauResponseListener = new HMIPTRXOtauResponseListener(vertx.eventBus());
		hmip_adapter.addDutyCycleEventListener(new HMIPAdapterDutyCycleEventListener(vertx, accessPointId));
		// Removing this listener keeps later replies out of the start-up dispatch, which would
		// otherwise act on any reply whose transaction id matches a start-up step.
		hmip_adapter.removeResponseListener(this);
		hmip_adapter.removeIdentifyReceivedListener(this);
		hmip_adapter.addProtocolFrameReceivedListener(listener);
		hmip_adapter.addResponseListener(new HMIPAdapterResponseListener(vertx));
		hmip_adapter.addOtauResponseListener(otauResponseListener);
		
		boolean defaultIPActive = ServiceProperties.getBool("Adapter.DefaultIPActive", false);
		// When enabled and the period is non-zero, a periodic timer queues a GET_DEFAULT_IP
		// command for this access point on the backend command address every period, 300000 ms
		// unless configured.
		if (defaultIPActive) {
			int time = ServiceProperties.getInt("Adapter.DefaultIPPeriod", 300000);
			if (time != 0) {
				vertx.setPeriodic(time, new Handler<Long>() {
					@Override
					public void handle(Long timerId) {
						AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, "GET_DEFAULT_IP", -3, BackendCommandType.COPROCESSOR_GET_DEFAULT_IP);
						vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
					}
				});
				
			}
		}
		
		if (accesspointAlreadyExist) {
			// For a known access point, a device is reallocated when no link partner list exists
			// or when it is neither a link partner nor the access point's own address; each
			// accepted transaction starts the RF worker with its own message.
			for (String deviceAddress : accessPoint.getDeviceMap().keySet()) {
				if (linkPartnerAddresses == null || (!linkPartnerAddresses.contains(deviceAddress) && !deviceAddress.equals(accessPoint.getAddress()))) {
					IDevice device = accessPoint.getDevice(deviceAddress);
					TransactionManager transactionManager = accessPoint.getTransactionManager();
					Transaction transaction = TransactionTaskFactory.createReallocateDeviceTransaction(accessPoint, device, "event", false);
					if (transactionManager.addTransaction(transaction)) {
						vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
					}
				}
			}
			// Link partners the access point does not know get a remove-link-partner transaction.
			// Example: stored devices A and B with partners B and C reallocate A and remove C.
			if (linkPartnerAddresses != null) {
				for (String deviceAddress : linkPartnerAddresses) {
					if (!accessPoint.getDeviceMap().containsKey(deviceAddress)) {
						TransactionManager transactionManager = accessPoint.getTransactionManager();
						Transaction transaction = TransactionTaskFactory.createRemoveLinkPartnerTransaction(deviceAddress, "event", -1);
						if (transactionManager.addTransaction(transaction)) {
							vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
						}
					}
				}
			}
		} else {
			logger.debug("Access Point changes or is a new one");
			accessPoint = newAccessPoint;
			boolean startTransaction = false;
		    // Devices of every stored access point move to the new one with a reallocate
		    // transaction. The old access points are marked disconnected and deleted from
		    // persistence. They are only removed from the map after the loop, so its values are
		    // not changed while being iterated.
		    if (accessPointMap.size() >= 1) {
		    	Set<String> accessPointRemoveSet = new HashSet<String>();
		    	for (ShareableHMIPAccessPoint oldAccessPoint : accessPointMap.values()) {
		    		for (IDevice device : oldAccessPoint.getDeviceMap().values()) {
		    			accessPoint.addDevice(device);
		    			TransactionManager transactionManager = accessPoint.getTransactionManager();
		    			Transaction transaction = TransactionTaskFactory.createReallocateDeviceTransaction(accessPoint, device, "event", true);
		    			startTransaction |= transactionManager.addTransaction(transaction);
		    		}
		    		oldAccessPoint.setConnected(false);

					accessPointRemoveSet.add(oldAccessPoint.getID());
					
					PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, oldAccessPoint.getID());
					vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		    	}
		    	// This loop variable hides the accessPointId field only inside the loop; the put
		    	// below uses the field again.
		    	for(String accessPointId : accessPointRemoveSet) {
		    		accessPointMap.remove(accessPointId);
			    }
		    }
	    	 accessPointMap.put(accessPointId, accessPoint);
	    	 
	    	 // Unlike the known-access-point branch, one worker start covers all transactions
	    	 // added above.
	    	 if (startTransaction) {
	    		 vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	    	 }
		}
		// Stored or new, the access point of an initialized transceiver is connected.
		accessPoint.setConnected(true);
		
		// The address is ipAddress in three-byte hex form; a change is saved right away.
		String addressString = ByteArrayUtils.getHexString(ByteArrayUtils.getBytes(ipAddress, 3));
		if (!addressString.equals(accessPoint.getAddress())) {
			accessPoint.setAddress(addressString);
			logger.debug("Access Point address changes is it allowed?");
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());
			vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		}
		// A new access point, or one whose first-connect time changed in
		// checkAndUpdateSecurityCounter, also gets an add command.
		if (!accesspointAlreadyExist || needSaveAccessPoint) {
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPoint.getID());
			vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		}
		
		setAccessPointVersion(accessPoint);
		
		logger.info("Adapter with Access Point id "+accessPointId+" initialized");
		// setChanged is required, since Observable delivers notifyObservers only while the changed
		// flag is set.
		setChanged();
		notifyObservers(accessPointId);
	}
	
	/**
	 * Receives the access point that initAdapter kept, stored or newly created, after the merge.
	 */
	private void setAccessPointVersion(ShareableHMIPAccessPoint accessPoint) {
		// Needs getApplicationVersion to have run; entry [1] only where the adapter sent one.
		accessPoint.getVersionInformation().setCoprocessorApplicationVersion(buildVersionNumberFromString(coproVersions[0]));
		if (coproVersions.length > 1) {
			accessPoint.getVersionInformation().setCoprocessorBootloaderVersion(buildVersionNumberFromString(coproVersions[1]));
		}
	}
	
	/**
	 * Packs up to three dot-separated numbers into one byte each, highest first. Example "1.2.3":
	 * 1 * 65565 masked by 0xFF0000 gives 65536; the factor falls to 256, so 2 gives 512; then 3
	 * gives 3, for 66051 (0x010203). A fourth number adds 0 since factor and mask reach 0. An
	 * empty string returns 0, and a non-numeric part throws NumberFormatException.
	 */
	private long buildVersionNumberFromString(String version) {
		long ret = 0;
        int mask = 0x00FF0000;
        if (version.length() > 0) {
          StringTokenizer tokenizer = new StringTokenizer(version, ".");
          long value = 0;
          long factor = 65565;
          while (tokenizer.hasMoreTokens()) {
            value = Integer.parseInt(tokenizer.nextToken());
            // The multiplication binds tighter than &, so each product is masked to its byte
            // before it is added; a part above 255 loses its high bits.
            ret += value * factor & mask;
            factor = factor/256;
            mask = mask>>8;
          }
        }
        return ret;
	}
}
