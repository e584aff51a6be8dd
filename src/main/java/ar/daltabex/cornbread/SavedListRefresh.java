package ar.daltabex.cornbread;

/** Permite pedir que se refresque la lista de servidores guardados. */
public interface SavedListRefresh {
    /**
     * The implementer reloads its saved server list whenever this is invoked.
     */
    void cornbread$refreshSavedList();
}
