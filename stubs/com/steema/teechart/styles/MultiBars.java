/*
 * Stand-in for the TeeChart for Java chart library (com.steema.teechart),
 * which no public registry serves. Written from its callers (HTMLChart,
 * HTMLSerie), with only the members they use.
 */
package com.steema.teechart.styles;

/**
 * How the bars of several series are laid out.
 */
public enum MultiBars {
	NONE, SIDE, STACKED, STACKED100, SIDEALL, SELFSTACK
}
