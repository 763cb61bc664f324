/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.DateTime;
import com.steema.teechart.drawing.ChartPen;

/**
 * Gantt series: each task is a bar from a start to an end date on a row (y);
 * next tasks hold, per task, the index of the task it leads to (-1 for none).
 */
public class Gantt extends Series {

	private final ValueList endValues = new ValueList();
	private final ValueList nextTasks = new ValueList();
	private final ChartPen linePen = new ChartPen();
	private final ChartPen connectingPen = new ChartPen();

	public Gantt(Chart chart) {
		super(chart);
	}

	/**
	 * Adds a task from start to end on row y.
	 */
	public int add(DateTime start, DateTime end, int y, String label) {
		int index = add(millis(start), y, label);
		endValues.setValue(index, millis(end));
		nextTasks.setValue(index, -1);
		return index;
	}

	public ValueList getNextTasks() {
		return nextTasks;
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getConnectingPen() {
		return connectingPen;
	}
}
