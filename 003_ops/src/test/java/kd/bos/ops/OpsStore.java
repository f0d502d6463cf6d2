package kd.bos.ops;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: an app store written into a temporary folder, and runs of kd.bos.ops.Main in a
 * child JVM the way an operator starts it (working directory {@code <run>/bin}, output in
 * {@code <run>/run.log}). Every run is its own JVM, since Main, SystemUtils and AppstoreDigest keep
 * static state.
 */
public class OpsStore {

    public final Path root;
    public final Path store;
    /** The class path of the runs. */
    public String classPath = System.getProperty("java.class.path");

    public OpsStore() throws IOException {
        root = Files.createTempDirectory("ops-store");
        store = Files.createDirectories(root.resolve("store"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> org.apache.commons.io.FileUtils.deleteQuietly(root.toFile())));
    }

    /** A platform store: bos/bos.xml (bos-mservice-web, bos-core) and trd/trd.xml (trd-spring). */
    public static OpsStore platform() throws IOException {
        OpsStore s = new OpsStore();
        s.zip("bos", "bos-mservice-web", "bos-mservice-web-1.0.jar");
        s.zip("bos", "bos-core", "bos-core.jar", "bos-util.jar");
        s.zip("trd", "trd-spring", "spring.jar");
        s.file("bos/bos.xml", zips("bos-mservice-web", "bos-core"));
        s.file("trd/trd.xml", "<root>" + zips("trd-spring") + "</root>");
        return s;
    }

    /** {@code <zips><zip>a</zip>...</zips>}, the list format XmlUtils.getLibs reads. */
    public static String zips(String... names) {
        StringBuilder sb = new StringBuilder("<zips>");
        for (String n : names) {
            sb.append("<zip>").append(n).append("</zip>");
        }
        return sb.append("</zips>").toString();
    }

    /** {@code <dir>/<name>.zip} holding {@code <name>/<jar>} entries only (no directory entries). */
    public OpsStore zip(String dir, String name, String... jars) throws IOException {
        Path zip = Files.createDirectories(store.resolve(dir)).resolve(name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String jar : jars) {
                out.putNextEntry(new ZipEntry(name + "/" + jar));
                out.write(("jar " + jar).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return this;
    }

    public OpsStore file(String path, String text) throws IOException {
        Path p = store.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Writes digest/appstoreDigest.json; entries are "bos:x.zip" (the file's real SHA-256) or
     * "bos:x.zip=hex" (a given digest). The digest JSON is encrypted block by block with a fresh
     * RSA private key.
     */
    public OpsStore digest(String... entries) throws Exception {
        StringBuilder[] lists = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        List<String> dirs = Arrays.asList("bos", "biz", "trd");
        for (String e : entries) {
            String dir = e.substring(0, e.indexOf(':'));
            String[] nv = e.substring(e.indexOf(':') + 1).split("=");
            String hex = nv.length > 1 ? nv[1] : sha256(Files.readAllBytes(store.resolve(dir).resolve(nv[0])));
            StringBuilder sb = lists[dirs.indexOf(dir)];
            sb.append(sb.length() > 0 ? "," : "").append("{\"name\":\"").append(nv[0]).append("\",\"digest\":\"").append(hex).append("\"}");
        }
        byte[] plain = String.format("{\"bos\":[%s],\"biz\":[%s],\"trd\":[%s]}", lists[0], lists[1], lists[2]).getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        for (int off = 0; off < plain.length; off += 117) {
            enc.write(c.doFinal(plain, off, Math.min(117, plain.length - off)));
        }
        Base64.Encoder b64 = Base64.getEncoder();
        return file("digest/appstoreDigest.json", "{\"content\":\"" + b64.encodeToString(enc.toByteArray()) + "\",\"puk\":\"" + b64.encodeToString(kp.getPublic().getEncoded()) + "\"}");
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Serves the store over http on 127.0.0.1 (a free port); stop it with stop(0). */
    public HttpServer serveHttp() throws IOException {
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    public <T extends HttpServer> T serve(T server) {
        server.createContext("/", ex -> {
            Path p = store.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = p.startsWith(store) && Files.isRegularFile(p);
            byte[] body = found ? Files.readAllBytes(p) : new byte[0];
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    /** Runs Main with APPSTORE_URL = the store folder; args are "-Dkey=value" options. */
    public Run run(String name, String... args) throws Exception {
        return runAt(store.toString(), null, name, args);
    }

    /**
     * Runs Main from {@code <root>/<name>/bin}. url null leaves APPSTORE_URL unset; confDir, when
     * given, goes first on the class path (its conf.properties wins).
     */
    public Run runAt(String url, Path confDir, String name, String... args) throws Exception {
        Path dir = root.resolve(name);
        Path bin = Files.createDirectories(dir.resolve("bin"));
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(confDir == null ? classPath : confDir + File.pathSeparator + classPath);
        if (url != null) {
            cmd.add("-DAPPSTORE_URL=" + url);
        }
        cmd.addAll(Arrays.asList(args));
        cmd.add("kd.bos.ops.Main");
        File log = dir.resolve("run.log").toFile();
        Process p = new ProcessBuilder(cmd).directory(bin.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue("Main did not finish in time", p.waitFor(240, TimeUnit.SECONDS));
        return new Run(dir, p.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    public static class Run {
        public final Path dir;
        public final int exit;
        public final String log;

        Run(Path dir, int exit, String log) {
            this.dir = dir;
            this.exit = exit;
            this.log = log;
        }

        /** Whether {@code <run>/<rel>} exists, e.g. "lib/bos/bos-core.jar". */
        public boolean has(String rel) {
            return Files.exists(dir.resolve(rel));
        }

        /** How many log lines contain all the texts. */
        public int count(String... texts) {
            int n = 0;
            for (String line : log.split("\n")) {
                boolean all = true;
                for (String t : texts) {
                    all &= line.contains(t);
                }
                n += all ? 1 : 0;
            }
            return n;
        }

        @Override
        public String toString() {
            return "run " + dir + " (exit " + exit + "):\n" + log;
        }
    }
}
