/*
 * A Minecraft client screen where the player sets player-count, whitelist, cracked and version
 * filters, starts searches and refreshes through a SearchSession, and pages through found,
 * history, failed, blocked and favorite servers. init builds every widget from the screen's
 * fields, and almost every change then calls rebuildWidgets. The fields (tab flags, page, status,
 * session busy state) are therefore the real state, and the widgets are rebuilt from them each
 * time. Search callbacks merge results into the store's shared found list, which is kept to 200
 * entries. Joining re-checks one server and then hands off to ConnectScreen, and failures open a
 * DisconnectedScreen whose parent is this screen, so findAnother and the related public methods
 * can bring control back for another search.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.Filters;
import ar.daltabex.cornbread.core.FinderStore;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.ServerVerifier;
import ar.daltabex.cornbread.core.Texts;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public final class FinderScreen extends Screen {
    private final Screen parent;
    private final ServerIcons icons = new ServerIcons();
    private final SearchSession session = new SearchSession();
    /**
     * These two fields point at the store's own data, so edits made through them change the store
     * directly, and save() persists them.
     */
    private final Filters filters = FinderClient.STORE.data.filters;
    private final List<ServerEntry> live = FinderClient.STORE.data.found;
    /**
     * Addresses that failed during auto-join are kept here and excluded from each later search.
     * Nothing here clears them, so they last as long as this screen object.
     */
    private final Set<String> failedThisSearch = new HashSet<>();
    private final List<FinderButton> actions = new ArrayList<>();
    /**
     * Entries on the current page, in row order. The background and render passes find each row's
     * y position from its index in this list.
     */
    private final List<ServerEntry> shown = new ArrayList<>();
    private EditBox minimum, maximum;
    /**
     * At most one tab flag is set at a time. When all are false, the Found tab is active.
     */
    private boolean favoritesTab, historyTab, failedTab, blockedTab, vanillaListChanged, firstInit = true;
    private int page, skip, left, contentWidth, rows, ticks, top, filterX, filterY, filterW, resultX, resultW, tabY, listY, rowHeight;
    private boolean wide, compact, dense, showFilters;
    private final List<Label> labels = new ArrayList<>();
    private record Label(String text, int x, int y) {}
    /**
     * lastQuery holds the filter key of the last search that actually started, and "More results"
     * compares against it.
     */
    private String status = Texts.t("Elegí los filtros y buscá servidores.", "Choose your filters and find servers."), lastQuery = "";

    public FinderScreen(Screen parent) {
        super(Component.literal("Cornbread Finder"));
        this.parent = parent;
    }
    private int protocol() { return SharedConstants.getCurrentVersion().protocolVersion(); }

    private FinderButton button(String text, int x, int y, int w, Runnable action, boolean busyLock) {
        return button(text, x, y, w, action, busyLock, FinderButton.Style.NORMAL);
    }

    /**
     * A busy-locked button starts inactive while a search runs. Because every state change
     * rebuilds the widgets, the lock is re-evaluated on each rebuild.
     */
    private FinderButton button(String text, int x, int y, int w, Runnable action, boolean busyLock, FinderButton.Style style) {
        FinderButton b = addRenderableWidget(new FinderButton(text, x, y, w, action, style));
        if (busyLock) { actions.add(b); b.active = !session.busy; }
        return b;
    }
    private void label(String text, int x, int y) { labels.add(new Label(text, x, y)); }

    @Override
    protected void init() {
        // Density 0 is Normal, 1 is Compact and 2 is List. Rows become dense for any non-zero
        // density or a short window, and only List hides the filter panel.
        actions.clear(); shown.clear(); labels.clear(); dense = FinderClient.STORE.data.density > 0 || height < 260; showFilters = FinderClient.STORE.data.density != 2;
        // The side-by-side layout needs at least 660x440 and visible filters. For example, width
        // 800 without wide gives contentWidth min(780, 720) = 720 and left = 40.
        wide = width >= 660 && height >= 440 && showFilters; compact = height < 330; contentWidth = Math.min(width - 20, wide ? 940 : 720); left = (width - contentWidth) / 2; top = compact ? 10 : 20;
        button(Texts.isEnglish() ? "English" : "Español", left + contentWidth - 84, top - 3, 84, () -> {
            Texts.setLanguage(Texts.isEnglish() ? "es" : "en"); FinderClient.STORE.data.language = Texts.language(); save();
            status = Texts.t("Elegí los filtros y buscá servidores.", "Choose your filters and find servers."); rebuildWidgets();
        }, true).setTooltip(Tooltip.create(Component.literal("Español / English")));
        String densityLabel = switch (FinderClient.STORE.data.density) { case 1 -> Texts.t("Compacta", "Compact"); case 2 -> Texts.t("Lista", "List"); default -> Texts.t("Normal", "Normal"); };
        // The view cycles 0→1→2→0. page resets because the row height, and so the rows per page,
        // can change.
        button(densityLabel, left + contentWidth - 174, top - 3, 84, () -> { FinderClient.STORE.data.density = (FinderClient.STORE.data.density + 1) % 3; save(); page = 0; rebuildWidgets(); }, false).setTooltip(Tooltip.create(Component.literal(Texts.t("Vista: Normal → Compacta → Lista. Lista oculta los filtros para mostrar más servidores.", "View: Normal → Compact → List. List hides filters to show more servers."))));

        // In the wide layout the filters take a 196-px column and the results start 210 px in.
        // Otherwise both use the full width, stacked vertically.
        filterX = left; filterY = top + (compact ? 27 : 40); filterW = wide ? 196 : contentWidth; resultX = wide ? left + 210 : left; resultW = wide ? contentWidth - 210 : contentWidth; minimum = null; maximum = null; int actionY;
        if (showFilters) {
            // Three columns separated by 6-px gaps. For example, contentWidth 720 gives w = 700
            // and col = (700 - 12) / 3 = 229.
            int x = filterX + 10, w = filterW - 20, col = (w - 12) / 3, controlsY = filterY + (wide ? 34 : 15); int minimumW = wide ? w : col;
            label(Texts.t("MÍN. / MÁX.", "MIN. / MAX."), x, controlsY - 11);
            // The responder writes the filter only for 1 to 7 digits, capped at 1,000,000. Any
            // other text leaves the previous value in place until readPlayerLimits rejects it. For
            // example, 9999999 is stored as 1000000.
            minimum = addRenderableWidget(new EditBox(font, x, controlsY, (minimumW - 4) / 2, 20, Component.literal(Texts.t("Cantidad mínima de jugadores", "Minimum player count")))); minimum.setBordered(true); minimum.setTextColor(0xFFE5EDF6); minimum.setMaxLength(7); minimum.setValue(Integer.toString(filters.minPlayers)); minimum.setEditable(!session.busy); minimum.setResponder(value -> { if (value.matches("\\d{1,7}")) { filters.minPlayers = Math.min(1_000_000, Integer.parseInt(value)); } });
            // An empty maximum is stored as -1, which means unlimited here and in
            // readPlayerLimits.
            maximum = addRenderableWidget(new EditBox(font, x + (minimumW - 4) / 2 + 4, controlsY, (minimumW - 4) / 2, 20, Component.literal(Texts.t("Máximo de jugadores (vacío: sin límite)", "Maximum players (empty: unlimited)")))); maximum.setMaxLength(7); maximum.setValue(filters.maxPlayers < 0 ? "" : Integer.toString(filters.maxPlayers)); maximum.setEditable(!session.busy); maximum.setResponder(value -> { if (value.isBlank()) { filters.maxPlayers = -1; } else if (value.matches("\\d{1,7}")) { filters.maxPlayers = Math.min(1_000_000, Integer.parseInt(value)); } }); maximum.setHint(Component.literal("∞")); maximum.setTooltip(Tooltip.create(Component.literal(Texts.t("Máximo de jugadores online. Vacío = sin límite.", "Maximum online players. Empty = unlimited."))));
            // The wide layout stacks the controls 44 px apart in one column. Otherwise min/max,
            // whitelist and cracked share one row of three columns.
            int wx = wide ? x : x + col + 6, wy = wide ? controlsY + 44 : controlsY, cx = wide ? x : x + 2 * (col + 6), cy = wide ? controlsY + 88 : controlsY; label("WHITELIST", wx, wy - 11); label("CRACKED", cx, cy - 11);
            // Whitelist and cracked are three-state values: 0 means any, 1 means yes, 2 means no.
            // The % 3 cycles them in the same order that choice() labels them.
            button(choice(filters.whitelist), wx, wy, wide ? w : col, () -> { filters.whitelist = (filters.whitelist + 1) % 3; save(); rebuildWidgets(); }, true).setTooltip(Tooltip.create(Component.literal(Texts.t("Según Cornbread. Sí / No excluye los estados desconocidos.", "Based on Cornbread data. Yes / No excludes unknown states."))));
            button(choice(filters.cracked), cx, cy, wide ? w : col, () -> { filters.cracked = (filters.cracked + 1) % 3; save(); rebuildWidgets(); }, true).setTooltip(Tooltip.create(Component.literal(Texts.t("Cracked: servidor en offline-mode. Este filtro no modifica tu cuenta.", "Cracked: an offline-mode server. This filter does not change your account."))));
            actionY = wide ? controlsY + 122 : controlsY + 28; button(wide ? Texts.t("Misma versión: ", "Same version: ") + (filters.compatibleOnly ? Texts.t("Sí", "Yes") : Texts.t("Cualquiera", "Any")) : Texts.t("Compatible: ", "Compatible: ") + (filters.compatibleOnly ? Texts.t("Sí", "Yes") : Texts.t("Todos", "Any")), x, actionY, wide ? w : col, () -> { filters.compatibleOnly = !filters.compatibleOnly; save(); rebuildWidgets(); }, true).setTooltip(Tooltip.create(Component.literal(Texts.t("Exige el mismo protocolo. Algunos proxies admiten tu versión aunque anuncien otra.", "Requires the same protocol. Some proxies support your version while advertising another."))));
            button(Texts.t("Buscar", "Search"), wide ? x : x + col + 6, wide ? actionY + 36 : actionY, wide ? w : col, () -> search(false, false), true);
            button(Texts.t("Buscar y entrar", "Search & join"), wide ? x : x + 2 * (col + 6), wide ? actionY + 64 : actionY, wide ? w : col, () -> search(true, false), true, FinderButton.Style.PRIMARY);
        } else {
            actionY = filterY; int col = (contentWidth - 12) / 3;
            // In List view this button switches to Compact, which shows the filter panel again.
            button(Texts.t("Filtros", "Filters"), left, actionY, col, () -> { FinderClient.STORE.data.density = 1; save(); rebuildWidgets(); }, false);
            button(Texts.t("Buscar", "Search"), left + col + 6, actionY, col, () -> search(false, false), true);
            button(Texts.t("Buscar y entrar", "Search & join"), left + 2 * (col + 6), actionY, col, () -> search(true, false), true, FinderButton.Style.PRIMARY);
        }
        // The retry checkboxes sit under the action buttons. Wide tabs line up with the top of the
        // filter panel, while narrow tabs go below the checkboxes using the height recoveryOptions
        // returns.
        int recoveryY = wide ? actionY + 92 : actionY + (showFilters ? 28 : 26); int recoveryHeight = recoveryOptions(wide ? filterX + 10 : left + 10, recoveryY, wide ? filterW - 20 : contentWidth - 20); tabY = wide ? filterY : recoveryY + recoveryHeight + 8; listY = tabY + (showFilters ? 30 : 26);
        // Six buttons (five tabs plus Refresh) with 5-px gaps, capped at 126. For example, resultW
        // 720 gives (720 - 25) / 6 = 115.
        int tabW = Math.min(126, (resultW - 25) / 6);
        button(resultW < 380 ? Texts.t("Lista", "Found") : Texts.t("Encontrados", "Found"), resultX, tabY, tabW, () -> { favoritesTab = false; historyTab = false; failedTab = false; blockedTab = false; page = 0; rebuildWidgets(); }, false, !favoritesTab && !historyTab && !failedTab && !blockedTab ? FinderButton.Style.SELECTED : FinderButton.Style.TAB);
        button(Texts.t("Historial", "History"), resultX + tabW + 5, tabY, tabW, () -> { favoritesTab = false; historyTab = true; failedTab = false; blockedTab = false; page = 0; rebuildWidgets(); }, false, historyTab ? FinderButton.Style.SELECTED : FinderButton.Style.TAB);
        button(Texts.t("Fallidos", "Failed"), resultX + 2 * (tabW + 5), tabY, tabW, () -> { favoritesTab = false; historyTab = false; failedTab = true; blockedTab = false; page = 0; rebuildWidgets(); }, false, failedTab ? FinderButton.Style.SELECTED : FinderButton.Style.TAB);
        button(Texts.t("Bloqueados", "Blocked"), resultX + 3 * (tabW + 5), tabY, tabW, () -> { favoritesTab = false; historyTab = false; failedTab = false; blockedTab = true; page = 0; rebuildWidgets(); }, false, blockedTab ? FinderButton.Style.SELECTED : FinderButton.Style.TAB);
        button(resultW < 500 ? "★" : Texts.t("Favoritos", "Favorites"), resultX + 4 * (tabW + 5), tabY, tabW, () -> { favoritesTab = true; historyTab = false; failedTab = false; blockedTab = false; page = 0; rebuildWidgets(); }, false, favoritesTab ? FinderButton.Style.SELECTED : FinderButton.Style.TAB).setTooltip(Tooltip.create(Component.literal(Texts.t("Favoritos", "Favorites"))));
        // Refresh is disabled on the Blocked and Failed tabs, the same cases where refresh()
        // returns early.
        FinderButton refreshButton = button(Texts.t("Actualizar", "Refresh"), resultX + resultW - tabW, tabY, tabW, this::refresh, true); refreshButton.active = !session.busy && !blockedTab && !failedTab; refreshButton.setTooltip(Tooltip.create(Component.literal(Texts.t("Comprueba hasta 200 guardados con 12 consultas simultáneas. Los bloqueados se omiten.", "Checks up to 200 saved servers with 12 concurrent requests. Blocked servers are skipped."))));

        // The bottom 58 px are reserved for status and navigation. page is clamped to the last
        // page: height 480, listY 150 and rowHeight 56 give 4 rows, and 9 entries give a last page
        // index of 8 / 4 = 2.
        rowHeight = dense ? 28 : compact ? 44 : 56; rows = Math.max(1, (height - 58 - listY) / rowHeight); List<ServerEntry> list = visible(); page = Math.min(page, Math.max(0, (list.size() - 1) / rows));
        for (int i = page * rows; i < Math.min(list.size(), (page + 1) * rows); i++) {
            // by centers the 26-px-high buttons vertically in the row.
            ServerEntry entry = list.get(i); shown.add(entry); int y = listY + (i - page * rows) * rowHeight, by = y + (rowHeight - 26) / 2;
            // Blocked entries only get Unblock. The other tabs get Join, block and a menu, with
            // the menu receiving a callback that blocks through this screen.
            if (blockedTab) { button(Texts.t("Desbloquear", "Unblock"), resultX + resultW - 84, by, 78, () -> { FinderClient.STORE.unblock(entry); status = Texts.t("Desbloqueado. Actualizá o buscá para comprobarlo.", "Unblocked. Refresh or search to check it."); rebuildWidgets(); }, false); }
            else {
                button(Texts.t("Entrar", "Join"), resultX + resultW - 108, by, 48, () -> connect(entry), false, FinderButton.Style.PRIMARY).setTooltip(Tooltip.create(Component.literal(details(entry))));
                button("×", resultX + resultW - 56, by, 20, () -> block(entry), false).setTooltip(Tooltip.create(Component.literal(Texts.t("Bloquear servidor", "Block server")))); button("…", resultX + resultW - 30, by, 24, () -> minecraft.gui.setScreen(new ServerActionsScreen(this, entry, () -> block(entry))), false).setTooltip(Tooltip.create(Component.literal(Texts.t("Opciones: jugadores online, anteriores, copiar IP, guardar o bloquear.", "Options: online players, past players, copy address, save or block."))));
            }
        }
        // Next stays active while entries remain past this page. "More results" asks for a
        // continued search, and the last button cancels a running search instead of closing the
        // screen.
        int bottom = height - 30; FinderButton prev = button("<", left, bottom, 24, () -> { page--; rebuildWidgets(); }, false); prev.active = page > 0; FinderButton next = button(">", left + 72, bottom, 24, () -> { page++; rebuildWidgets(); }, false); next.active = (page + 1) * rows < list.size(); button(Texts.t("Más resultados", "More results"), left + 104, bottom, Math.max(80, contentWidth - 200), () -> search(false, true), true); button(session.busy ? Texts.t("Cancelar", "Cancel") : Texts.t("Volver", "Back"), left + contentWidth - 88, bottom, 88, () -> { if (session.busy) { session.cancel(); status = Texts.t("Búsqueda cancelada.", "Search cancelled."); rebuildWidgets(); } else onClose(); }, false);
        // A store warning replaces the default status only on the first init, so later rebuilds
        // keep whatever status was set since.
        if (firstInit) { firstInit = false; if (!FinderClient.STORE.warning.isEmpty()) status = FinderClient.STORE.warning; }
    }

    /**
     * Lays out the two auto-join checkboxes and returns the vertical space they use. Widths under
     * 260 stack them, and widths from 260 to 399 use short labels.
     */
    private int recoveryOptions(int x, int y, int w) {
        boolean stacked = w < 260, shortLabels = !stacked && w < 400;
        int boxWidth = stacked ? w : (w - 12) / 2;
        Checkbox retry = addRenderableWidget(Checkbox.builder(Component.literal(shortLabels ? Texts.t("Bloquear y seguir", "Block & retry") : Texts.t("Bloquear y reintentar", "Block & retry failures")), font).pos(x, y).maxWidth(boxWidth).selected(FinderClient.STORE.data.retryFailedAutoJoin).tooltip(Tooltip.create(Component.literal(Texts.t("Solo Buscar y entrar: si falla la conexión, bloquea ese servidor y busca otro con los mismos filtros. Podés cancelar durante 3 segundos.", "Search & join only: if joining fails, block that server and find another using the same filters. You have 3 seconds to cancel."))))
                .onValueChange((box, checked) -> { FinderClient.STORE.data.retryFailedAutoJoin = checked; save(); rebuildWidgets(); }).build());
        Checkbox whitelist = addRenderableWidget(Checkbox.builder(Component.literal(shortLabels ? Texts.t("También whitelist", "Whitelist too") : Texts.t("También por whitelist", "Include whitelist errors")), font).pos(stacked ? x : x + boxWidth + 12, stacked ? y + retry.getHeight() + 6 : y).maxWidth(boxWidth).selected(FinderClient.STORE.data.retryWhitelist).tooltip(Tooltip.create(Component.literal(Texts.t("Con Bloquear y reintentar activado: también bloquea y busca otro si el rechazo es por whitelist. Desmarcado: se detiene sin bloquear.", "With Block & retry enabled: also block and find another after a whitelist rejection. Unchecked: stop without blocking."))))
                .onValueChange((box, checked) -> { FinderClient.STORE.data.retryWhitelist = checked; save(); }).build());
        retry.active = !session.busy; whitelist.active = !session.busy && FinderClient.STORE.data.retryFailedAutoJoin;
        // Stacked boxes add both heights plus the 6-px gap. Side-by-side boxes use the taller one.
        return stacked ? retry.getHeight() + 6 + whitelist.getHeight() : Math.max(retry.getHeight(), whitelist.getHeight());
    }
    private static String choice(int value) { return value == 0 ? Texts.t("Cualquiera", "Any") : value == 1 ? Texts.t("Sí", "Yes") : Texts.t("No", "No"); }
    /**
     * Returns the list for the current tab. Blocked is a fresh copy of the map's values, and
     * History and Found have blocked servers filtered out.
     */
    private List<ServerEntry> visible() { if (blockedTab) return new ArrayList<>(FinderClient.STORE.data.blocked.values()); if (favoritesTab) return FinderClient.STORE.favorites(); if (historyTab) return FinderClient.STORE.unblocked(FinderClient.STORE.data.history); if (failedTab) return FinderClient.STORE.failedServers(); return FinderClient.STORE.unblocked(live); }

    /**
     * With the filter panel hidden, only the stored values are checked. Otherwise both boxes are
     * parsed again. For example, min "50" and max "20" set an error status and return false.
     * Filters are written and saved only when every check passes.
     */
    private boolean readPlayerLimits() {
        if (minimum == null) {
            if (filters.maxPlayers >= 0 && filters.maxPlayers < filters.minPlayers) { status = Texts.t("El máximo debe ser mayor o igual al mínimo.", "Maximum must be greater than or equal to minimum."); return false; }
            return true;
        }
        if (!minimum.getValue().matches("\\d{1,7}")) { status = Texts.t("Ingresá un mínimo válido (0 a 1000000).", "Enter a valid minimum (0 to 1000000)."); return false; }
        int min = Math.min(1_000_000, Integer.parseInt(minimum.getValue()));
        String maxText = maximum == null ? "" : maximum.getValue().trim(); if (!maxText.isEmpty() && !maxText.matches("\\d{1,7}")) { status = Texts.t("Máximo inválido.", "Invalid maximum."); return false; }
        int max = maxText.isEmpty() ? -1 : Math.min(1_000_000, Integer.parseInt(maxText));
        if (max >= 0 && max < min) { status = Texts.t("El máximo debe ser mayor o igual al mínimo.", "Maximum must be greater than or equal to minimum."); return false; }
        filters.minPlayers = min; filters.maxPlayers = max; save(); return true;
    }
    private void save() { FinderClient.STORE.save(); }

    private void search(boolean autoJoin, boolean more) {
        if (session.busy || !readPlayerLimits()) return;
        // The query key is the offset-0 filter query plus the compatibility flag. "More" continues
        // from skip only when that key is unchanged; otherwise it restarts. Already listed
        // addresses (when continuing) and this screen's failed addresses are excluded.
        String query = filters.query(0) + filters.compatibleOnly; boolean continuing = more && query.equals(lastQuery); Set<String> alreadyShown = continuing ? live.stream().map(ServerEntry::address).collect(Collectors.toSet()) : new HashSet<>(); alreadyShown.addAll(failedThisSearch); favoritesTab = false; historyTab = false; failedTab = false; blockedTab = false; page = 0;
        Filters snapshot = filters.copy();
        // The session receives filters.copy() rather than the live object. Callbacks, in order:
        // batch finished (store next skip, merge, summarize), error message, per-server progress
        // (with autoJoin the first match cancels the session and joins at once), and skip-offset
        // updates.
        session.search(snapshot, protocol(), continuing ? skip : 0, alreadyShown, batch -> { List<ServerEntry> result = batch.matches(); skip = batch.nextSkip(); accept(result); status = result.size() + Texts.t(" coincidencias encontradas.", " matches found.") + (batch.exhausted() ? Texts.t(" No quedan más candidatos.", " No more candidates available.") : ""); rebuildWidgets(); }, message -> { status = message; rebuildWidgets(); }, update -> { progress(new ServerVerifier.Progress(update.checked(), update.checked(), update.match())); if (autoJoin && update.match() != null) { session.cancel(); save(); connectVerified(update.match(), true); } else status = Texts.t("Coincidencias: ", "Matches: ") + update.matched() + "/40 · " + Texts.t("comprobados: ", "checked: ") + update.checked(); }, offset -> skip = offset);
        // A search refused within 5 s of the last one leaves the query, skip and live as they were.
        if (session.busy) { lastQuery = query; if (!continuing) { skip = 0; live.clear(); } }
        // Rebuilding even when the search was refused shows the status set by readPlayerLimits or
        // the session.
        rebuildWidgets();
    }
    /**
     * Walks the result backwards and inserts each entry at the front, so the result order ends up
     * newest-first and replaces any entry with the same address. For example, result [A,B] and
     * live [B,C] give [B,C] and then [A,B,C]. Blocked servers are skipped, and the oldest entries
     * past 200 are dropped from the end.
     */
    private void accept(List<ServerEntry> result) { for (int i = result.size() - 1; i >= 0; i--) { ServerEntry s = result.get(i); if (FinderClient.STORE.isBlocked(s)) continue; live.removeIf(old -> old.address().equals(s.address())); live.addFirst(s); } while (live.size() > 200) live.removeLast(); FinderClient.STORE.addFound(result); }
    /**
     * Re-checks the current tab's saved servers, with blocked ones removed. live is cleared first
     * so that only servers which respond again end up listed.
     */
    private void refresh() { if (session.busy || blockedTab || failedTab || !readPlayerLimits()) return; List<ServerEntry> stored = FinderClient.STORE.unblocked(new ArrayList<>(favoritesTab ? FinderClient.STORE.favorites() : historyTab ? FinderClient.STORE.data.history : FinderClient.STORE.data.found)); if (stored.isEmpty()) { status = Texts.t("Todavía no hay servidores guardados.", "No saved servers yet."); return; } status = Texts.t("Comprobando servidores guardados…", "Checking saved servers…"); live.clear(); session.refresh(stored, filters.copy(), protocol(), result -> { accept(result); status = result.size() + Texts.t(" guardados respondieron y cumplen los filtros.", " saved servers responded and match your filters."); rebuildWidgets(); }, message -> { status = message; rebuildWidgets(); }, this::progress); rebuildWidgets(); }

    /**
     * Joining re-checks the single server first. A running search is cancelled, and with
     * compatibleOnly a protocol mismatch is reported as a failure instead of connecting.
     */
    private void connect(ServerEntry s) {
        if (FinderClient.STORE.isBlocked(s)) return;
        if (session.busy) session.cancel();
        status = Texts.t("Comprobando conexión con ", "Checking connection to ") + s.address() + "…"; session.checkOne(s, protocol(), checked -> { if (FinderClient.STORE.isBlocked(checked)) return; if (filters.compatibleOnly && checked.protocol != protocol()) { showFailure(s, Texts.t("Este servidor anuncia otra versión de Minecraft.", "This server advertises a different Minecraft version.")); return; } connectVerified(checked, false); }, message -> showFailure(s, message)); rebuildWidgets();
    }
    /**
     * Returns if the server has become blocked. Otherwise it cancels and saves, then passes the
     * server, this screen and the automatic flag to FinderClient.begin before connecting. A
     * RuntimeException from address parsing or connecting is shown as a failure with the same
     * automatic flag.
     */
    private void connectVerified(ServerEntry server, boolean automatic) { if (FinderClient.STORE.isBlocked(server)) return; session.cancel(); save(); FinderClient.begin(server, this, automatic); ServerData data = new ServerData("Cornbread · " + server.address(), server.address(), ServerData.Type.OTHER); try { ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.address()), data, false, null); } catch (RuntimeException e) { showFailure(server, e.getMessage() == null ? Texts.t("No se pudo conectar.", "Could not connect.") : e.getMessage(), automatic); } }
    private void showFailure(ServerEntry server, String reason) { showFailure(server, reason, false); }
    /**
     * The disconnected screen uses this screen as its parent, so leaving it returns here.
     */
    private void showFailure(ServerEntry server, String reason, boolean automatic) { FinderClient.begin(server, this, automatic); minecraft.gui.setScreen(new DisconnectedScreen(this, Component.literal(Texts.t("No se pudo conectar", "Connection failed")), Component.literal(reason))); }
    public void findAnother(ServerEntry failed) { findAnother(Set.of(failed.address())); }
    /**
     * Reopens this screen and asks for an auto-join continuation. It continues from skip only if
     * the filters are unchanged, and the failed addresses are excluded either way through
     * failedThisSearch.
     */
    public void findAnother(Set<String> excluded) { failedThisSearch.addAll(excluded); minecraft.gui.setScreen(this); session.retryNow(); search(true, true); }
    public void blockAndFind(ServerEntry failed) { block(failed); findAnother(failed); }

    /**
     * Blocks through the store directly, so unlike block() this does not cancel the session or
     * prune live. A store warning after blocking stops the retry and is shown instead.
     */
    public void retryFailedAutomatically(ServerEntry failed) {
        FinderClient.STORE.block(failed);
        if (!FinderClient.STORE.warning.isEmpty()) { minecraft.gui.setScreen(this); status = FinderClient.STORE.warning; return; }
        findAnother(failed);
    }

    public void blockFailed(ServerEntry failed) { block(failed); minecraft.gui.setScreen(this); }

    /**
     * busy can change without a rebuild, so the edit boxes are synced every tick. ticks drives the
     * animated status dots.
     */
    @Override public void tick() {
        super.tick();
        if (minimum != null) minimum.setEditable(!session.busy);
        if (maximum != null) maximum.setEditable(!session.busy);
        ticks++;
    }

    /**
     * Runs whenever this screen is replaced, including by the join and action screens.
     */
    @Override public void removed() { session.cancel(); save(); icons.close(); }
    void vanillaSaved() { vanillaListChanged = true; }
    /**
     * If something was saved to the vanilla list and the parent can refresh its saved list, that
     * refresh runs once before returning to it.
     */
    @Override public void onClose() { session.cancel(); save(); if (vanillaListChanged && parent instanceof SavedListRefresh refresh) { refresh.cornbread$refreshSavedList(); vanillaListChanged = false; } minecraft.gui.setScreen(parent); }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Draws the results panel with a translucent fill. A hovered row gets a grey frame with a
        // black interior, leaving a 4-px gap at the bottom of each row.
        super.extractBackground(g, mx, my, delta); extractMenuBackground(g, resultX, listY, resultW, Math.max(0, height - 58 - listY)); g.fill(resultX, listY, resultX + resultW, height - 58, 0x80000000);
        for (int i = 0; i < shown.size(); i++) { int y = listY + i * rowHeight; boolean hover = mx >= resultX && mx < resultX + resultW && my >= y && my < y + rowHeight - 4; if (hover) { g.fill(resultX, y, resultX + resultW, y + rowHeight - 4, 0xFF808080); g.fill(resultX + 1, y + 1, resultX + resultW - 1, y + rowHeight - 5, 0xFF000000); } }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.text(font, "CORNBREAD FINDER", left, top, 0xFFFFFFFF);
        if (!compact) g.text(font, clip(Texts.t("Tu próximo servidor, desde Minecraft.", "Your next server, right from Minecraft."), contentWidth - 184), left, top + 15, 0xFFA0A0A0);
        if (wide) g.text(font, Texts.t("FILTROS", "FILTERS"), filterX + 10, filterY + 9, 0xFFFFFFFF);
        for (Label label : labels) g.text(font, label.text(), label.x(), label.y(), 0xFFA0A0A0);
        for (int i = 0; i < shown.size(); i++) {
            // textW leaves 128 px on the right for the row buttons. The count column takes a third
            // of textW, at most 64 px.
            ServerEntry s = shown.get(i); int y = listY + i * rowHeight; int iconSize = dense ? 20 : 32; icons.draw(g, s, resultX + 4, y + Math.max(2, (rowHeight - 4 - iconSize) / 2), iconSize); int textX = resultX + iconSize + 10, textW = resultW - iconSize - 128, countW = Math.min(64, Math.max(0, textW / 3));
            String count = failedTab ? Texts.t("Falló", "Failed") : blockedTab ? Texts.t("Bloqueado", "Blocked") : s.online + "/" + s.max; int titleY = y + (dense ? 3 : 7); g.text(font, clip((FinderClient.STORE.isFavorite(s) ? "★ " : "") + FinderClient.STORE.displayName(s), textW - countW - 6), textX, titleY, 0xFFFFFFFF); g.text(font, clip(count, countW), textX + textW - countW, titleY, historyTab || blockedTab ? 0xFFA0A0A0 : 0xFFFFFFFF);
            // Failed rows show the attempt count and time. Other rows show join counts plus a
            // tab-specific detail: visit time, version, or last check time.
            String visits = Texts.t("Entradas: ", "Joins: ") + FinderClient.STORE.countLabel(s); FinderStore.FailedVisit failure = FinderClient.STORE.data.failures.get(s.address()); String meta = failedTab && failure != null ? Texts.t("Intentos: ", "Attempts: ") + failure.count + " · " + date(failure.lastAttempt) : visits + " · " + (historyTab ? Texts.t("Visitado ", "Visited ") + date(s.joinedAt) : blockedTab ? s.version : Texts.t("Consulta: ", "Checked: ") + date(s.checkedAt));
            if (!dense) g.text(font, clip(failedTab && failure != null ? failure.reason : s.description, textW), textX, y + (compact ? 18 : 22), 0xFFA0A0A0);
            g.text(font, clip(meta, textW), textX, y + (dense ? 15 : compact ? 29 : 37), 0xFF808080);
        }
        if (shown.isEmpty()) { int y = listY + Math.max(8, (height - 60 - listY) / 2 - 12); String title = favoritesTab ? Texts.t("SIN FAVORITOS", "NO FAVORITES YET") : failedTab ? Texts.t("SIN INTENTOS FALLIDOS", "NO FAILED ATTEMPTS") : blockedTab ? Texts.t("SIN BLOQUEADOS", "NO BLOCKED SERVERS") : historyTab ? Texts.t("TODAVÍA SIN VISITAS", "NO VISITS YET") : Texts.t("LISTO PARA EXPLORAR", "READY TO EXPLORE"); g.centeredText(font, clip(title, resultW - 16), resultX + resultW / 2, y, 0xFFDCEAF6); String hint = favoritesTab ? Texts.t("Usá … → Añadir a favoritos.", "Use … → Add to favorites.") : failedTab ? Texts.t("Los errores al entrar se guardan por separado.", "Join errors are recorded separately.") : blockedTab ? Texts.t("Usá … → Bloquear para ocultar un servidor.", "Use … → Block to hide a server.") : historyTab ? Texts.t("Las conexiones exitosas se guardan acá.", "Successful connections appear here.") : Texts.t("Elegí los filtros y tocá Buscar.", "Choose your filters and press Search."); g.centeredText(font, clip(hint, resultW - 16), resultX + resultW / 2, y + 15, 0xFF808080); }
        // A store warning overrides status. The dots advance every 7 ticks, and the page count
        // rounds up: 9 entries with 4 rows give 3 pages.
        String message = FinderClient.STORE.warning.isEmpty() ? status : FinderClient.STORE.warning; String prefix = session.busy ? new String[]{"· ", "·· ", "··· "}[(ticks / 7) % 3] : ""; g.text(font, clip(prefix + message, contentWidth), left, height - 46, session.busy ? 0xFFFFFFFF : 0xFFA0A0A0); int pages = Math.max(1, (visible().size() + rows - 1) / rows); g.centeredText(font, page + 1 + " / " + pages, left + 48, height - 23, 0xFFA0A0A0);
        // The busy bar slides across once every 1800 ms. For example, contentWidth 720 gives span
        // 144 and travel 576, so at 900 ms it starts 288 px from left.
        if (session.busy) { int span = Math.max(20, contentWidth / 5); int travel = contentWidth - span; int start = left + (int) ((System.currentTimeMillis() % 1800L) * travel / 1800L); g.fill(start, height - 55, start + span, height - 53, 0xFFFFFFFF); }
        super.extractRenderState(g, mx, my, delta);
    }

    /**
     * Unlike accept, progress matches are appended at the end, staged in the store, and trimmed
     * from the front when live exceeds 200.
     */
    private void progress(ServerVerifier.Progress update) { if (update.match() != null && !FinderClient.STORE.isBlocked(update.match())) { ServerEntry match = update.match(); live.removeIf(s -> s.address().equals(match.address())); live.add(match); FinderClient.STORE.stageFound(List.of(match)); while (live.size() > 200) live.removeFirst(); } status = Texts.t("Comprobados ", "Checked ") + update.checked() + "/" + update.total() + " · " + live.size() + Texts.t(" disponibles", " available"); rebuildWidgets(); }
    /**
     * The session is cancelled before blocking, and the server leaves the found list at once.
     */
    private void block(ServerEntry s) { session.cancel(); FinderClient.STORE.block(s); live.removeIf(old -> old.address().equals(s.address())); status = Texts.t("Servidor bloqueado. Podés desbloquearlo en Bloqueados.", "Server blocked. Restore it from Blocked."); rebuildWidgets(); }
    private String details(ServerEntry s) {
        // Builds the Join tooltip. The "≥" note appears when the visit count includes older
        // records, and Failed-tab rows add the last failure time and reason.
        FinderStore.Visits v = FinderClient.STORE.visits(s); String text = FinderClient.STORE.displayName(s) + "\n" + s.address() + "\n" + s.version + "\n" + s.description + "\nCracked: " + flag(s.cracked) + " · Whitelist: " + flag(s.whitelisted) + Texts.t("\nConexiones exitosas: ", "\nSuccessful joins: ") + FinderClient.STORE.countLabel(s); if (v != null && v.includesLegacy) text += Texts.t("\n≥: mínimo conocido; las versiones anteriores no contaban visitas.", "\n≥: known minimum; older versions did not count visits."); if (failedTab) { FinderStore.FailedVisit f = FinderClient.STORE.data.failures.get(s.address()); if (f != null) text += "\n" + date(f.lastAttempt) + "\n" + f.reason; } return text + Texts.t("\nÚltima consulta: ", "\nLast checked: ") + date(s.checkedAt) + (v == null ? "" : Texts.t("\nÚltima entrada: ", "\nLast joined: ") + date(v.lastJoined));
    }
    /**
     * A null value is clipped as an empty string.
     */
    private String clip(String value, int w) { return font.plainSubstrByWidth(value == null ? "" : value, w); }
    private static String flag(Boolean v) { return v == null ? Texts.t("Desconocido", "Unknown") : v ? Texts.t("Sí", "Yes") : Texts.t("No", "No"); }
    /**
     * Zero or negative times show a dash. Other times are formatted in the system time zone, with
     * a pattern chosen by the interface language.
     */
    private static String date(long millis) { return millis <= 0 ? "—" : DateTimeFormatter.ofPattern(Texts.isEnglish() ? "MMM d, HH:mm" : "dd/MM HH:mm", Texts.isEnglish() ? Locale.ENGLISH : Locale.forLanguageTag("es")).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }
}
