/*
 * Generic storage contract with int-returning writes and lookups by string id.
 */
package com.lab.web.im.db;

import java.util.List;

public interface IDBManager<T> {
	int insert(T data);
	int deleteById(String id);
	int update(T data);
	List<T> getAll();
	T getById(String id);
}
