/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.event.service;

import java.util.Properties;

/**
 * Holds the settings for update notifications. The stand-in keeps no cache, so nothing reads them.
 */
public class UpdateNotificationConfig {

    private final Properties properties;

    public UpdateNotificationConfig(Properties properties) {
        this.properties = properties;
    }
}
