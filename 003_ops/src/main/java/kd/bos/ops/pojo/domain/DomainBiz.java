/*
 * Singleton for domain_biz.xml, loaded once when the class is first initialised. The BIZ_ALL entry
 * is expanded into the domains its value lists.
 */
package kd.bos.ops.pojo.domain;

import java.util.Set;

import kd.bos.ops.utils.StreamUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @title 业务域 xml 操作
 */
public class DomainBiz extends AbstractDomain {

    private static final DomainBiz INSTANCE = new DomainBiz();

    private DomainBiz() {
        this.initialize();
    }

    public static DomainBiz getInstance() {
        return INSTANCE;
    }

    @Override
    protected String fileName() {
        return "domain_biz.xml";
    }

    @Override
    protected void getLibs0(Set<String> libs, String domain) {
        String libStr = this.domains.get(domain);
        if (StringUtils.isEmpty(libStr)) {
            return;
        }
        // The BIZ_ALL value holds domain names, not libs. For example, "fi,hr" recurses into
        // getLibs0 for fi and for hr and collects their libs.
        if ("BIZ_ALL".equals(domain)) {
            String[] childDomains = libStr.split(",");
            for (String childDomain : childDomains) {
                this.getLibs0(libs, childDomain);
            }
        } else {
            libs.addAll(StreamUtils.splitByStr(libStr));
        }
    }
}
