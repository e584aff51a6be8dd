/*
 * Lets the user edit the display alias of one server entry and saves it to the shared store only
 * when Save is pressed. Save and Cancel both return to the parent screen. Typed text is mirrored
 * into a draft field, so rebuilding the widgets (for example on resize) restores unsaved text
 * rather than the stored alias.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.Texts;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AliasScreen extends Screen {
	private final Screen parent;
	private final ServerEntry server;
	private EditBox alias;
	/**
	 * Seeded from the stored alias and kept current by the edit box responder, so init can put
	 * unsaved text back after a rebuild.
	 */
	private String draft;
	private int y;

	public AliasScreen(Screen parent, ServerEntry server) {
		super(Component.literal(Texts.t("Alias del servidor", "Server alias")));
		this.parent = parent;
		this.server = server;
		this.draft = FinderClient.STORE.alias(server);
	}

	@Override
	protected void init() {
		int w = Math.min(300, width - 24);
		int x = (width - w) / 2;
		// Top of the roughly 130 px layout, centered but never above 8 px; rendering reuses it, so
		// it must be set here.
		y = Math.max(8, (height - 130) / 2);
		alias = addRenderableWidget(new EditBox(font, x, y + 40, w, 20, title));
		alias.setMaxLength(48);
		alias.setValue(draft);
		alias.setResponder(value -> draft = value);
		addRenderableWidget(new FinderButton(Texts.t("Guardar", "Save"), x, y + 90, (w - 4) / 2, () -> {
			// Stores whatever the box holds, including an empty value, which the on-screen hint
			// says falls back to showing the address.
			FinderClient.STORE.setAlias(server, alias.getValue());
			onClose();
		}, FinderButton.Style.PRIMARY));
		addRenderableWidget(new FinderButton(Texts.t("Cancelar", "Cancel"), x + (w + 4) / 2, y + 90, (w - 4) / 2, this::onClose, FinderButton.Style.NORMAL));
		setInitialFocus(alias);
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		g.centeredText(font, title, width / 2, y, 0xffffffff);
		g.centeredText(font, server.address(), width / 2, y + 20, 0xffa0a0a0);
		g.centeredText(font, Texts.t("Vacío = mostrar la IP. Máximo 48 caracteres.", "Empty = show IP. Maximum 48 characters."), width / 2, y + 68, 0xffa0a0a0);
		super.extractRenderState(g, mouseX, mouseY, delta);
	}
}
