package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Part of the stand-in host (in place of Fabric Loader): the class loader of the game and its mods,
 * installed as the system class loader with -Djava.system.class.loader. It defines the classes of
 * Minecraft, Fabric's API and each mod (the packages of the mod's entrypoints, found in its
 * fabric.mod.json) itself, after the Mixin transformer has applied the mods' mixins to them;
 * everything else comes from its parent. Before it defines a class it boots Mixin with its own
 * service and adds every mod's mixin configs.
 */
public final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final List<String> gamePackages = new ArrayList<>(List.of(
            "net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.", "net.fabricmc.loader.api."));
    private final List<String> clientEntrypoints = new ArrayList<>();
    private volatile IMixinTransformer transformer;
    private boolean booting;

    public GameClassLoader(ClassLoader parent) { super(parent); }

    /** The client entrypoints of every mod, in class path order. */
    public List<String> clientEntrypoints() {
        boot();
        return Collections.unmodifiableList(clientEntrypoints);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (transformer == null) boot();
        if (gamePackages.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    /** Reads each fabric.mod.json and boots Mixin, once; classes asked for meanwhile come from the parent. */
    private synchronized void boot() {
        if (transformer != null || booting) return;
        booting = true;
        List<String> configs = new ArrayList<>();
        try {
            for (URL manifest : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (InputStreamReader reader = new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                    for (var kind : entrypoints.entrySet()) {
                        for (JsonElement entrypoint : kind.getValue().getAsJsonArray()) {
                            String name = entrypoint.getAsString();
                            gamePackages.add(name.substring(0, name.lastIndexOf('.') + 1));
                            if (kind.getKey().equals("client")) clientEntrypoints.add(name);
                        }
                    }
                    if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(config -> configs.add(config.getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mixin.service", MixinHost.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        configs.forEach(Mixins::addConfiguration);
        MixinHost.enterDefaultPhase();
        transformer = ((MixinHost) MixinService.getService()).createTransformer();
    }
}
