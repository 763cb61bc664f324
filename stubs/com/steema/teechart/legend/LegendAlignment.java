/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.legend;

/**
 * Side of the chart the legend is placed on.
 */
public enum LegendAlignment {
	LEFT, RIGHT, TOP, BOTTOM
}
