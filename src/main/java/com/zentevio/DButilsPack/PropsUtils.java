/*
 * Loads data.properties from the classpath once, when the class is first used, and then serves its
 * entries by key. If the file is absent, load gets a null stream and throws NullPointerException,
 * which is caught and logged, so every later lookup gives null.
 */
package com.zentevio.DButilsPack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取classpath上data.properties中的配置项
 */
public class PropsUtils {

    private final static Logger logger = LoggerFactory
            .getLogger(PropsUtils.class);
    private static final Properties props = new Properties();

    static {
        try (InputStream in = PropsUtils.class.getClassLoader().getResourceAsStream("data.properties")) {
            props.load(in);
        } catch (IOException | NullPointerException e) {
            logger.error("读取配置文件data.properties失败！");
        }
    }

    /**
     * @return the value of key in data.properties, or null when the key is absent
     */
    public static String readProps(String key) {
        return props.getProperty(key);
    }
}
