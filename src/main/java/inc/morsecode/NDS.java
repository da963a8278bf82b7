package inc.morsecode;

import com.nimsoft.nimbus.PDS;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.json.JsonObject;

/**
 * 
 * A named tree of values: the probe's config, cache, requests and replies.
 * Paths such as "setup/port" reach into sections. The text form is the
 * Nimsoft .cfg style, each section between &lt;name&gt; and &lt;/name&gt;.
 * 
 */
public class NDS extends NDSValue implements Iterable<NDS> {

	private String name;
	private Map<String, NDSValue> entries = new LinkedHashMap<String, NDSValue>();

	public NDS() {
		this((String) null);
	}

	public NDS(String name) {
		super(DataType.NDS);
		setValue(this);
		this.name = name;
	}

	/**
	 * A copy of the given section.
	 */
	public NDS(NDS nds) {
		this(nds, false);
	}

	/**
	 * @param shared true: the same entries by reference, so that writes go through to the given section
	 */
	public NDS(NDS nds, boolean shared) {
		this(nds.getName());
		if (shared) {
			entries = nds.entries;
		} else {
			for (Map.Entry<String, NDSValue> entry : nds.entries.entrySet()) {
				NDSValue value = entry.getValue();
				entries.put(entry.getKey(), value instanceof NDS ? new NDS((NDS) value) : value);
			}
		}
	}

	public static NDS create(PDS pds) {
		NDS nds = new NDS();
		for (Map.Entry<String, Object> entry : pds.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof PDS) {
				NDS section = create((PDS) value);
				section.setName(entry.getKey());
				value = section;
			}
			nds.set(entry.getKey(), value);
		}
		return nds;
	}

	/**
	 * Reads the text form back, as toString() writes it.
	 */
	public static NDS parse(String text) {
		NDS root = new NDS();
		Deque<NDS> open = new ArrayDeque<NDS>();
		open.push(root);
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.startsWith("</")) {
				open.pop();
			} else if (line.startsWith("<") && line.endsWith(">")) {
				NDS section = new NDS(line.substring(1, line.length() - 1));
				open.peek().add(section);
				open.push(section);
			} else if (line.contains("=")) {
				int split = line.indexOf('=');
				open.peek().set(line.substring(0, split).trim(), line.substring(split + 1).trim());
			}
		}
		return root;
	}

	public PDS toPDS() {
		PDS pds = new PDS();
		for (Map.Entry<String, NDSValue> entry : entries.entrySet()) {
			NDSValue value = entry.getValue();
			if (value instanceof NDS) {
				pds.put(entry.getKey(), ((NDS) value).toPDS());
			} else if (value.getType() == DataType.BOOL) {
				pds.put(entry.getKey(), (Boolean) value.getValue() ? 1 : 0);
			} else {
				pds.put(entry.getKey(), value.getValue());
			}
		}
		return pds;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		for (Map.Entry<String, NDSValue> entry : entries.entrySet()) {
			NDSValue value = entry.getValue();
			json.set(entry.getKey(), value instanceof NDS ? ((NDS) value).toJson() : value.toJsonValue());
		}
		return json;
	}

	public String toString() {
		StringBuilder text = new StringBuilder();
		write(text, "");
		return text.toString();
	}

	private void write(StringBuilder text, String indent) {
		for (Map.Entry<String, NDSValue> entry : entries.entrySet()) {
			if (entry.getValue() instanceof NDS) {
				text.append(indent).append('<').append(entry.getKey()).append(">\n");
				((NDS) entry.getValue()).write(text, indent + "   ");
				text.append(indent).append("</").append(entry.getKey()).append(">\n");
			} else {
				text.append(indent).append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
			}
		}
	}

	/**
	 * @return the value at the path as text, or null where there is none
	 */
	public String get(String path) {
		int split = path.lastIndexOf('/');
		NDS section = split < 0 ? this : seek(path.substring(0, split));
		NDSValue value = section.entries.get(path.substring(split + 1));
		return value == null || value.getValue() == null ? null : value.toString();
	}

	public String get(String path, String ifNull) {
		String value = get(path);
		return value == null ? ifNull : value;
	}

	public long get(String path, long ifNull) {
		try {
			return (long) Double.parseDouble(get(path));
		} catch (RuntimeException notANumber) {
			return ifNull;
		}
	}

	public int get(String path, int ifNull) {
		return (int) get(path, (long) ifNull);
	}

	public int get(String path, int ifNull, int min, int max) {
		return Math.max(min, Math.min(max, get(path, ifNull)));
	}

	public boolean get(String path, boolean ifNull) {
		String value = get(path);
		return value == null ? ifNull : value.matches("(?i)true|yes|on|1");
	}

	/**
	 * Sets a String (typed as NDSValue(String) works it out), a number, a
	 * boolean or an NDSValue; null removes the key.
	 */
	public void set(String key, Object value) {
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value instanceof NDSValue ? (NDSValue) value : value instanceof String ? new NDSValue((String) value) : new NDSValue(value));
		}
	}

	/**
	 * @return the section at the path, or an empty one that belongs to no tree where there is none
	 */
	public NDS seek(String path) {
		return seek(path, false);
	}

	/**
	 * @param create true: create the sections on the path that are missing
	 */
	public NDS seek(String path, boolean create) {
		NDS section = this;
		for (String part : path.split("/")) {
			NDSValue value = section.entries.get(part);
			if (!(value instanceof NDS)) {
				value = new NDS(part);
				if (!create) {
					return (NDS) value;
				}
				section.entries.put(part, value);
			}
			section = (NDS) value;
		}
		return section;
	}

	/**
	 * Adds the section under its own name.
	 */
	public void add(NDS section) {
		entries.put(section.getName(), section);
	}

	public NDSValue delete(String key) {
		return entries.remove(key);
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Drops the first entry.
	 */
	public void pop() {
		Iterator<String> keys = entries.keySet().iterator();
		if (keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}

	public int mass() {
		return entries.size();
	}

	public List<String> keys() {
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * Iterates over the sections, not the plain values.
	 */
	public Iterator<NDS> iterator() {
		List<NDS> sections = new ArrayList<NDS>();
		for (NDSValue value : new ArrayList<NDSValue>(entries.values())) {
			if (value instanceof NDS) {
				sections.add((NDS) value);
			}
		}
		return sections.iterator();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setName(int name) {
		setName(String.valueOf(name));
	}

}
