/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.steema.teechart.Chart;
import com.steema.teechart.DateTime;
import com.steema.teechart.drawing.Color;

/**
 * A series of points (x, y and an optional label) drawn on a chart.
 * Dates are kept as their milliseconds since the epoch.
 */
public class Series {

	protected final ValueList xValues = new ValueList();
	protected final ValueList yValues = new ValueList();
	protected final List<String> labels = new ArrayList<String>();
	private final SeriesMarks marks = new SeriesMarks();
	private boolean showInLegend = true;
	private boolean colorEach;
	private Color color;
	private String title = "";

	public Series(Chart chart) {
		if (chart != null)
			chart.addSeries(this);
	}

	/** Adds a value at the next x position. */
	public int add(double value) {
		return add(xValues.getCount(), value, "");
	}

	/** Adds a labelled value at the next x position. */
	public int add(double value, String label) {
		return add(xValues.getCount(), value, label);
	}

	public int add(double x, double y) {
		return add(x, y, "");
	}

	public int add(double x, double y, String label) {
		xValues.add(x);
		yValues.add(y);
		labels.add(label == null ? "" : label);
		return labels.size() - 1;
	}

	public int add(DateTime x, double y) {
		return add(millis(x), y, "");
	}

	public int add(DateTime x, double y, String label) {
		return add(millis(x), y, label);
	}

	public int add(DateTime x, DateTime y) {
		return add(millis(x), millis(y), "");
	}

	public SeriesMarks getMarks() {
		return marks;
	}

	public void setShowInLegend(boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setColorEach(boolean colorEach) {
		this.colorEach = colorEach;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Name of the series: its title, or its kind when it has none.
	 */
	public String getDescription() {
		return title != null && title.length() > 0 ? title : getClass().getSimpleName();
	}

	static double millis(Date d) {
		return d.getTime();
	}
}
