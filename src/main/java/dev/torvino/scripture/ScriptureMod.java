/*
 * Common entry point for the mod. It defines the mod id and a logger named after that id, and its
 * startup hook does no work.
 */
package dev.torvino.scripture;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptureMod implements ModInitializer {

    public static final String MOD_ID = "scripture";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Common (non-client) initialization goes here
    }
}
