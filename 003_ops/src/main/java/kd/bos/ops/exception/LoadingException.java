/*
 * A runtime exception whose construction itself stops the run. Both constructors call kill, which
 * clears Main.isRunning so loaders skip their remaining downloads. It then deletes the first file
 * in ../lib/bos whose name contains bos-mservice-web. These effects happen when the object is
 * created, even if it is never thrown.
 */
package kd.bos.ops.exception;

import java.io.File;
import java.util.Objects;

import kd.bos.ops.Main;
import kd.bos.ops.constant.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 预处理过程异常处理类
 */
public class LoadingException extends RuntimeException {
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String TARGET_JAR_DIR = ".." + File.separator + "lib" + File.separator + "bos";
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadingException.class);


    /**
     * 异常处理入口
     *
     * @param cause Throwable接收的异常
     */
    public LoadingException(Throwable cause) {
        super(cause);
        kill();
    }

    /**
     * 异常处理入口
     *
     * @param msg String接收的异常
     */
    public LoadingException(String msg) {
        super(msg);
        kill();
    }

    /**
     * @Description: 停止预处理，并删除bos目录中的bos-mservice-web jar包，以停止JettyServer或者Booter的启动。
     */
    private static void kill() {
        Main.isRunning.set(false);
        LOGGER.info("Trying to stop the JettyServer or Booter starter.");
        File dir = new File(TARGET_JAR_DIR);
        // A missing directory returns quietly, with no log line.
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // A null listing is logged as success.
        if (Objects.isNull(files)) {
            LOGGER.info("Stop starter success.");
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.contains(Constants.TARGET_JAR)) {
                if (file.delete()) {
                    LOGGER.info("Stop starter success.");
                } else {
                    LOGGER.error("Stop starter error.");
                }
                // Stops at the first matching name, so at most one file is deleted.
                break;
            }
        }
    }
}
