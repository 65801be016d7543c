package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The String[] that the service's commands answer with.
 */
class CompanionUtilStringArray {
	private final ArrayList<String> items = new ArrayList<String>();

	CompanionUtilStringArray() {
	}

	CompanionUtilStringArray(String[] array) {
		if (array != null) {
			items.addAll(Arrays.asList(array));
		}
	}

	CompanionUtilStringArray add(String item) {
		items.add(item);
		return this;
	}

	CompanionUtilStringArray add(int item) {
		return add(Integer.toString(item));
	}

	String[] toArray() {
		return items.toArray(new String[0]);
	}

	boolean isEmpty() {
		return items.isEmpty();
	}

	ArrayList<String> get() {
		return new ArrayList<String>(items);
	}

	int getInt(int index) {
		return Integer.parseInt(items.get(index));
	}

	/**
	 * @return the console that the service answered with: guid, name, address, port and status
	 */
	CompanionUtilServerData getServerData() {
		return new CompanionUtilServerData(items.get(0), items.get(1), items.get(2), getInt(3), getInt(4));
	}
}
