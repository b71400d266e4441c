/*
 * Immutable holder of a brand's name and id, both fixed at construction; BrandAdapter shows the
 * name in the brand spinner.
 */
package app.brand;

/**
 * A brand the server offers for coding the connected optic.
 */
public class Brand {
    private final String name;
    private final String id;

    public Brand(String name, String id, String status) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }
}
