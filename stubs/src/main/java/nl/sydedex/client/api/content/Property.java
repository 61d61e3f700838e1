/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

/**
 * A custom document property, as set or removed by a PROPPATCH.
 */
public class Property {

    private final String namespaceUri;
    private final String name;
    private final String value;

    public Property(String namespaceUri, String name, String value) {
        this.namespaceUri = namespaceUri;
        this.name = name;
        this.value = value;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
