/*
 * Downloads and unpacks the app-store packages, then loads the local XML configuration. The bos,
 * biz, cus and trd loaders run in parallel on a four-thread pool. TransLoader and DbLoader then
 * run one after the other, and only once all four have finished. The shared isRunning flag is read
 * by every loader before each download, and creating a LoadingException clears it. Failure
 * messages queued in MessageManager during the run are always printed at the end, even after an
 * exception.
 */
package kd.bos.ops;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.ops.loader.appstore.AbstractAppStoreLoader;
import kd.bos.ops.loader.appstore.BizLoader;
import kd.bos.ops.loader.appstore.BosLoader;
import kd.bos.ops.loader.appstore.CusLoader;
import kd.bos.ops.loader.appstore.DbLoader;
import kd.bos.ops.loader.appstore.TransLoader;
import kd.bos.ops.loader.appstore.TrdLoader;
import kd.bos.ops.utils.LoadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 预处理器，核心目标是下载和加载appstore上的包
 */
public class Main {

    /**
     * 全局日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * 预处理器是否正常运行
     */
    public static AtomicBoolean isRunning = new AtomicBoolean(true);

    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        load();
        LOGGER.info("Used time: " + (System.currentTimeMillis() - start) + " millis");
    }

    /**
     * @Description: 预处理器入口
     */
    private static void load() {
        try {
            // 加载appstore上的云平台包
            parallelLoader();
            // 加载本地xml配置项
            LoadUtils.getConfigs();
        } catch (Exception e) {
            // Only the message is logged, and LoadUtils.getConfigs is skipped whenever
            // parallelLoader throws.
            LOGGER.error(e.getMessage());
        } finally {
            // 输出处理过程中记录的错误信息
            MessageManager.print();
        }
    }

    /**
     * @Description: 并行处理bos、biz、cus和trd，之后依次处理trans和db
     */
    private static void parallelLoader() {
        List<AbstractAppStoreLoader> loaders = new ArrayList<>(4);
        loaders.add(new BosLoader());
        loaders.add(new BizLoader());
        loaders.add(new CusLoader());
        loaders.add(new TrdLoader());
        AtomicInteger index = new AtomicInteger();
        int size = loaders.size();
        // Core size, maximum size and queue capacity all equal the loader count (4), so each
        // loader gets its own thread. The shared counter names the threads appStoreLoader_1 to
        // appStoreLoader_4.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(size), r -> {
            Thread t = new Thread(r);
            t.setName("appStoreLoader_" + index.incrementAndGet());
            return t;
        });
        // If any of the four tasks throws, allOf completes exceptionally, both thenRun stages are
        // skipped, and join rethrows a CompletionException that load catches.
        try {
            // 执行前四个下载任务
            CompletableFuture<?>[] futures = loaders.stream().map(p -> CompletableFuture.runAsync(p, executor)).toArray(CompletableFuture[]::new);
            // 等待下载完成后，依次执行TransLoader和DbLoader
            CompletableFuture.allOf(futures).thenRun(new TransLoader()).thenRun(new DbLoader()).join();
        } finally {
            // Shutdown in finally lets the non-daemon pool threads end even when join throws.
            executor.shutdown();
        }
    }
}
