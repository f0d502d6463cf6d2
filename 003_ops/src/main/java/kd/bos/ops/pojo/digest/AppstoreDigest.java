/*
 * Loads the store's signed digest list once and checks downloaded packages against it. The single
 * instance is built during class initialization: it reads appstoreDigest.json from the store URL
 * over HTTP or from a local path, decrypts the content field with an RSA public key and parses the
 * result into a Digest. checkDigest then compares a file's SHA-256 with the entry of the same name
 * in its directory group. A missing local digest file leaves digest null and turns every digest
 * comparison into a pass.
 */
package kd.bos.ops.pojo.digest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.ops.enums.DirectoryEnum;
import kd.bos.ops.exception.LoadingException;
import kd.bos.ops.exception.ResourceNotFoundException;
import kd.bos.ops.pojo.FileInfo;
import kd.bos.ops.utils.FileUtils;
import kd.bos.ops.utils.HttpsHelper;
import kd.bos.ops.utils.RSAEncrypterUtil;
import kd.bos.ops.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 检查文件摘要的配置文件和初始化策略
 */
public class AppstoreDigest {
    private Digest digest;
    /**
     * initialize runs inside this static initializer, so a LoadingException from it fails class
     * initialization, and this and every later use of the class end in an Error.
     */
    private final static AppstoreDigest INSTANCE = new AppstoreDigest();
    private static final Logger LOGGER = LoggerFactory.getLogger(AppstoreDigest.class);

    private AppstoreDigest() {
        initialize();
    }

    public static AppstoreDigest getInstance() {
        return INSTANCE;
    }

    private void initialize() {
        String baseUrl = SystemUtils.getAppStoreUrl();
        String url = baseUrl + "/digest/" + "appstoreDigest.json";
        // The path is normalized the same way as in FileInfo.setDownloadUrl before choosing
        // between an HTTP download and a file read.
        url = url.startsWith("http") ? FileUtils.getUrlPath(url) : FileUtils.getFilePath(url);
        String json;
        try {
            if (url.startsWith("http")) {
                HttpsHelper httpsHelper = new HttpsHelper(url);
                json = httpsHelper.downloadContent(new HashMap<>(0));
            } else {
                File file = new File(url);
                // This is the only failure tolerated: it is caught below and leaves digest null.
                if (!file.exists()) {
                    throw new ResourceNotFoundException("appstoreDigest.json file not found.");
                }
                json = org.apache.commons.io.FileUtils.readFileToString(new File(url), StandardCharsets.UTF_8);
            }
            JSONObject jsonObject = JSON.parseObject(json);
            String digestContent = jsonObject.getString("content");
            // the store's public key from the settings when given; the one the file carries
            // cannot tell a replaced digest file from the store's own
            String puk = StringUtils.defaultIfEmpty(SystemUtils.getValue(SystemUtils.APPSTORE_PUK), jsonObject.getString("puk"));
            // Any failure to decode the key, decrypt or parse lands in the last catch and is
            // reported as tampering.
            String digestJson = RSAEncrypterUtil.decrypt(digestContent, RSAEncrypterUtil.getPublicKey(puk));
            digest = JSON.parseObject(digestJson, Digest.class);
        } catch (ResourceNotFoundException e) {
            //未找到appstoreDigest.json，不影响现有流程只是无法进行文件合法性校验
            digest = null;
        } catch (IOException e) {
            // Catch order matters: the not-found case must be handled before the general Exception
            // clause.
            throw new LoadingException(String.format("download file %s exception, please check if the file exists.", "appstoreDigest.json"));
        } catch (Exception e) {
            throw new LoadingException(String.format("%s has been tampered with, non factory settings. please check.", "appstoreDigest.json"));
        }
    }

    public Digest getDigest() {
        return digest;
    }

    public void setDigest(Digest digest) {
        this.digest = digest;
    }

    /**
     * 校验appstore文件的合法性
     *
     * @param fileInfo
     */
    public static void checkDigest(FileInfo fileInfo) {
        File file = fileInfo.getFile();
        String name = fileInfo.getName();
        // A missing file fails here even when no digest was loaded.
        if (!file.exists()) {
            throw new LoadingException(String.format("%s download exception, unable to verify digest information. Please check.", name));
        }
        // 无法校验摘要时跳过校验
        if (Objects.isNull(AppstoreDigest.getInstance().getDigest())) {
            return;
        }
        List<AppstoreFile> appstoreFiles = getAppstoreFiles(fileInfo.getDirectoryEnum());

        // Names are matched exactly and the first match wins; a file absent from the list is not
        // checked.
        Optional<AppstoreFile> bosInfoOp = appstoreFiles.stream().filter(p -> p.getName().equals(name)).findFirst();
        if (!bosInfoOp.isPresent()) {
            return;
        }

        AppstoreFile appstoreFile = bosInfoOp.get();
        // DigestUtils.sha256Hex yields lowercase hex and equals is case sensitive, so the listed
        // digest must also be lowercase hex to match.
        if (appstoreFile.getDigest().equals(fileInfo.getDigest())) {
            return;
        }

        throw new LoadingException(String.format("%s has been tampered with, non factory settings. please check.", name));
    }

    private static List<AppstoreFile> getAppstoreFiles(DirectoryEnum directoryEnum) {
        switch (directoryEnum) {
            case BOS:
                return AppstoreDigest.getInstance().digest.getBos();
            case TRD:
                return AppstoreDigest.getInstance().digest.getTrd();
            case BIZ:
                return AppstoreDigest.getInstance().digest.getBiz();
            default:
                break;
        }
        // Any other directory group gets an empty list, so digests of its files are never
        // compared.
        return new ArrayList<>();
    }
}
