/*
 * Maps note names to frequencies for DisplaySound. It covers C to B in octaves 0 to 8, with sharps
 * spelled with "s" and flats with "b", plus P with frequency 0.
 */
package com.ralrevio.common.display;

enum DisplaySoundNote {

	C0(16.35), C1(32.70), C2(65.41), C3(130.80), C4(261.60), C5(523.30), C6(1047), C7(2093), C8(4186), Cs0(17.32), Cs1(34.65), Cs2(69.30), Cs3(138.60), Cs4(277.20), Cs5(554.40), Cs6(1109), Cs7(2217), Cs8(4435), D0(18.35), D1(
			36.71), D2(73.42), D3(146.80), D4(293.70), D5(587.30), D6(1175), D7(2349), D8(4699), Eb0(19.45), Eb1(38.89), Eb2(77.78), Eb3(155.60), Eb4(311.10), Eb5(622.30), Eb6(1245), Eb7(2489), Eb8(4978), E0(20.6), E1(
			41.2), E2(82.41), E3(164.80), E4(329.60), E5(659.30), E6(1319), E7(2637), E8(5274), F0(21.83), F1(43.65), F2(87.31), F3(174.6), F4(349.2), F5(698.5), F6(1397), F7(2794), F8(5588), Fs0(23.12), Fs1(46.25), Fs2(
			92.5), Fs3(185), Fs4(370), Fs5(740), Fs6(1480), Fs7(2960), Fs8(5920), G0(24.5), G1(49), G2(98), G3(196), G4(392), G5(784), G6(1568), G7(3136), G8(6272), Gs0(25.96), Gs1(51.91), Gs2(103.8), Gs3(207.7), Gs4(
			415.3), Gs5(830.6), Gs6(1661), Gs7(3322), Gs8(6645), A0(27.5), A1(55), A2(110), A3(220), A4(440), A5(880), A6(1760), A7(3520), A8(7040), Bb0(29.14), Bb1(58.27), Bb2(116.5), Bb3(233.1), Bb4(466.2), Bb5(
			932.3), Bb6(1865), Bb7(3729), Bb8(7459), B0(30.87), B1(61.74), B2(123.5), B3(246.9), B4(493.9), B5(987.8), B6(1976), B7(3951), B8(7902), P(0),

	;

	private final double freq;

	private DisplaySoundNote(double freq) {
		this.freq = freq;
	}

	/**
	 * Replaces "#" with "s" before an exact, case-sensitive name lookup, so "F#4" finds Fs4. A
	 * name that does not match, such as "f4" or "A#4" (only Bb4 exists), returns P.
	 */
	public static DisplaySoundNote fromString(String str) {
		String fixed = str.replace('#', 's');
		try {
			return Enum.valueOf(DisplaySoundNote.class, fixed);
		} catch (Exception e) {
			return P;
		}
	}

	public double getFreq() {
		return freq;
	}

}
