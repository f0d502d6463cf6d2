/*
 * Singleton for domain_bos.xml, loaded when the class is first initialised. Each domain's value is
 * split into lib names.
 */
package kd.bos.ops.pojo.domain;

import java.util.Set;

import kd.bos.ops.utils.StreamUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @title bos 域 xml 操作
 */
public class DomainBos extends AbstractDomain {

    private static final DomainBos INSTANCE = new DomainBos();

    private DomainBos() {
        this.initialize();
    }

    public static DomainBos getInstance() {
        return INSTANCE;
    }

    @Override
    protected String fileName() {
        return "domain_bos.xml";
    }


    @Override
    protected void getLibs0(Set<String> libs, String domain) {
        String libStr = this.domains.get(domain);
        // A domain missing from the file, or one with an empty value, adds no libs.
        if (StringUtils.isNotEmpty(libStr)) {
            libs.addAll(StreamUtils.splitByStr(libStr));
        }
    }
}
