package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names and descriptions of links, by sender device ID and channel and receiver device ID and channel (in memory). */
public final class LinkUtil {
	/**
	 * Returned for unknown links, so callers get empty strings instead of null. LinkData has no
	 * setters, so one instance serves every lookup.
	 */
	private static final LinkData NONE = new LinkData("", "");
	/**
	 * Kept only in memory and lost on restart. Keys are compared element by element, and the boxed
	 * channel ints compare equal by value.
	 */
	private static final Map<List<Object>, LinkData> links = new ConcurrentHashMap<>();

	private LinkUtil() {
	}

	public static LinkData getLinkInfo(String senderId, int senderChannel, String receiverId, int receiverChannel) {
		return links.getOrDefault(key(senderId, senderChannel, receiverId, receiverChannel), NONE);
	}

	public static void setLinkInfo(String senderId, int senderChannel, String receiverId, int receiverChannel, String name,
			String description) {
		links.put(key(senderId, senderChannel, receiverId, receiverChannel), new LinkData(name, description));
	}

	public static void removeLinkInfo(String senderId, int senderChannel, String receiverId, int receiverChannel) {
		links.remove(key(senderId, senderChannel, receiverId, receiverChannel));
	}

	/** Removes the links in which the device is sender or receiver. */
	public static void removeAllLinkInfo(String deviceId) {
		// A null deviceId throws NullPointerException. Removing through the key set view also
		// removes the map entries.
		links.keySet().removeIf(key -> deviceId.equals(key.get(0)) || deviceId.equals(key.get(2)));
	}

	/**
	 * The element order is relied on by removeAllLinkInfo: index 0 is the sender ID and index 2 is
	 * the receiver ID.
	 */
	private static List<Object> key(String senderId, int senderChannel, String receiverId, int receiverChannel) {
		return Arrays.<Object> asList(senderId, senderChannel, receiverId, receiverChannel);
	}
}
