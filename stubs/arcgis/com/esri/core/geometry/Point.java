/* ArcGIS 地图 SDK 的替身：地图坐标中的一个点。 */
package com.esri.core.geometry;

/**
 * Coordinates cannot change here because there are no setters, unlike the ArcGIS SDK Point, which
 * has setX and setY.
 */
public class Point {
	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
