/*
 * Shows a paged list of player names for one server in two modes: the online sample from a status
 * ping, and a past-players history fetched from the Cornbread API and handed to the local store.
 * The constructor starts from the store's known entry for the address when there is one, and works
 * on a copy of it. init lays out the tabs, one copy button per visible row, the paging buttons and
 * the action buttons, and it starts the first refresh once. refresh runs the query on a shared
 * background pool and posts the result back to the client thread. There, a generation token drops
 * results from requests that were cancelled or superseded. extractRenderState reads the same
 * entries list and the same page and rows values as init, so each row lines up with its copy
 * button.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.CornbreadApi;
import ar.daltabex.cornbread.core.PlayerSeen;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.StatusPing;
import ar.daltabex.cornbread.core.Texts;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PlayersScreen extends Screen {
    /**
     * Static, so every instance of this screen shares it. It has two daemon platform threads, so
     * pending queries never keep the JVM alive.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2,
            Thread.ofPlatform().daemon().name("cornbread-players-", 0).factory());
    private final Screen parent;
    private ServerEntry server;
    private boolean past;
    /**
     * init runs again on every rebuildWidgets and resize, so first makes the automatic refresh
     * happen only on the first layout. onlineConfirmed becomes true only after a successful ping
     * from this screen, and tick clears it again.
     */
    private boolean first = true, busy, onlineConfirmed;
    /**
     * generation is incremented by both refresh and cancel. Each queued callback compares its own
     * token against it and does nothing when they differ.
     */
    private int page, rows, x, w, generation;
    /**
     * nextRefresh is a wall-clock time in milliseconds. refresh refuses to run before that time.
     */
    private long nextRefresh;
    private Future<?> job;
    private String status = "";

    PlayersScreen(Screen parent, ServerEntry server, boolean past) {
        super(Component.literal(Texts.t("Jugadores del servidor", "Server players")));
        this.parent = parent;
        // A known entry from the store takes precedence over the one passed in. The screen then
        // keeps the result of copy() rather than the instance it was given.
        var known = FinderClient.STORE.known(server.address());
        this.server = known == null ? server : known;
        this.server = this.server.copy();
        this.past = past;
    }

    private FinderButton button(String text, int bx, int by, int bw, Runnable action, boolean enabled, boolean selected) {
        var b = addRenderableWidget(new FinderButton(text, bx, by, bw, action,
                selected ? FinderButton.Style.SELECTED : FinderButton.Style.NORMAL));
        b.active = enabled;
        return b;
    }

    @Override
    protected void init() {
        w = Math.min(width - 24, 540);
        x = (width - w) / 2;
        // Each row is 24 px high, and 130 px are reserved for the header and the footer. The
        // minimum of 1 keeps the page arithmetic from dividing by zero. For example, a height of
        // 370 gives 240 / 24 = 10 rows.
        rows = Math.max(1, (height - 130) / 24);
        int half = (w - 6) / 2;
        // Dos pestañas: la del modo activo se muestra seleccionada.
        button("Online", x, 42, half, () -> change(false), true, !past);
        button(Texts.t("Anteriores", "Past players"), x + half + 6, 42, half, () -> change(true), true, past);
        // Clamps page after a resize or a shrinking list. With 25 entries and 10 rows, the last
        // index is 24 / 10 = 2. With 0 entries, -1 / 10 truncates to 0.
        page = Math.min(page, Math.max(0, (entries().size() - 1) / rows));
        var list = entries();
        // Visits indices from page * rows up to the start of the next page, capped at the list
        // size. Row i is placed at the same y that extractRenderState uses for it.
        for (int i = page * rows; i < Math.min(list.size(), (page + 1) * rows); i++) {
            var p = list.get(i);
            int y = 84 + (i - page * rows) * 24;
            // Each lambda captures its own p, so the button copies only that row's name.
            button(Texts.t("Copiar", "Copy"), x + w - 64, y, 60, () -> copyNames(List.of(p), false), true, false).setTooltip(Tooltip.create(Component.literal(Texts.t("Copiar nombre: ", "Copy name: ") + p.name())));
        }
        button("<", x, height - 30, 20, () -> { page--; rebuildWidgets(); }, page > 0, false);
        // Enabled only when a further page exists. With page 0, 10 rows and exactly 10 entries, 10
        // < 10 is false.
        button(">", x + 72, height - 30, 20, () -> { page++; rebuildWidgets(); }, (page + 1) * rows < entries().size(), false);
        // The three buttons split what is left after the 100 px paging area and two 6 px gaps. For
        // example, w = 540 gives (540 - 112) / 3 = 142.
        int bw = (w - 112) / 3;
        // Disabled while a request is in flight, so a second refresh cannot start.
        button(Texts.t("Actualizar", "Refresh"), x + 100, height - 30, bw, this::refresh, !busy, false);
        // En paneles estrechos se usa la etiqueta corta.
        button(bw < 80 ? Texts.t("Copiar", "Copy") : Texts.t("Copiar todos", "Copy all"), x + 100 + bw + 6, height - 30, bw,
                () -> copyNames(entries(), true),
                !PlayerSeen.namesForClipboard(entries()).isEmpty(), false).setTooltip(Tooltip.create(Component.literal(
                past ? Texts.t("Copia todos los nombres de Anteriores, de todas las páginas, uno por línea y sin repetir.", "Copies all Past players names across all pages, one per line with duplicates removed.")
                        : Texts.t("Copia todos los nombres disponibles en Online, de todas las páginas. Puede ser una muestra parcial o guardada.", "Copies all available names in Online across all pages. The sample may be partial or saved."))));
        button(Texts.t("Volver", "Back"), x + 100 + (bw + 6) * 2, height - 30, bw, this::onClose, true, false);
        // The flag is cleared before refresh is called. refresh calls rebuildWidgets, which calls
        // init again, and that inner call must not start another refresh.
        if (first) { first = false; refresh(); }
    }

    /**
     * Returns the list field of the current server directly. After an online refresh, server is
     * replaced, so this then returns a different list.
     */
    private List<PlayerSeen> entries() { return past ? server.playerHistory : server.players; }

    /**
     * Builds the clipboard text with namesForClipboard and reports the outcome in the status line.
     * An empty result, or a RuntimeException from the clipboard, leaves the clipboard untouched
     * and only sets a message.
     */
    private void copyNames(List<PlayerSeen> players, boolean all) {
        String names = PlayerSeen.namesForClipboard(players);
        if (names.isEmpty()) {
            status = Texts.t("No hay nombres para copiar.", "No names to copy.");
            return;
        }
        try {
            minecraft.keyboardHandler.setClipboard(names);
            // The copy-all count is the number of lines in the clipboard text, which need not
            // equal players.size().
            status = all
                    ? Texts.t("Nombres copiados: ", "Names copied: ") + names.lines().count()
                    : Texts.t("Nombre copiado: ", "Name copied: ") + names;
        } catch (RuntimeException e) {
            status = Texts.t("No se pudieron copiar los nombres.", "Could not copy names.");
        }
    }

    /**
     * Picking the tab that is already active does nothing. Otherwise this cancels the pending
     * request, returns to page 0 and clears the rate limit, so the new tab loads at once.
     */
    private void change(boolean history) { if (past == history) return; cancel(); past = history; page = 0; nextRefresh = 0; refresh(); }
    /**
     * Bumping generation makes any already-queued callback ignore its result. cancel(true) also
     * interrupts the worker if it is still running.
     */
    private void cancel() { generation++; if (job != null) job.cancel(true); busy = false; }
    private void refresh() {
        if (busy) return;
        if (System.currentTimeMillis() < nextRefresh) {
            status = Texts.t("Esperá unos segundos para actualizar.", "Wait a few seconds before refreshing.");
            return;
        }
        // The 5 s limit is set before the request starts, so failed requests also count toward it.
        nextRefresh = System.currentTimeMillis() + 5_000;
        // The mode and a copy of the server are captured here, so the worker never reads fields
        // that the client thread can change while it runs.
        boolean historical = past;
        var snapshot = server.copy();
        int token = ++generation;
        busy = true;
        // While a ping is pending, the Online note falls back to the unconfirmed text.
        if (!historical) onlineConfirmed = false;
        status = Texts.t("Consultando…", "Loading…");
        // Rebuilds now so that Refresh appears disabled during the request.
        rebuildWidgets();

        job = WORK.submit(() -> {
            try {
                // Only one of the two calls runs, chosen by historical. The other result stays
                // null and is not read.
                List<PlayerSeen> history = historical ? new CornbreadApi().playerHistory(snapshot) : null;
                ServerEntry checked = historical ? null
                        : StatusPing.check(snapshot, SharedConstants.getCurrentVersion().protocolVersion());
                // Results are applied on the client thread, where the screen's fields are
                // otherwise used.
                Minecraft.getInstance().execute(() -> {
                    // A newer refresh, a tab change or removal has already bumped generation, so
                    // this result is stale and is dropped.
                    if (generation != token) return;
                    busy = false;
                    if (historical) {
                        // Passes this screen's server and the fetched history to the store. The
                        // rows shown afterwards are whatever server.playerHistory holds at the
                        // rebuild.
                        FinderClient.STORE.mergePlayers(server, history);
                        status = Texts.t("Cornbread + observaciones locales (hasta 500).", "Cornbread + local observations (up to 500).");
                    } else {
                        // The ping result replaces server outright, so entries() now reads its
                        // players, and it is also passed to the store's addFound.
                        server = checked;
                        onlineConfirmed = true;
                        FinderClient.STORE.addFound(List.of(server));
                        status = server.playerSampleAvailable
                                ? Texts.t("Nombres publicados: ", "Published names: ") + server.players.size() + " · Online: " + server.online
                                : Texts.t("El servidor no publica nombres de jugadores.", "The server does not publish player names.");
                    }
                    rebuildWidgets();
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> {
                    if (generation != token) return;
                    busy = false;
                    // The lists on screen are left as they were. For Online, onlineConfirmed stays
                    // false because it was cleared when the request started.
                    status = historical
                            ? Texts.t("Falló Cornbread; se muestran datos guardados.", "Cornbread failed; showing saved observations.")
                            : Texts.t("Sin respuesta; datos guardados, no online confirmado.", "No response; saved data, not confirmed online.");
                    rebuildWidgets();
                });
            }
        });
    }

    @Override
    public void tick() {
        super.tick();
        // La confirmación online vence 60 s después de la última comprobación.
        if (onlineConfirmed && System.currentTimeMillis() - server.checkedAt >= 60_000) onlineConfirmed = false;
    }

    /**
     * Leaving this screen cancels the pending request, so its callback no longer changes this
     * instance.
     */
    @Override public void removed() { cancel(); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        g.centeredText(font, font.plainSubstrByWidth(server.address(), w), width / 2, 25, 0xFFA0A0A0);
        // History mode always shows the past-players note. Online mode switches between the
        // confirmed note and the unconfirmed note based on onlineConfirmed.
        String note = past
                ? Texts.t("Última vez visto; puede incluir jugadores actuales.", "Last seen; may include current players.")
                : onlineConfirmed
                ? Texts.t("Muestra del servidor; puede ser parcial o personalizada.", "Server sample; may be partial or customized.")
                : Texts.t("Última muestra guardada; pendiente de confirmar.", "Last saved sample; awaiting confirmation.");
        g.text(font, font.plainSubstrByWidth(note, w), x, 69, 0xFFA0A0A0);
        var list = entries();
        for (int i = page * rows; i < Math.min(list.size(), (page + 1) * rows); i++) {
            var p = list.get(i);
            int y = 84 + (i - page * rows) * 24;
            g.fill(x, y - 2, x + w, y + 21, 0x80000000);
            g.text(font, font.plainSubstrByWidth(p.name(), w - 76), x + 5, y, 0xFFFFFFFF);
            // A lastSeen of zero or below is treated as unknown. Other values are epoch
            // milliseconds, formatted in the system default time zone.
            String date = p.lastSeen() <= 0
                    ? Texts.t("Fecha desconocida", "Date unknown")
                    : DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                    .format(Instant.ofEpochMilli(p.lastSeen()).atZone(ZoneId.systemDefault()));
            g.text(font, font.plainSubstrByWidth(date, w - 76), x + 5, y + 11, 0xFF808080);
        }
        if (list.isEmpty()) g.centeredText(font, Texts.t("No hay nombres disponibles.", "No player names available."), width / 2, 94, 0xFFA0A0A0);
        g.text(font, font.plainSubstrByWidth(status, w), x, height - 44, 0xFFA0A0A0);
        // The page total uses ceiling division with a minimum of 1. For example, 25 entries and 10
        // rows give 34 / 10 = 3 pages, and an empty list gives "1 / 1".
        g.centeredText(font, (page + 1) + " / " + Math.max(1, (list.size() + rows - 1) / rows), x + 46, height - 24, 0xFFFFFFFF);
        // Called last, so the buttons are drawn over the row backgrounds.
        super.extractRenderState(g, mx, my, delta);
    }
}
