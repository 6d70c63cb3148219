/*
 * Enumerates four study phases, typed 1 to 4, each with a display label and a short code. Lookup
 * by type goes through a static map, while lookup by label scans the constants.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum StudyPhase {
    //@formatter:off
    RED_APPLE(1, "红苹果", "RA"), BLUE_APPLE(2, "青苹果", "BA"), SMALL_APPLE(3, "小苹果", "SA"), NONE_APPLE(4, "非苹果", "NA");
    //@formatter:on

    private int type;
    private String label;
    private String code;
    private static Map<Integer, StudyPhase> cache = Maps.newHashMap();

    static {
        // The map is declared above this block, so its empty initializer runs before the fill.
        for (StudyPhase studyPhase : StudyPhase.values()) {
            cache.put(studyPhase.getType(), studyPhase);
        }
    }

    private StudyPhase(int type, String label, String code) {
        this.type = type;
        this.label = label;
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public static boolean contains(int type) {
        return cache.containsKey(type);
    }

    public static StudyPhase get(int type) {
        return cache.get(type);
    }

    public static String getLable(int type) {
        StudyPhase studyPhase = cache.get(type);
        // Unknown types such as 0 return null instead of raising a NullPointerException.
        return studyPhase == null ? null : studyPhase.getLabel();
    }

    public static StudyPhase getByLable(String label) {
        // Scans in declaration order and returns the first constant whose label ends with the
        // argument, so a suffix shared by several labels resolves to the earliest of them. If
        // nothing matches, the result is null.
        for (StudyPhase studyPhase : values()) {
            if (studyPhase.getLabel().endsWith(label)) {
                return studyPhase;
            }
        }
        return null;
    }
}
