package com.bralevo.odbms.net;

import java.io.IOException;

/**
 * Placeholder RPC that sends nothing and always succeeds. It stands in for the replica's part of
 * a fail-over request when the replica has nothing to do.
 */
public final class RPC_NOOP extends RPC {

    public RPC_NOOP() {
        super(null);
    }

    @Override
    public void send() throws IOException {
    }

    @Override
    public int receive() throws IOException {
        return 0;
    }
}
