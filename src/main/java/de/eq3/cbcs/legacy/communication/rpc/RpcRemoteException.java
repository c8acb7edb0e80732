package de.eq3.cbcs.legacy.communication.rpc;

/** An XML-RPC fault: written to the caller as faultCode and faultString. */
public class RpcRemoteException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int faultCode;

	/**
	 * Unchecked, so RPC methods throw it without declaring it. The dispatcher unwraps it from the
	 * invocation and writes its code.
	 */
	public RpcRemoteException(int faultCode, String message) {
		super(message);
		this.faultCode = faultCode;
	}

	public int getFaultCode() {
		return faultCode;
	}
}
