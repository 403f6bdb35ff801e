package WelsaVia.src;

import java.util.TimerTask;

class AnimationTask extends TimerTask {
	private final WaitCanvas canvas;
	AnimationTask(WaitCanvas canvas) {
		this.canvas = canvas;
	}
	public void run() {
		// advance the animation step, wrapping around after 36 steps
		canvas.count = (canvas.count + 1) % 36;
		// Requests a redraw so the canvas shows the new step.
		canvas.repaint();
	}
}
