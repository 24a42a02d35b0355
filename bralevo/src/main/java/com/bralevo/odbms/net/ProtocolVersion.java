/*
 * Holds the network RPC protocol version numbers as int constants grouped by release series, with
 * one package-private alias naming the current version.
 */
package com.bralevo.odbms.net;

/** Bralevo Network Protocol Versions. */
public final class ProtocolVersion {
    /** Initial Protocol Version */
    public static final int VtNET_RPC_PROTOCOL_VERSION_SNGPRC = 1;

    public static final int VtNET_RPC_PROTOCOL_VERSION_OLDER
        = 700;
    // VOD8 versions
    public static final int VtNET_RPC_PROTOCOL_VERSION_INITIAL_VOD8 = 800;
    public static final int VtNET_RPC_PROTOCOL_VERSION_GWRITE_FIX = 801;
    public static final int VtNET_RPC_PROTOCOL_VERSION_COMPINDEX_VOD8 = 802;
    public static final int VtNET_RPC_PROTOCOL_VERSION_SCHEMA_EVOL = 803;
    public static final int VtNET_RPC_PROTOCOL_VERSION_GWRITE_ENHANCEMENT = 804;
    public static final int VtNET_RPC_PROTOCOL_VERSION_INDEXINFO = 805;

    /**
     * Points at the highest listed value, 805; a newer constant added above is not current until
     * this alias names it.
     */
    static final int VtNET_RPC_PROTOCOL_VERSION_CURRENT =
        VtNET_RPC_PROTOCOL_VERSION_INDEXINFO;
}
