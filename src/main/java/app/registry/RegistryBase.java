/*
 * Gives subclasses one public, insertion-ordered map with raw key and value types.
 */
package app.registry;

import java.util.LinkedHashMap;

public abstract class RegistryBase {

    public final LinkedHashMap entries = new LinkedHashMap();
}
