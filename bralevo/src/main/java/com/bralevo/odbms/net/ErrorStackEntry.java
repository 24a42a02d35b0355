package com.bralevo.odbms.net;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry of an error stack.
 */
public final class ErrorStackEntry implements Serializable {

    private final int _error;
    private String _file;
    private int _line;
    /**
     * Parameters are kept in a HashMap, so their order is not kept and adding a name again
     * overwrites its earlier value.
     */
    private Map<String, String> _params = new HashMap<String, String>();

    /**
     * The constructor and setters are package-private, so entries are only filled in from within
     * this package.
     */
    ErrorStackEntry(final int error) {
        _error = error;
    }

    /** Get error code. */
    public int getError() {
        return _error;
    }

    /** @return name of the source file. */
    public String getSourceFile() {
        return _file;
    }

    /** @return line number inside the source file. */
    public int getLineNumber() {
        return _line;
    }

    /** @return message parameters. */
    public Map<String, String> getParameters() {
        // Read-only view; parameters added later with addParameter show through it.
        return Collections.unmodifiableMap(_params);
    }

    void setSourceFile(final String file) {
        _file = file;
    }

    void setLineNumber(final int line) {
        _line = line;
    }

    void addParameter(final String name, final String value) {
        _params.put(name, value);
    }
}
