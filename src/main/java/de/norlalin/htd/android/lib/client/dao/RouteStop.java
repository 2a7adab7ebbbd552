/*
 * Plain holder for one stop of a route: name, id, platform, position in sequence, direction and
 * delay. The constructor sets these, and getters read them.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * Represents a stop in a route.
 * 
 */
public class RouteStop {

	public int sequence;
	public int delay;
	public String platform;
	public String stopName;
	public String direction;
	public String stopId;

	public RouteStop(String stopName, String stopId, String platform, int sequence, String direction, int delay, String arrivalTime) {
		super();
		this.stopName = stopName;
		this.stopId = stopId;
		this.platform = platform;
		this.sequence = sequence;
		this.direction = direction;
		this.delay = delay;
		// arrivalTime is not stored
	}

	public int getSequence() {
		return sequence;
	}

	public int getDelay() {
		return delay;
	}

	public String getPlatform() {
		return platform;
	}

	public String getStopName() {
		return stopName;
	}

	public String getStopId() {
		return stopId;
	}

	public String getDirection() {
		return direction;
	}

	@Override
	public String toString() {
		// Debug line with the fields joined by " # " and indented by three spaces, e.g. "   Main
		// St # 12 # 2 # 3 # North # 0".
		return "   " + stopName + " # " + stopId + " # " + platform + " # " + sequence + " # " + direction + " # " + delay;
	}
}
