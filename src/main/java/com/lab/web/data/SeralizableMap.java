/*
 * Wraps a Map so it can travel as a Serializable Intent extra; that works only if the map and its
 * contents are serializable.
 */
package com.lab.web.data;

import java.io.Serializable;
import java.util.Map;

/**
 * 在 Intent 中传递页面参数 Map
 */
public class SeralizableMap implements Serializable {
	private Map<Object, Object> map;

	public Map<Object, Object> getMap() {
		return map;
	}

	public void setMap(Map<Object, Object> map) {
		this.map = map;
	}
}
