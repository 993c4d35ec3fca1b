package com.ralrevio.connector.capabilities;

/**
 * Framework for requesting internal device vibration.
 */
public interface DeviceVibrate extends Capability {

    /**
     * Declares no callbacks, so nothing about vibration is reported through it.
     */
    public static interface Listener {
    }

    public static class VibrateCommand {
    }

    boolean sendVibrateCommand(VibrateCommand command);

}
