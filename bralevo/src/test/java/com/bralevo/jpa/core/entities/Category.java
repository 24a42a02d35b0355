/*
 * Enum values stored in Item's category field.
 */
package com.bralevo.jpa.core.entities;

public enum Category {
    BOOK, TOOL, FOOD
}
