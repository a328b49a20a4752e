/*
 * Timer task that advances its gauge's indefinite animation by one frame each time the timer runs
 * it.
 */
package javax.microedition.lcdui;

import java.util.TimerTask;

class GaugeUpdateTask extends TimerTask  {
	private Gauge gauge;
    private final Gauge owner;
    
	GaugeUpdateTask(Gauge owner, Gauge gauge) {
		this.owner = owner;
		this.gauge = gauge;
	}
	
	public final void run() {
               gauge.updateIndefiniteValue();
	}
	
}
