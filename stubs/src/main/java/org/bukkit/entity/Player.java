// Stand-in for the Bukkit API, not the real thing: a player of the stand-in Server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private Location location;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    /** The same for each login under one name, as on a server in offline mode. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** False once the player quit, also after a new login under the same name. */
    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    public Location getLocation() {
        return location.clone();
    }

    @Override
    public void sendMessage(String message) {
        server.out.println("[" + name + "] " + message);
    }

    /** Fires a PlayerTeleportEvent and moves the player only when no listener cancelled it. */
    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, to.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            location = to.clone();
        }
        server.report("teleport " + name + " to " + to + " (" + cause + ")", event);
        return !event.isCancelled();
    }
}
