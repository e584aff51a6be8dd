package net.minecraft.client.gui.screens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import standin.Packets;

/**
 * Stand-in for Minecraft's connecting screen. It opens a TCP connection, sends the handshake and
 * the login start, and acts on the server's one answer: a login success puts the client in game,
 * a login disconnect or a failed connection opens the Disconnected screen. Cancel drops the
 * connection and returns to the parent.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile Socket socket;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    /** Its Cancel button's action is the class's first lambda, lambda$init$0, as ConnectMixin expects. */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> {
            close();
            minecraft.gui.setScreen(parent);
        }).bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.gui.setScreen(screen);
        screen.socket = new Socket();
        Thread.ofPlatform().daemon().name("Server Connector").start(() -> screen.connect(minecraft, address, data));
    }

    private void connect(Minecraft minecraft, ServerAddress address, ServerData data) {
        Socket connection = socket;
        try {
            // The host is connected to as given, with no SRV lookup as the real client's resolver
            // does.
            connection.connect(new InetSocketAddress(address.getHost(), address.getPort()), 5000);
            connection.setSoTimeout(10000);
            Packets.send(connection.getOutputStream(), 0x00, out -> {
                Packets.writeVarInt(out, SharedConstants.getCurrentVersion().protocolVersion());
                Packets.writeString(out, address.getHost());
                out.writeShort(address.getPort());
                Packets.writeVarInt(out, 2);
            });
            Packets.send(connection.getOutputStream(), 0x00, out -> {
                Packets.writeString(out, "Player");
                out.writeLong(0L);
                out.writeLong(0L);
            });
            DataInputStream answer = Packets.read(connection.getInputStream());
            int id = Packets.readVarInt(answer);
            // Only login success and login disconnect are handled, so an encryption request, a
            // compression setting or a plugin request, which the real client answers, ends the
            // connection as an unexpected packet.
            if (id == 0x02) {
                connection.setSoTimeout(0);
                minecraft.execute(() -> {
                    // The game is joined straight from login success, with no login
                    // acknowledgement or configuration phase as in the real client.
                    if (minecraft.gui.screen() == this) minecraft.joined(new ClientPacketListener(new Connection(connection), data));
                    else close();
                });
            } else if (id == 0x00) {
                fail(minecraft, fromJson(JsonParser.parseString(Packets.readString(answer))));
            } else {
                fail(minecraft, Component.literal("Unexpected login packet " + id));
            }
        } catch (IOException | RuntimeException e) {
            fail(minecraft, Component.literal(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private void fail(Minecraft minecraft, Component reason) {
        close();
        minecraft.execute(() -> {
            if (minecraft.gui.screen() == this) {
                minecraft.gui.setScreen(new DisconnectedScreen(parent, Component.literal("Failed to connect to the server"), reason));
            }
        });
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** A chat component from its JSON form: a string, or an object with text or translate, with and extra. */
    private static Component fromJson(JsonElement json) {
        // Only text, translate, with and extra are read, so colour and other style fields in the
        // JSON are dropped, unlike the real component codec.
        if (!json.isJsonObject()) return Component.literal(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        MutableComponent component;
        if (object.has("translate")) {
            var with = object.has("with") ? object.getAsJsonArray("with").asList() : List.<JsonElement>of();
            component = Component.translatable(object.get("translate").getAsString(), with.stream().map(ConnectScreen::fromJson).toArray());
        } else {
            component = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
        }
        if (object.has("extra")) object.getAsJsonArray("extra").forEach(extra -> component.append(fromJson(extra)));
        return component;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }
}
