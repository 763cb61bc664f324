package wfr.rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Classe de compilação de regras.
 * Esta classe traduz uma regra de negócio para uma função javascript.
 */
public class WFRRuleJSCompiler implements RulesConstants {

	/** Nome da função nativa de tratar exceção. */
	protected static final String EBF_CATCH = "ebfCatch";

	/** Nome da função para tradução via recurso */
	protected static final String EBF_TRANSLATE = "ebfTranslate";

	/** Nome da função nativa de try. */
	protected static final String EBF_TRY = "";

	/** Logger da classe de conversão */
	private static Logger logger = Logger.getLogger(WFRRuleJSCompiler.class);

	/** Nome dos métodos */
	private List<String> methods = null;

	/** Recursos do sistema */
	private Resources resources;
	
	private WFRSystem sys;

	/** Filtro para o XPath para pegar os métodos onde só existir a tag: "REFERENCE". */
	private static final Filter REFERENCE_FILTER = new Filter() {
		private static final long serialVersionUID = -3284148973111107129L;
		public boolean matches(Object object) {
			if (!(object instanceof Element)) return false;
			Element element = (Element) object;
			if (element != null) {
				return (element.getName().equals("REFERENCE"));
			}
			return false;
		}
	};
	private static final Filter TRANSLATE_METHODS_FILTER;
	
	static {
		TRANSLATE_METHODS_FILTER = new Filter() {
			private static final long serialVersionUID = -3284148973111107129L;
			public boolean matches(Object object) {
				if (!(object instanceof Element)) {
					return false;
				}
				Element element = (Element) object;
				if (element != null) {
					return (element.getName().equals("FUNCTION") && element.getAttributeValue("REALNAME").equalsIgnoreCase(EBF_TRANSLATE));
				}
				return false;
			}	
		};
	}	
	
	/** Regra que está sendo compilada */
	private Rule rule;

	public WFRRuleJSCompiler(WFRSystem sys) {
		this.sys = sys;
		this.resources = sys.getResources();
	}

	/**
	 * Inserir quebra de linha na função.
	 */
	private void appendNewLine(StringBuilder sb) {
		appendNewLine(sb, 1);
	}

	/**
	 * Inserir quebra de linha na função.
	 */
	private void appendNewLine(StringBuilder sb, int count) {
		while (count-- > 0) sb.append("\n");
	}

	/**
	 * Inserir uma indentação na função.
	 */
	private void appendTab(StringBuilder sb) {
		appendTab(sb, 1);
	}

	/**
	 * Inserir uma indentação na função.
	 */
	private void appendTab(StringBuilder sb, int count) {
		while (count-- > 0) sb.append("  ");
	}	
	/**
	 * Converter uma data de uma determinada regra para um objeto Date no javascript
	 *
	 * @return Valor em java script
	 */
	private String parseDate(String dateValue) {
		Date date = Functions.toDate(dateValue);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		StringBuilder sb = new StringBuilder();

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.YEAR));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.MONTH));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.DATE));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.HOUR_OF_DAY));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.MINUTE));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.SECOND));

		sb.append(a.a(""));

		return sb.toString();
	}

	/**
	 * Converter uma hora de uma determinada regra para um objeto Date no javascript
	 *
	 * @return Valor em java script
	 */
	private String parseHour(String dateValue) {
		Date date = Functions.toDate(dateValue);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		StringBuilder sb = new StringBuilder();

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.HOUR_OF_DAY));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.MINUTE));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.SECOND));

		sb.append(a.a(""));
		sb.append(cal.get(Calendar.MILLISECOND));

		sb.append(a.a(""));

		return sb.toString();
	}

	/**
	 * Converter uma função de uma determinada para uma função do javascript
	 * @param ruleEl - Função XML
	 * @param indent - Quantidade de indentação
	 * @param use - Utilizar o retorno da função dentro de outra função, expressão, etc...
	 */
	private void parseFunction(StringBuilder sb, Element ruleEl, String indent, boolean use) throws Exception {
		this.parseFunction(sb, ruleEl, indent, use, true);
	}

	/**
	 * Converter uma função de uma determinada para uma função do javascript
	 * @param ruleEl - Função XML
	 * @param indent - Quantidade de indentação
	 * @param use - Utilizar o retorno da função dentro de outra função, expressão, etc...
	 * @param main - Parse principal da classe.
	 */
	private void parseFunction(StringBuilder sb, Element ruleEl, String indent, boolean use, boolean main) throws Exception {
		String realName = ruleEl.getAttributeValue("REALNAME");
		
		if ("".equals(realName)) {
			sb.append(indent).append(a.a(""));
			return;
		} else if (EBF_CATCH.equals(realName)) {
			sb.append(indent).append(a.a("")).append("\n");

			XPath xpath = XPath.newInstance(a.a(""));
			Element el = (Element) xpath.selectSingleNode(ruleEl);
			
			if ((el != null) && (el.getTextTrim().length() > 0)) {
				String message = el.getTextTrim();

				sb.append(indent).append("  ").append(a.a("")).append("\n");
				sb.append(indent).append("  ").append(a.a("")).append("\n");
				sb.append(indent).append("  ").append(a.a("")).append("\n");
				sb.append(indent).append("  ").append(a.a("")).append("\n");
				sb.append(indent).append("  ").append(a.a("")).append(Functions.stringToJs(message)).append(a.a(""));
				sb.append("\n");
			}
			sb.append(indent).append(a.a("")).append("\n");

			return;
		}

		// As operações lógicas são tratadas por essas tags.
		boolean oprIf = realName.equalsIgnoreCase("OPRIF");
		boolean oprAnd = realName.equalsIgnoreCase("OPRAND");
		boolean oprOr = realName.equalsIgnoreCase("OPROR");
		boolean oprXor = realName.equalsIgnoreCase("OPRXOR");
		boolean oprAndBit = realName.equalsIgnoreCase("OPRANDBIT");
		boolean oprOrBit = realName.equalsIgnoreCase("OPRORBIT");
		boolean oprShiftleft = realName.equalsIgnoreCase("OPRSHIFTLEFT");
		boolean oprShiftRight = realName.equalsIgnoreCase("OPRSHIFTRIGHT");
		boolean oprUnsignedShiftRight = realName.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
		boolean operator = oprAnd || oprOr || oprXor || oprAndBit || oprOrBit || oprShiftleft || oprShiftRight || oprUnsignedShiftRight;
		boolean ebfEventAssociate = realName.equalsIgnoreCase("EBFEVENTASSOCIATE");

		if (use) sb.append(indent);

		// Operadores e associação de evento não usam o nome da função
		if (operator || oprIf) {
			sb.append(a.a(""));
		} else if (ebfEventAssociate) {
			sb.append(a.a(""));
		} else if (!oprIf) {
			sb.append(realName).append(a.a(""));
		}
		
		// Obter os parâmetros
		Element paramsEl = ruleEl.getChild("PARAMS");
		if (paramsEl == null) {
			sb.append(a.a(""));
			return;
		}

		// Lista com todos os parâmetros
		List params = paramsEl.getChildren();
		if ((params == null) || params.isEmpty()) {
			sb.append(a.a(""));
			return;
		} else {
			// Abre o parâmetro para enviar os dados para a função, se não for um operador
			if (!operator && !oprIf) sb.append(a.a(""));
		}

		boolean merged = true;

		Iterator it = params.iterator();
		while(it.hasNext()) {
			Element element = (Element) it.next();
			if ((element != null) && (element.getName() != null)) {
				String name = element.getName();

				if ("VARIABLE".equals(name)) parseVariable(sb, element, indent); 
				else if ("CONSTANT".equals(name)) parseConstant(sb, element, indent);
				else if ("FUNCTION".equals(name)) parseFunction(sb, element, indent, false);
				else if ("CALLRULE".equals(name)) parseCallRuleForParams(sb, element, ebfEventAssociate);
				else gerarMensagemErro(ruleEl, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);

				// Se conter mais elementos insere-se o separador do elemento seguinte
				if (it.hasNext()) {
					// Se for um operador o separador depende do operador informado.
					if (oprIf) {
						if (merged) sb.append(a.a(""));
						else sb.append(a.a(""));
					} else if (oprAnd) {
						sb.append(a.a(""));
					} else if (oprOr) {
						sb.append(a.a(""));
					} else if (oprXor) {
						sb.append(a.a(""));
					} else if (oprAndBit) {
						sb.append(a.a(""));
					} else if (oprOrBit) {
						sb.append(a.a(""));
					} else if (oprShiftleft) {
						sb.append(a.a(""));
					} else if (oprShiftRight) {
						sb.append(a.a(""));
					} else if (oprUnsignedShiftRight) {
						sb.append(a.a(""));
					} else {
						sb.append(a.a(""));
					}
				}

			} else {
				gerarMensagemErro(ruleEl, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
			}
			merged = false;
		}

		sb.append(a.a(""));
	}

	/**
	 * Converter uma restrição de uma determinada para uma função JavaScript.
	 * @param ifEl - Função na estrutura da regra
	 * @param indent - Indentação da função
	 */
	private void parseIfTrue(StringBuilder sb, Element ifEl, String indent) throws Exception {

		Element action = ifEl.getChild("IFTRUE");
		if (action != null) {
			action = action.getChild("ACTION");
			if (action != null) {
				// Abre a chave da condição
				sb.append(indent);

				// Uma tabulação
				this.appendTab(sb);

				this.parseAction(sb, action, indent);
			}
		}
	}

	/**
	 * Converter uma restrição de uma determinada para uma função JavaScript.
	 * @param ifEl - Função na estrutura da regra
	 * @param indent - Indentação da função
	 */
	private void parseIfFalse(StringBuilder sb, Element ifEl, String indent) throws Exception {

		Element action = ifEl.getChild("IFFALSE");
		if (action != null) {
			action = action.getChild("ACTION");
			if (action != null) {
				if (action.getChildren().size() > 0) {
					// Abre a chave da condição
					sb.append(a.a(""));

					this.appendNewLine(sb);

					// Uma tabulação
					this.parseAction(sb, action, indent + "  ");

					this.appendNewLine(sb);

					sb.append(indent);

					// Fecha a chave da condição
					sb.append(a.a(""));

					this.appendNewLine(sb);
				}
			}
		}
	}

	/**
	 * Modelo de filtro para o XPath de localizar chamadas que sejam inclusive o nome do método.
	 * @param methodName - Nome do método a ser procurado
	 */
	private Filter getReferenceNameFilter(final String methodName) {
		return new Filter() {
			private static final long serialVersionUID = -1305757376895372238L;
			public boolean matches(Object object) {
				if (!(object instanceof Element)) return false;
					Element element = (Element) object;
					if (element != null) {
						return (methodName.equals(element.getAttributeValue("COMPONENTNAME")));
					}
					return false;
				}
		};
	}

	/**
	 * Obtêm o método baseado no nome.
	 *
	 * @param ruleEl - Elemento XML da estrutura de uma regra.
	 * @param methodName - Nome do método a ser procurado
	 * @param indent - Indentação
	 * @return Obter o método baseado no nome
	 *
	 * @throws Exception - Qualquer exception lançada no processo
	 */
	public String parseMethod(Element ruleEl, String methodName, String indent) throws Exception {
		String str = "";

		// Pegar todas as chamadas que possua o ACTIVITY REFNAME=methodName
		Filter referenceNameFilter = getReferenceNameFilter(methodName);

		// Localizar o objeto
		Iterator it = ruleEl.getChild("ACTION").getDescendants(referenceNameFilter);
		if (it.hasNext()) {
			Element el = (Element) it.next();
			str = parseMethod(el, indent);
		}

		return str;
	}

	/**
	 * Converter uma função de uma determinada para uma função
	 *
	 * @param element - Função
	 * @param indent - Indentação
	 * @return Valor de retorno da função
	 */
	public String parseMethod(Element element, String indent) throws Exception {
		StringBuilder sb = new StringBuilder();

		Element pai = element.getParentElement();
		List children = pai.getChildren();

		int j = 0;
		Iterator it = children.iterator();
		while(it.hasNext()) {
			Element el = (Element) it.next();
			if (el.equals(element)) {
				break;
			}
			j++;
		}

		boolean isParse = false;
		boolean parse = false;

	    for(int i = j; i < children.size(); i++) {
	    	Element el = (Element) children.get(i);
			String name = el.getName();
			String refName = el.getAttributeValue("COMPONENTNAME");

			parse = ((methods.contains(refName) && (i > j))) || "REFERENCE".equals(name);
			if (parse) {
				this.parseReference(sb, el, indent);
				// Otimizar processamento e parsear apenas uma vez o método
				if (methods.contains(refName)) {
					return sb.toString();
				}

				isParse = true;
			} else {
				if ("EXPRESSION".equals(name)) {
					this.parseExpression(sb, el, indent);
				} else if ("DECISION".equals(name)) {
					this.parseDecision(sb, el, indent);
				} else if ("WHILE".equals(name)) {
					this.parseLoop(sb, el, indent);
				} else if ("ACTIVITY".equals(name)) {
					this.parseActivity(sb, el, indent);
				} else if ("CALLRULE".equals(name)) {
					this.parseCallRule(sb, el, indent);
				} else  if ("RULERETURN".equals(name)) {
					if (!isParse) this.parseReturn(sb, el, indent);
				} else if ("REMARK".equals(name)) {
					this.parseRemark(sb, el, indent);
				} else {
					gerarMensagemErro(el, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
				isParse = false;
			}
		}

		return sb.toString();
	}

	/**
	 * Converter uma função de uma determinada para uma função do javascript
	 * @param element - Função
	 * @param indent - Indentação
	 */
	private void parseExpression(StringBuilder sb, Element element, String indent) throws Exception {
		String comment = element.getAttributeValue("DESCRIPTION");

		// Inserir comentário
		insertComment(sb, comment, indent);

		// Indica se a função já concluiu a instrução
		boolean open = false;

		// Obter os filhos
		List children = element.getChildren();
		if ((children != null) && !children.isEmpty()) {
			Iterator it = children.iterator();
			while(it.hasNext()) {
				Element item = (Element) it.next();

				// Variavel de retorno.
				String ret = element.getAttributeValue("RETURN");

				// indicando se a variável foi preenchida ou não
				boolean isReturn = (ret != null) && !ret.equals("");

				if (isReturn) {
					sb.append(indent);
					sb.append(a.a("")).append(Functions.stringToJs(ret)).append(a.a("")).append(a.a(""));
				}

				if ("VARIABLE".equals(item.getName())) parseVariable(sb, item, indent);
				else if ("CONSTANT".equals(item.getName())) parseConstant(sb, item, indent);
				else if ("FUNCTION".equals(item.getName())) {
					this.parseFunction(sb, item, indent, !isReturn);

					String realName = item.getAttributeValue("REALNAME");

					// Estas funções já concluem a própria instrução
					open = "".equals(realName) || "ebfCatch".equals(realName);
				} else if ("CALLRULE".equals(item.getName())) parseCallRule(sb, item, indent);
				else gerarMensagemErro(item, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);

				if (!open && !"CALLRULE".equals(item.getName())) sb.append(a.a(""));
			}
		}

		this.appendNewLine(sb);
	}

	/**
	 * Converter uma variável de uma determinada para uma função do javascript
	 * @param element - Função
	 * @param indent - Indentação
	 */
	private void parseVariable(StringBuilder sb, Element element, String indent) throws Exception {
		String name = element.getAttributeValue("NAME");
		if ((name == null) || (name.trim().length() == 0)) {
			gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}
		sb.append(a.a("")).append(Functions.stringToJs(name)).append(a.a(""));
	}

	/**
	 * Converter um comentário de uma determinada regra para um comentário do javascript
	 * @param element - Comentário
	 * @param indent - Indentação
	 */
	public void parseRemark(StringBuilder sb, Element element, String indent) {

		String comment = element.getValue();

		// Inserir comentário
		insertComment(sb, comment, indent);
	}

	/**
	 * Converter uma constante de uma determinada para uma função do javascript
	 * @param element - Função
	 * @param indent - Indentação
	 */
	private void parseConstant(StringBuilder sb, Element element, String indent) throws Exception {
		boolean isNull = Boolean.valueOf(element.getAttributeValue("NULL"));
		if (isNull) {
			sb.append(a.a(""));
		} else {
			String type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"), true);
	
			String value = element.getValue();
			if ("DATA".equals(type)) sb.append(this.parseDate(value));
			else if ("HORA".equals(type)) sb.append(this.parseHour(value));
			else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) sb.append(a.a("")).append(Functions.stringToJs(value)).append(a.a(""));
			else if ("INTEIRO".equals(type)) sb.append(a.a("")).append(value).append(a.a(""));
			else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
				value = value.replaceAll(a.a(""), a.a(""));
				sb.append(a.a("")).append(value).append(a.a(""));
			} else if ("LOGICO".equals(type)) sb.append(value.toLowerCase());
			else {
				gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
		}
	}

	/**
	 * Converter o retorno de uma regra para o retorno da função javascript
	 * @param ruleEl - Retorno
	 * @param indent - Indentação
	 */
	private void parseReturn(StringBuilder sb, Element ruleEl, String indent) throws Exception {
		String comment = ruleEl.getAttributeValue("DESCRIPTION");

		// Inserir comentário
		insertComment(sb, comment, indent);

		List children = ruleEl.getChildren();

		sb.append(indent);
		sb.append(a.a(""));
		if ((children != null) && !children.isEmpty()) {
			Element param = (Element) children.iterator().next();

			if ("VARIABLE".equals(param.getName())) parseVariable(sb, param, indent);
			else if ("CONSTANT".equals(param.getName())) parseConstant(sb, param, indent);
			else if ("FUNCTION".equals(param.getName())) parseFunction(sb, param, indent, false);
			else if ("CALLRULE".equals(param.getName())) parseCallRule(sb, param, indent);
			else gerarMensagemErro(ruleEl, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
		} else {
			sb.append(a.a(""));
		}

		sb.append(a.a(""));

		appendNewLine(sb);
	}

	/**
	 * Converter uma função(Activity) de uma determinada para uma função do javascript
	 * @param element - Função
	 * @param indent - Indentação
	 */
	public void parseActivity(StringBuilder sb, Element element, String indent) throws Exception {

		String realName = element.getAttributeValue("REALNAME");

		if ((realName != null) && (realName.trim().length() > 0)) {

			String comment = element.getAttributeValue("DESCRIPTION");

			// Inserir comentário
			insertComment(sb, comment, indent);

			sb.append(indent);

			// Se foi preenchida espera-se que o usuário quera colocar o retorno da função em uma variável.
			if ((element.getAttributeValue("RETURN") != null) &&
					!element.getAttributeValue("RETURN").equals("")) {

				// Variavel de retorno.
				String returnName = element.getAttributeValue("RETURN");

				if ((returnName == null) || returnName.equals("")) {
					gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
				}

				sb.append(a.a("")).append(Functions.stringToJs(returnName)).append(a.a("")).append(a.a(""));
			}

			sb.append(realName).append(a.a(""));

			Element paramsEl = element.getChild("PARAMS");
			if (paramsEl != null) {
				List params = paramsEl.getChildren();
				if ((params != null) && !params.isEmpty()) {
					Iterator it = params.iterator();
					while(it.hasNext()) {
						Element item = (Element) it.next();
						if ("FUNCTION".equals(item.getName())) parseFunction(sb, item, indent, false);
						else if ("VARIABLE".equals(item.getName())) parseVariable(sb, item, indent);
						else if ("CONSTANT".equals(item.getName())) parseConstant(sb, item, indent);
						else if ("CALLRULE".equals(item.getName())) parseCallRuleForParams(sb, item, false);
						else gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);

						if (it.hasNext()) sb.append(a.a(""));
					}
				}
			}

			sb.append(a.a(""));

			appendNewLine(sb);
		}
	}

	/**
	 * Converter um loop de uma determinada para uma função do javascript
	 *
	 * @param element - Função
	 * @param indent - Indentação
	 */
	private void parseLoop(StringBuilder sb, Element element, String indent) throws Exception {

		String comment = element.getAttributeValue("DESCRIPTION");

		// Inserir comentário
		insertComment(sb, comment, indent);

		// Operador lógico
		Element condElement = element.getChild("CONDITION");

		sb.append(indent);
		sb.append(a.a(""));
		if (condElement != null) {
			List params = condElement.getChildren();
			if (!params.isEmpty()) {
				Element param = (Element) params.get(0);
				if ("FUNCTION".equals(param.getName())) parseFunction(sb, param, indent, false, false);
				else if ("VARIABLE".equals(param.getName())) parseVariable(sb, param, indent);
				else if ("CONSTANT".equals(param.getName())) parseConstant(sb, param, indent);
				else if ("CALLRULE".equals(param.getName())) parseCallRuleForParams(sb, param, false);
				else gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
			}
		} else {
			gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
		}
		sb.append(a.a(""));

		appendNewLine(sb);

		Element actionEl = element.getChild("ACTION");

		if (actionEl != null) {
			this.parseAction(sb, actionEl, indent + "  ");
		}

		sb.append(indent);
		sb.append(a.a(""));

		this.appendNewLine(sb);
	}

	/**
	 * Converter uma chamada de regra usada como parâmetro para uma função do javascript
	 * @param element - Função
	 * @param event - Chamada feita por uma associação de evento
	 */
	private void parseCallRuleForParams(StringBuilder sb, Element element, boolean event) throws Exception {
		// Nome original da regra a ser chamada
		String origc = element.getAttributeValue("NAME");

		// Nome da função
		String call = element.getAttributeValue("NAME");
		call = RulesFunctions.reduceVariable(call);
		if (call.trim().length() == 0) {
			gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		if (event) {
			if (sys.getJSManager().isJSRule(call)) {
				sb.append(a.a("")).append(call).append(a.a(""));
				this.parseRuleParams(sb, element, false);
				sb.append(a.a(""));
			} else {
				sb.append(a.a("")).append(origc).append(a.a(""));
				this.parseRuleParams(sb, element, true);
				sb.append(a.a(""));
			}
		} else if (sys.getJSManager().isJSRule(call)) {
			// Se for uma regra em JavaScript chamar com o nome processado
			sb.append(a.a("")).append(call).append(a.a(""));
			this.parseRuleParams(sb, element, false);
			sb.append(a.a(""));
		} else {
			// Colocar o nome original desta.
			sb.append(a.a("")).append(origc).append(a.a(""));
			this.parseRuleParams(sb, element, true);
			sb.append(a.a(""));
		}
	}

	/**
	 * Converter uma função de uma determinada para uma função do javascript
	 * @param element - Função
	 * @param indent - Indentação
	 */
	public void parseCallRule(StringBuilder sb, Element element, String indent) throws Exception {
		String comment = element.getAttributeValue("DESCRIPTION");

		// Inserir comentário
		insertComment(sb, comment, indent);

		sb.append(indent);

		// Se foi preenchida espera-se que o usuário quera colocar o retorno da função em uma variável.
		String ret = element.getAttributeValue("RETURN");
		boolean isReturn = (ret != null) && (ret.length() > 0);

		if (isReturn) {
			sb.append(a.a("")).append(Functions.stringToJs(ret)).append(a.a(""));
		}

		// Nome original da regra a ser chamada
		String origc = element.getAttributeValue("NAME");

		// Nome da função
		String call = element.getAttributeValue("NAME");
		call = RulesFunctions.reduceVariable(call);
		if (call.trim().length() == 0) {
			gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		if (sys.getJSManager().isJSRule(call)) {
			sb.append(a.a("")).append(call).append(a.a(""));
			this.parseRuleParams(sb, element, false);
			sb.append(a.a(""));
		} else {
			sb.append(a.a(""));
			sb.append(origc).append(a.a(""));
			this.parseRuleParams(sb, element, true);
			sb.append(a.a(""));
		}

		this.appendNewLine(sb);
	}

	/**
	 * Converter uma restrição de uma determinada para uma função JavaScript.
	 * @param ifEl - Função na estrutura da regra
	 * @param indent - Indentação da função
	 */
	private void parseDecision(StringBuilder sb, Element ifEl, String indent) throws Exception {

		String comment = ifEl.getAttributeValue("DESCRIPTION");

		// Inserir comentário
		insertComment(sb, comment, indent);

		// Operador lógico
		Element condElement = ifEl.getChild("CONDITION");

		if (condElement != null) {

			sb.append(indent);
			sb.append(a.a(""));

			List children = condElement.getChildren();
			if ((children == null) || children.isEmpty()) {
				gerarMensagemErro(ifEl, ExceptionMessage.ERROR_RULE_INVALID_DECISION);
			} else {
				Element child = (Element) children.get(0);
				if ("FUNCTION".equals(child.getName())) parseFunction(sb, child, indent, false); 
				else if ("VARIABLE".equals(child.getName())) parseVariable(sb, child, indent);
				else if ("CONSTANT".equals(child.getName())) parseConstant(sb, child, indent);
				else if ("CALLRULE".equals(child.getName())) parseCallRuleForParams(sb, child, false);
				else gerarMensagemErro(ifEl, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
			}

			sb.append(a.a(""));

			this.appendNewLine(sb);

			// Restrição verdadeira.
			this.parseIfTrue(sb, ifEl, indent + "  ");

			this.appendNewLine(sb);
			sb.append(indent);
			sb.append(a.a(""));

			this.parseIfFalse(sb, ifEl, indent);
		}
	}

	/**
	 * Inserir no buffer a chamada ao método referenciado.
	 * @param sb - Buffer
	 * @param element - Referência
	 * @param indent - Indentação
	 */
	public void parseReference(StringBuilder sb, Element element, String indent) throws Exception {
		sb.append(indent);
		sb.append(a.a("")).append(element.getAttributeValue("COMPONENTNAME")).append(a.a(""));
		sb.append("\n");
	}

	/**
	 * Inserir no buffer o comentário da regra.
	 *
	 * @param sb - Buffer
	 * @param comment - Comentário
	 * @param indent - Indentação
	 */
	private void insertComment(StringBuilder sb, String comment, String indent) {
		// Inserir comentário
		if (indent == null) indent = "";
		if ((comment == null) || (comment.trim().length() == 0)) return;

		String[] array = comment.trim().replaceAll(a.a(""), "").split("\n");

		appendNewLine(sb);
		sb.append(indent).append(a.a(""));
		appendNewLine(sb);

		int count = 1;
		for(String line : array) {
			sb.append(indent).append(a.a("")).append(line);

			if (count++ < array.length) sb.append(a.a(""));

			appendNewLine(sb);
		}

		sb.append(indent).append(a.a(""));
		appendNewLine(sb);
	}

	/**
	 * Converter uma regra em javascript.
	 * 
	 * @param rule - Regra a ser compilada
	 * @return Regra compilada em javascript
	 */
	public String getJsFunction(Rule rule) throws Exception {
		// Sinalizar nesta regra
		this.rule = rule;

		// Raiz da regra
		Element root = rule.getRoot();

		// Parâmetros da função
		List params = root.getChildren("PARAM");

		// Inserir o nome de todos as funções referenciadas para marcar a função para não inserir as mesmas
		this.methods = Collections.synchronizedList(new LinkedList<String>());

		// Métodos
		Iterator it = root.getChild("ACTION").getDescendants(REFERENCE_FILTER);

		while (it.hasNext()) {
			Element element = (Element) it.next();
			String name = element.getAttributeValue("COMPONENTNAME");
			
			if (name != null) {
				this.methods.add(name.trim());
			}
		}
		
		List<Element> translate = Collections.synchronizedList(new ArrayList<Element>());
		
		Iterator it3 = root.getChild("ACTION").getDescendants(TRANSLATE_METHODS_FILTER);

		while (it3.hasNext()) {
			Element element = (Element) it3.next();
			if (!translate.contains(element)) { 
				translate.add(element);
			}
		}
		
		// String contendo o fonte da regra
		StringBuilder sb = new StringBuilder();

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir comentário
		insertComment(sb, rule.getDescricao(), "");

		sb.append(a.a("")).append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		// Nome original
		sb.append(a.a("")).append(Functions.stringToJs(rule.getNomeOriginal())).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a("")).append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		if (translate.size() > 0) {
			appendNewLine(sb);
		}
		
		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));
		
		if (translate.size() > 0) {
			List<String> langs = sys.getApplicationResources().getTranslatedLangList();
			for (String lang : langs) {
				appendNewLine(sb);
				appendTab(sb);
				sb.append(a.a("")).append(lang).append(a.a(""));		
			}
			appendNewLine(sb, 2);
			for (Element element : translate) {
				sb.append(parseTranslateMethod(rule, element));
			}
		} else {
			appendNewLine(sb);
		}
		
		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(rule.getNome()).append(a.a(""));

		appendNewLine(sb);

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(a.a("")).append(getResources().getString(ExceptionMessage.INFO_COMPILER_FUNCTION_EXECUTE_RULE, Functions.stringToJs(rule.getNomeOriginal())));

		if (params.size() > 0) {
			appendNewLine(sb);

			for (int i = 0; i < params.size(); i++) {
				Element element = (Element) params.get(i);

				sb.append(a.a("")).append(element.getValue());
				sb.append(a.a("")).append(getResources().getString(ExceptionMessage.INFO_COMPILER_INPUT_EQUAL, a.a("") + element.getValue() + a.a(""))).append(a.a(""));

				// Inserir nova linha
				appendNewLine(sb);
			}
		} else {
			// Inserir nova linha
			appendNewLine(sb);
		}

		// Cabeçalho
		Element header = root.getChild("HEADER");
		if (header != null) {

			// Autor da regra
			Element authorEl = header.getChild("AUTHOR");

			if (authorEl != null) {
				String author = authorEl.getValue();
				if ((author != null) && (author.trim().length() > 0)) {
					sb.append(a.a("")).append(author.trim());
					appendNewLine(sb);
				}
			}

			// Data da regra
			Element dateEl = header.getChild("DATE");

			if (dateEl != null) {
				String date = dateEl.getValue();
				if ((date != null) && (date.trim().length() > 0)) {
					sb.append(a.a("")).append(date.trim());

					// Inserir nova linha
					appendNewLine(sb);
				}
			}
		}

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a("")).append(Functions.stringToJs(rule.getNomeOriginal())).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb, 2);

		try {
			// Se já processou a regra uma vez. Então esta com erro
			if (rule.getCompressedError()) {
				throw new WFRRuleException(ExceptionMessage.ERROR_RULE_SAVE_AGAIN_FOR_UPDATE, rule.getNomeOriginal());
			}

			if (params.size() > 0) {

				appendTab(sb);
				sb.append(a.a("")).append(getResources().getString(ExceptionMessage.LABEL_INPUT_PARAMETERS));

				// Inserir nova linha
				appendNewLine(sb);

				for (int i = 0; i < params.size(); i++) {
					Element element = (Element) params.get(i);

					String name = element.getValue();

					appendTab(sb);
					sb.append(a.a("")).append(Functions.stringToJs(name)).append(a.a(""));
					sb.append(a.a("")).append(i).append(a.a(""));

					// Inserir nova linha
					appendNewLine(sb, 2);
				}
			}

			List vars = root.getChildren("VAR");
			if ((vars != null) && !vars.isEmpty()) {
				appendTab(sb);
				sb.append(a.a("")).append(getResources().getString(ExceptionMessage.LABEL_VARIABLES));

				// Inserir nova linha
				appendNewLine(sb);

				Iterator varIt = vars.iterator();
				while(varIt.hasNext()) {
					Element var = (Element) varIt.next();

					String type = RulesFunctions.reduceVariable(var.getAttributeValue("TYPE"), true);
					String name = var.getValue();

					appendTab(sb);
					sb.append(a.a("")).append(Functions.stringToJs(name)).append(a.a(""));
					if ("INTEIRO".equals(type)) sb.append("0");
					else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) sb.append(a.a(""));
					else if ("DATA".equals(type) || "HORA".equals(type)) sb.append(a.a(""));
					else if ("LOGICO".equals(type)) sb.append(a.a(""));
					else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) sb.append(a.a(""));
					else sb.append(a.a(""));

					sb.append(a.a(""));

					// Inserir nova linha
					appendNewLine(sb, 2);
				}
			}

			Element action = root.getChild("ACTION");

			parseAction(sb, action, "  ");

			// Inserir nova linha
			appendNewLine(sb);

			sb.append(a.a(""));

			// Inserir nova linha
			appendNewLine(sb, 2);

			sb.append(a.a("")).append(rule.getNome()).append(a.a(""));

			// Inserir nova linha
			appendNewLine(sb);

			// Inserir nova tabulação
			appendTab(sb);

			sb.append(a.a("")).append(rule.getNome()).append(a.a(""));

			// Inserir nova linha
			appendNewLine(sb);

			// Inserir nova tabulação
			appendTab(sb);

			sb.append(a.a(""));

			// Inserir nova linha
			appendNewLine(sb);

			sb.append(a.a(""));

			if (methods.size() > 0) {
				appendNewLine(sb, 2);
				Iterator methodIt = methods.iterator();
				while(methodIt.hasNext()) {
					String name = (String) methodIt.next();

					sb.append(rule.getNome()).append(a.a("")).append(name).append(a.a(""));

					// Inserir nova linha
					appendNewLine(sb);

					sb.append(parseMethod(root, name, "    "));

					// Inserir nova tabulação
					appendTab(sb);

					sb.append(a.a(""));

					// Inserir nova linha
					appendNewLine(sb,2);
				}
			} else if (translate.size() <= 0){
				appendNewLine(sb, 1);
			}

		} catch(Exception ex) {
			logger.error("SYSTEM", "", ex.getMessage(), ex);

			sb = generateErrorFunction(rule, ex);
		}

		return sb.toString();
	}

	protected Resources getResources() {
		return sys.getResources();
	}

	
	private String parseTranslateMethod(Rule rule, Element element) throws Exception {
		StringBuilder sb = new StringBuilder();;
		Element params = element.getChild("PARAMS");
		if ((params != null) && (params.getChildren() != null) && !params.getChildren().isEmpty()) {
			List paramList = params.getChildren();
			Element firstParam = (Element) paramList.get(0);
			
			String name = "";
			if (firstParam.getName().equals("CONSTANT")) {
				name = firstParam.getValue();
			}
			
			String sourceLang = sys.getApplicationResources().getBaseLanguage();
			List<String> langs = sys.getApplicationResources().getTranslatedLangList(); 
			
			String value;
			for (String lang : langs) {
				value = sys.getApplicationResources().translate(name, sourceLang, lang);
				appendTab(sb);
				sb.append(a.a("")).append(lang).append(a.a(""));
				sb.append(Functions.stringToJs(name)).append(a.a("")).append(Functions.stringToJs(value)).append(a.a(""));
				appendNewLine(sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Retorna a função de erro em javascript
	 */
	private StringBuilder generateErrorFunction(Rule rule, Exception ex) {
		StringBuilder sb = new StringBuilder();

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir comentário
		insertComment(sb, rule.getDescricao(), "");

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(a.a("")).append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		// Nome original
		sb.append(a.a("")).append(Functions.stringToJs(rule.getNomeOriginal())).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a("")).append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);
		appendNewLine(sb);

		sb.append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);
		appendNewLine(sb);

		sb.append(rule.getNome()).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a("")).append(Functions.stringToJs(rule.getNomeOriginal())).append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		// Inserir nova tabulação
		appendTab(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb, 2);

		StringBuilder componentBuffer = new StringBuilder();

		componentBuffer.append(a.a("")).append(rule.getNomeOriginal()).append("\n");

		if (ex instanceof WFRRuleException) {
			if (((WFRRuleException) ex).getComponentName() != null) {
				componentBuffer.append(a.a("")).append(((WFRRuleException) ex).getComponentName()).append("\n");
			}
			if (((WFRRuleException) ex).getComponentDescription() != null) {
				componentBuffer.append(a.a("")).append(((WFRRuleException) ex).getComponentDescription()).append("\n");
			}
			if ((((WFRRuleException) ex).getRuleName() != null) ||
					(((WFRRuleException) ex).getComponentName() != null) ||
					(((WFRRuleException) ex).getComponentDescription() != null)) {
				componentBuffer.append(a.a(""));
			}

			componentBuffer.append(ex.getMessage());
		}

		this.appendTab(sb);

		if (ex instanceof WFRRuleException) {
			sb.append(Functions.getInteractionErrorMessage(componentBuffer.toString().trim()));
		} else {
			sb.append(Functions.getInteractionErrorMessage(ex, resources));
		}

		appendNewLine(sb, 2);

		appendTab(sb);
		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb);

		sb.append(a.a(""));

		// Inserir nova linha
		appendNewLine(sb, 2);

		return sb;
	}

	/**
	 * Gerar mensagem de erro e mostrar o nome do componente com problema
	 * @param element - Elemento XML
	 * @param message - Tipo de erro
	 */
	private void gerarMensagemErro(Element element, ExceptionMessage message) throws Exception {

		String description = element.getAttributeValue("DESCRIPTION");

		String name = element.getAttributeValue("COMPONENTNAME");

		throw new WFRRuleException(message, rule.getNomeOriginal(), name, description);
	}

	/**
	 * Converter os elementos de uma ação da regra para o javascript
	 * @param sb - Buffer
	 * @param actionEl - Ação
	 * @param indent - Indentação
	 */
	private void parseAction(StringBuilder sb, Element actionEl, String indent) throws Exception {
		List children = actionEl.getChildren();
		if (children != null) {
			Iterator it = children.iterator();
			while(it.hasNext()) {
				Element element = (Element) it.next();

				String name = element.getName();
				String refName = element.getAttributeValue("COMPONENTNAME");

				if (methods.contains(refName) || "REFERENCE".equals(name)) {
					this.parseReference(sb, element, indent);
					return;
				} else if ("EXPRESSION".equals(name)) {
					this.parseExpression(sb, element, indent);
				} else if ("DECISION".equals(name)) {
					this.parseDecision(sb, element, indent);
				} else if ("WHILE".equals(name)) {
					this.parseLoop(sb, element, indent);
				} else if ("ACTIVITY".equals(name)) {
					this.parseActivity(sb, element, indent);
				} else if ("CALLRULE".equals(name)) {
					this.parseCallRule(sb, element, indent);
				} else  if ("RULERETURN".equals(name)) {
					this.parseReturn(sb, element, indent);
				} else if ("REMARK".equals(name)) {
					this.parseRemark(sb, element, indent);
				} else {
					gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
			}
		}
	}

	/**
	 * Converter os parâmetros de uma chamada de regra
	 * @param sb - Buffer
	 * @param ruleEl - Chamada da regra
	 * @param use - Inserir o separador antes dos parâmetros
	 */
	private void parseRuleParams(StringBuilder sb, Element ruleEl, boolean use) throws Exception {
		List params = new ArrayList();

		// Obter os parâmetros
		Element paramsEl = ruleEl.getChild("PARAMS");

		if (paramsEl != null) {
			List children = paramsEl.getChildren();
			if (children != null) {
				params = children;
			}

			if (use && (params != null) && !params.isEmpty()) {
				sb.append(a.a(""));
			}

			Iterator it = params.iterator();
			while(it.hasNext()) {
				Element element = (Element) it.next();
				if ((element != null) && (element.getName() != null)) {
					String name = element.getName();
					if ("VARIABLE".equals(name)) parseVariable(sb, element, "");
					else if ("CONSTANT".equals(name)) parseConstant(sb, element, "");
					else if ("FUNCTION".equals(name)) parseFunction(sb, element, "", false);
					else if ("CALLRULE".equals(name)) parseCallRuleForParams(sb, element, false);
					else gerarMensagemErro(ruleEl, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
	
					if (it.hasNext()) sb.append(a.a(""));
				}
			}
		}
	}
}
