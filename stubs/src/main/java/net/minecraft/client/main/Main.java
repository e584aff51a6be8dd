package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.MutableComponent;

/**
 * Stand-in for the Minecraft client's main class: a client without a window. It opens the Title
 * screen, then Multiplayer, runs 20 ticks a second with the work queued by execute, and takes
 * commands from standard input, one a line. After each command it prints the screen: its title,
 * the text drawn, the widgets numbered with label, state and tooltip, and the clipboard.
 */
public final class Main {
    private static final String HELP = "commands: click N | type N TEXT | wait SECONDS | escape | resize WIDTH HEIGHT | screen | quit";

    private Main() {}

    /**
     * The arguments are ignored, unlike the real client, which parses options such as the game
     * directory and the user name.
     */
    public static void main(String[] args) throws InterruptedException {
        Minecraft minecraft = new Minecraft(Path.of("").toAbsolutePath());
        minecraft.gui.setScreen(new TitleScreen());
        minecraft.gui.setScreen(new JoinMultiplayerScreen(minecraft.gui.screen()));
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread.ofPlatform().daemon().name("Commands").start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (IOException ignored) {
                // no more input
            }
            commands.add("quit");
        });
        System.out.println(HELP);
        System.out.println(describe(minecraft));
        long waitUntil = 0;
        while (minecraft.isRunning()) {
            long tickStart = System.currentTimeMillis();
            if (tickStart >= waitUntil) {
                if (waitUntil != 0) System.out.println(describe(minecraft));
                waitUntil = 0;
                String command = commands.poll();
                if (command != null && !command.isBlank()) {
                    System.out.println("> " + command);
                    try {
                        waitUntil = run(minecraft, command.strip());
                    } catch (RuntimeException e) {
                        System.out.println("! " + e);
                    }
                    if (waitUntil == 0 && minecraft.isRunning()) System.out.println(describe(minecraft));
                }
            }
            minecraft.tick();
            Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - tickStart)));
        }
        System.exit(0);
    }

    /** Runs one command; returns when a wait ends, or 0. */
    private static long run(Minecraft minecraft, String command) {
        String[] words = command.split(" ", 3);
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "click" -> widget(screen, words[1]).onClick();
            case "type" -> {
                if (!(widget(screen, words[1]) instanceof EditBox box)) throw new IllegalArgumentException("not a text box");
                if (!box.isEditable()) throw new IllegalStateException("the text box is not editable");
                box.setValue(words.length > 2 ? words[2] : "");
            }
            case "wait" -> { return System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000); }
            case "escape" -> {
                if (screen != null) screen.onClose();
                else if (minecraft.getConnection() != null) minecraft.gui.setScreen(new PauseScreen());
            }
            case "resize" -> minecraft.resize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "screen" -> {}
            case "quit" -> minecraft.stop();
            default -> System.out.println(HELP);
        }
        return 0;
    }

    private static GuiEventListener widget(Screen screen, String number) {
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen.children().get(Integer.parseInt(number));
    }

    /** The current screen as text: title, what it draws, its widgets and the clipboard. */
    public static String describe(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        StringBuilder out = new StringBuilder();
        if (screen == null) {
            out.append(minecraft.getConnection() == null ? "=== no screen ===\n"
                    : "=== in game on " + minecraft.getCurrentServer().ip + " (escape opens the Pause screen) ===\n");
        } else {
            out.append("=== ").append(screen.getTitle().getString()).append(" [").append(screen.getClass().getSimpleName()).append("] ===\n");
            for (String text : text(screen)) out.append("  ").append(text).append('\n');
            List<? extends GuiEventListener> widgets = screen.children();
            for (int i = 0; i < widgets.size(); i++) out.append(String.format("  [%d] %s%n", i, label(widgets.get(i))));
        }
        return out.append("clipboard: ").append(minecraft.keyboardHandler.getClipboard()).toString();
    }

    /** The text a screen draws in one frame. */
    public static List<String> text(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractBackground(graphics, -1, -1, 0);
        screen.extractRenderState(graphics, -1, -1, 0);
        List<String> drawn = new ArrayList<>();
        for (String text : graphics.drawn()) if (!text.isBlank()) drawn.add(text);
        return drawn;
    }

    /** A widget as the player sees it: its kind, label, state and tooltip. */
    public static String label(GuiEventListener widget) {
        if (!(widget instanceof AbstractWidget w)) return widget.toString();
        String label = w.getMessage().getString() + (w.getMessage() instanceof MutableComponent m && m.style() != null ? " (" + m.style() + ")" : "");
        if (w instanceof EditBox box) {
            label = "text box \"" + box.getValue() + "\"" + (box.getHint() == null ? "" : " hint " + box.getHint().getString())
                    + " (" + label + ")" + (box.isEditable() ? "" : " not editable");
        } else if (w instanceof Checkbox box) {
            label = (box.selected() ? "[x] " : "[ ] ") + label;
        }
        if (!w.active) label += " (inactive)";
        if (w.getTooltip() != null) label += " -- " + w.getTooltip().message().getString().replace("\n", " | ");
        return label;
    }
}
