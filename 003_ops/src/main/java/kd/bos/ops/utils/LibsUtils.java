/*
 * Collects the lib list files to use from the libs system parameter and from the domain files,
 * then reads each list from the app store. From these it builds a map from directory name to file
 * name to the Libs entry that listed it. getLibsMap drives the flow through getLibsElementTexts
 * and setLibsMap. When a domain is configured, it also writes the resolved names back through
 * SystemUtils.setLibsByDomain. getExcludeLibs separately resolves the excludeLibs parameter.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.pojo.Libs;
import kd.bos.ops.pojo.domain.DomainFactory;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Libs 工具类
 */
public class LibsUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(LibsUtils.class);

    /**
     * 调用这个方法,读取 xml 文件内容
     */

    public static Map<String, Libs> getLibsElementTexts(String baseUrl, List<Libs> libs) {

        // Keyed by each lib element's trimmed text. If two list files contain the same text, the
        // one read later keeps it.
        Map<String, Libs> textMap = new HashMap<>(libs.size());

        for (Libs lib : libs) {
            LOGGER.info("Reading lib from " + lib.getName());
            String url = baseUrl + File.separator + lib.getName();
            url = url.startsWith("http") ? FileUtils.getUrlPath(url) : FileUtils.getFilePath(url);
            // A failed read throws in debug mode and stops the whole load; otherwise read has
            // recorded it and the lib is skipped.
            Document doc = XmlUtils.read(url, lib);
            if (Objects.isNull(doc)) {
                continue;
            }
            Element root = doc.getRootElement();
            List<Element> libsElements = root.elements("libs");
            // 循环所有的 libs 标签
            for (Element libsElement : libsElements) {
                // 获取所有的 lib 标签
                List<Element> libElements = libsElement.elements("lib");
                // 循环 lib 标签，获取每个标签下的文本
                for (Element libElement : libElements) {
                    // Text is trimmed, so " a/b.jar " and "a/b.jar" share one entry.
                    textMap.put(libElement.getTextTrim(), lib);
                }
            }
        }
        return textMap;
    }

    /**
     * 获取 libs 映射，key 为目录名称，value 为文件名称到所属 Libs 的映射
     *
     * @return libs 映射
     */
    public static Map<String, Map<String, Libs>> getLibsMap(String baseUrl) {

        Map<String, Map<String, Libs>> libsMap = new HashMap<>();
        // 1. 配置文件中的 libs 参数
        List<Libs> libs = SystemUtils.getLibs().stream()
                .map(p -> new Libs(p).setSourceParam("libs"))
                .collect(Collectors.toList());
        // 2. domain_bos.xml / domain_biz.xml 中 libs 信息
        libs.addAll(DomainFactory.getlibs().entrySet().stream()
                .map(p -> new Libs(p.getKey()).setSourceDomain(p.getValue()).setSourceParam("domain"))
                .collect(Collectors.toList()));
        // 3. 去重
        libs = libs.stream().filter(StreamUtils.distinctByKey(Libs::getName)).collect(Collectors.toList());
        // 4. 更新系统参数 libs 值
        Set<String> libNames = libs.stream().map(Libs::getName).collect(Collectors.toSet());
        // Done before the empty check, so the parameter is updated even when no libs were found.
        if (SystemUtils.hasDomain()) {
            SystemUtils.setLibsByDomain(libNames);
        }
        if (libs.isEmpty()) {
            return libsMap;
        }
        // Can throw LoadingException from setLibsMap when a listed entry has no slash.
        getLibsElementTexts(baseUrl, libs).entrySet().forEach(entry -> setLibsMap(libsMap, entry));
        LOGGER.info("Got libs from " + String.join(",", libNames));
        for (Map.Entry<String, Map<String, Libs>> e : libsMap.entrySet()) {
            LOGGER.info(e.getKey() + " -> " + String.join(",", e.getValue().keySet()));
        }
        return libsMap;
    }

    public static void setLibsMap(Map<String, Map<String, Libs>> libsMap, Map.Entry<String, Libs> entry) {
        String text = entry.getKey();
        // Example: "plugins/a.jar" gives directory plugins and text a.jar. Segments after the
        // second are ignored, so "a/b/c" maps only b under a.
        String[] paths = text.split("/");
        if (paths.length < 2) {
            throw new LoadingException(String.format("The format of the libs file content [%s] is incorrect, please check!", text));
        } else {
            String dirName = paths[0];
            String xmlName = paths[1];
            if (Objects.isNull(libsMap.get(dirName))) {
                // A directory seen again reuses its inner map, so entries from several list files
                // merge. A file name already present is overwritten with the newer Libs.
                libsMap.put(dirName, new HashMap<>(8));
            }
            Map<String, Libs> libs = libsMap.get(dirName);
            // toMap throws IllegalStateException if splitByStr yields the same name twice within
            // one entry.
            libs.putAll(StreamUtils.splitByStr(xmlName).stream()
                    .collect(Collectors.toMap(jar -> jar, jar -> entry.getValue())));
        }
    }

    /**
     * 排除的 lib 包
     *
     * @return 排除的包名
     */
    public static List<String> getExcludeLibs() {

        // Example: "a.jar,ex.xml" adds a.jar as is, plus every lib that XmlUtils.getLibs finds in
        // ex.xml under the app store URL.
        String param = SystemUtils.getValue("excludeLibs");

        if (StringUtils.isEmpty(param)) {
            return Collections.emptyList();
        }
        String appStoreUrl = SystemUtils.getAppStoreUrl();
        List<String> excludeZips = new ArrayList<>();
        /*
          获取xml文件内容
         */
        String[] fromParam = param.split(",");
        for (String excludeLib : fromParam) {
            LOGGER.info("Exclude lib has set: " + excludeLib);
            if (excludeLib.endsWith(".xml")) {
                // Unlike in getLibsElementTexts, this path is not normalised through FileUtils
                // before reading.
                Document doc = XmlUtils.read(appStoreUrl + File.separator + excludeLib, "excludeLibs");
                excludeZips.addAll(XmlUtils.getLibs(doc));
            } else {
                excludeZips.add(excludeLib);
            }
        }
        return excludeZips;
    }
}
