package com.nimsoft.nimbus;

import java.util.LinkedHashMap;

/**
 * Stand-in for the Nimsoft SDK's PDS: an ordered map of keys to
 * String, Integer, Long, Double or PDS values.
 */
public class PDS extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

}
