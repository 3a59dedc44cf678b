// Stand-in for Fabric API's key-mapping registration helper: registered mappings are kept in
// KeyMapping's own list, where the host's key presses reach them.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (!KeyMapping.ALL.contains(mapping)) KeyMapping.ALL.add(mapping);
        return mapping;
    }

    private KeyMappingHelper() {}
}
