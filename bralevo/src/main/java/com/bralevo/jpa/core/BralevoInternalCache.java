package com.bralevo.jpa.core;

import com.bralevo.odbms.L2Cache;

import javax.persistence.Cache;

/**
 * Level 2 cache usable both as a JPA Cache and as a datastore L2Cache.
 */
public interface BralevoInternalCache extends Cache, L2Cache {
}
