/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.legend;

/**
 * Text of each legend item.
 */
public enum LegendTextStyle {
	PLAIN, LEFTVALUE, RIGHTVALUE, LEFTPERCENT, RIGHTPERCENT, XVALUE, VALUE, PERCENT, XANDVALUE, XANDPERCENT
}
