package com.obrenor.cryptorole;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WindowsCertStore {
    public static final int FindByIssuerDN          = 0x00000000;
    public static final int FindBySerialNumber      = 0x00000001;
    public static final int FindBySubjectDN         = 0x00000002;
    public static final int FindByTimeValid         = 0x00000003;
    public static final int FindByTimeNotYetValid   = 0x00000004;
    public static final int FindByTimeExpired       = 0x00000005;

    private String issuerDN             = null;
    private String serialNumber         = null;
    private String subjectDN            = null;

    private Date time4Valid             = null;
    private Date time4NotYetValid       = null;
    private Date time4Expired           = null;

    private Hashtable subjectAttrs      = null;
    private KeyStore windowsKeyStore    = null;

    public WindowsCertStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        if(windowsKeyStore == null){
            windowsKeyStore = KeyStore.getInstance("Windows-MY");
        }
        windowsKeyStore.load(null, "123456".toCharArray());
        fixAliases(windowsKeyStore);
    }
	
    public Provider getProvider() {
        if (windowsKeyStore != null)
            return windowsKeyStore.getProvider();
        else {
            return null;
        }
    }

    public void setFilter(int findType, Object findValue) {
        switch (findType) {
        case FindByIssuerDN:
            issuerDN = (String) findValue;
            break;
        case FindBySerialNumber:
            serialNumber = (String) findValue;
            break;
        case FindBySubjectDN:
            subjectDN = (String) findValue;
            break;
        case FindByTimeValid:
            time4Valid = (Date) findValue;
            break;
        case FindByTimeNotYetValid:
            time4NotYetValid = (Date) findValue;
            break;
        case FindByTimeExpired:
            time4Expired = (Date) findValue;
            break;
        }
    }

    public void setSubjectAttrFilter(String attrName, String attrValue) {
        if (subjectAttrs == null)
            subjectAttrs = new Hashtable();
        subjectAttrs.put(attrName, attrValue);
    }

    public X509Certificate getMyCertficates() throws Exception {
        Vector myCerts = new Vector();
        Enumeration aliases = windowsKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            X509Certificate x509Cert = (X509Certificate) windowsKeyStore
                    .getCertificate(alias);
            System.out.println(x509Cert.getSubjectDN().getName());
        }
        return null;
    }
    
    public PrivateKey getPrivateKey(X509Certificate x509Cert) throws CertificateEncodingException, CertificateException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        PrivateKey privateKey = null;
        com.obrenor.cert.X509Certificate cert = com.obrenor.cert.X509Certificate.getInstance(x509Cert);
        String alias = cert.getIssuerDNString().concat("$").concat(cert.getHexSerialNumber());
        if(windowsKeyStore.isKeyEntry(alias)){
            privateKey = (PrivateKey) windowsKeyStore.getKey(alias, null);
        }
        return privateKey;
    }
    
    /**
     * 将Windows-MY密钥库中各条目的别名改写为"签发者DN$十六进制序列号"，使别名唯一。
     */
    private static void fixAliases(KeyStore keyStore) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, CertificateEncodingException, CertificateException {  
        Field field;  
        KeyStoreSpi keyStoreVeritable;  
  
        field = keyStore.getClass().getDeclaredField("keyStoreSpi");  
        field.setAccessible(true);  
        keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);  
  
  
        if("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {  
            Collection entries;  
            com.obrenor.cert.X509Certificate cert;  
  
            field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");  
            field.setAccessible(true);  
            entries = (Collection) field.get(keyStoreVeritable);  
  
            for (Object entry : entries) {  
                field = entry.getClass().getDeclaredField("certChain");  
                field.setAccessible(true);  
                X509Certificate[] certificates =  (X509Certificate[]) field.get(entry);  
  
                cert = com.obrenor.cert.X509Certificate.getInstance(certificates[0]);  
  
                field = entry.getClass().getDeclaredField("alias");  
                field.setAccessible(true);  
                field.set(entry, cert.getIssuerDNString().concat("$").concat(cert.getHexSerialNumber()));  
            }  
        }  
    }  
    
    public static void main(String[] args) throws Exception {
        WindowsCertStore win = new WindowsCertStore();
        win.getMyCertficates();
    }
}
