/*
 * Each test runs with explicit libs and checks where the lib files and the xmls they list end up:
 * by default, with libsconfigpath, and with one lib file missing.
 */
package kd.bos.ops;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** LoadUtils.getConfigs copies the lib files and the xmls they list into libsconfigpath. */
public class ConfigDownloadTest {

    @Test
    public void configsGoToWorkingDirByDefault() throws Exception {
        OpsStore.Run r = CloudLibsDomainTest.cloudStore().run("run", "-Dlibs=cloud-a.xml,cloud-b.xml");
        String m = r.toString();
        assertTrue(m, r.has("bin/cloud-a.xml") && r.has("bin/cloud-b.xml") && r.has("bin/bos/bos.xml") && r.has("bin/cus/cus.xml"));
    }

    @Test
    public void missingLibFileIsSkippedWhenNotDebugging() throws Exception {
        // With appDownloadDebug=false a missing lib file does not stop the run; the other file's
        // configs and jars still arrive.
        OpsStore.Run r = CloudLibsDomainTest.cloudStore().run("run", "-Dlibs=cloud-a.xml,missing.xml", "-DappDownloadDebug=false");
        String m = r.toString();
        assertTrue(m, r.has("bin/cloud-a.xml") && r.has("bin/bos/bos.xml") && r.has("lib/bos/bos-core.jar"));
    }

    @Test
    public void configsGoToLibsConfigPath() throws Exception {
        OpsStore s = CloudLibsDomainTest.cloudStore();
        OpsStore.Run r = s.run("run", "-Dlibs=cloud-a.xml", "-Dlibsconfigpath=" + s.root.resolve("conf"));
        String m = r.toString();
        // The configs land in the given directory and not in bin.
        assertTrue(m, r.has("../conf/cloud-a.xml") && r.has("../conf/bos/bos.xml") && !r.has("bin/cloud-a.xml"));
    }
}
