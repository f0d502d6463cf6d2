/*
 * Two tests run kd.bos.ops.Main in a child JVM against an app store served over the network
 * instead of read from a folder: one over plain http, one over https with a keytool-made
 * self-signed certificate. Each test fills a store through OpsStore, serves it on a free loopback
 * port and passes that URL as APPSTORE_URL through runAt. It then checks the files under the run
 * folder and counts log lines. The server is stopped in finally, so a failed assertion still frees
 * its port and threads. The https test runs twice on the same server, with and without a trust
 * store holding the certificate.
 */
package kd.bos.ops;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs against a store served over http and https (a server certificate the child JVM trusts via javax.net.ssl.trustStore). */
public class HttpStoreTest {

    @Test
    public void overHttp() throws Exception {
        OpsStore s = McEnvironmentTest.mcStore();
        // biz.xml lists biz-fi and biz-hr, while exclude.xml lists biz-hr, so the assertions below
        // expect fi.jar and no hr.jar.
        s.zip("biz", "biz-fi", "fi.jar").zip("biz", "biz-hr", "hr.jar").file("biz/biz.xml", OpsStore.zips("biz-fi", "biz-hr"));
        s.file("exclude.xml", OpsStore.zips("biz-hr")).zip("", "trans-b", "tb.jar");
        // No "=hex" is given, so each entry gets the real SHA-256 of the zip already in the store;
        // all three zips must exist by now.
        s.digest("bos:bos-core.zip", "biz:biz-fi.zip", "trd:trd-spring.zip");
        HttpServer server = s.serveHttp();
        try {
            // BIZLIBS names biz-missing, for which no zip exists; it is the one expected download
            // failure.
            OpsStore.Run r = s.runAt("http://127.0.0.1:" + server.getAddress().getPort(), null, "run", "-DisMC=true", "-DBIZLIBS=biz.xml,biz-missing",
                    "-DexcludeLibs=exclude.xml", "-DTRANSLIBS=trans-b", "-DappDownloadDebug=false", "-DmcDownloadRetryTimes=1");
            String m = r.toString();
            assertTrue(m, r.has("lib/bos/bos-core.jar") && r.has("lib/bos/mc.jar") && r.has("lib/bos/tb.jar") && r.has("lib/trd/spring.jar"));
            assertTrue(m, r.has("lib/biz/fi.jar") && !r.has("lib/biz/hr.jar") && r.has("db/ierp/a.sql") && r.has("tools/t.sh"));
            // Exactly one "The download of zip" line, and the next check shows it is
            // biz-missing's, so every other zip, digest-checked or not, came down without a logged
            // failure.
            assertEquals(m, 1, r.count("The download of zip"));
            assertEquals(m, 1, r.count("The download of zip [biz-missing]"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void overHttpsWithTrustedCertificate() throws Exception {
        OpsStore s = CloudLibsDomainTest.cloudStore();
        // The key store sits under root, not under store, so the handler, which serves only paths
        // inside store, never hands it out.
        Path ks = s.root.resolve("server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(s.root.resolve("keytool.log").toFile()).start();
        assertEquals(0, p.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are needed on the server side; null trust managers and random take the
        // defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.serve(server);
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort();
            // domain files and lib files are read through CustomX509TrustManager, zips through HttpsHelper
            OpsStore.Run r = s.runAt(url, null, "run", "-Djavax.net.ssl.trustStore=" + ks, "-Djavax.net.ssl.trustStorePassword=changeit",
                    "-Djavax.net.ssl.trustStoreType=PKCS12", "-Ddomain=BOS,BIZ_ALL");
            CloudLibsDomainTest.assertCloudLibs(r);
            assertTrue(r.toString(), r.has("bin/cloud-a.xml") && r.has("bin/bos/bos.xml"));
            // the default trust store does not know the certificate
            OpsStore.Run untrusted = s.runAt(url, null, "untrusted", "-Ddomain=BOS,BIZ_ALL");
            assertFalse(untrusted.toString(), untrusted.has("lib/bos/bos-core.jar"));
        } finally {
            server.stop(0);
        }
    }
}
