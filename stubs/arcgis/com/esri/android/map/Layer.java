/* ArcGIS 地图 SDK 的替身（没有仓库提供该 SDK）：地图图层的基类，不绘制任何内容。 */
package com.esri.android.map;

public abstract class Layer {
}
