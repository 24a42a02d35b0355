package com.bralevo.jpa.enhancer.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Starts a JVM with the packaged agent jar, as a user would, and checks that an entity of the
 * persistence unit is enhanced as it loads.
 */
public class EnhancerAgentIT {

    @Test
    public void agentEnhancesEntityAsItLoads() throws Exception {
        final File agentJar = new File(System.getProperty("agent.jar"));
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "-javaagent:" + agentJar.getAbsolutePath() + "=agent",
                "-cp", System.getProperty("test.classes"), AgentCheck.class.getName())
                .redirectErrorStream(true).start();
        final StringBuilder output = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            output.append(line).append('\n');
        }
        assertEquals(output.toString(), 0, process.waitFor());
        assertTrue(output.toString(), output.toString().contains("enhanced=true"));
    }
}
