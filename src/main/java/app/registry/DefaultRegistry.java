/*
 * Exposes one registry instance, created eagerly when the class loads.
 */
package app.registry;

public final class DefaultRegistry extends RegistryBase {

    public static final DefaultRegistry instance = new DefaultRegistry();
}
