/*
 * Maps each library name to the domain file that listed it. domain_bos.xml is always read.
 * domain_biz.xml is loaded and merged only when some configured domain is not a bos key, and then
 * every configured domain must be a key in one of the two files.
 */
package kd.bos.ops.pojo.domain;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.utils.SystemUtils;

/**
 * 获取域 xml 文件中的 libs
 */
public class DomainFactory {


    public static Map<String, String> getlibs() {

        // 1. 获取 bos 域下的 libs
        AbstractDomain bos = DomainBos.getInstance();
        Map<String, String> result = bos.getLibs().stream().collect(Collectors.toMap(Function.identity(), p -> bos.fileName()));
        // 2. 判断系统参数中的 domain 是否包含在 bos 域下的文件
        if (!domainFileContainsSysParam(bos)) {
            // 3. 获取 biz 域下的 libs
            AbstractDomain biz = DomainBiz.getInstance();
            // 4. 判断系统参数中 domain 值是否都覆盖在 bos,biz 域下文件
            Set<String> bosDomains = new HashSet<>(bos.getDomains().keySet());
            bosDomains.addAll(biz.getDomains().keySet());
            Set<String> notContainsSysParams = domainFileContainsSysParam(bosDomains);
            if (!notContainsSysParams.isEmpty()) {
                // Example: with domains fi and xx, where fi is only in domain_biz.xml and xx is in
                // neither file, this throws and lists xx.
                throw new LoadingException(String.format("System parameter domain cannot find %s match in file (domain_bos.xml、domain_biz.xml), please check!", String.join(",", notContainsSysParams)));
            }
            // 5. 合并 biz 域下的 libs
            result.putAll(biz.getLibs().stream().collect(Collectors.toMap(Function.identity(), p -> biz.fileName())));
        }
        // A lib listed by both files keeps the domain_biz.xml attribution, because the biz entries
        // are put after the bos ones.
        return result;
    }

    /**
     * 判断 domain 文件中的值是否全部包含了系统参数中的 domain
     *
     * @return 是否全部包含
     */
    private static boolean domainFileContainsSysParam(AbstractDomain domain) {
        Set<String> domains = domain.getDomains().keySet();
        return domainFileContainsSysParam(domains).isEmpty();
    }

    /**
     * Removes the given names from the set that SystemUtils.getDomain() returns and returns the
     * rest, which are the configured domains found in none of them.
     */
    private static Set<String> domainFileContainsSysParam(Set<String> domains) {
        Set<String> sysParam = SystemUtils.getDomain();
        sysParam.removeAll(domains);
        return sysParam;
    }

}
