package com.bralevo.jpa.spi;

/**
 * marks a broken generated class
 */
public interface FailedEnhancement {

}
