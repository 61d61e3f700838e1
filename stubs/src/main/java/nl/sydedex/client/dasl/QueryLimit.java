/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

public class QueryLimit {

    private String nresults;

    public void setNresults(String nresults) {
        this.nresults = nresults;
    }

    void write(StringBuffer dasl) {
        dasl.append("<d:limit><d:nresults>").append(nresults).append("</d:nresults></d:limit>");
    }
}
