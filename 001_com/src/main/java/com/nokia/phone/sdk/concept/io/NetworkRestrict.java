/*
 * Throttles a transfer into chunks of at most packet_size bytes. Once the bytes counted in a
 * sample period reach packet_size, it sleeps out the rest of that period. getQuota returns the
 * next chunk size, or -1 when nothing is left.
 */
package com.nokia.phone.sdk.concept.io;

public class NetworkRestrict {
				
	long lastTime = 0, threadWaitTime = 0,  sample_period = 0;
	int packet_size = 0;
	
	public NetworkRestrict(int sample, int psize, int twait){
		sample_period = (long)sample;
		packet_size = psize;
		threadWaitTime = (long)twait;
	}

	
	private int bytesperperiod = 0;
	
	public int getQuota(final int totalBytes, final int bytesHandled, final int handledLast) {
		synchronized(this) {
			int quota = 0;
			
			int bytesLeft = totalBytes - bytesHandled;
			quota = bytesLeft>packet_size?packet_size:bytesLeft;
			
			if (bytesLeft <= 0)
				return -1;
			
			long now = System.currentTimeMillis();
			long sampleTime = now - lastTime;
			
			bytesperperiod+=handledLast;
			
			if (sampleTime < sample_period) {
				if (bytesperperiod < packet_size)
					return quota>bytesperperiod?(quota-bytesperperiod):quota;
				
				try {
					// accounting for some overhead of sleep

					long t1;
					long t2;

					long slpTime = sample_period - sampleTime;

					if(slpTime - threadWaitTime > 20) {
						
						t1 = System.currentTimeMillis();				
						Thread.sleep(slpTime - threadWaitTime);
						t2 = System.currentTimeMillis();

						// Stores how far the real sleep differed from the full remaining period;
						// the next sleep is shortened by this amount.
						threadWaitTime = (t2 - t1) - slpTime;
						
					}
					else
						threadWaitTime = 0;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		
			bytesperperiod = handledLast;
		
			lastTime = System.currentTimeMillis();
			
			return quota;
		}
		
		
	}
	
}
