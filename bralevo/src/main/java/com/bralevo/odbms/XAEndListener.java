/*
 * Callback type with a single no-argument method, endCalled, returning nothing.
 */
package com.bralevo.odbms;

public interface XAEndListener {

    public void endCalled();
    
}
