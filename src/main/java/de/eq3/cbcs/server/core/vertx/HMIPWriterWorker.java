package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.hmipcommand.AdapterCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * The writer on rf.out.hmip: hands the transceiver tasks to the adapter with the access point's
 * current transaction id. The transceiver's answers end the tasks (HMIPAdapterResponseListener); a
 * frame sent in the firmware update time slot is ended by the device's OTAU_STATUS, through the
 * application frame handler. A request the adapter refuses aborts the transaction.
 */
public class HMIPWriterWorker extends HMIPAbstractWriterWorker {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPWriterWorker.class);

	/** One request to the adapter, for the access point and transaction id given. */
	private interface AdapterRequest {
		/**
		 * Any exception thrown here, including a failed cast of the command or a bad address,
		 * reaches request() and aborts the transaction.
		 */
		void send(String accessPointId, int transactionId) throws Exception;
	}

	@Override
	protected void setAddress(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command) {
		// The address is parsed as hexadecimal, e.g. "1A2B" gives 6699, and a non-hex address
		// throws NumberFormatException.
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.setDefaultIP(
				Integer.parseInt(((AdapterCommand) command).getAddress(), 16), ap, tid));
	}

	@Override
	protected void executeCommadapterGetDefaultIpCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.getDefaultIP(ap, tid));
	}

	@Override
	protected void addLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.addLinkPartner(address(command), ap, tid));
	}

	@Override
	protected void removeLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.removeLinkPartner(address(command), ap, tid));
	}

	@Override
	protected void executeCommadapterFactoryResetCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.factoryReset(ap, tid));
	}

	@Override
	protected void executeCommadapterGetDutyCycleCommand(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.getDutyCycle(ap, tid));
	}

	@Override
	protected void sendProtocolFrameOnOtauInterval(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.sendProtocolFrameOnOtauInterval(
				((SendFrameCommand) command).getData(), ap, tid));
	}

	@Override
	protected void cancelOtauInterval(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter,
			ICommand command) {
		request(accessPoint, hmipAdapter, command, (ap, tid) -> hmipAdapter.cancelOtauInterval(ap, tid));
	}

	/**
	 * The inclusion data request, which carries the whitelisted key: KeyServerWorker answers it with
	 * that key as KeyServer.Mode says, and the accept follows.
	 */
	@Override
	protected void sendInclusionAcceptWithLocalKey(ShareableHMIPAccessPoint accessPoint,
			ICommunicationAdapter hmipAdapter, SendInclusionAcceptWithLocalKey command) {
		// Only the inclusion data is requested here; the accept is sent later, after
		// KeyServerWorker has answered.
		getInclusionData(accessPoint, hmipAdapter, command);
	}

	/**
	 * Unlike setAddress, which parses the address to an int, the link partner calls get the
	 * address as bytes.
	 */
	private static byte[] address(ICommand command) {
		return ByteArrayUtils.getBytes(((AdapterCommand) command).getAddress());
	}

	private void request(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command,
			AdapterRequest request) {
		try {
			// The transaction id is read at send time, so the request carries the transaction that
			// is current at that moment.
			request.send(accessPoint.getID(), accessPoint.getTransactionManager().getCurrentTransactionID());
		} catch (Exception e) {
			logger.warn("AP " + accessPoint.getID() + ": could not send " + command, e);
			// Every exception is treated like a refused request and aborts the whole transaction,
			// not just this task.
			abortTransaction(accessPoint, hmipAdapter);
		}
	}
}
