package ar.daltabex.cornbread.core;

/** The player's search filters, saved in the store. */
public final class Filters {
    public int minPlayers;
    /** -1: no upper limit. */
    public int maxPlayers = -1;
    /** 0 Any, 1 Yes, 2 No. Yes and No leave out servers whose state is unknown. */
    public int whitelist;
    public int cracked;
    /** Only servers announcing the client's protocol. */
    public boolean compatibleOnly;

    public Filters copy() {
        Filters copy = new Filters();
        copy.minPlayers = minPlayers;
        copy.maxPlayers = maxPlayers;
        copy.whitelist = whitelist;
        copy.cracked = cracked;
        copy.compatibleOnly = compatibleOnly;
        return copy;
    }

    /** The Cornbread query for these filters, from the given candidate offset. */
    public String query(int offset) {
        return "min=" + minPlayers + (maxPlayers < 0 ? "" : "&max=" + maxPlayers) + flag("whitelisted", whitelist)
                + flag("cracked", cracked) + "&offset=" + offset;
    }

    private static String flag(String name, int choice) {
        return choice == 0 ? "" : "&" + name + "=" + (choice == 1);
    }
}
