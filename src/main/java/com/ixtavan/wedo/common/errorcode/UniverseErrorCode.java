/*
 * Declares what every error code provides: side, subsystem, platform, number, message and reverse
 * lookup by number.
 */
package com.ixtavan.wedo.common.errorcode;

public interface UniverseErrorCode {
    ErrorSide getErrorSide();

    Subsystem getSystem();

    Platform getPlatform();

    int getSubsystemErrorCode();

    String getMessage();

    UniverseErrorCode fromCode(int code);
}
