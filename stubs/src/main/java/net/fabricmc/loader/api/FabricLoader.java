package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader's API: the config folder is config/ under the run folder. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }
}
