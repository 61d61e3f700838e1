package nl.sydedex.client.el.context;

/**
 * Holds the RepositoryContext of the request that the current thread handles.
 */
public class RepositoryContextHolder {

    /**
     * Holds one value per thread. A pooled thread keeps its last value until
     * resetRepositoryContext removes it.
     */
    private static final ThreadLocal<RepositoryContext> repositoryContext = new ThreadLocal<RepositoryContext>();

    public static RepositoryContext getRepositoryContext() {
        return repositoryContext.get();
    }

    public static void setRepositoryContext(RepositoryContext context) {
        repositoryContext.set(context);
    }

    public static void resetRepositoryContext() {
        repositoryContext.remove();
    }
}
