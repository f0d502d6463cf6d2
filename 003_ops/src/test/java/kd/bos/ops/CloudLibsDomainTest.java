/*
 * cloudStore builds a platform store with two lib files, cloud-a.xml and cloud-b.xml, and two
 * domain files that map keys to them. The tests pick those lib files through conf.properties or
 * through -Ddomain, or name an unknown domain; assertCloudLibs checks the outcome the first two
 * share.
 */
package kd.bos.ops;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cloud libs (libs, also from conf.properties) and domains decide what each loader takes. */
public class CloudLibsDomainTest {

    /** Platform store plus lib files cloud-a.xml (bos list, biz zip) and cloud-b.xml (cus). */
    static OpsStore cloudStore() throws Exception {
        OpsStore s = OpsStore.platform();
        s.zip("biz", "biz-fi", "fi.jar").zip("cus", "cus-x", "x.jar").zip("cus", "cus-y", "y.jar");
        s.file("cus/cus.xml", OpsStore.zips("cus-y"));
        // A lib entry may name a list xml or a single zip by its store path.
        s.file("cloud-a.xml", "<config><libs><lib>bos/bos.xml</lib><lib>biz/biz-fi</lib></libs></config>");
        // A single lib entry may itself hold a comma-separated list of a zip and an xml.
        s.file("cloud-b.xml", "<config><libs><lib>cus/cus-x,cus.xml</lib></libs></config>");
        String domain = "<root><DOMAINS><DOMAIN><KEY>%s</KEY><VALUE>%s</VALUE></DOMAIN>%s</DOMAINS></root>";
        s.file("domain_bos.xml", String.format(domain, "BOS", "cloud-a.xml", ""));
        // BIZ_ALL maps to the key FI rather than to a file, so selecting BIZ_ALL reaches
        // cloud-b.xml only through FI.
        s.file("domain_biz.xml", String.format(domain, "FI", "cloud-b.xml", "<DOMAIN><KEY>BIZ_ALL</KEY><VALUE>FI</VALUE></DOMAIN>"));
        return s;
    }

    static void assertCloudLibs(OpsStore.Run r) {
        String m = r.toString();
        assertTrue(m, r.has("lib/bos/bos-mservice-web-1.0.jar") && r.has("lib/bos/bos-core.jar") && r.has("lib/biz/fi.jar"));
        assertTrue(m, r.has("lib/cus/x.jar") && r.has("lib/cus/y.jar"));
        // trd is in no lib file, so the default trd.xml is not read
        assertFalse(m, r.has("lib/trd/spring.jar"));
    }

    @Test
    public void libsAndStoreFromConfProperties() throws Exception {
        OpsStore s = cloudStore();
        Path conf = Files.createDirectories(s.root.resolve("conf"));
        // Backslashes would be read as escapes in properties syntax, so the store path is written
        // with forward slashes.
        String props = "APPSTORE_URL=" + s.store.toString().replace('\\', '/') + "\nlibs=cloud-a.xml,cloud-b.xml\n";
        Files.write(conf.resolve("conf.properties"), props.getBytes(StandardCharsets.ISO_8859_1));
        assertCloudLibs(s.runAt(null, conf, "run"));
    }

    @Test
    public void domainSelectsLibsAndWritesSetlibs() throws Exception {
        OpsStore.Run r = cloudStore().run("run", "-Ddomain=BOS,BIZ_ALL");
        assertCloudLibs(r);
        String sh = new String(Files.readAllBytes(r.dir.resolve("bin/setlibs.sh")), StandardCharsets.UTF_8);
        assertTrue(sh, sh.contains("export libs=") && sh.contains("cloud-a.xml") && sh.contains("cloud-b.xml"));
    }

    @Test
    public void unknownDomainStopsTheRun() throws Exception {
        OpsStore.Run r = cloudStore().run("run", "-Ddomain=BOS,NOPE");
        assertTrue(r.toString(), r.log.contains("cannot find NOPE"));
        // The run stops before any lib directory is created.
        assertFalse(r.toString(), r.has("lib"));
    }
}
