/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl.generator;

public class DaslGeneratorFactory {

    public static DaslGenerator getGenerator() {
        return new DaslGenerator();
    }
}
