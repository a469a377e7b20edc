/*
 * Maps signature kinds to and from the strings used in JSON through one static name table that
 * both directions read.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum SignatureType {
    Cms,
    Dummy;

    static private Map<String, SignatureType> namesMap = new HashMap<String, SignatureType>();

    static {
        namesMap.put("cms-si-min/bign", Cms);
        namesMap.put("dummy", Dummy);
    }

    @JsonCreator
    public static SignatureType forValue(String value) {
        // Lower-cases the input first, so "DUMMY" and "dummy" both give Dummy; a null or unknown
        // name gives null rather than an exception.
        return value != null ? namesMap.get(value.toLowerCase()) : null;
    }

    @JsonValue
    public String toValue() {
        // Finds this constant's name by scanning the table, whose keys are all lowercase, so the
        // result reads back to the same constant through forValue.
        Set<Map.Entry<String, SignatureType>> namesMapEntrySet = namesMap.entrySet();
        for (Map.Entry<String, SignatureType> entry : namesMapEntrySet) {
            if (entry.getValue() == this) {
                return entry.getKey();
            }
        }

        return null;
    }
}
