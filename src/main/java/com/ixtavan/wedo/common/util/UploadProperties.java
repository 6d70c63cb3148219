/*
 * Loads upload.properties once, at class initialization, and serves key lookups from it; a missing
 * key returns null.
 */
package com.ixtavan.wedo.common.util;

import java.util.Properties;

public class UploadProperties {
    private static Properties prop = PropertiesReader.getProperties("upload.properties");

    public static String getProperty(String name) {
        return prop.getProperty(name);
    }
}
