/*
 * Describes one zip package to download and the chain it was reached through: setting, domain,
 * libs entry and XML list. setXml and setLibs copy that chain from the parent so errMsg can report
 * the whole path. The name is trimmed on every assignment.
 */
package kd.bos.ops.pojo;

import kd.bos.ops.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;

public class Zip {

    /**
     * zip包名
     */
    private String name;

    /**
     * 来源xml
     */
    private String sourceXml;

    /**
     * 来源Libs
     */
    private String sourceLibs;

    /**
     * 来源环境变量
     */
    private String sourceParam;

    /**
     * 来源域
     */
    private String sourceDomain;

    public Zip(String name) {
        // Trimming strips blanks left by comma splitting, so " a.zip" becomes "a.zip"; a null name
        // throws NullPointerException.
        this.name = name.trim();
    }

    public String getName() {
        return name;
    }

    public Zip setName(String name) {
        this.name = name.trim();
        return this;
    }

    public String getSourceXml() {
        return sourceXml;
    }

    public Zip setSourceXml(String sourceXml) {
        this.sourceXml = sourceXml;
        return this;
    }

    public String getSourceLibs() {
        return sourceLibs;
    }

    public Zip setSourceLibs(String sourceLibs) {
        this.sourceLibs = sourceLibs;
        return this;
    }

    public String getSourceParam() {
        return sourceParam;
    }

    public Zip setSourceParam(String sourceParam) {
        this.sourceParam = sourceParam;
        return this;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public Zip setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
        return this;
    }

    /**
     * The XML's own name becomes sourceXml while its domain, libs and setting pass through
     * unchanged, so a zip listed in an XML keeps the XML's origin.
     */
    public Zip setXml(Xml xml) {
        this.sourceXml = xml.getName();
        this.sourceDomain = xml.getSourceDomain();
        this.sourceLibs = xml.getSourceLibs();
        this.sourceParam = xml.getSourceParam();
        return this;
    }

    public Zip setLibs(Libs libs) {
        this.sourceLibs = libs.getName();
        this.sourceDomain = libs.getSourceDomain();
        this.sourceParam = libs.getSourceParam();
        return this;
    }

    /**
     * Empty links are skipped; a zip listed in an XML that came from a cloud libs entry prints
     * "[param] -> [domain] -> [libs] -> [xml]" in that order.
     */
    public String errMsg() {
        StringBuilder builder = new StringBuilder(String.format("The download of zip [%s] specified by environment variable [%s]", name, sourceParam));
        if (StringUtils.isNotEmpty(sourceDomain)) {
            builder.append(String.format(" -> [%s]", sourceDomain));
        }
        if (StringUtils.isNotEmpty(sourceLibs)) {
            builder.append(String.format(" -> [%s]", sourceLibs));
        }
        if (StringUtils.isNotEmpty(sourceXml)) {
            builder.append(String.format(" -> [%s]", sourceXml));
        }
        return builder.append(String.format(" failed. Please check if the appstore [%s] exists.", SystemUtils.getAppStoreUrl())).toString();
    }
}
