package provider;

import java.util.List;

/**
 * A request for a font from a font provider: the provider's authority and package, the query
 * that names the font, and the provider's accepted certificate sets.
 */
public final class FontProviderRequest {
    private final String providerAuthority;
    private final String providerPackage;
    private final String query;
    private final List certificates;

    public FontProviderRequest(String providerAuthority, String providerPackage, String query, List certificates) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
    }

    public String getProviderAuthority() {
        return this.providerAuthority;
    }

    public String getProviderPackage() {
        return this.providerPackage;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Each element is a List of certificate byte arrays.
     */
    public List getCertificates() {
        return this.certificates;
    }
}
