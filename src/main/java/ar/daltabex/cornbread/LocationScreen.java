/*
 * Shows the approximate location of a server's host. It uses the stored entry while it is fresh
 * and otherwise fetches from ipwho.is on a single background thread. Results are written back into
 * the store's location map, which is trimmed to 500 entries and saved. A static timestamp
 * throttles requests across all instances to one per five seconds. As in the inspector, a
 * generation token discards replies that arrive after a newer request or after the screen is
 * removed.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.ServerLocation;
import ar.daltabex.cornbread.core.Texts;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class LocationScreen extends Screen {
	private static final ExecutorService WORK = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("cornbread-location").factory());
	/**
	 * Earliest time, in milliseconds, at which the next request may start; shared by every
	 * instance and set five seconds ahead whenever a request begins.
	 */
	private static long nextRequest;
	private final Screen parent;
	private final ServerEntry server;
	private ServerLocation location;
	private Future<?> job;
	private boolean first = true;
	private boolean busy;
	private int generation;
	private int x;
	private int y;
	private int w;
	private String status = "";

	LocationScreen(Screen parent, ServerEntry server) {
		super(Component.literal(Texts.t("Ubicación aproximada", "Approximate location")));
		this.parent = parent;
		this.server = server;
		// Cached by host only, so every port on that host shares one entry; may be null.
		this.location = FinderClient.STORE.data.locations.get(server.host);
	}

	@Override
	protected void init() {
		w = Math.min(420, this.width - 24);
		x = (this.width - w) / 2;
		y = Math.max(8, (this.height - 220) / 2);
		FinderButton refresh = addRenderableWidget(new FinderButton(Texts.t("Actualizar", "Refresh"), x, y + 190, (w - 4) / 2, this::lookup, FinderButton.Style.NORMAL));
		refresh.active = !busy;
		addRenderableWidget(new FinderButton(Texts.t("Volver", "Back"), x + (w + 4) / 2, y + 190, (w - 4) / 2, this::onClose, FinderButton.Style.NORMAL));
		if (first) {
			first = false;
			// A fresh cached entry is shown without any request; a stale or missing one triggers a
			// lookup, and the status text describes cached data as lasting up to 7 days.
			if (location != null && location.fresh(System.currentTimeMillis())) {
				status = Texts.t("Datos guardados (hasta 7 días).", "Cached data (up to 7 days).");
			} else {
				lookup();
			}
		}
	}

	private void lookup() {
		if (busy) {
			return;
		}
		// Checked before busy is set, so a throttled press only changes the status text. For
		// example, a request at t=0 sets the limit to 5000, so a press at 3000 is refused.
		if (System.currentTimeMillis() < nextRequest) {
			status = Texts.t("Esperá unos segundos y tocá Actualizar.", "Wait a few seconds, then press Refresh.");
			return;
		}
		nextRequest = System.currentTimeMillis() + 5000L;
		busy = true;
		status = Texts.t("Consultando ipwho.is…", "Loading from ipwho.is…");
		int token = ++generation;
		rebuildWidgets();
		job = WORK.submit(() -> {
			try {
				ServerLocation result = ServerLocation.lookup(server.host);
				Minecraft.getInstance().execute(() -> {
					if (generation != token) {
						return;
					}
					location = result;
					busy = false;
					Map<String, ServerLocation> map = FinderClient.STORE.data.locations;
					// Removing before putting moves the host to the end of the iteration order; if
					// the map keeps insertion order, the loop below evicts the oldest hosts first.
					map.remove(server.host);
					map.put(server.host, result);
					// Drops entries from the front of iteration until at most 500 remain.
					while (map.size() > 500) {
						map.remove(map.keySet().iterator().next());
					}
					// Persists the store on the client thread after each successful lookup.
					FinderClient.STORE.save();
					status = Texts.t("Datos aproximados de ipwho.is.", "Approximate data from ipwho.is.");
					rebuildWidgets();
				});
			} catch (Exception exception) {
				Minecraft.getInstance().execute(() -> {
					if (generation != token) {
						return;
					}
					busy = false;
					// A failure keeps any earlier location on screen; only the status wording
					// depends on whether one exists.
					status = location == null ? Texts.t("No disponible. Probá más tarde.", "Unavailable. Try again later.") : Texts.t("Falló la consulta; mostrando datos anteriores.", "Lookup failed; showing previous data.");
					rebuildWidgets();
				});
			}
		});
	}

	private void line(GuiGraphicsExtractor g, String label, String value, int offset) {
		// A null or blank value shows an "unavailable" text, and the line is cut to the panel
		// width.
		g.text(font, font.plainSubstrByWidth(label + (value == null || value.isBlank() ? Texts.t("No disponible", "Unavailable") : value), w), x, y + offset, 0xffffffff);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		g.centeredText(font, title, width / 2, y, 0xffffffff);
		g.centeredText(font, server.address(), width / 2, y + 18, 0xffa0a0a0);
		line(g, Texts.t("País: ", "Country: "), location == null ? null : location.country(), 42);
		line(g, Texts.t("Región: ", "Region: "), location == null ? null : location.region(), 60);
		line(g, Texts.t("Ciudad: ", "City: "), location == null ? null : location.city(), 78);
		line(g, Texts.t("Proveedor: ", "Provider: "), location == null ? null : location.provider(), 96);
		g.text(font, font.plainSubstrByWidth(Texts.t("Es la ubicación de la IP, no una dirección física exacta.", "IP location, not an exact physical address."), w), x, y + 122, 0xffa0a0a0);
		g.text(font, font.plainSubstrByWidth(Texts.t("Puede corresponder a un proxy o protección DDoS.", "May identify a proxy or DDoS protection service."), w), x, y + 136, 0xffa0a0a0);
		g.text(font, font.plainSubstrByWidth(Texts.t("Consulta externa: se envía la IP del servidor a ipwho.is.", "External lookup: sends the server IP to ipwho.is."), w), x, y + 150, 0xff808080);
		g.text(font, font.plainSubstrByWidth(status, w), x, y + 172, 0xffffd682);
		super.extractRenderState(g, mouseX, mouseY, delta);
	}

	@Override
	public void removed() {
		// Any reply arriving after removal is ignored and the worker is interrupted; busy is
		// cleared so a reopened screen can refresh, while the shared throttle time is left
		// unchanged.
		generation++;
		if (job != null) {
			job.cancel(true);
		}
		busy = false;
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}
}
