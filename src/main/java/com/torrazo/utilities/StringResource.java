/*
 * Looks up the display text of an enum constant. The texts live in a plain .properties file
 * beside the enum's package, named after the enum's simple name and keyed by constant name:
 * EnsembleMessages.DEPENDENCY_LOOP is read from com/torrazo/sopcmodel/ensemble/
 * EnsembleMessages.properties. Each file is loaded once and kept.
 */
package com.torrazo.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class StringResource {

    private static final Map<Class<?>, Properties> bundles = new ConcurrentHashMap<>();

    private StringResource() {
    }

    /**
     * The constant's text, or its name when the file or the key is missing.
     */
    public static String getResourceString(Enum<?> constant) {
        Class<?> enumClass = constant.getDeclaringClass();
        Properties texts = bundles.computeIfAbsent(enumClass, StringResource::load);
        return texts.getProperty(constant.name(), constant.name());
    }

    private static Properties load(Class<?> enumClass) {
        Properties texts = new Properties();
        String path = enumClass.getPackage().getName().replace('.', '/') + "/" + enumClass.getSimpleName() + ".properties";
        InputStream in = enumClass.getClassLoader().getResourceAsStream(path);
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                texts.load(reader);
            } catch (IOException e) {
                System.err.println("cannot read " + path + ": " + e);
            }
        }
        return texts;
    }
}
