/*
 * A mutable XML tree node that holds an element name, a string attribute map, child nodes and a
 * parent link, with helpers that read attributes as strings or floats and fall back to defaults.
 */
package com.dranoto.dsg.text.custom.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Node {
	public String name;

	public Map<String, String> attributes = new HashMap<String, String>();

	public List<Node> childNodes = new ArrayList<Node>();

	public Node parent;

	@Override
	public String toString() {
		return "Node [name=" + name + ", attributes=" + attributes + "]";
	}
	
	/**
	 * A missing attribute yields 0, while a present but non-numeric value makes Float.valueOf
	 * throw NumberFormatException.
	 */
	public float getFloatAttribute(String name) {
		String result = this.attributes.get(name);
		
		return result != null ? Float.valueOf(result) : 0;
	}
	
	public float getFloatAttribute(String name, float defaultValue) {
		String result = this.attributes.get(name);
		
		return result != null ? Float.valueOf(result) : defaultValue;
	}
	
	public String getStringAttribute(String name) {
		return this.attributes.get(name);
	}
	
	public String getStringAttribute(String name, String defaultValue) {
		String result = this.attributes.get(name);
		
		return result != null ? result : defaultValue;
	}
}
