/*
 * Two-valued yes/no flag stored as an integer, with NO as 0 and YES as 1.
 */
package com.ixtavan.wedo.common.enums;

public enum FromTmkStatus {
    
    NO(0), 
    YES(1);
    
    private int value;
    
    private FromTmkStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
    
    
}
