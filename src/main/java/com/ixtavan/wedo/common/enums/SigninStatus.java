/*
 * Lists three attendance states, coded 0 to 2, each with a name. Unlike its sibling enums, it has
 * no map for looking up a code.
 */
package com.ixtavan.wedo.common.enums;

public enum SigninStatus {
    //@formatter:off
    UNSIGN(0,"未到校"),
    SIGN(1,"已到校"),
    LEAVE(2,"已离校")
    ;
    //@formatter:on

    private int status;

    private String name;

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    private SigninStatus(int status, String name) {
        this.status = status;
        this.name = name;
    }
}
