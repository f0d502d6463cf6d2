package kd.bos.ops.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class StreamUtils {

    /**
     * Stream filter that keeps the first element for each key.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * "a, b,,c" -> [a, b, c]; a null or empty text gives an empty set. Each call returns a new
     * mutable set, so callers may change it.
     */
    public static Set<String> splitByStr(String str) {
        Set<String> result = new LinkedHashSet<>();
        if (StringUtils.isEmpty(str)) {
            return result;
        }
        for (String s : str.split(",")) {
            if (StringUtils.isNotBlank(s)) {
                result.add(s.trim());
            }
        }
        return result;
    }
}
