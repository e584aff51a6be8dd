/*
 * Client entry point that owns the shared store and one join attempt, and drives the pause-screen
 * actions. At startup it loads the store from the config directory and applies its saved language,
 * then on every play-connection join records the joined server and clears the attempt. Screens
 * start and cancel attempts through static methods, and failures are checked for whitelist markers
 * anywhere in the disconnect message. The pause actions resolve the current server, optionally
 * block it, collect its address forms to skip, disconnect, and open a finder screen that looks for
 * another server.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.FinderStore;
import ar.daltabex.cornbread.core.JoinAttempt;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.Texts;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class FinderClient implements ClientModInitializer {
	/**
	 * Set once in onInitializeClient; every static method and screen that reads it relies on
	 * initialization having already run.
	 */
	public static FinderStore STORE;
	/**
	 * One attempt object shared by all callers and driven only through begin, cancel, failed and
	 * pending.
	 */
	private static final JoinAttempt ATTEMPT = new JoinAttempt();

	public static Screen pendingParent() {
		return (Screen) ATTEMPT.parent();
	}

	public static void begin(ServerEntry server, FinderScreen parent, boolean automatic) {
		ATTEMPT.begin(server, parent, automatic);
	}

	public static void cancelAttempt() {
		ATTEMPT.cancel();
	}

	public static JoinAttempt.Failure failed(Screen vanillaParent, Component raw) {
		return ATTEMPT.failed(STORE, vanillaParent, raw.getString(), whitelistReason(raw));
	}

	/**
	 * Depth-first search that returns true on the first match: for translatable content it checks
	 * the key, then each Component argument, then every sibling, and finally the flattened text.
	 * For example, a message whose own key does not match but whose argument component does still
	 * counts as a whitelist rejection.
	 */
	private static boolean whitelistReason(Component raw) {
		if (raw.getContents() instanceof TranslatableContents t) {
			if (JoinAttempt.isWhitelist(t.getKey())) {
				return true;
			}
			for (Object arg : t.getArgs()) {
				if (arg instanceof Component c && whitelistReason(c)) {
					return true;
				}
			}
		}
		for (Component sibling : raw.getSiblings()) {
			if (whitelistReason(sibling)) {
				return true;
			}
		}
		// Covers literal messages with no translatable part by matching the visible text.
		return JoinAttempt.isWhitelist(raw.getString());
	}

	/** Current multiplayer target for "Block from pause", or null locally. */
	public static ServerEntry currentBlockTarget() {
		Minecraft client = Minecraft.getInstance();
		if (client.isLocalServer() || client.getConnection() == null) {
			return null;
		}
		// Prefers the address as entered in the server list, split into host and port by
		// parseString.
		ServerData current = client.getCurrentServer();
		if (current != null) {
			ServerAddress parsed = ServerAddress.parseString(current.ip);
			ServerEntry entry = new ServerEntry();
			entry.host = parsed.getHost();
			entry.port = parsed.getPort();
			if (entry.valid()) {
				ServerEntry known = STORE.known(entry.address());
				// A stored entry for the same address takes precedence so its saved fields carry
				// over; otherwise the bare host and port entry is returned.
				return known == null ? entry : known.copy();
			}
		}
		// Fallback when there is no server data or it gives no valid entry; only IPv4 socket
		// addresses are used, and any other address type yields null.
		var remote = client.getConnection().getConnection().getRemoteAddress();
		if (remote instanceof InetSocketAddress socket && socket.getAddress() instanceof Inet4Address) {
			ServerEntry entry = new ServerEntry();
			entry.host = socket.getAddress().getHostAddress();
			entry.port = socket.getPort();
			ServerEntry known = STORE.known(entry.address());
			return known == null ? entry : known.copy();
		}
		return null;
	}

	/** Leave, excluding the server currently controlled by the Pause screen. */
	public static void leaveAndFind(Screen pause) {
		leaveAndFind(pause, false);
	}

	/** Block the current server, then leave and find another, excluding it. */
	public static void blockAndFind(Screen pause) {
		leaveAndFind(pause, true);
	}

	private static void leaveAndFind(Screen pause, boolean blockCurrent) {
		Minecraft client = Minecraft.getInstance();
		if (client.isLocalServer() || client.getConnection() == null) {
			return;
		}
		// The body runs through the reporting context's draft-report check, the same gate used
		// before disconnecting, so a pending report draft is dealt with first.
		client.getReportingContext().draftReportHandled(client, pause, () -> {
			if (blockCurrent) {
				ServerEntry entry = currentBlockTarget();
				if (entry == null) {
					return;
				}
				STORE.block(entry);
				// A non-empty store warning after blocking halts the flow: an alert that returns
				// to the pause screen is shown and the client stays connected.
				if (!STORE.warning.isEmpty()) {
					client.gui.setScreen(new AlertScreen(() -> client.gui.setScreen(pause), Component.literal(Texts.t("No se pudo guardar el bloqueo", "Could not save block")), Component.literal(STORE.warning)));
					return;
				}
			}
			// Both the entered address and the socket's resolved address are skipped, so the
			// server is excluded whether it is later met by name or by IP.
			Set<String> skip = new HashSet<>();
			ServerData current = client.getCurrentServer();
			if (current != null) {
				var parsed = ServerAddress.parseString(current.ip);
				skip.add(parsed.getHost() + ":" + parsed.getPort());
			}
			ClientPacketListener connection = client.getConnection();
			if (connection != null) {
				var remote = connection.getConnection().getRemoteAddress();
				if (remote instanceof InetSocketAddress address && address.getAddress() != null) {
					skip.add(address.getAddress().getHostAddress() + ":" + address.getPort());
				}
			}
			cancelAttempt();
			client.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
			// Whatever screen the disconnect left open becomes the finder's parent; if none is
			// open, a multiplayer list over a title screen is built instead.
			Screen parent = client.gui.screen();
			if (parent == null) {
				parent = new JoinMultiplayerScreen(new TitleScreen());
			}
			FinderScreen next = new FinderScreen(parent);
			next.findAnother(skip);
		}, true);
	}

	@Override
	public void onInitializeClient() {
		STORE = new FinderStore(FabricLoader.getInstance().getConfigDir().resolve("cornbread-finder.json"));
		Texts.setLanguage(STORE.data.language);
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			ServerData current = handler.getServerData();
			if (current != null) {
				ServerAddress parsed = ServerAddress.parseString(current.ip);
				String address = parsed.getHost() + ":" + parsed.getPort();
				ServerEntry pending = ATTEMPT.pending();
				// The pending attempt's entry is used only when its address matches the joined
				// one; otherwise the stored entry for that address, if any, is recorded.
				ServerEntry entry = pending == null || !pending.address().equals(address) ? STORE.known(address) : pending;
				if (entry != null) {
					STORE.joined(entry);
				}
			}
			// Runs on every join, even one without server data, so an attempt does not outlive the
			// connection.
			cancelAttempt();
		});
	}
}
