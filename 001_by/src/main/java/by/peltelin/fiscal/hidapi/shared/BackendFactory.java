package by.peltelin.fiscal.hidapi.shared;

/**
 * Creates the backend of the running platform; null means the platform is not supported.
 */
public abstract class BackendFactory {

    /**
     * Callers must handle null on an unsupported platform.
     */
    public abstract Backend createBackend();
}
