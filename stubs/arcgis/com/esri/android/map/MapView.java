/* ArcGIS 地图 SDK 的替身：地图视图，按顺序保存图层、分辨率和中心点，不绘制瓦片。 */
package com.esri.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.esri.core.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Layer> layers = new ArrayList<Layer>();
	private double resolution;
	private Point center;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLayer(Layer layer) {
		layers.add(layer);
	}

	public void removeLayer(Layer layer) {
		layers.remove(layer);
	}

	public void setResolution(double resolution) {
		this.resolution = resolution;
	}

	/**
	 * Ignores animated; the centre jumps at once, unlike the SDK's animated pan.
	 */
	public void centerAt(Point point, boolean animated) {
		center = point;
	}

	public List<Layer> getLayers() {
		return layers;
	}

	public double getResolution() {
		return resolution;
	}

	public Point getCenter() {
		return center;
	}
}
