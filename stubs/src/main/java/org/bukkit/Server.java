// Stand-in for a Minecraft server, not the real thing: it loads the plug-in jars in plugins/ by
// their plugin.yml, keeps a flat World and the players online, and takes console lines as the
// players' actions (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Where players' messages, the console's and the plug-ins' log lines are printed. */
    public final PrintStream out;
    private final File dir;
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console;

    /** Each name in installed counts as a plug-in that does nothing. */
    public Server(File dir, PrintStream out, String... installed) {
        this.dir = dir;
        this.out = out;
        console = message -> out.println("[console] " + message);
        for (String name : installed) {
            JavaPlugin plugin = new JavaPlugin() { };
            plugin.init(this, name, null, null);
            pluginManager.enablePlugin(plugin);
        }
    }

    /** Starts a server in the working folder with the jars in plugins/ and reads console lines. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8), args);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads a plug-in jar, or a folder laid out as one, by its plugin.yml and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(this, name, loader, new File(dir, "plugins/" + name));
            ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, spec) -> {
                Map<String, Object> details = spec == null ? Map.of() : spec;
                PluginCommand command = new PluginCommand(label, details.getOrDefault("usage", "/" + label).toString());
                // Each command goes under its bare label and aliases only, unlike Bukkit, which
                // also registers it as pluginname:label.
                commands.put(label.toLowerCase(), command);
                Object aliases = details.getOrDefault("aliases", List.of());
                for (Object alias : aliases instanceof List ? (List<?>) aliases : List.of(aliases)) {
                    commands.put(alias.toString().toLowerCase(), command);
                }
            });
            pluginManager.enablePlugin(plugin);
        } catch (Exception e) {
            out.println("Could not load " + jar + ": " + e);
        }
    }

    /** Takes console lines until "stop" or the end of input, then disables the plug-ins. */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                handle(line.trim());
            } catch (Exception e) {
                out.println("Error: " + e);
            }
        }
        pluginManager.disablePlugins();
    }

    private void handle(String line) throws InterruptedException {
        String[] a = line.split(" +");
        if (line.startsWith("/")) {
            dispatch(console, line);
        } else if (a.length > 1 && a[1].startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(players.get(a[0]), line.substring(a[0].length()).trim());
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatch(event.getPlayer(), event.getMessage());
            }
        } else if (a[0].equals("join")) {
            players.put(a[1], new Player(this, a[1], new Location(world, 0.5, 64, 0.5)));
            out.println(a[1] + " joined");
        } else if (a[0].equals("quit")) {
            players.remove(a[1]);
            out.println(a[1] + " left");
        } else if (a[0].equals("set")) {
            world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).setType(Material.valueOf(a[4]));
        } else if (a[0].equals("tp")) {
            Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            players.get(a[1]).teleport(to, TeleportCause.valueOf(a.length > 5 ? a[5] : "COMMAND"));
        } else if (a[0].equals("break")) {
            Block block = world.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
            // The event carries no block, unlike Bukkit's BlockBreakEvent, whose constructor takes
            // the block as well as the player.
            BlockBreakEvent event = new BlockBreakEvent(players.get(a[1]));
            pluginManager.callEvent(event);
            report("break " + a[1] + " " + block.getType() + " at " + a[2] + " " + a[3] + " " + a[4], event);
            if (!event.isCancelled()) {
                block.setType(Material.AIR);
            }
        } else if (a[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
        } else {
            out.println("Unknown console line: " + line);
        }
    }

    /** Runs "/label args" for the sender, by the plugin.yml command of that name or alias. */
    private void dispatch(CommandSender sender, String message) {
        String[] words = message.substring(1).split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage());
        }
    }

    /** Prints whether a teleport or a block break went through. */
    public void report(String what, Event event) {
        out.println(what + (event.isCancelled() ? " cancelled" : " done"));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * An exact, case-sensitive lookup, unlike CraftBukkit's getPlayer, which falls back to
     * matching the start of an online player's name.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
}
