/*
 * Stand-in for the radio protocol library: parses radio frame bytes into frame objects. The byte
 * layout is this stand-in's own, written down here so that a person can play a device by hand
 * (the transceiver stand-in takes received frames as hex lines and writes sent frames as hex).
 *
 * Numbers are unsigned big-endian unless marked signed; addresses are 3 bytes; flags are 1 byte,
 * 00 false, 01 true; a list is a count byte and then its entries; "rest" runs to the frame's end.
 * Bytes after the last field are ignored. AP = access point (the server), D = device.
 *
 * Header, every frame (9 bytes):
 *   content type 1 | frame type 1 | sequence number 1 | source address 3 | destination address 3
 * Content types: 01 COMPRESSED_ICMP, 02 HM_IP_APPLICATION, 03 HM_IP_NETWORK_MANAGEMENT,
 *   04 HM_IP_ROUTE_MANAGEMENT. Frame types (below) are unique and must match their content type.
 * Link partner address (4 bytes): type 1 (00 NONE: the channel's own configuration, address
 *   000000; 01 HM_ADDRESS: a link to the device of that address) | address 3
 * Link partner (4 bytes): address 3 | channel 1
 * Configuration pair (2 bytes): parameter id (index) 1 | value 1
 *
 * ct type name (HomeMaticIPFrameType)             dir  payload after the header
 * 01 01   HMIP_ICMP                               D>AP ICMP type 1 | code 1 | data rest
 *                                                       (type 01 destination unreachable: data is
 *                                                       the unreachable address 3)
 * 03 10   HMIP_NM_DEVICE_INCLUSION_REQUEST        D>AP SGTIN 12 | nonce 4 | MIC 4 | OTK 8 |
 *                                                       operation mode 1 | device type 2 |
 *                                                       firmware version 3
 *           operation mode = the device's listener kind: 00 permanent, 01 single burst,
 *           02 triple burst, 03 cyclic + single burst, 04 cyclic + triple burst, 05 non-permanent
 * 03 11   HMIP_NM_DEVICE_INCLUSION_ACCEPT         AP>D new device address 3 |
 *                                                       encrypted network key 16 | its MIC 4 |
 *                                                       key server nonce 4 | AP's one-time key 8 |
 *                                                       one-time key MIC 4 (README, "Key exchange")
 * 03 12   HMIP_NM_DEVICE_EXCLUDE_REQUEST          AP>D -
 * 03 13   HMIP_NM_DEVICE_EXCLUDE_READY            D>AP -
 * 03 14   HMIP_NM_DEVICE_EXCLUDE_CONCLUDE         AP>D -
 * 04 18   HMIP_RM_ROUTING_TABLE_REQUEST           AP>D -
 * 04 19   HMIP_RM_ROUTING_TABLE_RESPONSE          D>AP list of (address 3 | RSSI 1 signed)
 * 02 20   HMIP_APP_ACK                            D>AP answered sequence number 1 |
 *                                                       status 1 (00 OK, else an error)
 * 02 21   HMIP_APP_STATUS                         D>AP channel 1 | status data rest (laid out as
 *                                                       the channel type's state parameters say)
 * 02 22   HMIP_APP_SET_VALUES                     AP>D channel 1 | list of (index byte in the
 *                                                       status data 1 | length 1 | value bytes)
 * 02 23   HMIP_APP_SERVICE_REQUEST                AP>D -
 * 02 24   HMIP_APP_SERVICE_RESPONSE               D>AP firmware version 3 | RSSI 1 signed |
 *                                                       flags 1 (bit 0 duty cycle, bit 1 low bat)
 * 02 28   HMIP_APP_OTAU_UPDATE_DO                 AP>D new firmware version 3 | image length 4
 * 02 29   HMIP_APP_OTAU_DATA                      AP>D image offset 4 | image bytes rest (<= 64)
 * 02 2A   HMIP_APP_OTAU_STATUS                    D>AP firmware version 3 | next expected offset 4
 * 02 30   HMIP_APP_CONFIGURATION                  -    -
 * 02 31   .._CONFIGURATION_DATA_REQUEST           AP>D channel 1 | link partner address 4 |
 *                                                       partner channel 1 | list number 1 |
 *                                                       start parameter id 1
 * 02 32   .._RESPONSE_CONFIGURATION_DATA          D>AP channel 1 | link partner address 4 |
 *                                                       partner channel 1 | list number 1 |
 *                                                       end reached flag 1 | list of pairs
 * 02 33   .._START_PARAMETER_SETTING              AP>D channel 1 | link partner address 4 |
 *                                                       partner channel 1 | list number 1
 * 02 34   .._SET_PARAMETER_BY_INDEX               AP>D list of pairs
 * 02 35   .._SET_PARAMETER_BY_OFFSET              AP>D start index 1 | values rest
 * 02 36   .._CONFIGURATION_END                    AP>D -
 * 02 37   .._CREATE_LINK                          AP>D channel 1 | link partner 4
 * 02 38   .._REMOVE_LINK                          AP>D channel 1 | link partner 4
 * 02 39   .._REQUEST_LINK_PARTNER_LIST            AP>D channel 1 | start partner number 1
 * 02 3A   .._RESPONSE_LINK_PARTNER_LIST           D>AP channel 1 | end reached flag 1 |
 *                                                       last partner number 1 | list of partners
 * 02 3B   .._REQUEST_CONFIG_UPDATE                D>AP - (the device asks for its pending data)
 * 02 3C   .._REQUEST_SGTIN                        -    -
 * 02 3D   .._REPORT_SGTIN                         -    -
 * 02 3E   .._REPORT_LINK_PARTNER_PROBLEM          -    -
 * (".._" stands for HMIP_APP_CONFIGURATION_; "-" payload: none in this stand-in.)
 *
 * Answers: a device answers SET_VALUES with a STATUS of that channel, the configuration and link
 * frames (START_PARAMETER_SETTING, SET_PARAMETER_*, CONFIGURATION_END, CREATE/REMOVE_LINK) with
 * an ACK, a CONFIGURATION_DATA_REQUEST with RESPONSE_CONFIGURATION_DATA (the pairs from the start
 * id on; the next request starts at the last id sent, so a page should carry 2 pairs or more), a
 * REQUEST_LINK_PARTNER_LIST with RESPONSE_LINK_PARTNER_LIST (partners numbered from 0), an
 * OTAU_DATA or OTAU_UPDATE_DO with OTAU_STATUS, a SERVICE_REQUEST or ROUTING_TABLE_REQUEST with
 * its response, an EXCLUDE_REQUEST with EXCLUDE_READY (which the AP answers with CONCLUDE). The
 * device's last OTAU_STATUS must carry the new version, else the update counts as failed.
 *
 * Examples (device 2A0001, access point AAAAAA):
 *   0221052A0001AAAAAA01C8  STATUS, seq 05, channel 1, status data C8
 *   0220062A0001AAAAAA1200  ACK of the AP's frame with seq 12, OK
 *   023112AAAAAA2A00010100000000000000    CONFIGURATION_DATA_REQUEST, seq 12, channel 1, own
 *                                          configuration, partner channel 0, list 0, from id 0
 *   0232072A0001AAAAAA01000000000000010200100101  its RESPONSE_CONFIGURATION_DATA: end reached,
 *                                          2 pairs: id 00 = 10, id 01 = 01
 */
package de.eq3.cbcs.protocol.hmip;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import de.eq3.cbcs.protocol.hmip.application.AckFrame;
import de.eq3.cbcs.protocol.hmip.application.OtauStatusFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceResponseFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationLinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

public final class HomeMaticIPFrameFactory {

	private HomeMaticIPFrameFactory() {
	}

	public static IHomeMaticIPFrame parseFrameData(byte[] data)
			throws InvalidEnumValueException, InvalidParameterLengthException {
		ByteBuffer in = ByteBuffer.wrap(data);
		try {
			HomeMaticIPFrameContentType contentType = HomeMaticIPFrameContentType.fromCode(in.get());
			HomeMaticIPFrameType type = HomeMaticIPFrameType.fromCode(in.get());
			if (type.getContentType() != contentType) {
				throw new InvalidEnumValueException(type + " is no frame type of " + contentType);
			}
			byte seq = in.get();
			byte[] src = bytes(in, 3);
			byte[] dst = bytes(in, 3);
			// Java evaluates arguments from left to right, so each call reads the fields in order.
			switch (type) {
			case HMIP_ICMP:
				return new ICMPFrame(seq, src, dst, in.get(), in.get(), bytes(in, in.remaining()));
			case HMIP_NM_DEVICE_INCLUSION_REQUEST:
				return new DeviceInclusionRequestFrame(seq, src, dst, bytes(in, 12), bytes(in, 4), bytes(in, 4),
						bytes(in, 8), in.get(), number(in, 2), number(in, 3));
			case HMIP_NM_DEVICE_INCLUSION_ACCEPT:
				return new DeviceInclusionAcceptFrame(seq, src, dst, bytes(in, 3), bytes(in, 16), bytes(in, 4),
						bytes(in, 4), bytes(in, 8), bytes(in, 4));
			case HMIP_RM_ROUTING_TABLE_RESPONSE:
				return new RoutingTableResponseFrame(seq, src, dst,
						list(in, b -> new RoutingTableResponseFrame.Neighbour(bytes(b, 3), b.get())));
			case HMIP_APP_ACK:
				return new AckFrame(seq, src, dst, in.get(), in.get());
			case HMIP_APP_STATUS:
				return new StatusFrame(seq, src, dst, in.get(), bytes(in, in.remaining()));
			case HMIP_APP_SERVICE_RESPONSE:
				return new ServiceResponseFrame(seq, src, dst, number(in, 3), in.get(), in.get());
			case HMIP_APP_OTAU_STATUS:
				return new OtauStatusFrame(seq, src, dst, number(in, 3), number(in, 4));
			case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
				return new ResponseConfigurationDataFrame(seq, src, dst, in.get(), partnerAddress(in), in.get(),
						in.get(), in.get() != 0, list(in, b -> new ConfigurationData(b.get(), b.get())));
			case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
				return new ResponseLinkPartnerListFrame(seq, src, dst, in.get(), in.get() != 0, in.get(),
						list(in, b -> new ConfigurationLinkPartner(bytes(b, 3), b.get())));
			default:
				return new HomeMaticIPFrame(type, seq, src, dst);
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidParameterLengthException("frame too short: " + ByteArrayUtils.getHexString(data));
		}
	}

	private static byte[] bytes(ByteBuffer in, int length) {
		byte[] bytes = new byte[length];
		in.get(bytes);
		return bytes;
	}

	/** An unsigned big-endian number of length bytes. */
	private static int number(ByteBuffer in, int length) throws InvalidParameterLengthException {
		return ByteArrayUtils.readInt(bytes(in, length), 0, length);
	}

	/** A count byte and that many entries. */
	private static <T> List<T> list(ByteBuffer in, Function<ByteBuffer, T> entry) throws InvalidParameterLengthException {
		List<T> list = new ArrayList<T>();
		for (int count = number(in, 1); count > 0; count--) {
			list.add(entry.apply(in));
		}
		return list;
	}

	private static LinkPartnerAddress partnerAddress(ByteBuffer in) throws InvalidEnumValueException {
		LinkPartnerAddress address = new LinkPartnerAddress(LinkPartnerAddressType.fromCode(in.get()));
		address.setAddress(bytes(in, 3));
		return address;
	}
}
