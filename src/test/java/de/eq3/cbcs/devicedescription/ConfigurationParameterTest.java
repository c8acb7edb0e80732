/*
 * Checks configuration parameters by round trip. roundTrip looks a parameter up by id and subtype,
 * encodes a logical value to bytes and compares them with the expected ones. It then places those
 * bytes into a 256-byte parameter list and decodes them again, expecting the original value. The
 * cases cover bit fields, multi-byte, enumerated, scaled, percent and signed parameters, and one
 * enum name that must be refused.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;

import org.junit.Test;

public class ConfigurationParameterTest {

	/** Encodes value as SendConfigurationResponseHandler does, checks the bytes and reads them back. */
	private static void roundTrip(String id, String subtype, int listNumber, Object value, int... expected)
			throws ConversionException {
		ConfigurationParameter parameter = ConfigurationParameterFactory.getConfigurationParameterList().get(
				new ParameterMapKey(id, subtype));
		assertEquals(listNumber, parameter.getListNumber());
		byte[] bytes = parameter.shiftLogicalToPhysical(parameter.getTypeConverter().convertLogicalToPhysical(value));
		byte[] expectedBytes = new byte[expected.length];
		byte[] list = new byte[256];
		for (int i = 0; i < expected.length; i++) {
			// For a bit field (lengthByte 0) every bit outside the field is set to 1: with four
			// bits at bit 4, ((1 << 4) - 1) << 4 is 0xF0, its complement keeps only the low four
			// bits, and 0x50 is stored as 0x5F, which must still read as 5.
			expectedBytes[i] = (byte) expected[i];
			// Other fields of the same byte must not disturb the read.
			list[parameter.getIndexByte() + i] = (byte) (bytes[i] | (parameter.getLengthByte() == 0 ? ~(((1 << parameter
					.getLengthBit()) - 1) << parameter.getIndexBit()) : 0));
		}
		assertArrayEquals(id, expectedBytes, bytes);
		// Decoding runs the encoding steps in reverse: shiftPhysicalToLogical over the whole list,
		// then convertPhysicalToLogical.
		assertEquals(id, value, parameter.getTypeConverter().convertPhysicalToLogical(parameter.shiftPhysicalToLogical(list)));
	}

	@Test
	public void channelAndLinkParametersTurnIntoBytesAndBack() throws ConversionException {
		// Bit fields sharing byte 29: number in bits 4-7, period (x2) in bits 0-3.
		roundTrip("EVENT_FILTER_NUMBER", "default", 1, 5, 0x50);
		roundTrip("EVENT_FILTER_PERIOD", "default", 1, 1.5, 0x03);
		roundTrip("CAPTURE_WITHIN_INTERVAL", "default", 1, true, 0x08);
		// Multi-byte, big-endian.
		roundTrip("TX_THRESHOLD_POWER", "default", 1, 10.0, 0x00, 0x03, 0xE8);
		// 0x011170 is 70000, written high byte first; likewise 10.0 above became 0x0003E8, which
		// is 1000.
		roundTrip("COND_TX_THRESHOLD_HI", "default", 1, 70000, 0x01, 0x11, 0x70);
		// Enumerations: by position, and by the values given.
		roundTrip("EVENT_DELAY_UNIT", "default", 1, "M", 0x80);
		roundTrip("POWERUP_JUMPTARGET", "enum_switch", 1, "ON", 0x03);
		roundTrip("LONG_JT_OFF", "default", 3, "OFF", 0x60);
		// Scaled doubles.
		roundTrip("LONG_PRESS_TIME", "default", 1, 0.4, 4);
		roundTrip("SHORT_ON_LEVEL", "default", 3, 1.005, 201);
		roundTrip("SHORT_TEMPERATURE_RC", "default", 3, 21.5, 43);
		// A percent's default (100 %) and maximum in its one byte.
		ConfigurationParameter voltage = ConfigurationParameterFactory.getConfigurationParameterList().get(
				new ParameterMapKey("VOLTAGE_100", "default"));
		roundTrip("VOLTAGE_100", "default", 1, voltage.getDefaultValue(), 100);
		roundTrip("VOLTAGE_100", "default", 1, voltage.getMaxValue(), 100);
		// Signed values.
		roundTrip("OVERTEMP_LEVEL", "default", 1, -5, 0xFB);
		// -5 is stored as 0xFB, since 256 - 5 = 251 in one byte.
		roundTrip("SHORT_DELTA_TEMPERATURE", "default", 3, -1.5, 0x1D);
	}

	@Test(expected = ConversionException.class)
	public void anUnknownEnumNameIsRefused() throws ConversionException {
		ConfigurationParameterFactory.getConfigurationParameterList().get(new ParameterMapKey("EVENT_DELAY_UNIT", "default"))
				.getTypeConverter().convertLogicalToPhysical("DAY");
	}
}
