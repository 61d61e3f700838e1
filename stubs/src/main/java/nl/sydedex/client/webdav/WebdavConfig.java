/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.webdav;

import java.util.Properties;

/**
 * Names the folder that a service serves (hippo.client.folder, relative to the working directory
 * or absolute) and the base path before its documents' relative paths (hippo.client.basepath).
 */
public class WebdavConfig {

    public static final String FOLDER = "hippo.client.folder";
    public static final String BASE_PATH = "hippo.client.basepath";

    private final Properties properties;

    public WebdavConfig(Properties properties) {
        if (properties.getProperty(FOLDER) == null) {
            throw new IllegalArgumentException("Missing property " + FOLDER);
        }
        this.properties = properties;
    }

    public String getFolder() {
        return properties.getProperty(FOLDER);
    }

    public String getBasePath() {
        return properties.getProperty(BASE_PATH, "");
    }
}
