/*
 * store adds one good biz zip to the platform store, and both tests ask BIZLIBS for a missing zip
 * before it. One run sets appDownloadDebug=false with two retries; the other uses the default
 * debug mode with one retry.
 */
package kd.bos.ops;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A missing zip is retried and listed when appDownloadDebug=false; in debug mode it stops the run. */
public class FailureHandlingTest {

    static OpsStore store() throws Exception {
        return OpsStore.platform().zip("biz", "biz-fi", "fi.jar");
    }

    @Test
    public void nonDebugRetriesListsAndContinues() throws Exception {
        OpsStore.Run r = store().run("run", "-DBIZLIBS=biz-missing,biz-fi", "-DappDownloadDebug=false", "-DmcDownloadRetryTimes=2");
        String m = r.toString();
        // two tries in each of /biz/ and /
        assertEquals(m, 4, r.count("Trying to download from url: ", "biz-missing.zip"));
        // The missing zip is reported once, naming BIZLIBS as the variable that asked for it.
        assertEquals(m, 1, r.count("The download of zip [biz-missing] specified by environment variable [BIZLIBS]"));
        assertTrue(m, r.has("lib/biz/fi.jar") && r.has("lib/bos/bos-mservice-web-1.0.jar") && r.has("lib/trd/spring.jar"));
    }

    @Test
    public void debugStopsAtFirstFailure() throws Exception {
        OpsStore.Run r = store().run("run", "-DBIZLIBS=biz-missing,biz-fi", "-DmcDownloadRetryTimes=1");
        String m = r.toString();
        assertEquals(m, 1, r.count("The download of zip [biz-missing]"));
        assertTrue(m, r.log.contains("LoadingException"));
        // The run stops at the missing zip, so neither the later biz zip nor the platform jars are
        // unpacked.
        assertFalse(m, r.has("lib/biz/fi.jar") || r.has("lib/bos/bos-mservice-web-1.0.jar"));
    }
}
