/*
 * Portuguese error texts used when processing rules, held as constants in an interface. Several
 * contain {0}-style placeholders that the caller fills in, for example ERROR_LONG_CONVERSION with
 * {0} set to the text that failed to convert to an integer.
 */
package wfr.rules;

public interface RulesMessages {
	
	public static final String ERROR_IF_CONDITION = "Condi\u00e7\u00e3o da decis\u00e3o n\u00e3o informada!";
	public static final String ERROR_WHILE_CONDITION = "Condi\u00e7\u00e3o do la\u00e7o n\u00e3o informada!";
	public static final String ERROR_CONSTANT_WITHOUT_VARIABLE = "O tipo constante deve ser atribu\u00eddo a uma vari\u00e1vel!";
	public static final String ERROR_LONG_CONVERSION = "Erro de convers\u00e3o: \"{0}\" para Inteiro!";
	public static final String ERROR_DATE_CONVERSION = "Erro de convers\u00e3o: \"{0}\" para Data!";
	public static final String ERROR_BOOLEAN_CONVERSION = "Erro de convers\u00e3o: \"{0}\" para L\u00f3gico!";
	public static final String ERROR_DOUBLE_CONVERSION = "Erro de convers\u00e3o: \"{0}\" para Fracionado!";
	/**
	 * Takes three arguments, the called rule, the expected parameters and the defined parameters,
	 * each printed on its own line.
	 */
	public static final String ERROR_RULE_PARAMS_COUNT = "Regra Chamada: {0}\nPar\u00e2metros Esperados: {1}\nPar\u00e2metros Definidos: {2}";
	public static final String ERROR_ILLEGAL_FUNCTION_PARAMETER = "Uma regra servidor n\u00e3o pode ter chamada a sub regra cliente como par\u00e2metro de fun\u00e7\u00e3o!";
	public static final String ERROR_PARAMETER_SQL_NOT_FOUND = "Par\u00e2metro do SQL n\u00e3o informado!";
	public static final String ERROR_PARAMETER_TYPE = "Par\u00e2metro informado com tipo incorreto!";
	public static final String ERROR_PARAMETER_NOT_FOUND = "Par\u00e2metro n\u00e3o informado!";
	public static final String ERROR_VARIABLE = "Vari\u00e1vel n\u00e3o informada!";
	public static final String ERROR_SQL_FUNCTION_NOT_IMPLEMENTED = "Fun\u00e7\u00e3o SQL definida n\u00e3o implementada.";
	public static final String ERROR_RULE_NOT_FOUND = "Regra \"{0}\" n\u00e3o encontrada";
	public static final String ERROR_UNKNOWN_TYPE = "Tipo desconhecido!";
	public static final String ERROR_INCORRECT_DATE_PARAM = "Par\u00e2metro de convers\u00e3o para data n\u00e3o informado ou nulo!";
	/**
	 * {0} is the name of the function that rejected null.
	 */
	public static final String NULL_NOT_PERMITED = "Nulo n\u00e3o permitido na fun\u00e7\u00e3o \"{0}\"!";

}
