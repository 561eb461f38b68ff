// Backend stand-in: starts Debian's prosody (the real XMPP server of a run) on a free port with a temp data folder,
// from the template stubs/prosody/prosody.cfg.lua, after registering each account with prosodyctl.
package backend;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class Prosody {
    static final String DOMAIN = "im.example";
    /** XmppManager logs in with password = userId + this suffix. */
    static final String SUFFIX = "YOUR_PASSWORD_SUFFIX";
    /** The account the pusher sends from. */
    static final String SYSTEM = "system";

    final int port;
    final File dir;
    private Process process;

    private Prosody(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    static Prosody start(File template, List<String> users) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Prosody p = new Prosody(port, Files.createTempDirectory("prosody").toFile());
        File cfg = new File(p.dir, "prosody.cfg.lua");
        String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)
                .replace("{{PORT}}", port + "").replace("{{DATA}}", p.dir.getAbsolutePath());
        Files.write(cfg.toPath(), text.getBytes(StandardCharsets.UTF_8));
        List<String> accounts = new ArrayList<>(users);
        accounts.add(SYSTEM);
        for (String user : accounts) {
            Process reg = new ProcessBuilder("prosodyctl", "--config", cfg.getAbsolutePath(), "register", user, DOMAIN, user + SUFFIX)
                    .redirectErrorStream(true).redirectOutput(new File(p.dir, "prosodyctl.log")).start();
            if (!reg.waitFor(20, TimeUnit.SECONDS) || reg.exitValue() != 0) {
                reg.destroy();
                throw new IllegalStateException("prosodyctl register " + user + " failed");
            }
        }
        p.process = new ProcessBuilder("prosody", "-F", "--config", cfg.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(p.dir, "stdout.log")).start();
        long until = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (!p.process.isAlive() || System.currentTimeMillis() > until) {
                    String out = new String(Files.readAllBytes(new File(p.dir, "stdout.log").toPath()), StandardCharsets.UTF_8);
                    p.stop();
                    throw new IllegalStateException("prosody did not start: " + out);
                }
                Thread.sleep(100);
            }
        }
        return p;
    }

    /** Replaces every offline store with these message bodies per user id (prosody's internal list format). */
    void offline(Map<Long, List<String>> bodies) {
        File dirOf = new File(dir, DOMAIN.replace(".", "%2e") + "/offline");
        File[] old = dirOf.listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        dirOf.mkdirs();
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<Long, List<String>> e : bodies.entrySet()) {
            StringBuilder out = new StringBuilder();
            for (String body : e.getValue()) {
                String id = UUID.randomUUID().toString();
                out.append("item({{\"").append(body).append("\";name=\"body\";attr={};};name=\"message\";attr={to=\"")
                        .append(e.getKey()).append('@').append(DOMAIN).append("\";from=\"").append(SYSTEM).append('@').append(DOMAIN)
                        .append("/backend\";type=\"chat\";id=\"").append(id).append("\";};key=\"").append(id)
                        .append("\";when=").append(now).append(";with=\"\";});\n");
            }
            try {
                Files.write(new File(dirOf, e.getKey() + ".list").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                Backend.log("offline store of " + e.getKey() + " not written: " + ex);
            }
        }
    }

    void stop() {
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException ignored) {
                process.destroyForcibly();
            }
        }
        delete(dir);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
