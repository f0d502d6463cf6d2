/*
 * Collects package names for one target directory, turns each listed XML into more zip names, and
 * then downloads each distinct zip. run fixes the order: subclass hooks fill xmls and zips from
 * either the cloud libs map or a local parameter, then fromXmlZips expands the XMLs, then the
 * target directory may be cleared, then downloadZips fetches. tryDirs holds the app-store
 * sub-paths to try, in order. Each instance keeps its own unsynchronized lists and is run by one
 * thread.
 */
package kd.bos.ops.loader.appstore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ops.Main;
import kd.bos.ops.MessageManager;
import kd.bos.ops.constant.Constants;
import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.pojo.FileInfo;
import kd.bos.ops.pojo.Xml;
import kd.bos.ops.pojo.Zip;
import kd.bos.ops.pojo.digest.AppstoreDigest;
import kd.bos.ops.utils.FileInfoUtils;
import kd.bos.ops.utils.FileUtils;
import kd.bos.ops.utils.LibsUtils;
import kd.bos.ops.utils.LoadUtils;
import kd.bos.ops.utils.StreamUtils;
import kd.bos.ops.utils.SystemUtils;
import kd.bos.ops.utils.XmlUtils;

import org.apache.logging.log4j.util.Strings;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 具体业务实现类模板
 */
public abstract class AbstractAppStoreLoader implements Runnable, IAppStore {

    /**
     * May hold the same name more than once; duplicates are dropped at download time, keeping the
     * first.
     */
    private List<Zip> zips = new ArrayList<>(128);
    private List<Xml> xmls = new ArrayList<>(16);
    private List<String> tryDirs = new ArrayList<>();
    public DirectoryEnum directoryEnum;
    private boolean clearDir;

    public static final String SUFFIX_XML = ".xml";
    public static final String SUFFIX_ZIP = ".zip";
    public static final String LIB_PATH = SystemUtils.getLibPath();
    public static final String APP_STORE_URL = SystemUtils.getAppStoreUrl();
    private static final List<String> EXCLUDE_LIBS = LibsUtils.getExcludeLibs();
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAppStoreLoader.class);

    public AbstractAppStoreLoader(DirectoryEnum directoryEnum) {
        this(directoryEnum, true);
    }

    public AbstractAppStoreLoader(DirectoryEnum directoryEnum, boolean clearDir) {
        this.directoryEnum = directoryEnum;
        this.clearDir = clearDir;
        // For BIZ on Unix this gives "/biz/" then "/". Subclasses may append more, which are tried
        // last.
        tryDirs.add(File.separator + directoryEnum.getSrcRelatePath() + File.separator);
        tryDirs.add(File.separator);
    }

    /**
     * Zips with an empty name are ignored.
     */
    public void setZips(Zip lib) {
        if (Strings.isNotEmpty(lib.getName())) {
            zips.add(lib);
        }
    }

    public void setXmls(Xml xml) {
        if (Strings.isNotEmpty(xml.getName())) {
            xmls.add(xml);
        }
    }

    public void setTryDirs(String tryDir) {
        tryDirs.add(tryDir);
    }

    public List<Xml> getXmls() {
        // Keeps the first XML for each name, in insertion order.
        return xmls.stream().filter(StreamUtils.distinctByKey(Xml::getName)).collect(Collectors.toList());
    }

    /**
     * @Description: 根据xml列表中的配置，下载xml文件并收集其中的zip包
     */
    public void fromXmlZips() {
        List<Xml> xmls = getXmls();
        for (Xml xml : xmls) {
            FileInfo fileInfo = new FileInfo(xml.getName(), directoryEnum);
            Document doc = null;
            // 下载xml文件并且读取文本信息
            for (String dir : tryDirs) {
                // The XML is saved under LIB_PATH plus the target directory, keeping its own file
                // name.
                fileInfo.setDownloadUrl(APP_STORE_URL + dir + xml.getName());
                fileInfo.setSavePath(FileUtils.getDirPath(Constants.LIB_PATH + directoryEnum.getSrcRelatePath()) + File.separator + fileInfo.getName());
                try {
                    FileInfoUtils.download(fileInfo);
                } catch (Exception e) {
                    LOGGER.error("download file {} exception, please check if the file exists.", fileInfo.getDownloadUrl());
                    // A download exception aborts the whole loader and stops the run; it does not
                    // fall through to the next directory.
                    throw new LoadingException(e);
                }
                // 校验摘要并读取文本信息
                AppstoreDigest.checkDigest(fileInfo);
                doc = XmlUtils.read(fileInfo, xml);
                // A null document moves on to the next directory. If every directory yields null,
                // the XML is skipped at the continue below without any message.
                if (Objects.nonNull(doc)) {
                    break;
                }
            }
            if (Objects.isNull(doc)) {
                continue;
            }
            try {
                // 解析读取到的xml内容
                List<String> xmlZips = XmlUtils.getLibs(doc);
                for (String zip : xmlZips) {
                    // Each listed zip remembers the XML it came from.
                    setZips(new Zip(zip).setXml(xml));
                }
            } finally {
                // 读取完成后删除已下载的xml文件
                if (Objects.nonNull(fileInfo.getFile()) && fileInfo.getFile().exists()) {
                    // The downloaded XML is deleted even if parsing throws.
                    FileUtils.delete(fileInfo.getFile());
                }
            }
        }
    }

    @Override
    public void run() {
        // Cloud libs take precedence; when they are non-empty, local parameters are ignored.
        Set<String> cloudLibs = SystemUtils.getLibs();
        if (cloudLibs.isEmpty()) {
            // 云平台libs参数为空时，使用本地配置
            fromSingleLibs();
        } else {
            // trans流程无需处理该方法
            fromCloudLibs();
        }
        // 处理xml文件的方法
        fromXmlZips();
        // 清空指定业务的文件目录
        if (clearDir && !SystemUtils.isMC()) {
            // Runs after the XMLs are read and before any download. It is skipped in MC mode and
            // when clearDir is false, as in TransLoader, whose "bos" directory would otherwise
            // lose BosLoader's downloads.
            String libPath = FileUtils.getDirPath(LIB_PATH) + directoryEnum.getSrcRelatePath();
            FileUtils.clear(libPath);
        }
        downloadZips();
    }

    private void downloadZips() {
        List<Zip> downloadZips = zips.stream().filter(StreamUtils.distinctByKey(Zip::getName)).collect(Collectors.toList());
        LOGGER.info("Begin to download zips...");
        for (Zip zip : downloadZips) {
            // Once the flag is cleared, all remaining zips are skipped.
            if (!Main.isRunning.get()) {
                break;
            }
            // 跳过不需要的包
            if (EXCLUDE_LIBS.contains(zip.getName())) {
                LOGGER.info("Skipped file: " + zip.getName() + SUFFIX_ZIP);
                continue;
            } 
            FileInfo fileInfo = new FileInfo(zip.getName() + SUFFIX_ZIP, directoryEnum);
            for (String dir : tryDirs) {
                // 依次尝试各目录的下载地址
                try {
                    // The path is relative to the tried directory and is handed to
                    // LoadUtils.getJar together with this loader.
                    fileInfo.setDownloadUrl(dir + zip.getName() + SUFFIX_ZIP);
                    // 下载文件内容到目录
                    LoadUtils.getJar(fileInfo, this);
                    // The first directory that succeeds ends the search for this zip.
                    break;
                } catch (Exception e) {
                    LOGGER.error("Got jar error: " + e.getMessage());
                    // Only a failure in the last directory (or once the run has stopped, e.g. on a
                    // digest mismatch) counts: the zip is recorded once, and in debug mode that
                    // first failed zip stops everything.
                    if (!Main.isRunning.get() || dir.equals(tryDirs.get(tryDirs.size() - 1))) {
                        MessageManager.addZip(zip);
                        if (SystemUtils.isDebug()) {
                            throw new LoadingException(e);
                        }
                        break;
                    }
                }
            }
        }
    }
}
