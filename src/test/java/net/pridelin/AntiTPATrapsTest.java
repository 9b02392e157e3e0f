package net.pridelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server with the built plug-in and types console lines. */
class AntiTPATrapsTest {
    /**
     * These messages are matched exactly as printed, including their § colour codes; TRAP follows
     * each teleport the tests expect to be refused as a trap.
     */
    private static final String TRAP = "§cBạn không thể dịch chuyển đến vị trí đó vì nó được coi là bẫy!";
    private static final String NO_REQUEST = "§cBạn không có yêu cầu TPA đang chờ nào.";
    private static final String NOT_FOUND = "§cKhông tìm thấy người chơi này hoặc họ không trực tuyến.";
    private static final String REQUEST_WARNING = "§eHãy cẩn thận khi TPA! Luôn kiểm tra khu vực dịch chuyển.";
    private static final String ACCEPT_WARNING = "§eBạn sắp dịch chuyển đến một người chơi. Hãy cảnh giác với các bẫy!";

    @TempDir
    Path dir;

    /** Writes config (unless null) as the server owner would, runs the lines and returns what was printed. */
    private String runWith(String[] installed, String config, String... lines) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/AntiTPATraps/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Server server = new Server(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8), installed);
        // target/classes must hold the compiled plug-in and its plugin.yml, so the project has to
        // be built before these tests run.
        server.load(new File("target/classes"));
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return printed.toString(StandardCharsets.UTF_8);
    }

    private String run(String config, String... lines) throws IOException {
        return runWith(new String[0], config, lines);
    }

    /** Each line is printed, in this order. */
    private static void assertPrinted(String out, String... lines) {
        int from = 0;
        for (String line : lines) {
            // Each search starts just past the previous match, so fragments must appear in the
            // given order but may be parts of longer lines; for output "a b", expecting "b" then
            // "a" fails.
            int at = out.indexOf(line, from);
            assertTrue(at >= 0, "not printed in order: " + line + "\n" + out);
            from = at + line.length();
        }
    }

    @Test
    void enablesAnswersCommandsAndDisables() throws IOException {
        // With no config written the plug-in saves its own. "A /tpa" lacks a name, so it gets the
        // usage line; "/tpa A" comes from the console, so it gets the players-only reply.
        String out = run(null, "join A", "A /tpa", "/tpa A");
        assertTrue(Files.exists(dir.resolve("plugins/AntiTPATraps/config.yml")));
        assertPrinted(out, "[AntiTPATraps] SimpleTPA not found. Registering custom TPA commands.",
            "[AntiTPATraps] AntiTPATraps has been enabled!", "[A] Cú pháp: /tpa <tên_người_chơi>",
            "[console] Chỉ người chơi mới có thể sử dụng lệnh này.", "[AntiTPATraps] AntiTPATraps has been disabled!");
    }

    @Test
    void settingsTakeEffect() throws IOException {
        // With fall-trap off, the test expects the 6-block drop at y 70 to go through, while y 10
        // inside stone is still refused with the custom text.
        String out = run("messages:\n  trap-detected: Custom trap\ntrap-types:\n  fall-trap: false\n",
            "join A", "tp A 0.5 70 0.5", "tp A 0.5 10 0.5");
        assertPrinted(out, "teleport A to 0.5 70.0 0.5 (COMMAND) done", "[A] Custom trap");
    }

    @Test
    void teleportIntoTrapIsCancelled() throws IOException {
        // The log floors 0.5, 70, 0.5 to 0,70,0. The same fall spot is refused for COMMAND and
        // PLUGIN causes alike, and 3.5 64 0.5 stands on the stone ground.
        String out = run(null, "join A", "tp A 0.5 70 0.5", "tp A 0.5 70 0.5 PLUGIN", "tp A 3.5 64 0.5");
        assertPrinted(out, "[A] " + TRAP, "[AntiTPATraps] A attempted to TPA into a trap at 0,70,0",
            "teleport A to 0.5 70.0 0.5 (COMMAND) cancelled", "teleport A to 0.5 70.0 0.5 (PLUGIN) cancelled",
            "teleport A to 3.5 64.0 0.5 (COMMAND) done");
    }

    @Test
    void eachTrapKind() throws IOException {
        // Unset blocks below y 64 are stone. In order: y -65 lies below the minimum of -64; a
        // two-block air pocket at y -1 is allowed; y 63 puts the feet in stone, and a stone at y
        // 65 the head; lava 3 blocks away from x 20.5 is refused, but 4 blocks from 19.5 is not;
        // magma 3 blocks under y 64 is refused; air from y 64 to 68 under y 69 is refused, but 64
        // to 67 under y 68 is not; an ENDER_PEARL teleport goes through.
        String out = run(null, "join A",
            "set 0 -65 0 AIR", "set 0 -64 0 AIR", "tp A 0.5 -65 0.5",
            "set 0 -1 0 AIR", "set 0 0 0 AIR", "tp A 0.5 -1 0.5",
            "tp A 0.5 63 0.5",
            "set 10 65 0 STONE", "tp A 10.5 64 0.5",
            "set 23 64 0 LAVA", "tp A 20.5 64 0.5", "tp A 19.5 64 0.5",
            "set 30 61 0 MAGMA_BLOCK", "tp A 30.5 64 0.5",
            "tp A 40.5 69 0.5", "tp A 40.5 68 0.5", "tp A 40.5 80 0.5 ENDER_PEARL");
        assertPrinted(out, "0.5 -65.0 0.5 (COMMAND) cancelled", "0.5 -1.0 0.5 (COMMAND) done", "0.5 63.0 0.5 (COMMAND) cancelled",
            "10.5 64.0 0.5 (COMMAND) cancelled", "20.5 64.0 0.5 (COMMAND) cancelled", "19.5 64.0 0.5 (COMMAND) done",
            "30.5 64.0 0.5 (COMMAND) cancelled", "40.5 69.0 0.5 (COMMAND) cancelled", "40.5 68.0 0.5 (COMMAND) done",
            "40.5 80.0 0.5 (ENDER_PEARL) done");
    }

    @Test
    void deepWaterIsATrapOnlyWhileWaterTrapIsOn() throws IOException {
        // The water at x 3 is three blocks tall, at y 63 to 65. The water at x 13 is two, at y 63
        // and 64. Only the taller column is expected to count, and only with water-trap on.
        String[] lines = {"join A", "set 3 63 0 WATER", "set 3 64 0 WATER", "set 3 65 0 WATER", "tp A 0.5 64 0.5",
            "set 13 63 0 WATER", "set 13 64 0 WATER", "tp A 10.5 64 0.5"};
        assertPrinted(run(null, lines), "A to 0.5 64.0 0.5 (COMMAND) done");
        assertPrinted(run("trap-types:\n  water-trap: true\n", lines),
            "A to 0.5 64.0 0.5 (COMMAND) cancelled", "10.5 64.0 0.5 (COMMAND) done");
    }

    @Test
    void blockBreakingPausesAfterTeleport() throws IOException {
        // B's teleport to y 70 is refused, so only A has just teleported. A's break is refused and
        // B's goes through until the 1-second cooldown has passed.
        String out = run("settings:\n  prevent-block-break-after-teleport:\n    cooldown-seconds: 1\n",
            "join A", "join B", "tp A 3.5 64 0.5", "tp B 0.5 70 0.5", "break A 1 63 0", "break B 2 63 0", "wait 1", "break A 1 63 0");
        assertPrinted(out, "[A] §cBạn không thể đập khối trong 1 giây sau khi dịch chuyển.",
            "break A STONE at 1 63 0 cancelled", "break B STONE at 2 63 0 done", "break A STONE at 1 63 0 done");
    }

    @Test
    void warnsAboutTpaWhenSimpleTpaIsInstalled() throws IOException {
        String out = runWith(new String[] {"SimpleTPA"}, null,
            "join A", "join B", "A /tpa B", "A /tpa", "A /tpahere B", "B /tpaccept");
        assertPrinted(out, "[AntiTPATraps] SimpleTPA found. Using its TPA commands.",
            "[A] " + REQUEST_WARNING, "[A] " + REQUEST_WARNING, "[B] " + ACCEPT_WARNING);
        // split with limit -1 keeps trailing empty parts, so n matches give n + 1 parts. 3 means
        // two warnings: from "/tpa B" and "/tpahere B", none from the bare "/tpa".
        assertEquals(3, out.split(REQUEST_WARNING, -1).length);
    }

    @Test
    void tpaSendsARequest() throws IOException {
        String out = run(null, "join A", "join B", "A /tpa B");
        assertPrinted(out, "[A] §aYêu cầu TPA đến B đã được gửi.",
            "[B] §eBạn có yêu cầu TPA từ A. Gõ §a/tpaccept §eđể chấp nhận hoặc §c/tpadeny §eđể từ chối.",
            "[A] " + REQUEST_WARNING);
    }

    @Test
    void tpacceptMovesTheRequester() throws IOException {
        String out = run(null, "join A", "join B", "tp B 3.5 64 0.5", "A /tpa B", "B /tpaccept");
        assertPrinted(out, "[B] §aYêu cầu TPA đã được chấp nhận.", "[A] §aYêu cầu TPA đã được chấp nhận.",
            "teleport A to 3.5 64.0 0.5 (PLUGIN) done", "[B] " + ACCEPT_WARNING);
    }

    @Test
    void tpadenyDropsTheRequest() throws IOException {
        String out = run(null, "join A", "join B", "B /tpadeny", "A /tpa B", "B /tpadeny", "B /tpaccept");
        assertPrinted(out, "[B] " + NO_REQUEST, "[B] §cYêu cầu TPA đã bị từ chối.", "[A] §cYêu cầu TPA đã bị từ chối.",
            "[B] " + NO_REQUEST);
        assertFalse(out.contains("teleport A"));
    }

    @Test
    void tpahereBringsTheAccepter() throws IOException {
        // A pearls onto the y 70 fall spot, so B accepting the TPA Here is refused as a trap. Once
        // both stand on the ground, B is brought to A. Last, A sends /tpahere and then /tpa, and
        // the accept is expected to move A to B.
        String out = run(null, "join A", "join B", "tp A 0.5 70 0.5 ENDER_PEARL", "A /tpahere B", "B /tpaccept",
            "tp A 0.5 64 0.5", "tp B 3.5 64 0.5", "A /tpahere B", "B /tpaccept",
            "tp B 3.5 64 0.5", "A /tpahere B", "A /tpa B", "B /tpaccept");
        assertPrinted(out, "[B] §eBạn có yêu cầu TPA từ A (TPA Here).",
            "[AntiTPATraps] B attempted to TPA into a trap (via custom TPA) at 0,70,0",
            "teleport B to 0.5 64.0 0.5 (PLUGIN) done", "teleport A to 3.5 64.0 0.5 (PLUGIN) done");
    }

    @Test
    void tpaAndTpahereRefuseBadNames() throws IOException {
        String out = run(null, "join A", "A /tpa", "A /tpa Nobody", "A /tpa A",
            "A /tpahere", "A /tpahere Nobody", "A /tpahere A");
        String self = "[A] §cBạn không thể TPA đến chính mình.";
        assertPrinted(out, "[A] Cú pháp: /tpa <tên_người_chơi>", "[A] " + NOT_FOUND, self,
            "[A] Cú pháp: /tpahere <tên_người_chơi>", "[A] " + NOT_FOUND, self);
    }

    @Test
    void tpacceptRefusesWithoutAValidRequest() throws IOException {
        // The timeout is 0 seconds. A bare accept and one naming C, who sent nothing, find no
        // request. With B on a trap, both players get TRAP. After A quits, its request is first
        // not found and then gone. Only the accept after wait 1 has timed out.
        String out = run("settings:\n  tpa-timeout-seconds: 0\n", "join A", "join B", "join C",
            "B /tpaccept", "A /tpa B", "B /tpaccept C", "B /tpaccept Nobody",
            "tp B 0.5 70 0.5 ENDER_PEARL", "B /tpaccept",
            "A /tpa B", "quit A", "B /tpaccept", "B /tpaccept",
            "join A", "A /tpa B", "wait 1", "B /tpaccept");
        assertPrinted(out, "[B] " + NO_REQUEST, "[B] " + NO_REQUEST, "[B] " + NOT_FOUND,
            "[B] " + TRAP, "[A] " + TRAP, "[AntiTPATraps] A attempted to TPA into a trap (via custom TPA) at 0,70,0",
            "[B] " + NOT_FOUND, "[B] " + NO_REQUEST,
            "[B] §cYêu cầu TPA đã hết thời gian.", "[A] §cYêu cầu TPA đã hết thời gian.");
        assertFalse(out.contains("(PLUGIN)"));
    }
}
