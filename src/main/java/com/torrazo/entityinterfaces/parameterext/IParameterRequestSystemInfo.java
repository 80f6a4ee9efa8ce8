/*
 * A parameter that asks the system for a piece of information, such as the rate of the clock on
 * one of its module's points; the system fills it in when it propagates. The argument names what
 * to look at, usually a connection point of the module, or a name pattern with * for the lookups
 * that describe several points.
 */
package com.torrazo.entityinterfaces.parameterext;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface IParameterRequestSystemInfo {

    /**
     * Each kind of information, with the Java types a parameter may have to receive it.
     */
    public enum ESystemInfoType {
        DEVICE_FAMILY(String.class),
        DEVICE_FEATURES(String.class),
        DEVICE(String.class),
        CLOCK_RATE(Long.class, Integer.class, String.class),
        CLOCK_DOMAIN(Integer.class, Long.class, String.class),
        RESET_DOMAIN(Integer.class, Long.class, String.class),
        CLOCK_RESET_INFO(String.class),
        ADDRESS_WIDTH(Integer.class, Long.class, String.class),
        ADDRESS_MAP(String.class),
        MAX_SLAVE_DATA_WIDTH(Integer.class, Long.class, String.class),
        INTERRUPTS_USED(BigInteger.class, Integer.class, Long.class, String.class),
        TRISTATECONDUIT_MASTERS(String.class),
        CUSTOM_INSTRUCTION_SLAVES(String.class),
        GENERATION_ID(Integer.class, Long.class, String.class);

        private final List<Class<?>> types;

        ESystemInfoType(Class<?>... types) {
            this.types = Collections.unmodifiableList(Arrays.asList(types));
        }

        public List<Class<?>> getTypes() {
            return types;
        }
    }

    public ESystemInfoType getSystemInfoType();

    public String getSystemInfoArg();
}
