package net.fabricmc.api;

/** Stand-in for Fabric Loader's common entrypoint type. */
public interface ModInitializer {

    void onInitialize();
}
