/*
 * Records where a package list came from: its name, the setting it was named in and its source
 * domain. Setters return this so an entry can be built in one expression, and Xml and Zip copy
 * these fields through their setLibs methods.
 */
package kd.bos.ops.pojo;

import java.util.Objects;

public class Libs {

    /**
     * ZIP包名
     */
    private String name;

    /**
     * 来源环境变量
     */
    private String sourceParam;

    /**
     * 来源域
     */
    private String sourceDomain;

    public Libs(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Libs setName(String name) {
        this.name = name;
        return this;
    }

    public String getSourceParam() {
        return sourceParam;
    }

    public Libs setSourceParam(String sourceParam) {
        this.sourceParam = sourceParam;
        return this;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public Libs setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash cover all three fields, so the same name from two different settings
        // or domains counts as two distinct entries in sets and maps.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Libs libs = (Libs) o;
        return Objects.equals(name, libs.name) &&
                Objects.equals(sourceParam, libs.sourceParam) &&
                Objects.equals(sourceDomain, libs.sourceDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, sourceParam, sourceDomain);
    }

    @Override
    public String toString() {
        return "Libs{" +
                "name='" + name + '\'' +
                ", sourceParam='" + sourceParam + '\'' +
                ", sourceDomain='" + sourceDomain + '\'' +
                '}';
    }
}
