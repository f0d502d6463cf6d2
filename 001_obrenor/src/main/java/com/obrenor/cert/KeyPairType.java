package com.obrenor.cert;

/**
 * Named key-pair algorithms, each paired with an integer code. The public constructor lets callers
 * create further instances, so comparing by reference is not reliable.
 */
public class KeyPairType {

    /**
     * The public constructor lets callers make further types, so identity comparison only holds
     * for these four constants.
     */
    public final static KeyPairType RSA = new KeyPairType("RSA", 1);
    public final static KeyPairType DSA = new KeyPairType("DSA", 2);
    public final static KeyPairType ECDSA = new KeyPairType("ECDSA", 3);
    public final static KeyPairType SM2 = new KeyPairType("SM2", 4);

    private final String name;
    public final int value;

    public KeyPairType(String name, int value) {
        super();
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }
}
