/*
 * Turns a sound's text value into a list of frequency and duration pairs and encodes them as a
 * global sound record. A value that contains a comma is read as comma-separated "note length"
 * entries. Otherwise tonesOld reads alternating note and length tokens separated by spaces. A note
 * is looked up in DisplaySoundNote, and a plain number is accepted as a frequency.
 */
package com.ralrevio.common.display;

import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplaySound extends DisplayObject {

	private static final Logger L = new Logger("DisplaySound");

	/**
	 * Must be set, normally by fromJson, before encoding, because tones() reads it directly.
	 */
	private String value;

	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
		ByteArrayOutputStream toneData = new ByteArrayOutputStream();

		List<Pair<Integer, Integer>> tones = tones();

		int count = tones.size();

		// The payload holds the source code and binary key as single bytes, then the tone count
		// and each frequency and duration, all written with Encode.uint16_LE. The outer record is
		// the type byte, the payload length, then the payload. With two tones the payload is 1 + 1
		// + 2 + 8 = 12 bytes.
		toneData.write(getSource().getCode()); // [1] Program
		toneData.write(getBinaryKey()); // [1] KeyId
		toneData.write(Encode.uint16_LE(count)); // Tone Count [2]

		for (Pair<Integer, Integer> tone : tones) {
			toneData.write(Encode.uint16_LE(tone.first)); // Frequency [2], interlaced with duration
			toneData.write(Encode.uint16_LE(tone.second)); // Duration [2]
		}

		binaryData.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode()); // Global Sound [1]

		byte[] data = toneData.toByteArray();
		binaryData.write(Encode.uint16_LE(data.length)); // data.size [2]
		binaryData.write(data);

		return binaryData.toByteArray();
	}

	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);

		try {
			value = JSONHelper.string(json, "value", "");
		} catch (JSONException e) {
			L.e("populateFromJson" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject object = null;
		try {
			object = super.toJson();
			object.put("value", value);

		} catch (JSONException e) {
			L.e("toJson" + e.getMessage());
			e.printStackTrace();
			object = null;
		}

		return object;
	}

	@Override
	public String toString() {
		return "DisplaySound [value=" + value + ", getBinaryKey()=" + getBinaryKey() + ", getKey()=" + getKey() + "]";
	}

	/**
	 * Reads the same fields as populateFromJson, but fromJson calls it directly instead of going
	 * through an overriding method.
	 */
	private void populateWithJson(JSONObject json) {
		super.populateFromJson(json);

		try {
			value = JSONHelper.string(json, "value", "");
		} catch (JSONException e) {
			L.e("populateWithJson " + e.getMessage());			
			e.printStackTrace();
		}
	}

	/** New tone encoding method */
	private List<Pair<Integer, Integer>> tones() {
		List<Pair<Integer, Integer>> tones;
		if (!value.contains(",")) {
			L.d("tones need to use tonesOld");
			tones = tonesOld();
		} else {
			L.d("tones using new method");
			tones = new ArrayList<Pair<Integer, Integer>>();

			// Each "/s" becomes "0" before splitting. An entry that does not split into exactly
			// two space-separated parts is skipped, so "A4 200, 500 100, x" gives (440, 200) and
			// (500, 100).
			String[] components = value.replaceAll("/s", "0").trim().split(",");
			for (String toneString : components) {
				Pair<Integer, Integer> tone;
				String[] parts = toneString.trim().split(" ");
				if (parts.length == 2) {
					String freqObject = parts[0];
					DisplaySoundNote displaySoundNote = DisplaySoundNote.fromString(freqObject);

					int frequency = (int) displaySoundNote.getFreq();

					// An unknown note name maps to P, whose frequency is 0, so the token is then
					// tried as a number; a token that is neither gives 0. The duration falls back
					// to 0 the same way.
					if (frequency == 0) {
						try {
							frequency = Integer.valueOf(freqObject);
						} catch (Exception e) {
							frequency = 0;
						}
					}

					int length = 0;
					try {
						length = Integer.valueOf(parts[1]);
					} catch (Exception e) {
						length = 0;
					}

					tone = new Pair<Integer, Integer>(frequency, length);
					tones.add(tone);
				}
			}
		}
		return tones;
	}

	/** Original tone encoding method */
	private List<Pair<Integer, Integer>> tonesOld() {

		List<Pair<Integer, Integer>> tones = new ArrayList<Pair<Integer, Integer>>();
		String[] components = value.replaceAll("/s", "0").split(" ");
		// An odd token count yields no tones and only logs an error; "C4 100 E4 100" gives (261,
		// 100) and (329, 100).
		if (components.length % 2 == 0) {
			for (int i = 0; i < components.length; i += 2) {
				String freqObject = components[i];
				DisplaySoundNote displaySoundNote = DisplaySoundNote.fromString(freqObject);

				Pair<Integer, Integer> tone;
				int frequency = (int) displaySoundNote.getFreq();

				if (frequency == 0) {
					try {
						frequency = Integer.valueOf(freqObject);
					} catch (Exception e) {
						frequency = 0;
					}
				}
				int length = 0;
				try {
					length = Integer.valueOf(components[i + 1]);
				} catch (Exception e) {
					length = 0;
				}
				tone = new Pair<Integer, Integer>(frequency, length);
				tones.add(tone);
			}
		} else {
			L.e("tonesOld error decoding tones");			
		}

		return tones;
	}

	public static DisplaySound fromJson(JSONObject json) {
		DisplaySound displaySound = new DisplaySound();
		displaySound.populateWithJson(json);
		return displaySound;
	}
}
