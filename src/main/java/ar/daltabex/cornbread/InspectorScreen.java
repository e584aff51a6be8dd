/*
 * Shows what a server's public status response reveals, without logging in. A lookup sends a
 * status ping on a shared pool, parses the JSON into an inspection result, and passes the result
 * or error back to the client thread. The client thread updates the fields and rebuilds the
 * widgets, so the refresh button's enabled state follows busy. A generation counter tags each
 * request, so replies from an older request or from after the screen is removed are dropped. The
 * first init starts a lookup automatically.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.ServerInspection;
import ar.daltabex.cornbread.core.StatusPing;
import ar.daltabex.cornbread.core.Texts;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class InspectorScreen extends Screen {
	/**
	 * Shared by all instances, so at most two pings run at once; daemon threads do not keep the
	 * process alive on exit.
	 */
	private static final ExecutorService WORK = Executors.newFixedThreadPool(2, Thread.ofPlatform().daemon().name("cornbread-inspector", 0).factory());
	private final Screen parent;
	private final ServerEntry server;
	private ServerInspection.Result result;
	private Future<?> job;
	/**
	 * Bumped by each lookup and by removed; a reply is applied only while this still equals the
	 * token its request captured.
	 */
	private int generation;
	/**
	 * init runs again on every rebuild and resize, so this flag limits the automatic lookup to the
	 * first one.
	 */
	private boolean first = true;
	private boolean busy;
	private int x;
	private int y;
	private int w;
	private String status = "";

	InspectorScreen(Screen parent, ServerEntry server) {
		super(Component.literal(Texts.t("Inspector del servidor", "Server Inspector")));
		this.parent = parent;
		this.server = server;
	}

	@Override
	protected void init() {
		this.w = Math.min(450, this.width - 24);
		this.x = (this.width - this.w) / 2;
		this.y = Math.max(8, (this.height - 250) / 2);
		FinderButton refresh = addRenderableWidget(new FinderButton(Texts.t("Analizar de nuevo", "Inspect again"), this.x, this.y + 222, (this.w - 6) / 2, this::lookup, FinderButton.Style.PRIMARY));
		refresh.active = !busy;
		addRenderableWidget(new FinderButton(Texts.t("Volver", "Back"), this.x + (this.w + 6) / 2, this.y + 222, (this.w - 6) / 2, this::onClose, FinderButton.Style.NORMAL));
		if (first) {
			first = false;
			lookup();
		}
	}

	private void lookup() {
		// Ignores presses while a request runs; init also disables the button in that state.
		if (busy) {
			return;
		}
		busy = true;
		status = Texts.t("Consultando estado público…", "Reading public status…");
		int token = ++generation;
		// Rebuilds right away so the refresh button is redrawn inactive while busy.
		rebuildWidgets();
		job = WORK.submit(() -> {
			try {
				JsonObject json = StatusPing.query(server, SharedConstants.getCurrentVersion().protocolVersion());
				ServerInspection.Result checked = ServerInspection.inspect(json);
				// Screen fields change only on the client thread, through execute, so rendering
				// never sees a half-applied update.
				Minecraft.getInstance().execute(() -> {
					if (generation != token) {
						return;
					}
					result = checked;
					busy = false;
					status = Texts.t("Consulta completada (sin iniciar sesión).", "Public status received (no login).");
					rebuildWidgets();
				});
			} catch (Exception exception) {
				Minecraft.getInstance().execute(() -> {
					if (generation != token) {
						return;
					}
					busy = false;
					status = Texts.t("Sin respuesta de estado: ", "Status failed: ") + exception.getClass().getSimpleName();
					rebuildWidgets();
				});
			}
		});
	}

	private void line(GuiGraphicsExtractor g, String label, String value, int offset) {
		// A null value shows a dash, and the whole line is cut to the panel width.
		String text = label + (value == null ? "—" : value);
		g.text(font, font.plainSubstrByWidth(text, w), x, y + offset, 0xffe7edf7);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		g.centeredText(font, title, width / 2, y, 0xffffffff);
		g.centeredText(font, font.plainSubstrByWidth(server.address(), w), width / 2, y + 19, 0xffa0a0a0);
		if (result != null) {
			line(g, Texts.t("Software: ", "Software: "), result.software(), 42);
			line(g, Texts.t("Confianza: ", "Confidence: "), result.confidence(), 59);
			line(g, Texts.t("Versión: ", "Version: "), result.version(), 76);
			line(g, Texts.t("Protocolo: ", "Protocol: "), result.protocol(), 93);
			line(g, Texts.t("Mod loader: ", "Mod loader: "), result.modLoader(), 110);
			line(g, Texts.t("Proxy: ", "Proxy: "), result.proxy(), 127);
			line(g, Texts.t("Mods anunciados: ", "Announced mods: "), result.mods(), 150);
		}
		line(g, "", Texts.t("Whitelist y online-mode: no verificables por ping.", "Whitelist and online-mode: not detectable by ping."), 179);
		line(g, "", Texts.t("No se puede distinguir siempre Paper / Vanilla.", "Paper / Vanilla cannot always be distinguished."), 193);
		line(g, "", status, 208);
		super.extractRenderState(g, mouseX, mouseY, delta);
	}

	@Override
	public void removed() {
		// Invalidates any in-flight reply before cancelling; cancel(true) interrupts the worker,
		// and a reply that was already queued is still rejected by the generation check.
		generation++;
		if (job != null) {
			job.cancel(true);
		}
		// Cleared so that, if this same screen is shown again, its refresh button is enabled; no
		// automatic lookup runs then because first is already false.
		busy = false;
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}
}
