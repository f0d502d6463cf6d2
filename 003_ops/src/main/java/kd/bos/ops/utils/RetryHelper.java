/*
 * Runs a caller-supplied action until it succeeds or the attempt limit is reached, sleeping a
 * fixed number of milliseconds between attempts and rethrowing the last failure.
 */
package kd.bos.ops.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryHelper {

    private static final int RETRY_COUNT = 3;
    private static final int RETRY_INTERVAL = 1000 * 3;

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryHelper.class);

    public static void apply(RetryHandler handler) throws Exception {
        apply(handler, RETRY_COUNT, RETRY_INTERVAL);
    }

    /**
     * Makes at most retryCount attempts: with 3, the third failure is rethrown. A count of 0 still
     * makes one attempt, and a negative count makes none and returns without error.
     */
    public static void apply(RetryHandler handler, int retryCount, int retryInterval) throws Exception {

        int currentTryCount = 0;
        while (currentTryCount <= retryCount) {
            if (currentTryCount > 0) {
                Thread.sleep(retryInterval);
            }
            currentTryCount++;
            try {
                handler.handle();
                break;
            } catch (Exception e) {
                LOGGER.error(String.format("RetryHandler execute [%s/%s] failed：%s", currentTryCount, retryCount, e.getMessage()));
                if (currentTryCount >= retryCount) {
                    throw e;
                }
            }
        }
    }

    public interface RetryHandler {

        void handle() throws Exception;
    }

}
