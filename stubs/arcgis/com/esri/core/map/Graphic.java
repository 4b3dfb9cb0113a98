/* ArcGIS 地图 SDK 的替身：图层上的一个图形，即位置加符号。 */
package com.esri.core.map;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.Map;

public class Graphic {
	private final Point geometry;
	private final PictureMarkerSymbol symbol;

	/**
	 * Drops attributes and infoTemplate, which the SDK's Graphic keeps.
	 */
	public Graphic(Point geometry, PictureMarkerSymbol symbol, Map<String, Object> attributes, Object infoTemplate) {
		this.geometry = geometry;
		this.symbol = symbol;
	}

	public Point getGeometry() {
		return geometry;
	}

	public PictureMarkerSymbol getSymbol() {
		return symbol;
	}
}
