/*
 * Wraps a String-keyed parameter Map as a Serializable Intent extra; the map and its values must
 * themselves be serializable.
 */
package com.lab.web.data;

import java.io.Serializable;
import java.util.Map;

/**
 * 在 Intent 中传递请求参数 Map
 */
public class SerializeableMap implements Serializable {
	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setmap(Map<String, Object> map) {
		this.map = map;
	}
}
