package com.ixtavan.wedo.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads properties files from the classpath, each file once.
 */
public class PropertiesReader {
    private static final Logger log = LoggerFactory.getLogger(PropertiesReader.class);

    private static final Map<String, Properties> cache = new ConcurrentHashMap<>();

    /**
     * Value of a key in "name.properties", e.g. getValue("config", "ORG_HOST"); null when the file or key is missing.
     */
    public static String getValue(String name, String key) {
        Properties properties = getProperties(name + ".properties");
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * The whole file, read as UTF-8; null when it cannot be read.
     */
    public static Properties getProperties(String fileName) {
        Properties properties = cache.get(fileName);
        if (properties != null) {
            return properties;
        }
        InputStream in = PropertiesReader.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            log.warn("properties file {} is not on the classpath", fileName);
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties = new Properties();
            properties.load(reader);
            cache.put(fileName, properties);
            return properties;
        } catch (Exception e) {
            log.error("read properties file {} catch error:", fileName, e);
            return null;
        }
    }
}
