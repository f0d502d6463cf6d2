package com.obrenor.cert;

public class KeyPairType
{
    /**
     * The public constructor lets callers make further types, so identity comparison only holds
     * for these three constants.
     */
    public static final KeyPairType RSA = new KeyPairType("RSA", 1);
    public static final KeyPairType DSA = new KeyPairType("DSA", 2);
    public static final KeyPairType ECDSA = new KeyPairType("ECDSA", 3);
    
    private final String name;
    public final int value;
    
    public KeyPairType(String name, int value){
    	this.name = name;
    	this.value = value;
    }
     
    public String name(){
    	return name;
    }
}
