package com.bralevo.odbms.common;

/**
 * Log level of the odbms logging facade. Each constant is named like the static field of the
 * configured logger class that holds the backend level (see LogManager.getLevel).
 */
public final class Level {

    public static final Level SEVERE = new Level("SEVERE");
    public static final Level WARNING = new Level("WARNING");
    public static final Level INFO = new Level("INFO");
    public static final Level FINE = new Level("FINE");
    public static final Level FINER = new Level("FINER");
    public static final Level FINEST = new Level("FINEST");

    private final String _name;

    /**
     * Backend level, looked up on first use.
     */
    private volatile Object _level;

    private Level(String name) {
        _name = name;
    }

    /**
     * Returns the backend level object, e.g. a java.util.logging.Level for JDKLogger, or null when
     * logging is off or the logger class has no field of this name.
     */
    public Object getLevel() {
        Object level = _level;
        if (level == null) {
            level = LogManager.getLevel(_name);
            _level = level;
        }
        return level;
    }

    @Override
    public String toString() {
        return _name;
    }

}
