/*
 * Three tests run Main with isMC=true against the store from mcStore and differ only in the
 * container and download switches. mcStore adds a bos-mc zip listed in bos/mc.xml and three db
 * zips (ierp, mc, tools) to the platform store; HttpStoreTest reuses it.
 */
package kd.bos.ops;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** isMC adds mc.xml to bos and loads db/ierp, db/mc and tools; the switches that skip it. */
public class McEnvironmentTest {

    static OpsStore mcStore() throws Exception {
        OpsStore s = OpsStore.platform();
        s.zip("bos", "bos-mc", "mc.jar").file("bos/mc.xml", OpsStore.zips("bos-mc"));
        // The db/tools zip lands in tools/t.sh, not under db, as the tests expect.
        return s.zip("db", "ierp", "a.sql").zip("db", "mc", "m.sql").zip("db", "tools", "t.sh");
    }

    @Test
    public void mcLoadsDbAndTools() throws Exception {
        OpsStore.Run r = mcStore().run("run", "-DisMC=true");
        String m = r.toString();
        assertTrue(m, r.has("lib/bos/mc.jar") && r.has("lib/bos/bos-core.jar") && r.has("lib/trd/spring.jar"));
        assertTrue(m, r.has("db/ierp/a.sql") && r.has("db/mc/m.sql") && r.has("tools/t.sh"));
    }

    @Test
    public void insideContainerWithoutDownloadPullsNothing() throws Exception {
        // Inside a container with unReloadDBFiles, even mc.jar is not pulled.
        OpsStore.Run r = mcStore().run("run", "-DisMC=true", "-DunReloadDBFiles=true", "-DisRunningInsideContainer=true");
        assertFalse(r.toString(), r.has("lib/bos/mc.jar") || r.has("db/ierp/a.sql") || r.has("tools/t.sh"));
    }

    @Test
    public void isDownloadPullsButUnReloadSkipsDb() throws Exception {
        // Adding isDownload brings the libs back, but db and tools files stay skipped.
        OpsStore.Run r = mcStore().run("run", "-DisMC=true", "-DunReloadDBFiles=true", "-DisRunningInsideContainer=true", "-DisDownload=true");
        String m = r.toString();
        assertTrue(m, r.has("lib/bos/mc.jar") && r.has("lib/trd/spring.jar"));
        assertFalse(m, r.has("db/ierp/a.sql") || r.has("tools/t.sh"));
    }
}
