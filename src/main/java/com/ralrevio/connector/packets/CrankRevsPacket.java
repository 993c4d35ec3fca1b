/*
 * Lets crank data be read from any packet type that carries it, with hasCrankRevs telling whether
 * this one does.
 */
package com.ralrevio.connector.packets;

/**
 * A packet that may carry cumulative crank revolutions and the device time of the last crank event.
 */
public interface CrankRevsPacket {

	boolean hasCrankRevs();

	int getCrankRevs();

	int getCrankRevsTicks();

	int getCrankRevsTickRolloverMs();

	int getCrankRevsTicksPerSecond();

}
