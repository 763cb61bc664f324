/*
 * Renders a combo box whose items come from two newline-separated properties: VALORES holds the
 * keys and LISTA holds the display texts, which are translated through the application resources.
 * The constructor pairs them by position into keys and values. navigateResult writes those pairs
 * as an item list, optionally filtered by a search text, and both searchResults and
 * navigateResults end there. designJsObject sends both lists to the client as arrays, together
 * with the default text for no selection. getShowValue maps the current value back to its display
 * text.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLComboBox extends HTMLElement implements HTMLNavigationShow {
	
	private static final long serialVersionUID = -8687293613567996523L;
	/** the component this element was built for */
	private final WFRComponent com = component;
	/**
	 * Translated LISTA texts, kept at the same index as their key in keys.
	 */
	private List<String> values;
	private List<String> keys = new ArrayList<String>();
	
	
	public void showResultsTop() throws Exception {
	}
	
	public HTMLComboBox(HTMLInterface htmlInterface, WFRData data,
			WFRSystem system, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmlInterface, data, system, component, rs, out);
		//Atualiza os valores da COMBOBOX
		values = new ArrayList<String>();
		
		//Recupera os valores dos textos (Nomeao internacional) e nomes simples para a combobox
		StringTokenizer tkKeys   = new StringTokenizer(component.getProperty(ComponentProperty.VALORES), "\n");
		StringTokenizer tkValues = new StringTokenizer(component.getProperty(ComponentProperty.LISTA), "\n");
		// The loop is driven by LISTA, so every LISTA line needs a VALORES line at the same
		// position, or nextToken throws NoSuchElementException. Blank lines are skipped by
		// StringTokenizer. For example, VALORES "1\n2" with LISTA "Yes\nNo" gives keys [1, 2] and
		// values [Yes, No].
		while (tkValues.hasMoreTokens()){
			String k = tkKeys.nextToken().trim();
			String v = Functions.translate(tkValues.nextToken().trim(), component.getForm(), system.getApplicationResources());
			keys.add(k);
			values.add(v);
		}
	}
	
	public boolean searchResults(List<String> columns, List<String> sValues, List<String> sOperators, boolean ajax, boolean download) throws Exception { 
		String value = "";
		int operator = -1;
		// Only the first value and the first operator are used. Without an operator the type stays
		// -1, which matches no filter case, so every item is listed.
		if (sValues!=null && !sValues.isEmpty()) value = sValues.iterator().next();
		if (sOperators!=null && !sOperators.isEmpty()) operator = Integer.parseInt(sOperators.iterator().next().toString());
		navigateResult(true,value,operator);
		return(true);
	}

	private String getLookupDefaultText(){
		// The default text is read from configuration on every call rather than cached.
		return(WFRConfig.config().get(a.a(""), a.a("")));
	}

	@Override
	public void showResultsDown() throws Exception {
	}

	@Override
	public void showResult(ResultSet res) throws Exception {
		
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder line = new StringBuilder();
		line.append(a.a("")).append(com.getCode()).append(a.a(""));
		line.append(this.getClass().getSimpleName()).append(a.a(""));
		line.append(com.getForm().getSystem().getCode()).append(a.a(""));
		line.append(com.getForm().getCode()).append(a.a(""));
		line.append(com.getCode()).append(a.a(""));
		line.append(getX()).append(a.a(""));
		line.append(getY()).append(a.a(""));
		line.append(getWidth()).append(a.a(""));
		line.append(getHeight()).append(a.a(""));
		line.append(Functions.stringToJs(com.getDescription())).append(a.a(""));
		line.append(getJsValue()).append(a.a(""));
		line.append(getShowValue()).append(a.a(""));
		line.append(a.a(""));
		out.println(line);
		//Envia os dados da combobox para uso no cliente
		out.println(a.a("")+com.getCodeStr()+a.a("")+toArray(com.getProperty(ComponentProperty.LISTA), true)+a.a(""));
		out.println(a.a("")+com.getCodeStr()+a.a("")+toArray(com.getProperty(ComponentProperty.VALORES))+a.a(""));
		//Texto padro quando nenhum item selecionado
		out.println(a.a("")+com.getCode()+a.a("")+Functions.stringToJs(getLookupDefaultText())+a.a(""));
		//Texto padrão escapado para XML
		out.println(a.a("")+com.getCode()+a.a("")+Functions.stringToJs(Functions.stringToXMLString(getLookupDefaultText()))+a.a(""));

	}

	@Override
	public void navigateResults(String navigationAction, boolean ajax,
			boolean download) throws Exception {
		// Plain navigation lists every item with no filter.
		navigateResult(false,"",-1);
	}

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		return(null);
	}
	
	/**
	 * Example: a current value of 2 with VALORES "1\n2" and LISTA "Yes\nNo" returns the translated
	 * "No". If nothing matches, the default text is returned.
	 */
	public String getShowValue(){
		//Recupera o valor atual
		Object value = getObjectValue();
		//Encontra o texto correspondente e o retorna
		StringTokenizer tkKeys   = new StringTokenizer(com.getProperty(ComponentProperty.LISTA).trim(), "\n");
		StringTokenizer tkValues = new StringTokenizer(com.getProperty(ComponentProperty.VALORES).trim(), "\n");
		String value1  = "";
		String value2  = "";
		boolean bFound = false;
		
		String result = getLookupDefaultText();
		while (tkKeys.hasMoreTokens()){
			value1 = tkValues.nextToken().trim();
			value2 = tkKeys.nextToken().trim();
			value2 = Functions.translate(value2, com.getForm(), sys.getApplicationResources());
			bFound = false;
			// A numeric current value is compared against the VALORES line converted with
			// Functions.toNumber. Any other value is compared against the raw line.
			if (Functions.isNumeric(value))
				bFound = Functions.objectEquals(value, Functions.toNumber(value1));
			else
				bFound = Functions.objectEquals(value, value1);
			if (bFound){
				result = value2;
				break;
			}				
		}
		
		return(result);
	}

	private void navigateResult(boolean bSearch,String value,int searchType){
		// The header and the default entry come first, so the default text is always the first
		// item even when a filter removes every other item.
		out.print(a.a("")+Settings.CHARSET+a.a(""));
		out.print(a.a(""));
		out.print(a.a("")+Functions.stringToXMLString(getLookupDefaultText())+a.a(""));
		for (int i=0; i<values.size(); i++){
			String k = keys.get(i);
			String v = values.get(i);
			boolean isValid = true;
			if (bSearch && !value.equals("")){
				// Matching ignores case through toUpperCase. For items "Apple" and "Grape" with
				// search "ap", LIKE_POS keeps only Apple while LIKE_FULL keeps both. An unknown
				// searchType leaves every item valid.
				switch(searchType){
				case WFRData.SEARCH_TYPE_LIKE_FULL: //Contm
					isValid = v.toUpperCase().indexOf(value.toUpperCase(),0)!=-1;
					break;
				case WFRData.SEARCH_TYPE_LIKE_POS: //Comea com
					isValid = v.toUpperCase().startsWith(value.toUpperCase());
					break;
				case WFRData.SEARCH_TYPE_LIKE_PRE: //Termina com
					isValid = v.toUpperCase().endsWith(value.toUpperCase());
					break;
				}
			}
			if (isValid){
				out.print(a.a(""));
				// Both key and text are HTML-escaped before output.
				out.print(Functions.stringToHTMLString(k));
				out.print(a.a(""));
				out.print(Functions.stringToHTMLString(v));
				out.print(a.a(""));
			}
		}
		
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
	}

	public void innerHTML(WFRPrintWriter writer, String fieldName) throws Exception {
		if (com.isDBAware())			
			out.println(a.a("")+com.getCode()+a.a("")+getJsValue()+a.a(""));
	}
	
	@Override
	public String getValue(){
		return(super.getValue());
	}
	
	/**
	 * Each trimmed line becomes one JavaScript-escaped element, with a separator only between
	 * elements. Empty data yields just the closing piece. The i18n flag translates each line
	 * first.
	 */
	public String toArray(String data,boolean i18n){
		StringBuilder array = new StringBuilder();
		StringTokenizer token = new StringTokenizer(data.trim(),"\n");
		while (token.hasMoreTokens()){
			if (array.length()>0) array.append(a.a(""));
			String value = token.nextToken().trim();
			if (i18n) value = Functions.translate(value, com.getForm(), sys.getApplicationResources());
			array.append(a.a("")).append(Functions.stringToJs(value)).append(a.a(""));
		}
		return(array.toString()+a.a(""));
	}
	
	public String toArray(String data){
		return(toArray(data,false));
	}
	
}
