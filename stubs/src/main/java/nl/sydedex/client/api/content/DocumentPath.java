/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

/**
 * A path in the repository. The relative path always starts with "/".
 */
public interface DocumentPath {

    String getFullPath();

    String getRelativePath();

    /**
     * A path relative to this one: "news/a.xml" and "/news/a.xml" give the same result.
     */
    DocumentPath createRelativePath(String path);
}
