package com.bralevo.jpa.metadata;

/**
 * The header of a method as the bytecode reader saw it: the original getter or setter of a property
 * attribute.
 */
public class MethodDescriptor {

    private final int access;
    private final String name;
    private final String desc;
    private final String signature;
    private final String[] exceptions;

    public MethodDescriptor(int access, String name, String desc, String signature, String[] exceptions) {
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.signature = signature;
        this.exceptions = exceptions;
    }

    public int getAccess() {
        return access;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getSignature() {
        return signature;
    }

    public String[] getExceptions() {
        return exceptions;
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
