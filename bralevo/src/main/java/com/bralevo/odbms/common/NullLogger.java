/*
 * Every method has an empty body, so each entering, exiting, level-named and log call returns at
 * once and records nothing. LogManager.getLogger returns one of these when the configured logger
 * class cannot be built, so callers can use it without checks.
 */
package com.bralevo.odbms.common;

public final class NullLogger implements Logger {

    @Override
    public void entering(String sourceClass, String sourceMethod, Object param) {
    }

    @Override
    public void entering(String sourceClass, String sourceMethod, Object[] params) {
    }

    @Override
    public void entering(String sourceClass, String sourceMethod) {
    }

    @Override
    public void exiting(String sourceClass, String sourceMethod, Object result) {
    }

    @Override
    public void exiting(String sourceClass, String sourceMethod) {
    }

    @Override
    public void fine(String msg) {
    }

    @Override
    public void finer(String msg) {
    }

    @Override
    public void finest(String msg) {
    }

    @Override
    public void info(String msg) {
    }

    @Override
    public void severe(String msg) {
    }

    @Override
    public void warning(String msg) {
    }

    /**
     * The level argument is never touched, so a null level is accepted without error.
     */
    @Override
    public void log(Level level, String msg, Object param) {
    }

    @Override
    public void log(Level level, String msg, Object[] params) {
    }

    @Override
    public void log(Level level, String msg, Throwable thrown) {
    }

    @Override
    public void log(Level level, String msg) {
    }

    @Override
    public void throwing(String sourceClass, String sourceMethod, Throwable thrown) {
    }

}
