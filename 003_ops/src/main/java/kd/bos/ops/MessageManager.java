/*
 * Keeps a lock-free, thread-safe queue of failure messages, fed concurrently by the loader threads
 * and logged at error level by print after loading.
 */
package kd.bos.ops;

import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.ops.pojo.Zip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列，存放下载失败的jar包名称
 */
public class MessageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageManager.class);

    private static final ConcurrentLinkedQueue<String> q = new ConcurrentLinkedQueue<>();

    public static void addMsg(String msg) {
        q.offer(msg);
    }

    public static void addZip(Zip zip) {
        q.offer(zip.errMsg());
    }

    public static void print() {
        // Drains the queue, so each message is logged once, and a later call prints only messages
        // added since.
        while (q.size() > 0) {
            LOGGER.error(q.poll());
        }
    }
}
