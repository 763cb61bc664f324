package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;

/**
 * Esta e a mais simples das classes do componente, ela tem o objetivo simples de carregar propriedades XML (definidas no padrao WebRun)
 * para um objeto do tipo Map<String, Object>, assim as informacoes podem ser acessadas de forma mais simples
 */
public class WebrunProperties implements Serializable {

	private static final long serialVersionUID = -9028988474180070235L;

	private Map<String, Object> properties;
	private WebrunProperties metadata;

	/**
	 * retorna o XML com a string de configuracao
	 * @return StringBuffer
	 * @throws Exception
	 */
	public StringBuffer generateXML() throws Exception {
		return this.generateXML(true);
	}

	/**
	 * adiciona uma nova propriedade de configuracao
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Adiciona uma propriedade para uma chave a partir de um ResultSet
	 * @param key
	 * @param rs
	 * @throws Exception
	 */
	public void putRsString(String key, ResultSet rs) throws Exception{
		this.properties.put(key, rs.getString(key));
	}

	/**
	 * Adiciona uma propriedade para uma chave a partir de um ResultSet
	 * @param key
	 * @param rs
	 * @throws Exception
	 */
	public void putRsInt(String key, ResultSet rs) throws Exception{
		this.properties.put(key, rs.getInt(key));
	}

	/**
	 * Adiciona uma propriedade para uma chave a partir de um ResultSet
	 * @param key
	 * @param rs
	 * @throws Exception
	 */
	public void putRsObject(String key, ResultSet rs) throws Exception{
		this.properties.put(key, rs.getObject(key));
	}

	/**
	 * retorna o XML com a string de configuracao, se setWebrunHeader for true, a string retornada esta no padrao WebRun,
	 * seta esta opcao como true para utilizar este metodo para salvar o componente para um xml do WebRun
	 * @param setWebrunHeader
	 * @return StringBuffer
	 * @throws Exception
	 */
	public StringBuffer generateXML(boolean setWebrunHeader) throws Exception {
		StringBuffer xml = new StringBuffer();

		ArrayList<String> keys;
		String value;

		keys = new ArrayList<String>();
		keys.addAll(this.keySey());
		keys.trimToSize();
		Collections.sort(keys);

		if(setWebrunHeader)
			xml.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
		xml.append(a.a(""));

		for(String key : keys){
			value = this.getString(key, true);
			if(this.isSignatured(value))
				value = Functions.xorDecrypt(Base64Decoder.decode(value.substring(3)));
			if(this.metadata != null){
				if(this.metadata.containsKey(key))
					xml.append(a.a("") + key + a.a("") + this.metadata.getString(key) + a.a(""));
			}
			xml.append(a.a("") + key + a.a("") + Functions.stringToXMLString(value).trim() + a.a(""));	
		}

		xml.append(a.a(""));

		return xml;
	}

	/**
	 * Retorna a propriedade atribuida ah chave passada como parametro
	 * @param key
	 * @param def
	 * @return String
	 */
	public String getString(String key, boolean def) {
		if (this.properties.get(key) != null)
			return this.properties.get(key).toString();
		return def?"":null;
	}

	/**
	 * le as configuracoes do componente
	 * @param file
	 * @throws Exception
	 */
	public void load(File file) throws Exception {

		if (file.exists()) {

			Document doc;
			SAXBuilder sb = new SAXBuilder();
			doc = sb.build(file);

			load(doc.getRootElement());
		}
	}

	/**
	 * Retorna a propriedade por uma chave no formato numerico
	 * @param key
	 * @return int
	 */
	public int getInt(String key) {
		Object val = this.properties.get(key);

		if (val == null || (val instanceof String && ((String) val).length() == 0))
			return 0;

		if (val instanceof Number)
			return ((Number)val).intValue();

		return Integer.parseInt(val.toString());
	}

	/**
	 * Retorna a propriedade por uma chave no formato numerico
	 * @param key
	 * @return double
	 */
	public double getDouble(String key) {
		Object val = this.properties.get(key);

		if (val == null )
			return 0;

		if (val instanceof Number)
			return ((Number)val).doubleValue();

		return Double.parseDouble(val.toString());
	}

	/**
	 * Adiciona uma propriedade a partir de um elemento jdom
	 * @param key
	 * @param el
	 * @throws Exception
	 */
	public void putXMLString(String key, Element el) throws Exception {
		this.properties.put(key, getXMLString(el, key));
	}

	/**
	 * Retorna a string do XML na chave especifica passada como parametro
	 * @param el Elemento JDOM
	 * @param attribute
	 * @return String
	 */
	private String getXMLString(Element el, String attribute) {
		String ret = null;

		try {

			Element formElement = null;
			XPath xpath = XPath.newInstance(a.a("") + attribute + a.a(""));

			if ((formElement = (Element) xpath.selectSingleNode(el)) != null)
				ret = formElement.getValue();
		}
		catch(Exception ex) {
			ret = null;
		}

		return ret;
	}

	/**
	 * le as configuracoes do componente
	 * @param filePath
	 * @throws Exception
	 */
	public void load(String filePath) throws Exception {

		load(new File(filePath));
	}

	/**
	 * Verifica se a string eh ou nao assinada pela Webrun
	 * @param value
	 * @return boolean
	 */
	private boolean isSignatured(String value){
		return value.length() >= 3 && value.substring(0, 3).equals(a.a(""));
	}

	/**
	 * adiciona um mapeamento de valores do componente em seu objeto de configuracoes para disponibilizar
	 * para utilizacao em tempo de execucao
	 * @param otherProperties
	 */
	public void putAll(WebrunProperties otherProperties){
		properties.putAll(otherProperties.getMap());
	}

	/**
	 * le as configuracoes do componente
	 * @param root
	 * @throws Exception
	 */
	public void load(Element root) throws Exception {

		List<?> children = root.getChildren(a.a(""));

		for (int i = 0; i < children.size(); i++) {
			Element currentChild = (Element) children.get(i);

			put(currentChild.getAttributeValue(a.a("")), currentChild.getValue());
		}

	}

	/**
	 * salva as configuracoes do componente no caminho indicado
	 * @param file
	 * @throws Exception
	 */
	public void save(File file) throws Exception {

		Functions.saveBytesToFile(generateXML(), file.getAbsolutePath());

	}

	/**
	 * retorna o conjunto de chaves deste mapeamento de objetos
	 * @return Set
	 */

	public Set<String> keySey() {
		return properties.keySet();
	}


	/**
	 * salva as configuracoes do componente no caminho indicado
	 * @param filePath
	 * @throws Exception
	 */
	public void save(String filePath) throws Exception {

		save(new File(filePath));
	}

	/**
	 * Verifica a existencia de uma chave nas informacoes deste mapeamento
	 * @param key
	 * @return
	 */
	public boolean containsKey(String key){
		return this.properties.containsKey(key);
	}

	/**
	 * Retorna a propriedade por uma chave no formato booleano
	 * @param key
	 * @return boolean
	 */
	public boolean getBoolean(String key) {
		Object val = this.properties.get(key);

		if (val == null )
			return false;

		if(val instanceof Boolean)
			return (Boolean)val;

		return Functions.stringToBoolean(val.toString());
	}

	public Object get(String key) {
		return this.properties.get(key);
	}

	/**
	 * Retorna o mapeamento
	 * @return
	 */
	public Map<String, Object> getMap(){
		return this.properties;
	}

	/**
	 * Retorna a propriedade atribuida ah chave passada como parametro
	 * @param key
	 * @return String
	 */
	public String getString(String key) {
		return getString(key, false);
	}

	public WebrunProperties getMetadata() {
		if(this.metadata == null)
			this.metadata = new WebrunProperties();
		return metadata;
	}

	public Collection<Object> values() {
		return this.properties.values();
	}

	/**
	 * Retorna as propriedades deste componente identificadas nas informacoes deste mapeamento
	 * @return
	 */
	public Map<ComponentProperty, String> getComponentProperties(){
		Map<ComponentProperty, String> map = new HashMap<ComponentProperty, String>();
		ComponentProperty aux;
		for (String prop : this.keySey()){
			aux = ComponentProperty.getByDescription(prop);
			if(aux != null)
				map.put(aux, this.getString(prop));
		}
		return map;
	}

	public WebrunProperties() {
		this.properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	}

}
