package com.bralevo.admin;

/**
 * Kind of database to create: a group database shared by several users, or a personal one.
 */
public enum DatabaseType {
	GROUP,
	PERSONAL
}
