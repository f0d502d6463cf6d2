/*
 * Loads a domain XML file from the app store into a key-to-value map and turns the domains named
 * in the system parameters into library names. Subclasses supply the file name, call initialize()
 * once, and implement getLibs0, which getLibs() calls for each configured domain to fill one
 * shared set.
 */
package kd.bos.ops.pojo.domain;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.ops.utils.FileUtils;
import kd.bos.ops.utils.SystemUtils;
import kd.bos.ops.utils.XmlUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title domain 抽象类
 */
public abstract class AbstractDomain {
    /**
     * Filled only by initialize(). It stays empty when no domain is configured, when the file has
     * no DOMAINS element, or when reading fails before the first entry.
     */
    protected Map<String, String> domains = new HashMap<>();
    protected Logger LOGGER = LoggerFactory.getLogger(AbstractDomain.class);

    protected abstract String fileName();

    protected void initialize() {

        if (!SystemUtils.hasDomain()) {
            return;
        }
        String baseUrl = SystemUtils.getAppStoreUrl();
        String url = baseUrl + File.separator + this.fileName();
        // Addresses starting with http keep their protocol and get unified slashes; anything else
        // becomes a plain file path.
        url = url.startsWith("http") ? FileUtils.getUrlPath(url) : FileUtils.getFilePath(url);
        try {
            Document doc = XmlUtils.read(url, "domain");
            Element root = doc.getRootElement();
            Element domainsElement = root.element("DOMAINS");
            // 判断 DOMAINS 标签是否存在
            if (Objects.isNull(domainsElement)) {
                return;
            }
            List<Element> elements = domainsElement.elements("DOMAIN");
            // 循环 DOMAIN 标签读取 KEY 和 VALUE
            for (Element domainElement : elements) {
                String key = domainElement.element("KEY").getTextTrim();
                String value = domainElement.element("VALUE").getTextTrim();
                // A repeated KEY is only logged, and the later VALUE overwrites the earlier one.
                if (domains.containsKey(key)) {
                    LOGGER.warn(String.format("%s file contains duplicate %s keys,", fileName(), key));
                }
                domains.put(key, value);
            }
        } catch (Exception e) {
            // Any failure ends the loop here, including a DOMAIN element without KEY or VALUE.
            // Entries already put stay in the map, and the error is only logged.
            LOGGER.error(String.format("Abnormal download of file %s [url: %s]. please check.", fileName(), url), e);
        }

    }

    public Set<String> getLibs() {
        Set<String> libs = new HashSet<>();
        Set<String> domains = SystemUtils.getDomain();
        for (String domain : domains) {
            this.getLibs0(libs, domain);
        }
        return libs;
    }

    protected abstract void getLibs0(Set<String> libs, String domain);

    public Map<String, String> getDomains() {
        return domains;
    }
}
