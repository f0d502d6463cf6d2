/*
 * Builds biz and cus zips, lists some of them in biz.xml and cus.xml, and runs with BIZLIBS,
 * CUSLIBS and excludeLibs each naming a mix of files and zips. It then checks the jars under lib
 * and the skip lines in the log.
 */
package kd.bos.ops;

import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** BIZLIBS and CUSLIBS mixing zips and xmls; excludeLibs by name and by xml list. */
public class BizCusPackagesTest {

    @Test
    public void bizAndCusListsWithExcludes() throws Exception {
        OpsStore s = OpsStore.platform();
        s.zip("biz", "biz-fi", "fi.jar").zip("biz", "biz-hr", "hr.jar").file("biz/biz.xml", OpsStore.zips("biz-fi", "biz-hr"));
        s.zip("cus", "cus-x", "x.jar").zip("cus", "cus-y", "y.jar").file("cus/cus.xml", OpsStore.zips("cus-y"));
        s.file("exclude.xml", OpsStore.zips("biz-hr"));
        Files.createDirectories(s.root.resolve("run/lib/biz"));
        // A stale jar placed under lib/biz before the run must be gone afterwards.
        Files.write(s.root.resolve("run/lib/biz/old.jar"), new byte[1]);
        OpsStore.Run r = s.run("run", "-DBIZLIBS=biz.xml", "-DCUSLIBS=cus-x,cus.xml", "-DexcludeLibs=exclude.xml,bos-core");
        String m = r.toString();
        assertTrue(m, r.has("lib/biz/fi.jar") && r.has("lib/cus/x.jar") && r.has("lib/cus/y.jar"));
        assertTrue(m, r.has("lib/bos/bos-mservice-web-1.0.jar") && r.has("lib/trd/spring.jar"));
        // excluded: biz-hr (from exclude.xml) and bos-core (by name); lib/biz was cleared first
        assertFalse(m, r.has("lib/biz/hr.jar") || r.has("lib/bos/bos-core.jar") || r.has("lib/biz/old.jar"));
        // Both exclusions are logged by zip file name, whether they came from a list or by name.
        assertTrue(m, r.log.contains("Skipped file: biz-hr.zip") && r.log.contains("Skipped file: bos-core.zip"));
    }
}
