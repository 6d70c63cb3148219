/*
 * Declares an empty class with no fields or methods.
 */
package com.ixtavan.wedo.common.util.schedule;

public class JsonUtil {
}
