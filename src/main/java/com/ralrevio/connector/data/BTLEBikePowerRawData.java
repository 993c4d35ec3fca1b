/*
 * Adds only a type name on top of BikePowerRawData; its behaviour is unchanged.
 */
package com.ralrevio.connector.data;

/**
 * Raw data of a BTLE bike power sensor.
 */
@Deprecated
public class BTLEBikePowerRawData extends BikePowerRawData {

	public BTLEBikePowerRawData(long timeMs) {
		super(timeMs);
	}
}
