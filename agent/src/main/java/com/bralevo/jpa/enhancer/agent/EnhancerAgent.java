/*
 * Java agent startup hook that installs a class-file transformer before the application's main
 * method runs.
 */
package com.bralevo.jpa.enhancer.agent;

import com.bralevo.jpa.enhancer.JpaClassTransformer;

import java.lang.instrument.Instrumentation;

public class EnhancerAgent {

    public static void premain(final String agentArguments, final Instrumentation instrumentation) {
        // The agent argument string goes to the transformer unparsed.
        instrumentation.addTransformer(new JpaClassTransformer(agentArguments));
    }
}
