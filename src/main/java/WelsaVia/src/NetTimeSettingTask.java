/*
 * Timer task that calls net_timesetting on its wait canvas each time the timer fires.
 */
package WelsaVia.src;

import java.util.TimerTask;

class NetTimeSettingTask extends TimerTask {
	private final WaitCanvas canvas;
	NetTimeSettingTask(WaitCanvas canvas) {
		this.canvas = canvas;
	}
	public void run() {
		canvas.net_timesetting();
	}
}
