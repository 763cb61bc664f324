/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart;

import java.util.ArrayList;
import java.util.List;

import com.steema.teechart.styles.Series;

/**
 * The chart model that series are created on; each new series registers itself here.
 */
public class Chart {

	private final List<Series> series = new ArrayList<Series>();

	public void addSeries(Series s) {
		series.add(s);
	}
}
