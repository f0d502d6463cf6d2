/*
 * Describes an XML package list to download and where it was named: the setting, the source domain
 * and, when it came through a Libs entry, that entry's name. Setters chain, and errMsg turns this
 * provenance into the text reported when the download fails.
 */
package kd.bos.ops.pojo;

import java.util.Objects;

import kd.bos.ops.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;

public class Xml {

    /**
     * xml包名
     */
    private String name;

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

    public Xml(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Xml setName(String name) {
        this.name = name;
        return this;
    }

    public String getSourceLibs() {
        return sourceLibs;
    }

    public Xml setSourceLibs(String sourceLibs) {
        this.sourceLibs = sourceLibs;
        return this;
    }

    public String getSourceParam() {
        return sourceParam;
    }

    public Xml setSourceParam(String sourceParam) {
        this.sourceParam = sourceParam;
        return this;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public Xml setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
        return this;
    }

    /**
     * The Libs name goes into sourceLibs, not name, so the XML keeps its own name while inheriting
     * its origin.
     */
    public Xml setLibs(Libs libs) {
        this.sourceLibs = libs.getName();
        this.sourceDomain = libs.getSourceDomain();
        this.sourceParam = libs.getSourceParam();
        return this;
    }

    @Override
    public String toString() {
        return "Xml{" +
                "name='" + name + '\'' +
                ", sourceLibs='" + sourceLibs + '\'' +
                ", sourceParam='" + sourceParam + '\'' +
                ", sourceDomain='" + sourceDomain + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Xml xml = (Xml) o;
        // Compares all four fields, so one XML name reached through two sources yields two unequal
        // entries.
        return Objects.equals(name, xml.name) &&
                Objects.equals(sourceLibs, xml.sourceLibs) &&
                Objects.equals(sourceParam, xml.sourceParam) &&
                Objects.equals(sourceDomain, xml.sourceDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, sourceLibs, sourceParam, sourceDomain);
    }

    public String errMsg() {
        // Builds the origin chain from the setting outward; String.format prints a null
        // sourceParam as "null".
        StringBuilder builder = new StringBuilder(String.format("The download of zip [%s] specified by environment variable [%s]", name, sourceParam));
        if (StringUtils.isNotEmpty(sourceDomain)) {
            builder.append(String.format(" -> [%s]", sourceDomain));
        }
        if (StringUtils.isNotEmpty(sourceLibs)) {
            builder.append(String.format(" -> [%s]", sourceLibs));
        }
        // Example: name trd.xml and sourceParam TRDLIBS with no domain or libs gives "The download
        // of zip [trd.xml] specified by environment variable [TRDLIBS] failed. Please check if the
        // appstore [<store url>] exists."
        return builder.append(String.format(" failed. Please check if the appstore [%s] exists.", SystemUtils.getAppStoreUrl())).toString();
    }
}
