/*
 * Builds the link configuration parameters of a device description and puts them into a map the
 * caller passes in, keyed by parameter name and a variant tag such as default, climate, dimmer,
 * on, off or fal. fillParameterList fetches each enum's name array once and hands it to private
 * builders. Most builders return a ConfigurationParameter with the READ and WRITE flags, an index
 * byte, a bit position and length, and a converter between logical value and stored integer. Most
 * names come in SHORT_ and LONG_ pairs whose index bytes differ only in the 0x80 bit, and several
 * builders pack separate fields into disjoint bit ranges of one byte. The class keeps no state of
 * its own; the caller's map is the only object the calls share.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.SignalAcoustic;
import de.eq3.cbcs.devicedescription.channelspecification.SignalOptical;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Stateless holder of static builders; every entry is created fresh on each call to
 * fillParameterList, so two calls never share ConfigurationParameter instances.
 */
public class LinkConfigurationParameterFactory {

    // Shared configuration parameter
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException {

        // Each enum's name array is fetched once and reused by every builder for that family, and
        // each default is chosen by position in it. For example, index 0 picks the first name, and
        // a default index of 7 needs at least eight names, or the array lookup throws
        // ArrayIndexOutOfBoundsException. If any builder throws NoSuchTypeConverterException, the
        // method stops and the map keeps only the entries put before that point.
        final String[] enumStringsCT = LinkConditionType.getNames();

        // The condition-type pairs share an index byte per action: the CtOff builder uses bits 4
        // to 7 and the CtOn builder bits 0 to 3. So SHORT_CT_RAMPOFF and SHORT_CT_RAMPON both live
        // in byte 1, in opposite nibbles. The LONG_ form uses 129, which is 1 with the 0x80 bit
        // set.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_CT_RAMPOFF", "default"),
                createCtOff("SHORT_CT_RAMPOFF", 1, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("LONG_CT_RAMPOFF", "default"),
                createCtOff("LONG_CT_RAMPOFF", 129, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("SHORT_CT_RAMPON", "default"),
                createCtOn("SHORT_CT_RAMPON", 1, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("LONG_CT_RAMPON", "default"),
                createCtOn("LONG_CT_RAMPON", 129, enumStringsCT, 0));

        // Same nibble split for the delay actions in byte 2 (long 130 = 2 | 0x80), and for the
        // plain on/off actions below in byte 3 (long 131).
        configurationParameterList.put(
                new ParameterMapKey("SHORT_CT_OFFDELAY", "default"),
                createCtOff("SHORT_CT_OFFDELAY", 2, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("LONG_CT_OFFDELAY", "default"),
                createCtOff("LONG_CT_OFFDELAY", 130, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("SHORT_CT_ONDELAY", "default"),
                createCtOn("SHORT_CT_ONDELAY", 2, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("LONG_CT_ONDELAY", "default"),
                createCtOn("LONG_CT_ONDELAY", 130, enumStringsCT, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_CT_OFF", "default"),
                createCtOff("SHORT_CT_OFF", 3, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("LONG_CT_OFF", "default"),
                createCtOff("LONG_CT_OFF", 131, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("SHORT_CT_ON", "default"),
                createCtOn("SHORT_CT_ON", 3, enumStringsCT, 0));
        configurationParameterList.put(
                new ParameterMapKey("LONG_CT_ON", "default"),
                createCtOn("LONG_CT_ON", 131, enumStringsCT, 0));

        // createConditionValue picks the name and index byte itself from its two flags, so the key
        // name here must match those flags. Here false, false yields SHORT_COND_VALUE_LO at byte
        // 0x04.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_COND_VALUE_LO", "default"),
                createConditionValue(false, false, 50));

        configurationParameterList.put(
                new ParameterMapKey("LONG_COND_VALUE_LO", "default"),
                createConditionValue(false, true, 50));

        // High value moves to byte 0x05; the long form of it becomes 0x85. The defaults 50 and 150
        // both lie inside the full-byte range 0 to 255 that the builder sets.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_COND_VALUE_HI", "default"),
                createConditionValue(true, false, 150));

        configurationParameterList.put(
                new ParameterMapKey("LONG_COND_VALUE_HI", "default"),
                createConditionValue(true, true, 150));

        final String[] enumStringsTimeBase = LinkTimeBase.getNames();

        // A time base and its time factor share one index byte: the base occupies bits 5 to 7 and
        // the factor bits 0 to 4. For example, SHORT_ONDELAY_TIME_BASE and
        // SHORT_ONDELAY_TIME_FACTOR both sit at 0x06.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_ONDELAY_TIME_BASE", "default"),
                createTimeBase("SHORT_ONDELAY_TIME_BASE", 0x06, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ONDELAY_TIME_BASE", "default"),
                createTimeBase("LONG_ONDELAY_TIME_BASE", 0x86, enumStringsTimeBase, 0));

        // ON_TIME_BASE has two variants at the same byte. The climate entry defaults to name index
        // 0, and the default entry below defaults to index 7, which needs LinkTimeBase to have at
        // least eight names.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_TIME_BASE", "climate"),
                createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_TIME_BASE", "climate"),
                createTimeBase("LONG_ON_TIME_BASE", 0x87, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_TIME_BASE", "default"),
                createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 0x07));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_TIME_BASE", "default"),
                createTimeBase("LONG_ON_TIME_BASE", 0x87, enumStringsTimeBase, 0x07));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFFDELAY_TIME_BASE", "default"),
                createTimeBase("SHORT_OFFDELAY_TIME_BASE", 0x08, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFFDELAY_TIME_BASE", "default"),
                createTimeBase("LONG_OFFDELAY_TIME_BASE", 0x88, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFF_TIME_BASE", "default"),
                createTimeBase("SHORT_OFF_TIME_BASE", 0x09, enumStringsTimeBase, 0x07));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFF_TIME_BASE", "default"),
                createTimeBase("LONG_OFF_TIME_BASE", 0x89, enumStringsTimeBase, 0x07));

        // The factor defaults are plain integers, not indexes. 0x1f is 31, the largest value five
        // bits hold and the builder's maximum, and the climate variant defaults to 0 instead.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_ONDELAY_TIME_FACTOR", "default"),
                createTimeFactor("SHORT_ONDELAY_TIME_FACTOR", 0x06, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ONDELAY_TIME_FACTOR", "default"),
                createTimeFactor("LONG_ONDELAY_TIME_FACTOR", 0x86, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_TIME_FACTOR", "climate"),
                createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_TIME_FACTOR", "climate"),
                createTimeFactor("LONG_ON_TIME_FACTOR", 0x87, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_TIME_FACTOR", "default"),
                createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 0x1f));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_TIME_FACTOR", "default"),
                createTimeFactor("LONG_ON_TIME_FACTOR", 0x87, 0x1f));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFFDELAY_TIME_FACTOR", "default"),
                createTimeFactor("SHORT_OFFDELAY_TIME_FACTOR", 0x08, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFFDELAY_TIME_FACTOR", "default"),
                createTimeFactor("LONG_OFFDELAY_TIME_FACTOR", 0x88, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFF_TIME_FACTOR", "default"),
                createTimeFactor("SHORT_OFF_TIME_FACTOR", 0x09, 0x1f));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFF_TIME_FACTOR", "default"),
                createTimeFactor("LONG_OFF_TIME_FACTOR", 0x89, 0x1f));

        // Time modes take one bit each in byte 0x0a: bit 7 for on and bit 6 for off. The builder
        // derives name, byte and bit from its two flags.
        final String[] enumStringsTimeMode = LinkTimeMode.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_TIME_MODE", "default"),
                createTimeMode(true, false, enumStringsTimeMode, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_TIME_MODE", "default"),
                createTimeMode(true, true, enumStringsTimeMode, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFF_TIME_MODE", "default"),
                createTimeMode(false, false, enumStringsTimeMode, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFF_TIME_MODE", "default"),
                createTimeMode(false, true, enumStringsTimeMode, 0));

        // Multiexecute takes bit 5 of byte 0x0a, next to the time-mode bits. The arguments are
        // longPress then default, so this line is short with default false, and the long entry
        // below is long with default false.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_MULTIEXECUTE", "default"),
                createMultiexecute(false, false));

        configurationParameterList.put(
                new ParameterMapKey("LONG_MULTIEXECUTE", "default"),
                createMultiexecute(true, false));

        // The profile action type takes bits 0 to 3 of byte 0x0a, so this byte carries four
        // separate fields. The long variants for dimmer, dimmerDown and dimmerUp differ only in
        // the default name index: 5, 4 and 3.
        final String[] enumStringsProfileActionType = LinkProfileActionType.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE", "default"),
                createProfileActionType(false, enumStringsProfileActionType, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "default"),
                createProfileActionType(true, enumStringsProfileActionType, 1));

        // The dimmer variant of LONG_MULTIEXECUTE differs from the default one only in its
        // default, which is true.
        configurationParameterList.put(
                new ParameterMapKey("LONG_MULTIEXECUTE", "dimmer"),
                createMultiexecute(true, true));

        configurationParameterList.put(
                new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "dimmer"),
                createProfileActionType(true, enumStringsProfileActionType, 5));

        configurationParameterList.put(
                new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "dimmerDown"),
                createProfileActionType(true, enumStringsProfileActionType, 4));

        configurationParameterList.put(
                new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "dimmerUp"),
                createProfileActionType(true, enumStringsProfileActionType, 3));

        // Jump targets follow the nibble scheme of the condition types: the JtOff builder writes
        // bits 4 to 7 and the JtOn builder bits 0 to 3 of the same byte. So SHORT_JT_OFF and
        // SHORT_JT_ON share 0x0b. The variants differ only in the default name index.
        final String[] enumStringsJT = LinkJumpTarget.getNames();

        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "default"),
                createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 1));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "default"),
                createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 1));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "on"),
                createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "on"),
                createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "off"),
                createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "off"),
                createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 0x06));

        // The on jump target at 0x0b defaults to index 4 for the default variant, and to 2, 3 or 6
        // for the rampOn, on and off variants.
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "default"),
                createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 0x04));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "default"),
                createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 0x04));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "rampOn"),
                createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "rampOn"),
                createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "on"),
                createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "on"),
                createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "off"),
                createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "off"),
                createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 0x06));

        // The delay jump targets share byte 0x0c (long 0x8c): the off-delay target is in the upper
        // nibble and the on-delay target in the lower one.
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "default"),
                createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "default"),
                createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "dimmer"),
                createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 0x05));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "dimmer"),
                createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 0x05));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "rampOn"),
                createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "rampOn"),
                createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "on"),
                createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "on"),
                createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 0x03));

        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "default"),
                createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "default"),
                createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "dimmer"),
                createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "dimmer"),
                createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "off"),
                createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "off"),
                createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 0x06));

        // The ramp jump targets share byte 0x0d (long 0x8d) in the same nibble layout. Only the
        // default and rampOn variants exist for RAMPOFF, and only the default and offDelay
        // variants for RAMPON.
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "default"),
                createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "default"),
                createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsJT, 0x06));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "rampOn"),
                createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsJT, 0x02));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "rampOn"),
                createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsJT, 0x02));

        configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "default"),
                createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "default"),
                createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsJT, 0x03));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "offDelay"),
                createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsJT, 0x04));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "offDelay"),
                createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsJT, 0x04));

        // Plain booleans pick a single bit. ONDELAY_MODE is bit 7 and OFFDELAY_BLINK is bit 5 of
        // byte 0x0e, so both flags share that byte without overlapping.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_ONDELAY_MODE", "default"),
                createBoolean("SHORT_ONDELAY_MODE", 0x0e, 7, false));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ONDELAY_MODE", "default"),
                createBoolean("LONG_ONDELAY_MODE", 0x8e, 7, false));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFFDELAY_BLINK", "default"),
                createBoolean("SHORT_OFFDELAY_BLINK", 0x0e, 5, true));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFFDELAY_BLINK", "default"),
                createBoolean("LONG_OFFDELAY_BLINK", 0x8e, 5, true));

        // Percent values take one whole byte each, starting at bit 0, as doubles stored through
        // DoubleToInteger(200, 0). The last argument is the maximum, and 0 is always the minimum.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFF_LEVEL", "default"),
                createPercentDoubleParameter("SHORT_OFF_LEVEL", 0x0f, 0, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFF_LEVEL", "default"),
                createPercentDoubleParameter("LONG_OFF_LEVEL", 0x8f, 0, 1));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_MIN_LEVEL", "default"),
                createPercentDoubleParameter("SHORT_ON_MIN_LEVEL", 0x10, 0.1, 1.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_MIN_LEVEL", "default"),
                createPercentDoubleParameter("LONG_ON_MIN_LEVEL", 0x90, 0.1, 1.0));

        // ON_LEVEL is the one percent parameter whose maximum, 1.005, is set above 1.0; its
        // default is 1.00.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_ON_LEVEL", "default"),
                createPercentDoubleParameter("SHORT_ON_LEVEL", 0x11, 1.00, 1.005));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ON_LEVEL", "default"),
                createPercentDoubleParameter("LONG_ON_LEVEL", 0x91, 1.00, 1.005));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_RAMP_START_STEP", "default"),
                createPercentDoubleParameter("SHORT_RAMP_START_STEP", 0x12, 0.05, 1.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_RAMP_START_STEP", "default"),
                createPercentDoubleParameter("LONG_RAMP_START_STEP", 0x92, 0.05, 1.0));

        // The ramp time pairs use the shared-byte layout again: base in bits 5 to 7 and factor in
        // bits 0 to 4 of 0x13 or 0x14, with 0x80 added for the long form. Each factor defaults to
        // 5.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_RAMPON_TIME_BASE", "default"),
                createTimeBase("SHORT_RAMPON_TIME_BASE", 0x13, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_RAMPON_TIME_FACTOR", "default"),
                createTimeFactor("SHORT_RAMPON_TIME_FACTOR", 0x13, 5));

        configurationParameterList.put(
                new ParameterMapKey("LONG_RAMPON_TIME_BASE", "default"),
                createTimeBase("LONG_RAMPON_TIME_BASE", 0x93, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_RAMPON_TIME_FACTOR", "default"),
                createTimeFactor("LONG_RAMPON_TIME_FACTOR", 0x93, 5));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_RAMPOFF_TIME_BASE", "default"),
                createTimeBase("SHORT_RAMPOFF_TIME_BASE", 0x14, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_RAMPOFF_TIME_FACTOR", "default"),
                createTimeFactor("SHORT_RAMPOFF_TIME_FACTOR", 0x14, 5));

        configurationParameterList.put(
                new ParameterMapKey("LONG_RAMPOFF_TIME_BASE", "default"),
                createTimeBase("LONG_RAMPOFF_TIME_BASE", 0x94, enumStringsTimeBase, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_RAMPOFF_TIME_FACTOR", "default"),
                createTimeFactor("LONG_RAMPOFF_TIME_FACTOR", 0x94, 5));

        // The dim levels and steps follow, one full byte each at 0x15 to 0x18 (long 0x95 to 0x98).
        // DIM_MAX_LEVEL's default equals its maximum of 1.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_DIM_MIN_LEVEL", "default"),
                createPercentDoubleParameter("SHORT_DIM_MIN_LEVEL", 0x15, 0, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_DIM_MIN_LEVEL", "default"),
                createPercentDoubleParameter("LONG_DIM_MIN_LEVEL", 0x95, 0, 1));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_DIM_MAX_LEVEL", "default"),
                createPercentDoubleParameter("SHORT_DIM_MAX_LEVEL", 0x16, 1, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_DIM_MAX_LEVEL", "default"),
                createPercentDoubleParameter("LONG_DIM_MAX_LEVEL", 0x96, 1, 1));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_DIM_STEP", "default"),
                createPercentDoubleParameter("SHORT_DIM_STEP", 0x17, 0.05, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_DIM_STEP", "default"),
                createPercentDoubleParameter("LONG_DIM_STEP", 0x97, 0.05, 1));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFFDELAY_STEP", "default"),
                createPercentDoubleParameter("SHORT_OFFDELAY_STEP", 0x18, 0.05, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFFDELAY_STEP", "default"),
                createPercentDoubleParameter("LONG_OFFDELAY_STEP", 0x98, 0.05, 1));

        // The two blink periods share byte 0x19: the old-level period takes bits 4 to 7 and the
        // off-delay-level period bits 0 to 3. The builder sets the 0x80 bit for the long form. A
        // default index of 4 needs at least five names.
        final String[] enumStringsOffdelayBlinkPeriods = LinkOffdelayBlinkPeriod.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFFDELAY_BLINK_PERIOD_OLDLEVEL", "default"),
                createOffdelayBlinkPeriod(true, false, enumStringsOffdelayBlinkPeriods, 4));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFFDELAY_BLINK_PERIOD_OLDLEVEL", "default"),
                createOffdelayBlinkPeriod(true, true, enumStringsOffdelayBlinkPeriods, 4));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL", "default"),
                createOffdelayBlinkPeriod(false, false, enumStringsOffdelayBlinkPeriods, 4));

        configurationParameterList.put(
                new ParameterMapKey("LONG_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL", "default"),
                createOffdelayBlinkPeriod(false, true, enumStringsOffdelayBlinkPeriods, 4));

        // The short control mode defaults to name index 6 while the long one defaults to index 0.
        // Both sit in bits 0 to 3 of byte 0x29 (long 0xa9).
        final String[] enumStringsControlMode = LinkControlModeRC.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_CONTROL_MODE_RC", "default"),
                createControlModeRC(false, enumStringsControlMode, 6));

        configurationParameterList.put(
                new ParameterMapKey("LONG_CONTROL_MODE_RC", "default"),
                createControlModeRC(true, enumStringsControlMode, 0));

        // The temperature entries at 0x2a, 0x2d, 0x30 and 0x31 are built by
        // ClimateGeneralConfigurationParameterFactory.createTemperature. Only DELTA_TEMPERATURE at
        // 0x2b is built here, as a five-bit signed field ranging from -5.0 to 5.0.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_TEMPERATURE_RC", "default"),
                createTemperatureRC(false, 17.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_TEMPERATURE_RC", "default"),
                createTemperatureRC(true, 17.0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_DELTA_TEMPERATURE", "default"),
                createDeltaTemperature(false, 0.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_DELTA_TEMPERATURE", "default"),
                createDeltaTemperature(true, 0.0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_MINIMAL_FLOOR_TEMPERATURE", "default"),
                createMinimalFloorTemperature(false, 19.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_MINIMAL_FLOOR_TEMPERATURE", "default"),
                createMinimalFloorTemperature(true, 19.0));

        // A boolean enumeration uses only the first two names of its array, mapped to 0 and 1. The
        // array therefore needs at least two entries, and the default index must be 0 or 1.
        final String[] heatingClockFunctionEnumValues = LinkHeatingClockFunction.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_HEATING_CLOCK_FUNCTION", "default"),
                createBooleanEnumeration("SHORT_HEATING_CLOCK_FUNCTION", 0x2e, 0, heatingClockFunctionEnumValues, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_HEATING_CLOCK_FUNCTION", "default"),
                createBooleanEnumeration("LONG_HEATING_CLOCK_FUNCTION", 0xae, 0, heatingClockFunctionEnumValues, 0));

        // The acoustic and optical signal selections share byte 0x2f: the acoustic field takes
        // bits 3 to 7 and the optical field bits 0 to 2.
        final String[] acousticSignalsEnumString = SignalAcoustic.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_SIGNAL_SELECTION_ACOUSTIC", "default"),
                createSignalSelectionAcoustic(false, acousticSignalsEnumString, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_SIGNAL_SELECTION_ACOUSTIC", "default"),
                createSignalSelectionAcoustic(true, acousticSignalsEnumString, 1));

        final String[] opticalSignalsEnumString = SignalOptical.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_SIGNAL_SELECTION_OPTICAL", "default"),
                createSignalSelectionOptical(false, opticalSignalsEnumString, 0x04));

        configurationParameterList.put(
                new ParameterMapKey("LONG_SIGNAL_SELECTION_OPTICAL", "default"),
                createSignalSelectionOptical(true, opticalSignalsEnumString, 0x04));

        // Eco heating and cooling temperatures go through the shared climate temperature builder,
        // at 0x30 and 0x31 (long 0xb0 and 0xb1).
        configurationParameterList.put(
                new ParameterMapKey("SHORT_ECO_HEATING_TEMPERATURE", "default"),
                createEcoHeatingTemperature(false, 19.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ECO_HEATING_TEMPERATURE", "default"),
                createEcoHeatingTemperature(true, 19.0));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_ECO_COOLING_TEMPERATURE", "default"),
                createEcoCoolingTemperature(false, 23.0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_ECO_COOLING_TEMPERATURE", "default"),
                createEcoCoolingTemperature(true, 23.0));

        // The disable flags use the two-name enumeration on a single bit. HUMIDITY_LIMIT_DISABLE
        // takes bit 7 of 0x32, whose bits 0 to 6 hold HUMIDITY_LIMIT_VALUE. COOLING_DISABLE and
        // HEATING_DISABLE take bit 0 of 0x34 and 0x35. All of them default to the second name.
        final String [] enableDisableEnumValues = LinkDisableEnable.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_HUMIDITY_LIMIT_DISABLE", "default"),
                createBooleanEnumeration("SHORT_HUMIDITY_LIMIT_DISABLE", 0x32, 7, enableDisableEnumValues, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_HUMIDITY_LIMIT_DISABLE", "default"),
                createBooleanEnumeration("LONG_HUMIDITY_LIMIT_DISABLE", 0xb2, 7, enableDisableEnumValues, 1));

        // The humidity limit value is a seven-bit integer from 40 to 80 with default 60. It fits
        // under bit 7 of the same byte, which holds the disable flag.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_HUMIDITY_LIMIT_VALUE", "default"),
                createHumidityLimitValue(false, 60));

        configurationParameterList.put(
                new ParameterMapKey("LONG_HUMIDITY_LIMIT_VALUE", "default"),
                createHumidityLimitValue(true, 60));

        // The switching interval reuses createTimeBase with its own name list, so it gets the same
        // bits 5 to 7 layout at 0x33. Its default index 7 needs eight names in that list.
        final String[] enumStringsSwitchingIntervalBase = LinkSwitchingIntervalTimeBase.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_SWITCHING_INTERVAL_BASE", "default"),
                createTimeBase("SHORT_SWITCHING_INTERVAL_BASE", 0x33, enumStringsSwitchingIntervalBase, 7));

        configurationParameterList.put(
                new ParameterMapKey("LONG_SWITCHING_INTERVAL_BASE", "default"),
                createTimeBase("LONG_SWITCHING_INTERVAL_BASE", 0xb3, enumStringsSwitchingIntervalBase, 7));

        // The switching interval factor fills bits 0 to 4 of 0x33 and defaults to 0; the fal
        // variant further down defaults to 14 instead.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_SWITCHING_INTERVAL_FACTOR", "default"),
                createTimeFactor("SHORT_SWITCHING_INTERVAL_FACTOR", 0x33, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_SWITCHING_INTERVAL_FACTOR", "default"),
                createTimeFactor("LONG_SWITCHING_INTERVAL_FACTOR", 0xb3, 0));

        // The cooling and heating disable flags share the disable/enable name array fetched above,
        // so the same two names apply to all three disable parameters.
        configurationParameterList.put(
                new ParameterMapKey("SHORT_COOLING_DISABLE", "default"),
                createBooleanEnumeration("SHORT_COOLING_DISABLE", 0x34, 0, enableDisableEnumValues, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_COOLING_DISABLE", "default"),
                createBooleanEnumeration("LONG_COOLING_DISABLE", 0xb4, 0, enableDisableEnumValues, 1));

        configurationParameterList.put(
                new ParameterMapKey("SHORT_HEATING_DISABLE", "default"),
                createBooleanEnumeration("SHORT_HEATING_DISABLE", 0x35, 0, enableDisableEnumValues, 1));

        configurationParameterList.put(
                new ParameterMapKey("LONG_HEATING_DISABLE", "default"),
                createBooleanEnumeration("LONG_HEATING_DISABLE", 0xb5, 0, enableDisableEnumValues, 1));

        // createEnumeration takes an explicit bit length. Heating mode selection uses 2 bits of
        // 0x36 and floor heating mode 3 bits of 0x37, both from bit 0.
        final String[] enumStringsHeatingModeSelection = LinkHeatingModeSelection.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_HEATING_MODE_SELECTION", "default"),
                createEnumeration("SHORT_HEATING_MODE_SELECTION", 0x36, 0, 2, enumStringsHeatingModeSelection, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_HEATING_MODE_SELECTION", "default"),
                createEnumeration("LONG_HEATING_MODE_SELECTION", 0xb6, 0, 2, enumStringsHeatingModeSelection, 0));

        final String[] enumStringsFloorHeating = LinkFloorHeatingMode.getNames();

        configurationParameterList.put(
                new ParameterMapKey("SHORT_FLOOR_HEATING_MODE", "default"),
                createEnumeration("SHORT_FLOOR_HEATING_MODE", 0x37, 0, 3, enumStringsFloorHeating, 0));

        configurationParameterList.put(
                new ParameterMapKey("LONG_FLOOR_HEATING_MODE", "default"),
                createEnumeration("LONG_FLOOR_HEATING_MODE", 0xb7, 0, 3, enumStringsFloorHeating, 0));

        //driver specific

        //fal
        configurationParameterList.put(
                new ParameterMapKey("ON_TIME_BASE", "fal"),
                createTimeBase("ON_TIME_BASE", 0x07, enumStringsTimeBase, 4));

        // The fal entries have no SHORT_ or LONG_ prefix, yet they use the same index bytes as the
        // short forms, 0x07 and 0x33. They differ from those only in their defaults: base index 4
        // with factor 5, and base index 7 with factor 14.
        configurationParameterList.put(
                new ParameterMapKey("ON_TIME_FACTOR", "fal"),
                createTimeFactor("ON_TIME_FACTOR", 0x07, 5));

        configurationParameterList.put(
                new ParameterMapKey("SWITCHING_INTERVAL_BASE", "fal"),
                createTimeBase("SWITCHING_INTERVAL_BASE", 0x33, enumStringsSwitchingIntervalBase, 7));

        configurationParameterList.put(
                new ParameterMapKey("SWITCHING_INTERVAL_FACTOR", "fal"),
                createTimeFactor("SWITCHING_INTERVAL_FACTOR", 0x33, 14));
    }

    //Non shared configuration parameter
    //Bool values
    private static ConfigurationParameter createBoolean(String parameterName, int indexByte, int bitIndex, boolean defaultValue) throws NoSuchTypeConverterException {

        // READ and WRITE are combined into one flag byte; the compound |= narrows the int result
        // back to byte, so no explicit cast is needed. Every builder that creates its own
        // parameter repeats this pair of lines.
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        // The converter argument is null here, unlike createMultiexecute, which passes a
        // BoolToInteger for the same one-bit boolean layout. The range runs from false to true,
        // with bitIndex selecting the bit and a length of one bit.
        return new ConfigurationParameter(parameterName, LogicalType.BOOLEAN, PhysicalType.INTEGER,
                new IOOperations(ops), null, 3, indexByte, bitIndex, 0, 1, defaultValue, false, true);
    }

    /**
     * Both the StringEnumToInteger mapping {0, 1} and the range bounds use only enumStrings[0] and
     * enumStrings[1]; any further names are ignored. A defaultValueIndex above 1 would still index
     * the array but could name a value outside that range.
     */
    private static ConfigurationParameter createBooleanEnumeration(String parameterName, int indexByte, int bitIndex, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings, new int[]{0, 1}), 3, indexByte, bitIndex, 0, 1, enumStrings[defaultValueIndex], enumStrings[0],
                enumStrings[1]);
    }

    // Unsigned int values
    private static ConfigurationParameter createPercentDoubleParameter(String parameterName, int indexByte, double defaultValue, double maxValue) throws NoSuchTypeConverterException {

        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        // The field starts at bit 0 and is one whole byte long with no extra bits. The range is
        // fixed at 0 to maxValue, and defaultValue is passed through as given.
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER,
                new IOOperations(ops), new DoubleToInteger(200, 0), 3, indexByte, 0, 1, 0, defaultValue, 0, maxValue);

    }

    /**
     * The enumeration builder that takes a length: the full bit count is split into whole bytes
     * and leftover bits. For example, 2 becomes 0 bytes and 2 bits, and 10 would become 1 byte and
     * 2 bits.
     */
    private static ConfigurationParameter createEnumeration(String parameterName, int indexByte, int bitIndex, int bitLength, String[] enumStrings, int defaultValueIndex)
            throws NoSuchTypeConverterException {

        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        // The range runs from the first name to the last, so the order of the enum's names sets
        // both the bounds and the default lookup.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, bitIndex, bitLength / 8, bitLength % 8, enumStrings[defaultValueIndex],
                enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    // unsigend int values
    private static ConfigurationParameter createConditionValue(boolean highValue, boolean longPress, Integer defaultValue) throws NoSuchTypeConverterException {

        // Builds a condition threshold as a plain integer byte, choosing the name and index byte
        // from the two flags.
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x04;

        // High and low use neighbouring bytes, and a long press adds 0x80. The four outcomes are
        // 0x04, 0x84, 0x05 and 0x85.
        if (highValue) {
            indexByte = 0x05;
            if (longPress) {
                parameterName = "LONG_COND_VALUE_HI";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_COND_VALUE_HI";
            }
        } else { // not high value
            if (longPress) {
                parameterName = "LONG_COND_VALUE_LO";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_COND_VALUE_LO";
            }
        }

        // The field starts at bit 0 and is one full byte long, so the range is 0 to 255 through an
        // IntegerToInteger converter.
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), new IntegerToInteger(), 3, indexByte, 0, 1, 0, defaultValue, 0,
                255);
    }

    /**
     * A time base always sits at bit 5 with a length of 3 bits, the top three bits of the byte,
     * leaving bits 0 to 4 for the matching createTimeFactor field. With three bits only eight
     * distinct values fit, whatever the length of the name list.
     */
    private static ConfigurationParameter createTimeBase(String parameterName, int indexByte, String[] enumStrings, int defaultValueIndex)
            throws NoSuchTypeConverterException {

        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 5, 0, 3, enumStrings[defaultValueIndex],
                enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * A time factor always takes bits 0 to 4; its maximum 0x1f (31) is the largest five-bit value.
     * The default is an integer rather than an index.
     */
    private static ConfigurationParameter createTimeFactor(String parameterName, int indexByte, Integer defaultValue) throws NoSuchTypeConverterException {

        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops), new IntegerToInteger(), 3, indexByte, 0, 0, 5, defaultValue, 0,
                0x1f);
    }

    /**
     * The upper-nibble half of a condition-type pair: bit 4, length 4. Passing a null
     * defaultValueIndex would throw NullPointerException when it is unboxed for the array lookup.
     */
    private static ConfigurationParameter createCtOff(String parameterName, int indexByte, String[] enumStringsCT, Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsCT), 3, indexByte, 4, 0, 4, enumStringsCT[defaultValueIndex],
                enumStringsCT[0], enumStringsCT[enumStringsCT.length - 1]);
    }

    /**
     * The lower-nibble half: bit 0, length 4, at the same index byte as its createCtOff partner.
     */
    private static ConfigurationParameter createCtOn(String parameterName, int indexByte, String[] enumStringsCT, Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsCT), 3, indexByte, 0, 0, 4, enumStringsCT[defaultValueIndex],
                enumStringsCT[0], enumStringsCT[enumStringsCT.length - 1]);
    }

    // enum 1 bit
    private static ConfigurationParameter createTimeMode(boolean on, boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {
        // Builds a one-bit time-mode enumeration in byte 0x0a, choosing the name, the bit and the
        // long-press offset from the flags.
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x0a;
        int indexBit;

        // On uses bit 7 and off bit 6, so neither collides with multiexecute at bit 5 or the
        // profile action type in bits 0 to 3 of the same byte. For example, a long off yields byte
        // 0x8a and bit 6.
        if (on) {
            indexBit = 0x07;
            if (longPress) {
                parameterName = "LONG_ON_TIME_MODE";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_ON_TIME_MODE";
            }
        } else {
            indexBit = 0x06;

            if (longPress) {
                parameterName = "LONG_OFF_TIME_MODE";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_OFF_TIME_MODE";
            }
        }

        // With a one-bit field only two stored values exist, so the range from the first to the
        // last name spans the whole list only if the list has two names.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, indexBit, 0, 1, enumStrings[defaultValueIndex],
                enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Builds a four-bit blink-period enumeration in byte 0x19, choosing the name and nibble from
     * the flags.
     */
    private static ConfigurationParameter createOffdelayBlinkPeriod(boolean oldlevel, boolean longPress, String[] enumStrings, int defaultValueIndex)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x19;
        int indexBit;

        // The old level takes the upper nibble at bit 4 and the off-delay level the lower nibble
        // at bit 0. For example, a long off-delay-level period yields byte 0x99 and bit 0.
        if (oldlevel) {
            indexBit = 0x04;
            if (longPress) {
                parameterName = "LONG_OFFDELAY_BLINK_PERIOD_OLDLEVEL";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_OFFDELAY_BLINK_PERIOD_OLDLEVEL";
            }
        } else {
            indexBit = 0x00;
            if (longPress) {
                parameterName = "LONG_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL";
            }
        }

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, indexBit, 0, 4, enumStrings[defaultValueIndex],
                enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    // bool
    private static ConfigurationParameter createMultiexecute(boolean longPress, Boolean defaultValue) throws NoSuchTypeConverterException {
        // Builds the one-bit multiexecute flag at bit 5 of byte 0x0a, or 0x8a for a long press.
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x0a;

        if (longPress) {
            parameterName = "LONG_MULTIEXECUTE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_MULTIEXECUTE";
        }

        // BoolToInteger converts between the Boolean default and the one stored bit; the range
        // runs from false to true.
        return new ConfigurationParameter(parameterName, LogicalType.BOOLEAN, PhysicalType.INTEGER,
                new IOOperations(ops), new BoolToInteger(), 3, indexByte, 5, 0, 1, defaultValue, false, true);
    }

    /**
     * Builds the profile action type in the lower nibble of byte 0x0a, or 0x8a for a long press.
     */
    private static ConfigurationParameter createProfileActionType(boolean longPress, String[] enumStrings, int defaultValueIndex)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x0a;

        if (longPress) {
            parameterName = "LONG_PROFILE_ACTION_TYPE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_PROFILE_ACTION_TYPE";
        }

        // The field is bit 0 with length 4, below the multiexecute and time-mode bits of the same
        // byte.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 0, 0, 4, enumStrings[defaultValueIndex],
                enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * The upper-nibble jump target: bit 4, length 4, paired with createJtOn at the same index
     * byte.
     */
    private static ConfigurationParameter createJtOff(String parameterName, int indexByte, String[] enumStringsJT, Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsJT), 3, indexByte, 4, 0, 4, enumStringsJT[defaultValueIndex],
                enumStringsJT[0], enumStringsJT[enumStringsJT.length - 1]);
    }

    /**
     * The lower-nibble jump target: bit 0, length 4. Its name list and default lookup work as in
     * createJtOff.
     */
    private static ConfigurationParameter createJtOn(String parameterName, int indexByte, String[] enumStringsJT, Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsJT), 3, indexByte, 0, 0, 4, enumStringsJT[defaultValueIndex],
                enumStringsJT[0], enumStringsJT[enumStringsJT.length - 1]);
    }

    /**
     * Builds the four-bit control mode in bits 0 to 3 of byte 0x29, or 0xa9 for a long press.
     */
    private static ConfigurationParameter createControlModeRC(boolean longPress, String[] enumStrings, Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x29;

        if (longPress) {
            parameterName = "LONG_CONTROL_MODE_RC";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_CONTROL_MODE_RC";
        }

        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 0, 0, 4,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Only chooses the name and index byte, 0x2a or 0xaa, then hands off to the shared climate
     * temperature builder. The flags are not set here, so whatever that builder sets applies.
     */
    private static ConfigurationParameter createTemperatureRC(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {
        String parameterName;
        int indexByte = 0x2a;

        if (longPress) {
            parameterName = "LONG_TEMPERATURE_RC";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_TEMPERATURE_RC";
        }

        return ClimateGeneralConfigurationParameterFactory.createTemperature(parameterName, defaultValue, 5, 30, 3, indexByte);
    }

    /**
     * The delta temperature is the one temperature built directly in this class, as a signed
     * five-bit field.
     */
    private static ConfigurationParameter createDeltaTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        String parameterName;
        int indexByte = 0x2b;

        if (longPress) {
            parameterName = "LONG_DELTA_TEMPERATURE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_DELTA_TEMPERATURE";
        }

        // The field is bit 0 with 0 bytes and 5 bits. DoubleToSignedInteger(2.0, 0, 5) is given
        // the same five-bit width, and the logical range is -5.0 to 5.0 with the default passed
        // through.
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops), new DoubleToSignedInteger(2.0, 0, 5), 3, indexByte, 0, 0,
                5, defaultValue, -5.0, 5.0);
    }

    /**
     * Chooses 0x2d or 0xad and delegates, passing the same 5, 30 and 3 literals as the other three
     * temperature builders.
     */
    private static ConfigurationParameter createMinimalFloorTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {
        String parameterName;
        int indexByte = 0x2d;

        if (longPress) {
            parameterName = "LONG_MINIMAL_FLOOR_TEMPERATURE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_MINIMAL_FLOOR_TEMPERATURE";
        }

        return ClimateGeneralConfigurationParameterFactory.createTemperature(parameterName, defaultValue, 5, 30, 3, indexByte);
    }

    /**
     * The name starts as the short form and is replaced only for a long press. The index byte
     * becomes 0x2f or 0xaf.
     */
    private static ConfigurationParameter createSignalSelectionAcoustic(boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        int indexByte = 0x2f;
        String parameterName = "SHORT_SIGNAL_SELECTION_ACOUSTIC";
        if (longPress) {
            indexByte |= 0x80;
            parameterName = "LONG_SIGNAL_SELECTION_ACOUSTIC";
        }

        // The field starts at bit 3 and is 5 bits long, so it fills bits 3 to 7 and leaves bits 0
        // to 2 for the optical selection.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 3, 0, 5,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Same name and byte choice as the acoustic builder, at the same index byte 0x2f or 0xaf.
     */
    private static ConfigurationParameter createSignalSelectionOptical(boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        int indexByte = 0x2f;
        String parameterName = "SHORT_SIGNAL_SELECTION_OPTICAL";

        if (longPress) {
            indexByte |= 0x80;
            parameterName = "LONG_SIGNAL_SELECTION_OPTICAL";
        }

        // Bit 0 with a length of 3 bits: the optical field sits entirely below the acoustic one.
        // The default index 0x04 used by fillParameterList needs at least five names.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 0, 0, 3,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Chooses 0x30 or 0xb0 and delegates to the shared climate temperature builder.
     */
    private static ConfigurationParameter createEcoHeatingTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {
        String parameterName;
        int indexByte = 0x30;

        if (longPress) {
            parameterName = "LONG_ECO_HEATING_TEMPERATURE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_ECO_HEATING_TEMPERATURE";
        }

        return ClimateGeneralConfigurationParameterFactory.createTemperature(parameterName, defaultValue, 5, 30, 3, indexByte);
    }

    /**
     * Chooses 0x31 or 0xb1 and delegates with the same fixed literals as the eco heating builder.
     */
    private static ConfigurationParameter createEcoCoolingTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {
        String parameterName;
        int indexByte = 0x31;

        if (longPress) {
            parameterName = "LONG_ECO_COOLING_TEMPERATURE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_ECO_COOLING_TEMPERATURE";
        }

        return ClimateGeneralConfigurationParameterFactory.createTemperature(parameterName, defaultValue, 5, 30, 3, indexByte);
    }

    /**
     * The name and byte are chosen before the flags here, the reverse of the other builders; the
     * order has no effect on the result.
     */
    private static ConfigurationParameter createHumidityLimitValue(boolean longPress, Integer defaultValue) throws NoSuchTypeConverterException {

        String parameterName;
        int indexByte = 0x32;

        if (longPress) {
            parameterName = "LONG_HUMIDITY_LIMIT_VALUE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_HUMIDITY_LIMIT_VALUE";
        }

        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;

        // The converter is null, as in createBoolean. The field starts at bit 0 and is 7 bits
        // long, so it stays below the disable flag in bit 7 of the same byte. Its range is 40 to
        // 80.
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations(ops), null, 3, indexByte, 0, 0, 7, defaultValue, 40, 80);
    }
}
