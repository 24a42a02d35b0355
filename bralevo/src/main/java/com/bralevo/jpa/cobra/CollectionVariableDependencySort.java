/*
 * Orders the collection variables of a parsed query so that each one comes before the variable its
 * path starts from. dependencyGraph maps from variables to the collection variables whose path
 * root they are. sortDependencies walks that graph depth-first from the select variable and emits
 * variables in post-order. fromVar resolves names against root.from for both steps.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.RestrictedFromVariableVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/** Sorts {@link CollectionVariable} instances in the order of their dependency. */
public class CollectionVariableDependencySort {
    private final QueryRootNode root;
    private final String selectVar;

    public CollectionVariableDependencySort(QueryRootNode root, String selectVar) {
        this.root = root;
        this.selectVar = selectVar;
    }

    /**
     * With a root, the result is built from the graph alone: it holds every collection variable
     * reachable from the select variable, and vars only decides the empty case. Example: select
     * var o, c over o.items, d over c.parts gives the graph o->{c}, c->{d} and the result [d, c].
     */
    public List<CollectionVariable> sortDependencies(Set<CollectionVariable> vars) {
        // Without a query tree there is nothing to order, so vars comes back in its set iteration
        // order.
        if (root == null) {
            return new ArrayList<>(vars);
        } else {
            Map<FromVariable, Set<CollectionVariable>> graph = dependencyGraph();

            Set<FromVariable> visited = new HashSet<>();
            Stack<LinkedList<FromVariable>> stack = new Stack<>();

            // fromVar throws IllegalStateException when no from variable carries the select
            // variable's name.
            Set<CollectionVariable> candidateDependants = graph.get(fromVar(selectVar));
            if (candidateDependants == null) {
                // nothing depends on the selected variable
                if (!vars.isEmpty()) {
                    throw new IllegalStateException();
                }
                return new ArrayList<>();
            } else {
                List<CollectionVariable> result = new ArrayList<>();

                stack.add(new LinkedList<>(candidateDependants));

                // depth-first traversal, a variable is added once all its dependants were explored
                while (!stack.isEmpty()) {
                    // Each stack entry holds the remaining siblings at one depth; a first element
                    // stays in its list while its dependants are explored, and leaves only when it
                    // is met a second time, already visited.
                    LinkedList<FromVariable> current = stack.peek();
                    if (current.isEmpty()) {
                        stack.pop();
                    } else {
                        FromVariable first = current.getFirst();
                        if (visited.contains(first)) {
                            // The cast holds because graph values are sets of collection
                            // variables, and every stack element comes from such a set.
                            result.add((CollectionVariable)first);
                            current.remove(first);
                        } else {
                            visited.add(first);
                            Set<CollectionVariable> set = graph.get(first);
                            if (set == null) {
                                //no subtree root dependencies
                            } else {
                                stack.push(new LinkedList<>(set));
                            }
                        }
                    }
                }

                return result;
            }
        }
    }

    /** A graph from the root variables of the collection paths to the {@link CollectionVariable}s
     *  whose path starts at that root. */
    private Map<FromVariable, Set<CollectionVariable>> dependencyGraph() {
        final Map<FromVariable, Set<CollectionVariable>> graph = new HashMap<>();
        for (final FromVariable fromVar : root.from) {
            fromVar.accept(new RestrictedFromVariableVisitor<Void, Void>() {
                public Void visit(RangeVariable var, Void context) {
                    return null;
                }
                public Void visit(CollectionVariable var, Void context) {
                    // A collection variable is filed under the from variable named by its path
                    // root; range variables add nothing.
                    FromVariable collRootVar = fromVar(var.path.root);
                    Set<CollectionVariable> toVars = graph.get(collRootVar);
                    if (toVars == null) {
                        toVars = new HashSet<>();
                        graph.put(fromVar(collRootVar.varName), toVars);
                    }
                    toVars.add(var);
                    return null;
                }
            }, null);
        }
        return graph;
    }

    /** Looks up the from variable with the given name. */
    private FromVariable fromVar(String varName) {
        for (FromVariable var : root.from) {
            if (var.varName.equals(varName)) {
                return var;
            }
        }
        // Unknown names fail here instead of yielding null to the callers.
        throw new IllegalStateException();
    }
}
