/*
 * Holds, in final fields set once by the constructor, a module's info, whether it is present, the
 * host it belongs to and a property map. The map reference is kept as given, so changes made
 * through other references show up here.
 */
package transceiver;

import app.optic.ModuleInfo;

import java.util.Map;

public class OpticReport {
    private final ModuleInfo module;
    private final boolean present;
    private final TransceiverHost host;
    private final Map properties;

    public OpticReport(ModuleInfo module, boolean present, TransceiverHost host, Map properties) {
        this.module = module;
        this.present = present;
        this.properties = properties;
        this.host = host;
    }

    public TransceiverHost getHost() {
        return this.host;
    }

    public Map getProperties() {
        return this.properties;
    }

    public boolean isPresent() {
        return this.present;
    }

    public ModuleInfo getModule() {
        return this.module;
    }
}
