/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.instance;

import java.util.UUID;

/** Identity of this running node; overridable with system properties. */
public class Instance {
    private static final String INSTANCE_ID = System.getProperty("instance.id", UUID.randomUUID().toString());

    public static String getAppName() {
        return System.getProperty("appName", "fi");
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
