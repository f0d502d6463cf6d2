package kd.bos.ops;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** With no BOSLIBS/TRDLIBS the default bos.xml and trd.xml fill ../lib/bos and ../lib/trd. */
public class PlatformPackagesTest {

    @Test
    public void defaultListsFillBosAndTrd() throws Exception {
        OpsStore s = OpsStore.platform();
        // a nested path without directory entries: every parent level must be made when unpacking
        s.zip("bos", "bos-nested", "lib/ext/n.jar", "top.jar");
        s.file("bos/bos.xml", OpsStore.zips("bos-mservice-web", "bos-core", "bos-nested"));
        // a list whose zips lie in a subfolder named by its path element
        s.zip("trd/sub", "trd-sub", "sub.jar").file("trd/trd.xml", "<root><zips><path>sub/</path><zip>trd-sub</zip></zips></root>");
        // and no conf.properties on the class path
        String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        FileUtils.copyDirectory(new File(classes), s.root.resolve("classes").toFile(), f -> !f.getName().equals("conf.properties"));
        s.classPath = s.classPath.replace(classes, s.root.resolve("classes").toString());
        OpsStore.Run r = s.run("run");
        String m = r.toString();
        assertTrue(m, r.has("lib/bos/bos-mservice-web-1.0.jar") && r.has("lib/bos/bos-core.jar") && r.has("lib/bos/bos-util.jar"));
        assertTrue(m, r.has("lib/bos/n.jar") && r.has("lib/bos/top.jar") && r.has("lib/trd/sub.jar"));
        // the downloaded lists and zips are gone; without appstoreDigest.json nothing is checked
        assertFalse(m, r.has("lib/bos/bos.xml") || r.has("lib/trd/trd.xml") || r.has("lib/bos/bos-core.zip"));
        assertEquals(m, 1, r.count("ERROR", "Load properties error"));
    }
}
