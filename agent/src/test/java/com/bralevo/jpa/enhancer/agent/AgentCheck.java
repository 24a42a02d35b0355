package com.bralevo.jpa.enhancer.agent;

import com.bralevo.jpa.spi.PersistenceCapable;

/**
 * Run in a JVM started with the agent: prints whether the entity was enhanced as it loaded.
 */
public class AgentCheck {

    public static void main(String[] args) {
        System.out.println("enhanced=" + PersistenceCapable.class.isAssignableFrom(AgentEntity.class));
    }
}
