/*
 * Holds a rectangle as four integers that can be read from or written to a JSON array and
 * hit-tested with contains. The list is copied on the way in and on the way out, so a frame never
 * changes after it is built.
 */
package com.ralrevio.common.display;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An element's frame in display pixels: left, top, width, height, in that order in the list, in
 * JSON and on the wire.
 */
public class DisplayFrame {

	private static final int LEFT = 0;
	private static final int TOP = 1;
	private static final int WIDTH = 2;
	private static final int HEIGHT = 3;

	private final List<Integer> values;

	/**
	 * No size check is made, so a list of fewer than four entries makes the getters and contains
	 * throw IndexOutOfBoundsException.
	 */
	public DisplayFrame(List<Integer> values) {
		this.values = new ArrayList<Integer>(values);
	}

	/**
	 * Reads [left, top, width, height]; throws JSONException if an entry is missing or not an int.
	 */
	public static DisplayFrame fromJson(JSONArray json) throws JSONException {
		List<Integer> values = new ArrayList<Integer>();
		// Only indices 0 to 3 are read, so any extra entries in the array are ignored.
		for (int i = LEFT; i <= HEIGHT; i++)
			values.add(json.getInt(i));
		return new DisplayFrame(values);
	}

	public List<Integer> asList() {
		return new ArrayList<Integer>(values);
	}

	public JSONArray toJson() throws JSONException {
		return new JSONArray(values);
	}

	/**
	 * The left and top edges are inside the frame, the right and bottom edges are not.
	 */
	public boolean contains(int x, int y) {
		int left = values.get(LEFT);
		int top = values.get(TOP);
		// For [10, 20, 30, 40], x from 10 to 39 and y from 20 to 59 are inside, and (40, 20) is
		// not.
		return x >= left && x < left + getWidth() && y >= top && y < top + getHeight();
	}

	public int getWidth() {
		return values.get(WIDTH);
	}

	public int getHeight() {
		return values.get(HEIGHT);
	}
}
