/*
 * Parses XML into dom4j documents from https URLs through CustomX509TrustManager, from plain http
 * URLs, or from local and downloaded files, with external entity and DTD loading turned off. On a
 * parse failure the Xml's error message goes to MessageManager; in debug mode the error is then
 * rethrown as LoadingException, otherwise it is logged and null is returned. readByUrls falls back
 * over comma-separated candidates and, for translation libs, over language subdirectories listed
 * in the store's lang.xml; getLibs turns a parsed document into zip paths.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.ops.CustomX509TrustManager;
import kd.bos.ops.MessageManager;
import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.pojo.FileInfo;
import kd.bos.ops.pojo.Libs;
import kd.bos.ops.pojo.Xml;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XmlUtils {
    public static final String SUFFIX = ".xml";

    /**
     * https must be tested before http in read, since every https path also starts with http.
     */
    private static final String SCHEMA_HTTPS = "https";
    private static final String SCHEMA_HTTP = "http";
    private static final Logger LOGGER = LoggerFactory.getLogger(XmlUtils.class);

    public static Document readByUrls(String urls) {
        return readByUrls(urls, "");
    }

    public static Document readByUrls(String urls, String configKey) {
        Document doc = null;
        String[] urlsArray = urls.split(",");
        for (String url : urlsArray) {
            doc = read(url, StringUtils.EMPTY);

            if (SystemUtils.TRANSLIBS.equals(configKey)) {
                int indexOfLastSeparator = FileUtils.indexOfLastSeparator(url);
                String dir = url.substring(0, indexOfLastSeparator);
                String xml = url.substring(indexOfLastSeparator + 1);
                if (Objects.isNull(doc)) {
                    List<String> langList = getTransDirsByXml();
                    for (String lang : langList) {
                        doc = read(String.format("%s/%s/%s", dir, lang, xml), StringUtils.EMPTY);
                        if (Objects.nonNull(doc)) break;
                    }
                }
            }

            if (Objects.nonNull(doc)) {
                break;
            }
        }
        return doc;
    }

    public static Document read(String path, String source) {
        Xml xml = new Xml(path).setSourceParam(source);
        return read(path, xml);
    }

    public static Document read(String path, Libs libs) {
        Xml xml = new Xml(path).setLibs(libs);
        return read(path, xml);
    }

    public static Document read(String path, Xml xml) {
        SAXReader reader = newSafeReader();
        Document doc = null;
        // Paths starting with http, which covers https, are normalised as URLs, all others as file
        // paths.
        path = path.startsWith(SCHEMA_HTTP) ? FileUtils.getUrlPath(path) : FileUtils.getFilePath(path);

        try {
            LOGGER.info("Trying to read xml, path: {}", path);
            if (path.startsWith(SCHEMA_HTTPS)) {
                doc = reader.read(CustomX509TrustManager.getHttpsInputStream(path));
            } else if (path.startsWith(SCHEMA_HTTP)) {
                doc = reader.read(path);
            } else {
                doc = reader.read(FileUtils.getFilePath(path));
            }
        } catch (Exception e) {
            // Recorded before the debug check, so the message is kept whether the error is thrown
            // or only logged.
            MessageManager.addMsg(xml.errMsg());
            if (SystemUtils.isDebug()) {
                throw new LoadingException(e);
            }
            LOGGER.error(FileInfoUtils.getException(e));
        }

        if (Objects.nonNull(doc)) {
            LOGGER.info("Read xml success: {}", path);
        }

        return doc;
    }

    /**
     * Reads from the local file behind the FileInfo; the stream is closed before any failure
     * reaches the catch.
     */
    public static Document read(FileInfo fileInfo, Xml xml) {
        SAXReader reader = newSafeReader();
        Document doc = null;
        try {

            LOGGER.info("Trying to read xml, path: " + fileInfo.getSavePath());
            try (FileInputStream in = new FileInputStream(fileInfo.getFile())) {
                doc = reader.read(in);
            }
        } catch (Exception e) {
            MessageManager.addMsg(xml.errMsg());
            if (SystemUtils.isDebug()) {
                throw new LoadingException(e);
            }
            LOGGER.error(FileInfoUtils.getException(e));
        }

        if (Objects.nonNull(doc)) {
            LOGGER.info("Read xml success: " + fileInfo.getSavePath());
        }

        return doc;
    }

    /**
     * A root named "zips" is used directly; otherwise its "zips" children are scanned. Each
     * non-blank zip text is prefixed by the text of the first "path" element inside them.
     */
    public static List<String> getLibs(Document doc) {
        List<String> result = new ArrayList<>();
        Element root = doc.getRootElement();
        String rootName = root.getName();
        String path = "";
        // When the root itself is zips, its zips children are ignored and the root is the only
        // element scanned.
        List<Element> zipsElements = root.elements("zips");
        if (rootName.equals("zips")) {
            zipsElements = Collections.singletonList(root);
        }
        for (Element zipsElement : zipsElements) {
            // the first "path" element inside a zips element gives the prefix
            if (Objects.nonNull(zipsElement.element("path"))) {
                path = path + zipsElement.element("path").getText();
                break;
            }
        }

        // Zip texts are trimmed but the path prefix is not: <zips><path>lib/</path><zip> a.zip
        // </zip></zips> gives lib/a.zip, and the same prefix applies to zips under every zips
        // element.
        for (Element zipsElement : zipsElements) {
            List<Element> zipElements = zipsElement.elements("zip");
            for (Element e : zipElements) {
                String name = e.getName();
                String text = e.getText().trim();
                if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
                    result.add(path + text);
                }
            }
        }

        return result;
    }

    /**
     * Uses the raw APPSTORE_URL value, not getAppStoreUrl, joined to lang.xml with the platform
     * separator. Collects, in document order, the text of each child of a languages element and of
     * each top-level language element. Any failure is logged and the list gathered so far is
     * returned, never thrown.
     */
    private static List<String> getTransDirsByXml() {
        String url = SystemUtils.getValue(SystemUtils.BASE_URL);
        String xmlPath = url + File.separator + SystemUtils.TRANS_DIR_XML;
        SAXReader reader = newSafeReader();
        List<String> res = new ArrayList<>();
        try {
            Document doc = reader.read(xmlPath);
            List<Element> elements = doc.getRootElement().elements();
            for (Element el : elements) {
                String name = el.getName();
                if (name.equals("languages")) {
                    List<Element> langElements = el.elements();
                    for (Element lang : langElements) {
                        res.add(lang.getText());
                    }
                } else if (name.equals("language")) {
                    res.add(el.getText());
                }
            }
            LOGGER.info("Read xml success：" + xmlPath);
        } catch (Exception e) {
            LOGGER.info("Read xml error：" + xmlPath);
            LOGGER.error(e.getMessage());
        }

        return res;
    }

    // reader that does not resolve external entities or DTDs
    private static SAXReader newSafeReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.warn("Unable to disable external entities: " + e.getMessage());
        }
        return reader;
    }
}
