/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

/**
 * A value of a selected property and the number of matching documents that have it.
 */
public class Facet {

    private final String name;
    private final String value;
    private final int count;

    public Facet(String name, String value, int count) {
        this.name = name;
        this.value = value;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }
}
