package kd.bos.ops;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TRANSLIBS lands in ../lib/bos without clearing it, trying /bos/, / and /biz/ in turn. */
public class TransPackagesTest {

    @Test
    public void translationsFromEveryTryDirectory() throws Exception {
        OpsStore s = OpsStore.platform();
        s.zip("bos", "trans-a", "ta.jar").zip("", "trans-b", "tb.jar").zip("biz", "trans-c", "tc.jar");
        // default debug mode: a zip found in a later directory is no failure
        OpsStore.Run r = s.run("run", "-DTRANSLIBS=trans-a,trans-b,trans-c", "-DmcDownloadRetryTimes=1");
        String m = r.toString();
        assertTrue(m, r.has("lib/bos/ta.jar") && r.has("lib/bos/tb.jar") && r.has("lib/bos/tc.jar"));
        assertTrue(m, r.has("lib/bos/bos-mservice-web-1.0.jar") && r.has("lib/bos/bos-core.jar"));
        assertEquals(m, 0, r.count("The download of zip"));
    }
}
