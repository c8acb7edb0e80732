/*
 * Builds the table of channel configuration parameters that a caller's map is filled with. Each
 * entry records where a field sits in the device's configuration bytes (byte index, bit index,
 * length in bytes plus bits), its logical type, an optional converter, a default and a range.
 * fillParameterList is the entry point. It calls two helpers that put unit/value pairs straight
 * into the map, and many small builders that each return one ConfigurationParameter, which it then
 * puts itself. Keys pair a parameter name with a variant string, so one name can carry several
 * defaults, ranges or enum sets over the same bytes. Every builder grants both read and write
 * access, and NoSuchTypeConverterException is passed up to the caller.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Factory for all ConfigurationParameter, which are available in every channel.
 */
public class GeneralConfigurationParameterFactory {


    /**
     * Fills the given map in place and returns nothing. Each key is a parameter name plus a
     * variant such as "default", "cts", "rhs", "smo", "sm" or "in2". The names and byte indices
     * are fixed here, so each builder's layout must match what the device expects at that byte.
     */
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList ) throws NoSuchTypeConverterException {

        // Puts the EVENT_DELAY, REPEATED_LONG_PRESS_TIMEOUT, TX_MINDELAY and EVENT_RANDOMTIME
        // unit/value pairs, using bytes 1, 23, 123 and 149.
        createShortDuration(configurationParameterList);

        // Four 2-bit fields share byte 2, at bit indices 6, 4, 2 and 0, so one byte holds A to D.
        // The last argument to createMsgForPos is an index into this array, so it must stay below
        // its length.
        String[] msgForPosEnum = {"NO_MSG", "CLOSED", "OPEN"};
        // The defaults come from the last argument: index 2 gives "OPEN" for A, index 1 gives
        // "CLOSED" for B, and index 0 gives "NO_MSG" for C and D. The range in this set runs from
        // "NO_MSG" to "OPEN".
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A", "default"), createMsgForPos( "MSG_FOR_POS_A", 6, msgForPosEnum, 2));
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B","default"), createMsgForPos( "MSG_FOR_POS_B", 4, msgForPosEnum, 1));
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_C","default"), createMsgForPos( "MSG_FOR_POS_C", 2, msgForPosEnum, 0));
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_D","default"), createMsgForPos( "MSG_FOR_POS_D", 0, msgForPosEnum, 0));

        // The rhs set adds "TILTED" as a fourth name. It still fits the 2-bit field as raw 0 to 3,
        // and it becomes the maximum because createMsgForPos takes the last entry.
        String[] msgForPosEnumRhsActuator = {"NO_MSG", "CLOSED", "OPEN", "TILTED"};
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A","rhs"), createMsgForPos( "MSG_FOR_POS_A", 6, msgForPosEnumRhsActuator, 2));
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B","rhs"), createMsgForPos( "MSG_FOR_POS_B", 4, msgForPosEnumRhsActuator, 1));
        // Index 3 makes "TILTED" the rhs default for position C, a value the default set does not
        // have.
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_C","rhs"), createMsgForPos( "MSG_FOR_POS_C", 2, msgForPosEnumRhsActuator, 3));
        configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_D","rhs"), createMsgForPos( "MSG_FOR_POS_D", 0, msgForPosEnumRhsActuator, 0));

        // Bytes 21 and 22 each hold one time as a whole byte. The scaling is traced in
        // createLongPressTime.
        configurationParameterList.put(new ParameterMapKey("LONG_PRESS_TIME", "default"), createLongPressTime()); // 0 - 25.5
        configurationParameterList.put(new ParameterMapKey("DBL_PRESS_TIME", "default"), createDoublePressTime()); // 0 - 25.5,

        // EVENT_FILTER_NUMBER and EVENT_FILTER_PERIOD both sit in byte 29, at bit 4 and bit 0 with
        // 4 bits each. Moving either index would make them overlap.
        configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_NUMBER", "default"), create4bitInteger( "EVENT_FILTER_NUMBER", 29, 4, 1));

        // Both EVENT_FILTER_PERIOD variants use the same 4 bits of byte 29 and differ only in the
        // default: 1 for "default" and 1.5 for "smo".
        configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_PERIOD", "default"), createEventFilterPeriod(1)); // 0 - 7.5,
        configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_PERIOD", "smo"), createEventFilterPeriod(1.5)); // 0 - 7.5,

        // Byte 30 is shared by three fields: BRIGHTNESS_FILTER in bits 4 to 7,
        // CAPTURE_WITHIN_INTERVAL in bit 3 and MIN_INTERVAL in bits 0 to 2.
        configurationParameterList.put(new ParameterMapKey("BRIGHTNESS_FILTER", "default"), create4bitInteger( "BRIGHTNESS_FILTER", 30, 4, 7));

        configurationParameterList.put(new ParameterMapKey("CAPTURE_WITHIN_INTERVAL", "default"), createBoolean( "CAPTURE_WITHIN_INTERVAL", 30, 3, false));

        // MIN_INTERVAL takes 3 bits from bit 0, so bits 0 to 2, with default 4 out of the range 0
        // to 7.
        configurationParameterList.put(new ParameterMapKey("MIN_INTERVAL", "default"), create3bitInteger( "MIN_INTERVAL", 30, 0, 4));

        // MOTION_ACTIVE_TIME takes bits 2 to 4 of byte 31. PIR_OPERATION_MODE, registered next,
        // takes bits 0 and 1 of the same byte, so the two stay apart.
        configurationParameterList.put(new ParameterMapKey("MOTION_ACTIVE_TIME", "default"), create3bitInteger( "MOTION_ACTIVE_TIME", 31, 2, 4));

        configurationParameterList.put(new ParameterMapKey("PIR_OPERATION_MODE", "default"), createPirOperationMode());

        // PIR_SENSITIVITY fills all of byte 33, range 0 to 255, default 24.
        configurationParameterList.put(new ParameterMapKey("PIR_SENSITIVITY", "default"), create8bitInteger( "PIR_SENSITIVITY", 33, 24));

        // OVERTEMP_LEVEL and FUSE_DELAY sit in the adjacent whole bytes 50 and 51.
        configurationParameterList.put(new ParameterMapKey("OVERTEMP_LEVEL", "default"), createOvertempLevel()); // -128 - 127,
        configurationParameterList.put(new ParameterMapKey("FUSE_DELAY", "default"), createFuseDelay());

        // AVERAGING fills byte 122 with default 5. Byte 123 belongs to TX_MINDELAY and byte 124
        // starts TX_THRESHOLD_POWER.
        configurationParameterList.put(new ParameterMapKey("AVERAGING", "default"), create8bitInteger( "AVERAGING", 122, 5));

        // TX_THRESHOLD_POWER spans the three bytes 124 to 126, which ends just before the
        // condition flags in byte 132.
        configurationParameterList.put(new ParameterMapKey("TX_THRESHOLD_POWER", "default"), createTxThresholdPower());  // 0 - 167772.15,

        // All four condition flags live in byte 132, one bit each at indices 3 to 0.
        configurationParameterList.put(new ParameterMapKey("COND_TX_CYCLIC_ABOVE", "default"), createBoolean( "COND_TX_CYCLIC_ABOVE", 132, 3, false));
        configurationParameterList.put(new ParameterMapKey("COND_TX_CYCLIC_BELOW", "default"), createBoolean( "COND_TX_CYCLIC_BELOW", 132, 2, false));
        configurationParameterList.put(new ParameterMapKey("COND_TX_RISING", "default"), createBoolean( "COND_TX_RISING", 132, 1, false));
        configurationParameterList.put(new ParameterMapKey("COND_TX_FALLING", "default"), createBoolean( "COND_TX_FALLING", 132, 0, false));

        // Bytes 133 and 134 each hold a whole-byte decision value, with defaults 200 and 0.
        configurationParameterList.put(new ParameterMapKey("COND_TX_DECISION_ABOVE", "default"), create8bitInteger( "COND_TX_DECISION_ABOVE", 133, 200));
        configurationParameterList.put(new ParameterMapKey("COND_TX_DECISION_BELOW", "default"), create8bitInteger( "COND_TX_DECISION_BELOW", 134, 0));

        // Each threshold takes 3 bytes (HI at byte 135, LO at byte 139), so the two ranges do not
        // overlap.
        configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "default"), create24bitInteger( "COND_TX_THRESHOLD_HI", 135, 10000));
        configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "default"), create24bitInteger( "COND_TX_THRESHOLD_LO", 139, 1000));
        // The "sm" variant keeps byte 139 and the default of 1000, but lowers the maximum from
        // 16777215 to 60000.
        configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "sm"), create24bitInteger( "COND_TX_THRESHOLD_LO", 139, 1000, 60000));

        // Puts the POWERUP_ONDELAY and POWERUP_ONTIME pairs into bytes 143 and 144, just before
        // the jump target in byte 145.
        createShortHighResolutionDuration(configurationParameterList);

        configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "default"), create8bitInteger( "POWERUP_JUMPTARGET", 145, 0));

        // Names and raw values for the switch and dimmer variants come from PowerUpJumpTarget as
        // two arrays. createPowerUpJt passes both arrays to the converter together, unlike the
        // name-only enums in the rest of this method.
        String[] powerUpJTSwitchStrings = PowerUpJumpTarget.getSwitchNames();
        int[] powerUpJTSwitchValues = PowerUpJumpTarget.getSwitchValues();
        String[] powerUpJTDimmerStrings = PowerUpJumpTarget.getDimmerNames();
        int[] powerUpJTDimmerValues = PowerUpJumpTarget.getDimmerValues();
        // These variants share byte 145 with the plain integer form registered just above. Only
        // the key variant tells them apart.
        configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "enum_switch"), createPowerUpJt(powerUpJTSwitchStrings, powerUpJTSwitchValues));
        configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "enum_dimmer"), createPowerUpJt(powerUpJTDimmerStrings, powerUpJTDimmerValues));

        configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION", "default"), create8bitInteger( "LOGIC_COMBINATION", 146, 0));
        // This shares byte 146 with the plain LOGIC_COMBINATION integer above. Only the key
        // variant differs.
        configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION", "enum_logic_or"), createSwitchLogicCombination());

        // REPEAT_ENABLE is a boolean that takes the whole of byte 148, whereas createBoolean uses
        // a single bit.
        configurationParameterList.put(new ParameterMapKey("REPEAT_ENABLE", "default"), createRepeatEnable());

        // TX_THRESHOLD_ENERGY takes bytes 150 and 151, sitting between EVENT_RANDOMTIME in byte
        // 149 and CURRENTDETECTION_BEHAVIOR in byte 152.
        configurationParameterList.put(new ParameterMapKey("TX_THRESHOLD_ENERGY", "default"), createTxThresholdEnergyCounter());

        configurationParameterList.put(new ParameterMapKey("CURRENTDETECTION_BEHAVIOR", "default"), createCurrentDetectionBehavior());

        // Both variants address bit 0 of byte 153. "disabled" differs from "default" only in
        // having true as its default.
        configurationParameterList.put(new ParameterMapKey("LED_DISABLE_CHANNELSTATE", "default"),  createBoolean( "LED_DISABLE_CHANNELSTATE", 153, 0, false) );
        configurationParameterList.put(new ParameterMapKey("LED_DISABLE_CHANNELSTATE", "disabled"),  createBoolean( "LED_DISABLE_CHANNELSTATE", 153, 0, true) );

        String[] miobDinConfigurationEnumStrings;
        miobDinConfigurationEnumStrings = MiobDinConfig.getNames();
        // A bitLength of 3 becomes 0 bytes and 3 bits inside createEnumeration. The "in2" variant
        // picks entry 3 of the MiobDinConfig names as its default instead of entry 0.
        configurationParameterList.put(new ParameterMapKey("MIOB_DIN_CONFIG", "default"), createEnumeration("MIOB_DIN_CONFIG", 154, 0, 3, miobDinConfigurationEnumStrings, 0 ));
        configurationParameterList.put(new ParameterMapKey("MIOB_DIN_CONFIG", "in2"), createEnumeration("MIOB_DIN_CONFIG", 154, 0, 3, miobDinConfigurationEnumStrings, 3 ));

        // Percent fields in bytes 155 and 156 both cap at 1.0, which is raw 100. VOLTAGE_0
        // defaults to 0.0 and VOLTAGE_100 to 1.0.
        configurationParameterList.put(new ParameterMapKey("VOLTAGE_0", "default"), createPercentDoubleParameter("VOLTAGE_0", 155, 0, 1.0));
        configurationParameterList.put(new ParameterMapKey("VOLTAGE_100", "default"), createPercentDoubleParameter("VOLTAGE_100", 156, 1.0, 1.0));
    }

    /** Unit and value pairs for short durations. */
    private static void createShortDuration( HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList ) throws NoSuchTypeConverterException{
        // The READ and WRITE flags are merged by bitwise OR into one byte for IOOperations. Every
        // builder in this file starts with the same two lines.
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // As createEnumeration shows, the arguments after the converter are list, byte index,
        // bit index, bytes, bits, default, minimum and maximum. The unit takes bits 6 and 7, and
        // the value takes bits 0 to 5 of the same byte (maximum 63).
        String[] eventDelayUnitEnum = {"100MS", "S", "M", "H"};
        configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT", "cts"),
                new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(eventDelayUnitEnum), 1, 1, 6, 0, 2, "100MS","100MS", "H"));
        // In the "cts" variant, the unit defaults to 100MS and the value to 0, both in byte 1.
        // Four unit names fill the 2-bit unit field exactly as raw 0 to 3.
        configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "cts"), new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, 1, 0,0, 6, 0, 0, 63));
        // The "default" variant keeps the same byte and bits as "cts" and changes only the
        // defaults, to unit S and value 1.
        configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT", "default"),
                new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(eventDelayUnitEnum), 1, 1, 6, 0, 2, "S","100MS", "H"));
        configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "default"), new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), null,
                1, 1, 0, 0, 6, 1, 0, 63));

        // The "rhs" variant defaults to unit 100MS and value 10.
        configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT", "rhs"),
                new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(eventDelayUnitEnum), 1, 1, 6, 0, 2, "100MS","100MS", "H"));
        configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "rhs"), new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), null,
                1, 1, 0, 0, 6, 10, 0, 63));

        // Each unit/value pair is placed in its own byte: 23, 123 and 149.
        String[] repeatedLpTimeoutUnitEnum = {"100MS", "S", "M", "H"};
        // REPEATED_LONG_PRESS_TIMEOUT in byte 23 defaults to unit M and value 2.
        configurationParameterList.put(new ParameterMapKey("REPEATED_LONG_PRESS_TIMEOUT_UNIT", "default"),
                new ConfigurationParameter("REPEATED_LONG_PRESS_TIMEOUT_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(repeatedLpTimeoutUnitEnum), 1, 23, 6, 0, 2, "M","100MS", "H"));
        configurationParameterList.put(new ParameterMapKey("REPEATED_LONG_PRESS_TIMEOUT_VALUE", "default"), new ConfigurationParameter("REPEATED_LONG_PRESS_TIMEOUT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), null,
                1, 23, 0, 0, 6, 2, 0, 63));

        String[] txMinDelayUnitEnum = {"100MS", "S", "M", "H"};
        // TX_MINDELAY in byte 123 defaults to unit S and value 30.
        configurationParameterList.put(new ParameterMapKey("TX_MINDELAY_UNIT", "default"),
                new ConfigurationParameter("TX_MINDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(txMinDelayUnitEnum), 1, 123, 6, 0, 2, "S","100MS", "H"));
        configurationParameterList.put(new ParameterMapKey("TX_MINDELAY_VALUE", "default"), new ConfigurationParameter("TX_MINDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), null,
                1, 123, 0, 0, 6, 30, 0, 63));


        String[] eventRandomTimeUnitEnum = {"100MS", "S", "M", "H"};
        // EVENT_RANDOMTIME in byte 149 defaults to unit S and value 1. Its value keeps the same
        // 6-bit range of 0 to 63.
        configurationParameterList.put(new ParameterMapKey("EVENT_RANDOMTIME_UNIT", "default"),
                new ConfigurationParameter("EVENT_RANDOMTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(eventRandomTimeUnitEnum), 1, 149, 6, 0, 2, "S","100MS", "H"));
        configurationParameterList.put(new ParameterMapKey("EVENT_RANDOMTIME_VALUE", "default"), new ConfigurationParameter("EVENT_RANDOMTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), null,
                1, 149, 0, 0, 6, 1, 0, 63));
    }

    /** Unit and value pairs for short durations with a finer unit scale. */
    private static void createShortHighResolutionDuration( HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList  ) throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Eight names fill exactly the 3-bit unit field at bit 5 (bits 5 to 7). That leaves bits 0
        // to 4 for the value, which is why its maximum is 31.
        String[] eventDelayUnitEnum = {"100MS", "1S", "5S", "10S", "1M", "5M", "10M", "H"};
        configurationParameterList.put(new ParameterMapKey("POWERUP_ONDELAY_UNIT", "default"),
                new ConfigurationParameter("POWERUP_ONDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(eventDelayUnitEnum), 1, 143, 5, 0, 3, "100MS","100MS", "H"));
        // POWERUP_ONDELAY uses byte 143 and POWERUP_ONTIME uses byte 144. Both reuse the same
        // 8-entry unit names.
        configurationParameterList.put(new ParameterMapKey("POWERUP_ONDELAY_VALUE", "default"), new ConfigurationParameter("POWERUP_ONDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, 143, 0, 0, 5, 0, 0, 31));

        // POWERUP_ONTIME repeats the ONDELAY layout in byte 144, with the same defaults of 100MS
        // and 0.
        configurationParameterList.put(new ParameterMapKey("POWERUP_ONTIME_UNIT", "default"),
                new ConfigurationParameter("POWERUP_ONTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                        new StringEnumToInteger(eventDelayUnitEnum), 1, 144, 5, 0, 3, "100MS","100MS", "H"));
        configurationParameterList.put(new ParameterMapKey("POWERUP_ONTIME_VALUE", "default"), new ConfigurationParameter("POWERUP_ONTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations(ops), null, 1, 144, 0, 0, 5, 0, 0, 31));
    }



    /**
     * Builds a 2-bit enum field in byte 2 at bitIdx. The minimum and maximum are the first and
     * last array entries, so array order defines the raw values.
     */
    private static ConfigurationParameter createMsgForPos( String paramId, int bitIdx, String[] enumStrings, int indexOfDefaultValue ) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // indexOfDefaultValue must lie within enumStrings, because the default and both bounds are
        // read by direct array indexing. An out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return new ConfigurationParameter(paramId,
                LogicalType.ENUM,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                new StringEnumToInteger(enumStrings),
                1,
                2,
                bitIdx,
                0,
                2,
                enumStrings[indexOfDefaultValue],
                enumStrings[0],
                enumStrings[enumStrings.length-1]);
    }


    /**
     * A 2-bit enum at bits 0 and 1 of byte 31. The default and minimum are
     * PIR_OPERATION_MODE_NORMAL and the maximum is PIR_OPERATION_MODE_OFF, each written through
     * toString().
     */
    private static ConfigurationParameter createPirOperationMode() throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter("PIR_OPERATION_MODE", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                new StringEnumToInteger(PirOperationMode.getNames()), 1, 31, 0,0, 2, PirOperationMode.PIR_OPERATION_MODE_NORMAL.toString(),
                PirOperationMode.PIR_OPERATION_MODE_NORMAL.toString(),
                PirOperationMode.PIR_OPERATION_MODE_OFF.toString());
    }

    /**
     * One whole byte at 21 with a DoubleToInteger factor of 10.0, following the stored-as-100 rule
     * for factor 100 in the percent builder. The maximum 25.5 matches raw 255 and the default 0.4
     * is raw 4.
     */
    private static ConfigurationParameter createLongPressTime() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter("LONG_PRESS_TIME", LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
                new DoubleToInteger(10.0, 0.0), 1, 21, 0, 1, 0, 0.4, 0.0, 25.5);
    }

    /**
     * Same scaling as LONG_PRESS_TIME, but in byte 22 with default 0.0. The maximum 25.5 is again
     * raw 255.
     */
    private static ConfigurationParameter createDoublePressTime() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter("DBL_PRESS_TIME", LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
               new DoubleToInteger(10.0,0.0 ), 1, 22, 0, 1, 0, 0.0, 0.0, 25.5);
    }

    /**
     * A 4-bit field at bit 0 of byte 29 with a factor of 2.0. The maximum 7.5 is raw 15, the
     * largest 4-bit value. The defaults 1 and 1.5 become raw 2 and 3.
     */
    private static ConfigurationParameter createEventFilterPeriod( double defaultValue ) throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter("EVENT_FILTER_PERIOD", LogicalType.FLOAT, PhysicalType.INTEGER,
                new IOOperations(ops), new DoubleToInteger(2.0,0.0), 1, 29, 0, 0, 4, defaultValue, 0.0, 7.5);
    }

    /**
     * A boolean stored as a whole byte at index 148 (1 byte, 0 extra bits), with false as both the
     * default and the minimum.
     */
    private static ConfigurationParameter createRepeatEnable() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter("REPEAT_ENABLE",
                LogicalType.BOOLEAN,
                PhysicalType.INTEGER,
                new IOOperations(ops),
                null,
                1,
                148,
                0,
                1,
                0,
                false,
                false,
                true);

    }


    /**
     * Generates a Configuration parameter, for a enumeration
     * @param parameterName Name of the parameter
     * @param indexByte Byte index in the device description
     * @param bitIndex Bit index in the device description
     * @param bitLength Bit length in the device description
     * @param enumStrings String representation of all possible values. Position in the array it the position, which will be
     *                    set in the device.
     * @param defaultValueIndex Index of the array, which points to the default value.
     * @return Configuration parameter
     */
    public static ConfigurationParameter createEnumeration( String parameterName, int indexByte, int bitIndex, int bitLength, String[] enumStrings, int defaultValueIndex ) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // bitLength is split into whole bytes and leftover bits: 3 gives 0 and 3, 10 gives 1 and
        // 2, and 16 gives 2 and 0. defaultValueIndex must lie within enumStrings, since the
        // default and both bounds are read by direct indexing.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                new StringEnumToInteger(enumStrings), 1, indexByte, bitIndex, bitLength/8, bitLength%8, enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length-1]);
    }

    /**
     * A whole byte starting at bit 0. The range 0 to 255 covers every unsigned 8-bit value.
     */
    private static ConfigurationParameter create8bitInteger( String name, int indexByte, int defaultValue) throws  NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, indexByte, 0, 1, 0, defaultValue, 0, 255);
    }

    /**
     * Four bits upward from bitIndex with range 0 to 15. A bitIndex of 4 gives bits 4 to 7, and 0
     * gives bits 0 to 3.
     */
    private static ConfigurationParameter create4bitInteger(String name, int indexByte, int bitIndex, int defaultValue) throws  NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, indexByte, bitIndex, 0, 4, defaultValue, 0, 15);
    }

    /**
     * Three bits upward from bitIndex with range 0 to 7. A bitIndex of 2 gives bits 2 to 4.
     */
    private static ConfigurationParameter create3bitInteger(String name, int indexByte, int bitIndex, int defaultValue) throws  NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, indexByte, bitIndex, 0, 3, defaultValue, 0, 7);
    }

    private static ConfigurationParameter create24bitInteger( String name, int indexByte, int defaultValue) throws  NoSuchTypeConverterException{
        // 16777215 is 2^24 − 1, the largest unsigned three-byte value, so this overload allows the
        // full field.
        return create24bitInteger(name, indexByte, defaultValue, 16777215);
    }


    private static ConfigurationParameter create24bitInteger( String name, int indexByte, int defaultValue, int maxValue) throws  NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Three whole bytes starting at indexByte. For example, 135 covers bytes 135 to 137, which
        // leaves 138 free before the field at 139.
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, indexByte, 0, 3, 0, defaultValue, 0, maxValue);
    }

    /**
     * Used for the single-bit flags in fillParameterList, for example bit 3 of byte 132 for
     * COND_TX_CYCLIC_ABOVE.
     */
    public static ConfigurationParameter createBoolean(String name, int indexByte, int bitIndex, boolean defaultValue ) throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // A single bit at bitIndex in indexByte. The range runs from false to true.
        return new ConfigurationParameter(name, LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
                null, 1, indexByte, bitIndex, 0, 1, defaultValue, false, true);
    }

    /**
     * Generates a ConfigurationParameter for a Percent value, 1.0 for 100 % (stored as 100)
     * @param parameterName Name of the parameter
     * @param indexByte Byte index in the device description
     * @param defaultValue Default value
     * @param maxValue Maximum value
     * @return ConfigurationParameter for a Percent value
     */
    public static ConfigurationParameter createPercentDoubleParameter( String parameterName, int indexByte, double defaultValue, double maxValue ) throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // A whole byte with factor 100.0. The largest raw value, 255, would be 2.55, so a maxValue
        // above that cannot be stored. The usual 1.0 is raw 100.
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
                new DoubleToInteger(100.0,0.0 ), 1, indexByte, 0, 1, 0, defaultValue, 0.0, maxValue);
    }

    private static ConfigurationParameter createTxThresholdPower() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Three bytes from 124 with factor 100.0. The maximum 167772.15 × 100 gives 16777215, the
        // largest 24-bit value, and the default 10.0 is raw 1000.
        return new ConfigurationParameter("TX_THRESHOLD_POWER", LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
                new DoubleToInteger(100.0,0.0 ), 1, 124, 0, 3, 0, 10.0, 0, 167772.15);
    }


    private static ConfigurationParameter createTxThresholdEnergyCounter() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Two bytes from 150 with factor 10.0. The maximum 6553.5 is raw 65535, the largest 16-bit
        // value, and the default 1000.0 is raw 10000.
        return new ConfigurationParameter("TX_THRESHOLD_ENERGY", LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
                new DoubleToInteger(10.0,0.0 ), 1, 150, 0, 2, 0, 1000.0, 0, 6553.5);
    }

    private static ConfigurationParameter createOvertempLevel() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // A signed one-byte value at 50 with range −128 to 127 and default 70. The converter's
        // third argument, 8, matches the one-byte field.
        return new ConfigurationParameter("OVERTEMP_LEVEL", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
                new IntegerToSignedInteger(1.0, 0.0, 8), 1, 50, 0, 1, 0, 70, -128, 127);
    }


    private static ConfigurationParameter createFuseDelay() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // A whole byte at 51 with factor 100.0. The maximum 2.55 is raw 255 and the default 1.0 is
        // raw 100.
        return new ConfigurationParameter("FUSE_DELAY", LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
                new DoubleToInteger(100.0,0.0 ), 1, 51, 0, 1, 0, 1.0, 0, 2.55);
    }

    private static ConfigurationParameter createCurrentDetectionBehavior() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // A 2-bit enum at bits 0 and 1 of byte 152. The default and minimum are
        // CURRENTDETECTION_ACTIVE and the maximum is CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_2.
        return new ConfigurationParameter("CURRENTDETECTION_BEHAVIOR", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                new StringEnumToInteger(CurrentDetectionBehavior.getNames()), 1, 152, 0,0, 2, CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.toString(),
                CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.toString(),
                CurrentDetectionBehavior.CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_2.toString());
    }

    private static ConfigurationParameter createSwitchLogicCombination() throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // The enum fills the whole of byte 146. Its default LOGIC_OR and its bounds LOGIC_INACTIVE
        // to LOGIC_INVERSMUL are taken with name(), while the other enum builders here use
        // toString().
        return new ConfigurationParameter("LOGIC_COMBINATION", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                new StringEnumToInteger(SwitchLogicCombination.getNames()), 1, 146, 0,1, 0, SwitchLogicCombination.LOGIC_OR.name(),
                SwitchLogicCombination.LOGIC_INACTIVE.name(),
                SwitchLogicCombination.LOGIC_INVERSMUL.name());
    }

    private static ConfigurationParameter createPowerUpJt( String[] enumStrings, int[] enumValues ) throws NoSuchTypeConverterException{
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // The enum fills the whole of byte 145. Both the default and the minimum are the first
        // name and the maximum is the last, so the order of the names decides the range.
        return new ConfigurationParameter("POWERUP_JUMPTARGET", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
                new StringEnumToInteger(enumStrings, enumValues), 1, 145, 0,1, 0, enumStrings[0],
                enumStrings[0],
                enumStrings[enumStrings.length-1]);
    }
}
