/*
 * Minimal entity that AgentCheck loads to test enhancement by the agent.
 */
package com.bralevo.jpa.enhancer.agent;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class AgentEntity {

    @Id
    private long id;

    private String name;
}
