/*
 * Reads the system build.prop file under the Android root directory into a Properties table once,
 * inside load(), and answers key lookups from that snapshot.
 */
package com.galverix.glance.rom;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProperties {

    private final Properties props;

    private BuildProperties() throws IOException {
        File root = Environment.getRootDirectory();
        InputStream inputStream = new FileInputStream(new File(root, "build.prop"));

        props = new Properties();
        // A read failure here propagates as IOException out of load(), so no half-filled instance
        // is returned.
        props.load(inputStream);
        inputStream.close();
    }

    public static BuildProperties load() throws IOException {
        return new BuildProperties();
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    public String getPropertyOrDefault(String name, String defaultValue) {
        return props.getProperty(name, defaultValue);
    }
}
