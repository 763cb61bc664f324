/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.legend;

/**
 * What the legend lists.
 */
public enum LegendStyle {
	AUTO, SERIES, VALUES, LASTVALUES, PALETTE
}
