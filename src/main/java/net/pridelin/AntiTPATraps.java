package net.pridelin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and listener. It blocks command and plugin teleports whose destination looks
 * like a trap, pauses block breaking for a while after a teleport, warns about TPA commands, and
 * supplies its own /tpa, /tpaccept, /tpadeny and /tpahere when SimpleTPA is absent.
 */
public class AntiTPATraps extends JavaPlugin implements Listener {

    private FileConfiguration config;
    private String trapDetectedMessage;
    private boolean checkSurroundingBlocks;
    private int checkRadius;
    private boolean preventLavaTrap;
    private boolean preventVoidTrap;
    private boolean preventSuffocationTrap;
    private boolean preventWaterTrap;
    private boolean preventFallTrap;

    // Prevent block breaking after teleport
    private boolean preventBlockBreakAfterTeleport;
    private int blockBreakCooldownSeconds;
    private String blockBreakCooldownMessage;
    /**
     * An entry is removed only when a block break finds its cooldown over, so a player who
     * teleports and never breaks a block keeps an entry.
     */
    private Map<UUID, Long> lastTeleportTime; // To track teleport times

    // TPA warning feature
    private boolean enableTpaWarning;
    private String tpaRequestWarningMessage;
    private String tpaAcceptWarningMessage;

    // Custom TPA support
    private boolean hasSimpleTPA; // To check if SimpleTPA is installed
    // Map to store pending TPA requests: Target UUID -> Sender UUID
    private Map<UUID, UUID> tpaRequests;
    // Targets whose pending request came from /tpahere, so accepting brings the target to the sender
    private Set<UUID> tpaHereRequests;
    // Map to track when the *last* request was made to a specific target
    private Map<UUID, Long> tpaRequestTime; // Target UUID -> Last request time
    // TPA timeout time (in seconds)
    private int tpaTimeoutSeconds;

    // Messages for custom TPA
    private String tpaRequestSent;
    private String tpaRequestReceived;
    private String tpaRequestAccepted;
    private String tpaRequestDenied;
    private String tpaRequestTimedOut;
    private String tpaNoPendingRequest;
    private String playerNotFound;
    private String cannotTpaToSelf;

    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        // saveDefaultConfig must run first so this picks up a file that exists; loadConfig reads
        // from this field.
        config = getConfig();

        // Load messages and settings from config
        loadConfig();

        // Initialize tracking map for block break cooldown
        lastTeleportTime = new HashMap<>();

        // Check for SimpleTPA
        if (getServer().getPluginManager().getPlugin("SimpleTPA") != null) {
            hasSimpleTPA = true;
            getLogger().info("SimpleTPA found. Using its TPA commands.");
        } else {
            hasSimpleTPA = false;
            getLogger().info("SimpleTPA not found. Registering custom TPA commands.");
            // Initialize custom TPA maps
            // They stay null when SimpleTPA is present. Only CustomTPACommand reads them, and
            // it is registered only in this branch.
            tpaRequests = new ConcurrentHashMap<>();
            tpaRequestTime = new ConcurrentHashMap<>();
            tpaHereRequests = ConcurrentHashMap.newKeySet();
            // Register custom TPA commands
            // The commands must be declared in plugin.yml, otherwise getCommand returns null and
            // enabling fails. The separate executor instances share state through the outer
            // fields.
            getCommand("tpa").setExecutor(new CustomTPACommand());
            getCommand("tpaccept").setExecutor(new CustomTPACommand());
            getCommand("tpadeny").setExecutor(new CustomTPACommand());
            getCommand("tpahere").setExecutor(new CustomTPACommand());
        }

        // Register listeners
        getServer().getPluginManager().registerEvents(this, this);

        getLogger().info("AntiTPATraps has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("AntiTPATraps has been disabled!");
    }

    /**
     * Only called from onEnable, so settings are read once per enable. Messages keep '&' colour
     * codes, and each send swaps them for '§'.
     */
    private void loadConfig() {
        // Load tất cả thông báo và cài đặt
        trapDetectedMessage = config.getString("messages.trap-detected", "&cBạn không thể dịch chuyển đến vị trí đó vì nó được coi là bẫy!");
        blockBreakCooldownMessage = config.getString("messages.block-break-cooldown", "&cBạn không thể đập khối trong %seconds% giây sau khi dịch chuyển.");
        tpaRequestWarningMessage = config.getString("messages.tpa-request-warning", "&eHãy cẩn thận khi TPA! Luôn kiểm tra khu vực dịch chuyển.");
        tpaAcceptWarningMessage = config.getString("messages.tpa-accept-warning", "&eBạn sắp dịch chuyển đến một người chơi. Hãy cảnh giác với các bẫy!");

        checkSurroundingBlocks = config.getBoolean("settings.check-surrounding-blocks", true);
        // The scan covers a cube of side 2r+1 minus the centre: radius 3 checks 7*7*7-1 = 342
        // blocks, plus up to two lookups above each water block. A radius of 0 or less checks
        // nothing.
        checkRadius = config.getInt("settings.check-radius", 3);

        // Load loại bẫy được bật/tắt
        preventLavaTrap = config.getBoolean("trap-types.lava-trap", true);
        preventVoidTrap = config.getBoolean("trap-types.void-trap", true);
        preventSuffocationTrap = config.getBoolean("trap-types.suffocation-trap", true);
        preventWaterTrap = config.getBoolean("trap-types.water-trap", false);
        preventFallTrap = config.getBoolean("trap-types.fall-trap", true);

        // Load settings
        preventBlockBreakAfterTeleport = config.getBoolean("settings.prevent-block-break-after-teleport.enabled", true);
        blockBreakCooldownSeconds = config.getInt("settings.prevent-block-break-after-teleport.cooldown-seconds", 5);
        enableTpaWarning = config.getBoolean("settings.enable-tpa-warning", true);
        tpaTimeoutSeconds = config.getInt("settings.tpa-timeout-seconds", 60); // Default 60 seconds

        // Load messages for custom TPA
        tpaRequestSent = config.getString("messages.tpa-custom.request-sent", "&aYêu cầu TPA đến %target% đã được gửi.");
        tpaRequestReceived = config.getString("messages.tpa-custom.request-received", "&eBạn có yêu cầu TPA từ %sender%. Gõ &a/tpaccept &eđể chấp nhận hoặc &c/tpadeny &eđể từ chối.");
        tpaRequestAccepted = config.getString("messages.tpa-custom.request-accepted", "&aYêu cầu TPA đã được chấp nhận. Bạn sẽ được dịch chuyển trong vài giây.");
        tpaRequestDenied = config.getString("messages.tpa-custom.request-denied", "&cYêu cầu TPA đã bị từ chối.");
        tpaRequestTimedOut = config.getString("messages.tpa-custom.request-timed-out", "&cYêu cầu TPA đã hết thời gian.");
        tpaNoPendingRequest = config.getString("messages.tpa-custom.no-pending-request", "&cBạn không có yêu cầu TPA đang chờ nào.");
        playerNotFound = config.getString("messages.tpa-custom.player-not-found", "&cKhông tìm thấy người chơi này hoặc họ không trực tuyến.");
        cannotTpaToSelf = config.getString("messages.tpa-custom.cannot-tpa-to-self", "&cBạn không thể TPA đến chính mình.");
    }

    /**
     * Only COMMAND and PLUGIN causes are checked for traps, but any uncancelled teleport starts
     * the block-break cooldown. Without ignoreCancelled this runs even for events another plugin
     * already cancelled, and then records no time.
     */
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Kiểm tra nếu event xảy ra bằng lệnh hoặc plugin
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND ||
            event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {

            Location toLocation = event.getTo();
            if (toLocation == null || toLocation.getWorld() == null) return;

            // Kiểm tra xem vị trí đích có phải là bẫy không
            if (isTrapLocation(toLocation, event.getPlayer())) {
                event.setCancelled(true);
                Player player = event.getPlayer();

                // Hiển thị thông báo cho người chơi
                player.sendMessage(trapDetectedMessage.replace("&", "§"));

                // Ghi log
                getLogger().info(player.getName() + " attempted to TPA into a trap at " +
                    toLocation.getBlockX() + "," + toLocation.getBlockY() + "," + toLocation.getBlockZ());
            }
        }

        // Ghi lại thời gian dịch chuyển để áp dụng tính năng chống đập block sau TP
        if (!event.isCancelled() && preventBlockBreakAfterTeleport) {
            lastTeleportTime.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!preventBlockBreakAfterTeleport) return;

        Player player = event.getPlayer();
        if (lastTeleportTime.containsKey(player.getUniqueId())) {
            // Integer division truncates. At 4900 ms elapsed this gives 4, so a 5 second cooldown
            // still blocks and reports 1 second left.
            long timeElapsed = (System.currentTimeMillis() - lastTeleportTime.get(player.getUniqueId())) / 1000; // Time in seconds

            // With a cooldown of 5, breaks are blocked while 0 to 4 whole seconds have passed.
            if (timeElapsed < blockBreakCooldownSeconds) {
                event.setCancelled(true);
                String message = blockBreakCooldownMessage.replace("%seconds%", String.valueOf(blockBreakCooldownSeconds - timeElapsed));
                player.sendMessage(message.replace("&", "§"));
            } else {
                // Cooldown expired, remove from map
                lastTeleportTime.remove(player.getUniqueId());
            }
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Only show warning if SimpleTPA is present (otherwise custom TPA messages are handled by the plugin itself)
        if (hasSimpleTPA) {
            if (!enableTpaWarning) return;

            Player player = event.getPlayer();
            // Lower-casing lets "/TPA name" match too.
            String message = event.getMessage().toLowerCase();

            // The trailing space keeps "/tpaccept" and "/tpahere" out of this branch. A bare
            // "/tpa" with no argument gets no warning.
            if (message.startsWith("/tpa ")) {
                player.sendMessage(tpaRequestWarningMessage.replace("&", "§"));
            } else if (message.equals("/tpaccept") || message.startsWith("/tpaccept ")) { // Covers /tpaccept and /tpaccept <playername>
                player.sendMessage(tpaAcceptWarningMessage.replace("&", "§"));
            } else if (message.startsWith("/tpahere ")) {
                player.sendMessage(tpaRequestWarningMessage.replace("&", "§"));
            }
        }
    }

    /**
     * Checks run in order and the first match returns true. The player argument is not read.
     */
    private boolean isTrapLocation(Location loc, Player player) {
        // Kiểm tra bẫy hố sâu (void trap)
        if (preventVoidTrap && loc.getY() < loc.getWorld().getMinHeight()) {
            return true;
        }

        // Kiểm tra bẫy suffocation (người chơi bị ngạt trong khối rắn)
        if (preventSuffocationTrap) {
            // Feet and head blocks are both checked because a player is two blocks tall.
            Material playerFeetBlock = loc.getBlock().getType();
            Material playerHeadBlock = loc.clone().add(0, 1, 0).getBlock().getType();

            if (playerFeetBlock.isSolid() || playerHeadBlock.isSolid()) {
                return true;
            }
        }

        // Kiểm tra xung quanh vị trí
        if (checkSurroundingBlocks) {
            for (int x = -checkRadius; x <= checkRadius; x++) {
                for (int y = -checkRadius; y <= checkRadius; y++) {
                    for (int z = -checkRadius; z <= checkRadius; z++) {
                        // Bỏ qua vị trí người chơi (0,0,0)
                        if (x == 0 && y == 0 && z == 0) continue;

                        // Location.add changes the object it is called on, so each offset starts
                        // from a fresh clone of loc. The same applies to every clone().add or
                        // subtract below.
                        Location checkLoc = loc.clone().add(x, y, z);
                        Material material = checkLoc.getBlock().getType();

                        // Kiểm tra bẫy dung nham
                        if (preventLavaTrap && (material == Material.LAVA || material == Material.MAGMA_BLOCK)) {
                            return true;
                        }

                        // Kiểm tra bẫy nước sâu (có thể gây đuối nước)
                        if (preventWaterTrap && material == Material.WATER) {
                            // Kiểm tra xem có phải là nước sâu không (có khối nước phía trên)
                            // Water only counts as deep when this block and the two above it are
                            // all water. Those upper blocks may lie outside the scanned cube.
                            Location above1 = checkLoc.clone().add(0, 1, 0);
                            Location above2 = checkLoc.clone().add(0, 2, 0);

                            if (above1.getBlock().getType() == Material.WATER &&
                                above2.getBlock().getType() == Material.WATER) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Kiểm tra bẫy rơi từ trên cao
        if (preventFallTrap) {
            // The fall check only runs when the block directly below is plain AIR.
            Location blockBelow = loc.clone().subtract(0, 1, 0);
            if (blockBelow.getBlock().getType() == Material.AIR) {
                // Kiểm tra nhiều khối bên dưới
                int airBlocksBelow = 0;
                // The count starts again at the block below and stops at the first non-air block
                // or after 20. Standing over 4 air blocks and then ground gives 4, which is not a
                // trap; 5 or more is.
                for (int i = 1; i <= 20; i++) {
                    if (loc.clone().subtract(0, i, 0).getBlock().getType() == Material.AIR) {
                        airBlocksBelow++;
                    } else {
                        break;
                    }
                }

                // Nếu có từ 5 khối không khí trở lên bên dưới, đó là bẫy rơi
                if (airBlocksBelow >= 5) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Custom TPA Command Executor
     * Handles /tpa, /tpaccept, /tpadeny, /tpahere if SimpleTPA is not found.
     */
    private class CustomTPACommand implements CommandExecutor {
        /**
         * Every path returns true, so Bukkit never prints the plugin.yml usage text.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Chỉ người chơi mới có thể sử dụng lệnh này.");
                return true;
            }
            Player player = (Player) sender;
            // The registered command name is compared, so aliases land in the same branch.
            String cmdName = command.getName().toLowerCase();

            if (cmdName.equals("tpa")) {
                if (args.length != 1) {
                    player.sendMessage("Cú pháp: /tpa <tên_người_chơi>");
                    return true;
                }
                Player target = getServer().getPlayer(args[0]);

                if (target == null || !target.isOnline()) {
                    player.sendMessage(playerNotFound.replace("&", "§"));
                    return true;
                }

                if (player.getUniqueId().equals(target.getUniqueId())) {
                    player.sendMessage(cannotTpaToSelf.replace("&", "§"));
                    return true;
                }

                // Store the request
                // Each target holds one pending request. A new /tpa or /tpahere to the same target
                // replaces the earlier sender and restarts its timer.
                tpaRequests.put(target.getUniqueId(), player.getUniqueId());
                tpaRequestTime.put(target.getUniqueId(), System.currentTimeMillis());
                tpaHereRequests.remove(target.getUniqueId());

                player.sendMessage(tpaRequestSent.replace("%target%", target.getName()).replace("&", "§"));
                target.sendMessage(tpaRequestReceived.replace("%sender%", player.getName()).replace("&", "§"));

                // Send warning to sender after request
                if (enableTpaWarning) {
                    player.sendMessage(tpaRequestWarningMessage.replace("&", "§"));
                }

            } else if (cmdName.equals("tpaccept")) {
                Player senderPlayer;
                if (args.length > 0) {
                    senderPlayer = getServer().getPlayer(args[0]);
                    if (senderPlayer == null || !senderPlayer.isOnline()) {
                        player.sendMessage(playerNotFound.replace("&", "§"));
                        return true;
                    }
                    // A named accept has to match the single stored sender. Any other name is
                    // treated as having no request.
                    if (!tpaRequests.containsKey(player.getUniqueId()) || !tpaRequests.get(player.getUniqueId()).equals(senderPlayer.getUniqueId())) {
                         player.sendMessage(tpaNoPendingRequest.replace("&", "§"));
                         return true;
                    }
                } else {
                    // Check if there's any pending request for this player
                    if (!tpaRequests.containsKey(player.getUniqueId())) {
                        player.sendMessage(tpaNoPendingRequest.replace("&", "§"));
                        return true;
                    }
                    // Without a name, the stored sender is accepted. If that sender is offline,
                    // the entry is dropped.
                    senderPlayer = getServer().getPlayer(tpaRequests.get(player.getUniqueId()));
                     if (senderPlayer == null || !senderPlayer.isOnline()) {
                        player.sendMessage(playerNotFound.replace("&", "§"));
                        tpaRequests.remove(player.getUniqueId()); // Clean up invalid request
                        tpaRequestTime.remove(player.getUniqueId());
                        return true;
                    }
                }

                // Check for timeout
                long timeElapsed = (System.currentTimeMillis() - tpaRequestTime.get(player.getUniqueId())) / 1000;
                // The timeout is checked only here. Expired entries stay until someone accepts or
                // denies. With truncated seconds and '>', a 60 second timeout still accepts at
                // 60.9 s.
                if (timeElapsed > tpaTimeoutSeconds) {
                    player.sendMessage(tpaRequestTimedOut.replace("&", "§"));
                    senderPlayer.sendMessage(tpaRequestTimedOut.replace("&", "§"));
                    tpaRequests.remove(player.getUniqueId());
                    tpaRequestTime.remove(player.getUniqueId());
                    return true;
                }

                // A /tpahere request brings the accepter to its sender; any other brings the sender here.
                boolean here = tpaHereRequests.contains(player.getUniqueId());
                Player traveller = here ? player : senderPlayer;
                Location destination = (here ? senderPlayer : player).getLocation();

                // Check if the destination is a trap
                if (isTrapLocation(destination, traveller)) { // Pass traveller for context
                    // The destination is the other player's current position, so that is what gets
                    // tested. A trap cancels the request for both players.
                    player.sendMessage(trapDetectedMessage.replace("&", "§"));
                    senderPlayer.sendMessage(trapDetectedMessage.replace("&", "§"));
                    getLogger().info(traveller.getName() + " attempted to TPA into a trap (via custom TPA) at " +
                         destination.getBlockX() + "," + destination.getBlockY() + "," + destination.getBlockZ());
                    tpaRequests.remove(player.getUniqueId());
                    tpaRequestTime.remove(player.getUniqueId());
                    return true; // Cancel teleport if target's current location is a trap
                }

                // The accepted messages go out before the teleport. The teleport uses cause
                // PLUGIN, so onPlayerTeleport checks the spot again, may cancel it, and starts the
                // block-break cooldown for the teleported player.
                player.sendMessage(tpaRequestAccepted.replace("&", "§"));
                senderPlayer.sendMessage(tpaRequestAccepted.replace("&", "§"));

                // Perform teleport
                traveller.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);

                // Send warning to accepter
                if (enableTpaWarning) {
                    player.sendMessage(tpaAcceptWarningMessage.replace("&", "§"));
                }

                // The request is cleared whether or not the teleport went through.
                tpaRequests.remove(player.getUniqueId());
                tpaRequestTime.remove(player.getUniqueId());

            } else if (cmdName.equals("tpadeny")) {
                 // Deny takes no argument and drops whichever single request is stored for this
                 // player.
                 if (!tpaRequests.containsKey(player.getUniqueId())) {
                    player.sendMessage(tpaNoPendingRequest.replace("&", "§"));
                    return true;
                }
                UUID senderUUID = tpaRequests.get(player.getUniqueId());
                Player senderPlayer = getServer().getPlayer(senderUUID);

                player.sendMessage(tpaRequestDenied.replace("&", "§"));
                // The requester may have logged off, so they are told only if still online.
                if (senderPlayer != null && senderPlayer.isOnline()) {
                    senderPlayer.sendMessage(tpaRequestDenied.replace("&", "§"));
                }
                tpaRequests.remove(player.getUniqueId());
                tpaRequestTime.remove(player.getUniqueId());

            } else if (cmdName.equals("tpahere")) {
                // Stored like /tpa but marked in tpaHereRequests; the receiver sees it tagged "(TPA Here)"
                if (args.length != 1) {
                    player.sendMessage("Cú pháp: /tpahere <tên_người_chơi>");
                    return true;
                }
                // These are the same checks as /tpa. The request is stored under the target with
                // this player as sender.
                Player target = getServer().getPlayer(args[0]);

                if (target == null || !target.isOnline()) {
                    player.sendMessage(playerNotFound.replace("&", "§"));
                    return true;
                }
                if (player.getUniqueId().equals(target.getUniqueId())) {
                    player.sendMessage(cannotTpaToSelf.replace("&", "§"));
                    return true;
                }

                // Store the request
                tpaRequests.put(target.getUniqueId(), player.getUniqueId());
                tpaRequestTime.put(target.getUniqueId(), System.currentTimeMillis());
                tpaHereRequests.add(target.getUniqueId());

                player.sendMessage(tpaRequestSent.replace("%target%", target.getName()).replace("&", "§"));
                target.sendMessage(tpaRequestReceived.replace("%sender%", player.getName() + " (TPA Here)").replace("&", "§"));

                // Send warning to sender after request
                if (enableTpaWarning) {
                    player.sendMessage(tpaRequestWarningMessage.replace("&", "§"));
                }
            }
            return true;
        }
    }
}
