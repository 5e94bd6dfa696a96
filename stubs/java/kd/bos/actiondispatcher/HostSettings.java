package kd.bos.actiondispatcher;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in host: the settings of the stand-in platform. {@code host.properties} (classpath) gives
 * the system properties the module and the stand-ins read; a property already set (-D) wins.
 * The public parameters are read anew from a JSON file on every call, so a run can change them:
 * the file named by {@code host.publicparams.file}, else {@code public-parameters.json} on the
 * classpath.
 */
public final class HostSettings {

    private static boolean loaded;

    private HostSettings() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Properties props = new Properties();
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("host.properties unreadable", e);
        }
        for (String key : props.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, props.getProperty(key));
            }
        }
    }

    public static Map<String, Object> publicParameters() {
        load();
        String file = System.getProperty("host.publicparams.file");
        try {
            String text;
            if (file != null && !file.isEmpty()) {
                text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("public-parameters.json")) {
                    text = in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            Map<String, Object> map = JSON.parseObject(text);
            return map == null ? new HashMap<>() : map;
        } catch (IOException e) {
            throw new IllegalStateException("public parameters unreadable: " + file, e);
        }
    }
}
