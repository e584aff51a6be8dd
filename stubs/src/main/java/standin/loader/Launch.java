package standin.loader;

/**
 * Part of the stand-in host (in place of Fabric Loader): starts the game as the loader does. The
 * mods' client entrypoints run first, then the client's main class, both through the game class
 * loader, so that the mixins apply. Start it with -Djava.system.class.loader=standin.loader.GameClassLoader.
 */
public final class Launch {
    private Launch() {}

    public static void main(String[] args) throws ReflectiveOperationException {
        initializeClientMods();
        Class.forName("net.minecraft.client.main.Main", true, ClassLoader.getSystemClassLoader())
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Calls onInitializeClient on each mod's client entrypoints. */
    public static void initializeClientMods() throws ReflectiveOperationException {
        if (!(ClassLoader.getSystemClassLoader() instanceof GameClassLoader game)) {
            throw new IllegalStateException("Start with -Djava.system.class.loader=" + GameClassLoader.class.getName());
        }
        for (String entrypoint : game.clientEntrypoints()) {
            Object mod = Class.forName(entrypoint, true, game).getConstructor().newInstance();
            mod.getClass().getMethod("onInitializeClient").invoke(mod);
        }
    }
}
