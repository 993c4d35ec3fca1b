package com.ralrevio.connector.capabilities;

import java.util.UUID;

public interface ConfirmConnection extends Capability {
	public enum State {
		/** The user has accepted the connection - the connection shall not be torn down */
		ACCEPTED,
		/** Failed to set up a connection to the other device - the cause can be number of different things */
		FAILED,
		/** The device is ready to start the procedure */
		READY,
		/** The user has rejected the connection and the connection will be torn down */
		REJECTED,
		/** Waiting for the connection to be set up */
		WAITING_SETUP,
		/** Connection has been setup and now waiting for the user to accept or decline the connection */
		WAITING_USER_CONFIRMATION;

		/**
		 * Busy only while waiting for setup or for the user. READY, ACCEPTED, REJECTED and FAILED
		 * are not busy.
		 */
		public boolean isBusy() {
			return this == ConfirmConnection.State.WAITING_USER_CONFIRMATION || this == ConfirmConnection.State.WAITING_SETUP;
		}
	}

	/**
	 * Role of the device in the confirmation procedure.
	 */
	public enum Role {
        /**
         * Declared order does not match the codes: ADMIN is 1 and MASTER is 0. Use getCode(),
         * never ordinal(), for the wire value.
         */
        ADMIN(1),
        MASTER(0);

        private final byte code;

        private Role(int code) {
            // Narrowed to a byte. The codes 0 and 1 fit unchanged.
            this.code = (byte) code;
        }

        /**
         * @return The Role code
         */
        public byte getCode() {
            return code;
        }
	}

    /**
     * Possible negative error responses to confirm connection procedure
     */
	public enum Error {
		/**
		 * Board and Android app were originally trying to talk to each other but now it appears
		 * that Android is now trying to talk to a different device
		 */
		CONNECTION_ID_MISMATCH,
		/** Error occurred on the device side */
		DEVICE_ERROR,
		/** The connection confirmation / app keys wasn't received within expected timeframe */
		TIMEOUT
	}
	
	public interface Listener {
		/**
		 * Reports each state change together with an error value.
		 */
		public void onConfirmationProcedureStateChange(ConfirmConnection.State state, ConfirmConnection.Error error);
		public void onUserAccept();
	}	
	
	/**
	 * Listeners receive state changes and user acceptance.
	 */
	public void addListener(ConfirmConnection.Listener listener);	
	public void removeListener(ConfirmConnection.Listener listener);	
	
	/**
	 * Request the board to start connection confirmation procedure
	 * @param role
	 * @param appName
	 * @param appUuid
	 * @param hostDeviceName
	 * @return false if the board is not ready to start the procedure
	 */
	public boolean requestConfirmation(ConfirmConnection.Role role, String appName, UUID appUuid, String hostDeviceName);

	/**
	 * Request the board to start reconnection procedure with the same details that was last
	 * used for starting the confirmation procedure
	 * @return false if the request couldn't be sent
	 */
	public boolean requestReconfirmation();
	
	public ConfirmConnection.State getState();
	
	/**
	 * Retrieve the name of the target device that was previously passed on when ready for the confirmation procedure.
	 * @return See above
	 */
	public String getDeviceName();
	
	/**
	 * Returns the role, app name and UUID passed to requestConfirmation, which
	 * requestReconfirmation reuses.
	 */
	public ConfirmConnection.Role getRole();
	
	public String getAppName();
	
	public UUID getAppUuid();
	
	/**
	 * Retrieves the error that occurred during confirmation procedure. Null if no error occurred.
	 * @return See above
	 */
	public ConfirmConnection.Error getLastError();	

}
