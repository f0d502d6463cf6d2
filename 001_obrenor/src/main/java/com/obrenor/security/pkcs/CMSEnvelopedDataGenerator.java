package com.obrenor.security.pkcs;

/**
 * The project's name for BouncyCastle's CMSEnvelopedDataGenerator; its callers use the
 * content-encryption algorithm OID constants (DES_EDE3_CBC, AES128_CBC, ...) it inherits.
 */
public class CMSEnvelopedDataGenerator extends org.bouncycastle.cms.CMSEnvelopedDataGenerator {
}
