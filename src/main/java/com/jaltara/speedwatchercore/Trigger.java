/*
 * Holds one stored speed-limit point; its position, bearing and speed are serialized, while id and
 * the WAITING/ARMED/TRIGGERED state are transient and rebuilt at runtime.
 */
package com.jaltara.speedwatchercore;

import java.io.Serializable;

public class Trigger implements Serializable {
	private static final long serialVersionUID = -4853842487528304900L;
	
	public double mlat;
	public double mlng;
	public int mbrng;
	public int mspeed;
	public transient int id;
	public transient state_type state;
	public enum state_type { WAITING, ARMED, TRIGGERED };
	
	public Trigger( double lat, double lng, int brng, int speed ) {
			mlat=lat;
			mlng=lng;
			mbrng=brng;
			mspeed=speed;
	}
}
