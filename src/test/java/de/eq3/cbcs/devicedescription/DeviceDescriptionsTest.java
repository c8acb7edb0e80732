/*
 * Checks that a server start loads the sample device descriptions into the shared device type map,
 * and that one malformed description makes the device reader return nothing. The first test starts
 * a TestServer on a temporary folder and reads two device types by key. It follows each one down
 * to channels, parameters and the byte conversion of state values, and stops the server in a
 * finally block. The second test copies one valid description next to a broken one and loads the
 * channel types before it runs the device reader on that folder.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.local.base.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceDescriptionsTest {

	/**
	 * JUnit gives each test a fresh root under this rule and deletes it afterwards, so files
	 * written by one test never reach the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startLoadsTheSampleSetIntoTheDeviceTypeMap() throws Exception {
		// The start path itself, with the settings file of a run and no verticles.
		TestServer server = new TestServer(folder.getRoot());
		server.start();
		try {
			Map<DeviceTypeMapKey, ShareableDeviceTypeList> types = server.map("devicemanagement.hmip.devicetypes");
			// Exactly two entries are expected, so an extra or a missing description in the loaded
			// set fails here.
			assertEquals(2, types.size());

			// The key is built from a DeviceType with an empty label, yet it finds the type
			// labelled SAMPLE-SWITCH, so the lookup matches on the numbers 4097 and 1 and not on
			// the label.
			DeviceType switchType = types.get(new DeviceTypeMapKey(new DeviceType("", 4097, 1, false, 0))).getDeviceTypeList().get(0);
			assertEquals("SAMPLE-SWITCH", switchType.getLabel());
			assertTrue(switchType.isUpdatable());
			assertNull(switchType.getMaxVersion());
			HMIPDeviceDescription switchActuator = (HMIPDeviceDescription) switchType.getDeviceDescription();
			assertEquals("SWITCH_ACTUATOR", switchActuator.getId());
			// The default 60 is read from the device's service description, not from any of its
			// channels.
			assertEquals(60, switchActuator.getServiceDescription().getParameter("CYCLIC_INFO_INTERVAL").getDefaultValue());
			List<ChannelDescription> channels = switchActuator.getChannelDescriptionList();
			assertEquals(3, channels.size());
			ChannelTypeDescription maintenance = channels.get(0).getChannelTypeDescription();
			assertEquals(ChannelType.MAINTENANCE, maintenance.getChannelType());
			assertEquals(5, maintenance.getStateDescription().getParameters().size());
			// The maintenance channel has five state parameters but no configuration paramset,
			// which shows up as null and not as an empty one.
			assertNull(maintenance.getConfigurationDescription());
			assertEquals(LinkRole.SENDER, channels.get(1).getChannelTypeDescription().getLinkRole());
			ChannelTypeDescription switchChannel = channels.get(2).getChannelTypeDescription();
			assertEquals(Arrays.asList(LinkType.SWITCH), switchChannel.getLinkTypes());
			// The I/O operations form a bit mask: the three flags ORed together must equal the
			// stored value exactly, so one flag too many or too few fails.
			assertEquals(IOOperations.READ | IOOperations.WRITE | IOOperations.EVENT,
					switchChannel.getStateDescription().getParameter("STATE").getIoOperations().getValue());
			// The device's deviant variant replaces the channel type's plain integer.
			assertEquals(LogicalType.ENUM, switchChannel.getConfigurationDescription().getParameter("POWERUP_JUMPTARGET")
					.getLogicalType());
			assertEquals(14, switchChannel.getLinkConfigurationDescription().getParameterLists().get(3).size());

			DeviceType wthType = types.get(new DeviceTypeMapKey(new DeviceType("", 4098, 1, false, 0))).getDeviceTypeList().get(0);
			ChannelTypeDescription climate = ((HMIPDeviceDescription) wthType.getDeviceDescription()).getChannelDescriptionList()
					.get(1).getChannelTypeDescription();
			// assertSame shows that the lookup by name and parameter list 1 hold the same object,
			// not two equal copies.
			assertSame(climate.getConfigurationDescription().getParameter("TX_MINDELAY_UNIT"), climate
					.getConfigurationDescription().getParameterLists().get(1).get("TX_MINDELAY_UNIT"));
			// A state value in the status data: -2.5 degrees are -25 in two signed bytes.
			AbstractParameter temperature = climate.getStateDescription().getParameter("ACTUAL_TEMPERATURE");
			// The converter turns -2.5 into -25, and the shift writes it as two bytes, high byte
			// first: -25 in 16-bit two's complement is 0xFFE7.
			byte[] status = temperature.shiftLogicalToPhysical(temperature.getTypeConverter().convertLogicalToPhysical(-2.5));
			assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xE7 }, status);
			// The reverse path, shift first and then converter, must give back exactly -2.5.
			assertEquals(-2.5, temperature.getTypeConverter().convertPhysicalToLogical(temperature.shiftPhysicalToLogical(status)));
			AbstractParameter mode = climate.getStateDescription().getParameter("SET_POINT_MODE");
			// Five status bytes whose only nonzero byte is the last one must come out as the enum
			// value PARTY.
			assertEquals("PARTY", mode.getTypeConverter().convertPhysicalToLogical(mode.shiftPhysicalToLogical(new byte[] { 0, 0, 0,
					0, 0x02 })));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running for
			// later tests.
			server.stop();
		}
	}

	@Test
	public void aMalformedDescriptionGivesAnEmptyList() throws Exception {
		// The path is relative, so the test must run from the project root.
		File good = new File("config/descriptions/device_wall_thermostat.xml");
		Files.copy(good.toPath(), new File(folder.getRoot(), good.getName()).toPath());
		// No version attribute.
		Files.write(new File(folder.getRoot(), "device_broken.xml").toPath(), "<deviceDescription id=\"X\"/>"
				.getBytes(StandardCharsets.UTF_8));
		new ChannelTypeReader("config/descriptions").loadChannelTypeDefinitions();

		// A valid thermostat description sits beside the broken file, yet the result must be
		// empty, so one malformed file empties the whole list instead of being skipped.
		assertEquals(0, new DeviceDescriptionReader(folder.getRoot().getPath()).loadDeviceDescriptions().size());
	}
}
