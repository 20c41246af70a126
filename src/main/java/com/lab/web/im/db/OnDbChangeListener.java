/*
 * Callback receiving the name of a database that has changed.
 */
package com.lab.web.im.db;

public interface OnDbChangeListener {
	void onChange(String dbName);
}
