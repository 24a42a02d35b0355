/*
 * Sort direction of an ORDER BY item, ascending or descending.
 */
package com.bralevo.query.ast;

public enum OrderByDirection {
    ASC,
    DESC
}
