/*
 * Each test writes an appstoreDigest.json into the store with OpsStore.digest, listing entries as
 * directory:file with an optional explicit digest after =. It then runs the loader and checks the
 * jars left behind and the log.
 */
package kd.bos.ops;

import java.nio.file.Files;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** appstoreDigest.json: intact zips pass, a tampered one stops the run. */
public class DigestCheckTest {

    @Test
    public void intactZipsPass() throws Exception {
        OpsStore s = OpsStore.platform();
        s.digest("bos:bos-mservice-web.zip", "bos:bos-core.zip", "bos:bos.xml", "trd:trd-spring.zip");
        OpsStore.Run r = s.run("run");
        assertTrue(r.toString(), r.has("lib/bos/bos-mservice-web-1.0.jar") && r.has("lib/bos/bos-core.jar") && r.has("lib/trd/spring.jar"));
        assertEquals(r.toString(), 0, r.count("ERROR"));
    }

    @Test
    public void storeKeySettingRefusesADigestFileOfAnotherKey() throws Exception {
        OpsStore s = OpsStore.platform();
        s.digest("bos:bos-core.zip");
        // The key recorded in the digest file is read back and pinned with APPSTORE_PUK for both
        // runs.
        String storeKey = JSON.parseObject(new String(Files.readAllBytes(s.store.resolve("digest/appstoreDigest.json")))).getString("puk");
        OpsStore.Run genuine = s.run("genuine", "-DAPPSTORE_PUK=" + storeKey);
        assertTrue(genuine.toString(), genuine.has("lib/bos/bos-core.jar"));
        // bos-core.zip replaced, and the digest file with it, under another key
        s.zip("bos", "bos-core", "other.jar").digest("bos:bos-core.zip");
        OpsStore.Run replaced = s.run("replaced", "-DAPPSTORE_PUK=" + storeKey);
        // Even the untouched starter jar is absent, so a digest file signed under another key
        // stops the run.
        assertFalse(replaced.toString(), replaced.has("lib/bos/other.jar") || replaced.has("lib/bos/bos-mservice-web-1.0.jar"));
    }

    @Test
    public void digestMismatchStopsAndDeletesStarterJar() throws Exception {
        OpsStore s = OpsStore.platform();
        // bos-core.zip gets an explicit digest that does not match its content.
        s.digest("bos:bos-mservice-web.zip", "bos:bos-core.zip=00ff", "trd:trd-spring.zip");
        OpsStore.Run r = s.run("run", "-DmcDownloadRetryTimes=1");
        String m = r.toString();
        assertTrue(m, r.log.contains("bos-core.zip has been tampered with"));
        // bos-mservice-web came first and was unpacked; LoadingException removes its jar
        assertFalse(m, r.has("lib/bos/bos-mservice-web-1.0.jar") || r.has("lib/bos/bos-core.jar"));
        // With mcDownloadRetryTimes=1 the failure is reported once.
        assertEquals(m, 1, r.count("The download of zip [bos-core]"));
    }
}
