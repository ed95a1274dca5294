package gamehost;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;

/**
 * The start: plays the game's part for the mod. Loads it, starts an integrated server in a game folder
 * (the first argument, or ./run), joins the local player, then ticks and draws twenty times a second
 * while it takes the player's input as typed lines and prints what the player is shown.
 */
public final class Example {

    private static final String HELP = """
            Type a line and press Enter:
              key <mapping>            press a key by its mapping name: open_menu (G), toggle_broadcast (B),
                                       panic (Delete), watch_nearest, inventory (E), use; or escape,
                                       which closes the open screen, or with none open pauses the
                                       game (mappings act with none open)
              click <label>            click the button with that label on the open screen
              wheel <amount> [shift|ctrl|alt]
              group join <name> | group leave
              quit""";

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft client = Game.load(Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath());
        Game.startServer();
        Game.joinLocal();
        System.out.println(HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread.ofVirtual().start(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });

        Screen shown = null;
        int messages = 0;
        while (true) {
            String line = lines.poll();
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line);
                if (line.trim().equals("quit")) break;
                act(client, line.trim().split("\\s+"));
            }
            client.tick();
            client.drawGui();
            client.drawLevel();
            if (line != null || client.screen != shown) {
                if (client.screen != shown || client.screen != null) print(client.screen);
                shown = client.screen;
            }
            List<String> overlay = client.player.overlayMessages();
            for (; messages < overlay.size(); messages++) System.out.println("[message] " + overlay.get(messages));
            Thread.sleep(50);
        }
        Game.leave();
        Game.stopServer();
        System.exit(0);
    }

    private static void act(Minecraft client, String[] words) {
        switch (words[0]) {
            case "key" -> {
                if (words.length < 2) break;
                if (words[1].equals("escape")) {
                    client.pressKey(InputConstants.KEY_ESCAPE);
                    client.releaseKey(InputConstants.KEY_ESCAPE);
                    break;
                }
                KeyMapping mapping = KeyMapping.all().stream()
                        .filter(m -> m.getName().endsWith("." + words[1])).findFirst().orElse(null);
                if (mapping == null) {
                    System.out.println("No key mapping " + words[1]);
                } else {
                    press(mapping, client);
                }
            }
            case "click" -> {
                String label = String.join(" ", List.of(words).subList(1, words.length));
                Button button = client.screen == null ? null : client.screen.children().stream()
                        .filter(b -> b.getMessage().getString().equalsIgnoreCase(label)).findFirst().orElse(null);
                if (button == null) {
                    System.out.println("No button " + label);
                } else {
                    double x = button.getX() + button.getWidth() / 2.0;
                    double y = button.getY() + button.getHeight() / 2.0;
                    client.pressMouse(x, y, 0);
                    client.releaseMouse(x, y, 0);
                }
            }
            case "wheel" -> {
                int modifier = words.length < 3 ? -1 : switch (words[2]) {
                    case "shift" -> InputConstants.KEY_LSHIFT;
                    case "ctrl" -> InputConstants.KEY_LCONTROL;
                    case "alt" -> InputConstants.KEY_LALT;
                    default -> -1;
                };
                if (modifier >= 0) client.pressKey(modifier);
                client.scroll(words.length < 2 ? 1 : Double.parseDouble(words[1]));
                if (modifier >= 0) client.releaseKey(modifier);
            }
            case "group" -> {
                if (words.length > 2 && words[1].equals("join")) {
                    Game.VOICECHAT.joinGroup(client.getUser().getProfileId(), words[2]);
                } else {
                    Game.VOICECHAT.leaveGroup(client.getUser().getProfileId());
                }
            }
            default -> System.out.println(HELP);
        }
    }

    /** The press is seen by one tick, then the key comes up again. */
    private static void press(KeyMapping mapping, Minecraft client) {
        InputConstants.Key key = mapping.getDefaultKey();
        if (key.type() == InputConstants.Type.MOUSE) {
            client.pressMouse(0, 0, key.value());
            client.tick();
            client.releaseMouse(0, 0, key.value());
        } else {
            client.pressKey(key.value());
            client.tick();
            client.releaseKey(key.value());
        }
    }

    private static void print(Screen screen) {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        StringBuilder text = new StringBuilder("[screen] " + screen.getTitle().getString() + ":");
        for (Button button : screen.children()) {
            text.append(" [").append(button.getMessage().getString());
            if (button instanceof SpriteIconButton icon) text.append(" (").append(icon.sprite().path()).append(')');
            if (!button.active) text.append(", off");
            text.append(']');
        }
        System.out.println(text);
    }
}
