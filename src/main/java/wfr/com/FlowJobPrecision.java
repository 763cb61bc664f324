package wfr.com;

/**
 * Precisão do agendamento de um job de fluxo.
 */
public enum FlowJobPrecision {
	MINUTE, HOUR, DAY, MONTH, WEEKDAY
}
