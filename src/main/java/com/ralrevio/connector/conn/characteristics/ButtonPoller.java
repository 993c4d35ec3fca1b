/*
 * Polls a button's press state at a fixed interval and turns elapsed time into a press type. A
 * press held for 2000 ms or more by the button's poller count is reported as LONG. A release not
 * followed by another press within 500 ms is reported as SINGLE. Each of these outcomes stops the
 * button's poller.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.util.threading.Poller;

class ButtonPoller extends Poller {

	final RFLKT_Helper.Button button;

	ButtonPoller(RFLKT_Helper.Button button, int intervalMs) {
		super(intervalMs);
		this.button = button;
	}

	@Override
	protected void onPoll() {
		switch (button.state) {
		case PRESSED:
			if (button.poller.getPollCountMs() >= 2000L) {
				// Timeout - we're done!
				RFLKT_Helper.L.i(button.logTag, "timeout in", button.state);
				button.state = RFLKT_Helper.ButtonState.PRESSED_COMPLETE;
				button.helper.notifyButtonPressed(button.position, Rflkt.ButtonPressType.LONG);
				button.poller.stop();
			}
			break;
		case RELEASED_WAITING_FOR_DOUBLE:
			if (button.poller.getPollCountMs() >= 500L) {
				// Timeout - we're done!
				RFLKT_Helper.L.i(button.logTag, "timeout in", button.state);
				button.state = RFLKT_Helper.ButtonState.RELEASED_READY;
				button.helper.notifyButtonPressed(button.position, Rflkt.ButtonPressType.SINGLE);
				button.poller.stop();
			}
			break;
		case RELEASED_READY:
			// Nothing left to wait for - stop poll.
			button.poller.stop();
			break;
		// Other states do nothing here and leave the poller running.
		default:
			break;
		}
	}

}
