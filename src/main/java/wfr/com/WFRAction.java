package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

/**
 * Define uma ação do sistema.
 */
public class WFRAction implements Serializable{
	private static final long serialVersionUID = -7563937872655087659L;
	/**
	 * Define o tipo da propriedade < ActionType > da classe.
	 */
	protected ActionType type = ActionType.UNKNOW;
	/**
	 * Define o momento da propriedade < String > da classe.
	 */
	protected String moment;
	/**
	 * Código da ação.
	 */
	protected int code;
	/**
	 * Definição dos parâmetros que serão passados para a ação.
	 */
	protected WebrunProperties parameters;
	/**
	 * Define um lista dos campos da propriedade < ArrayList<String> > da classe.
	 */
	protected ArrayList<String> fields;
	/**
	 * Obtém uma lista de campos dependentes.
	 * @return
	 */
	public List<String> getDependentFields(){
		return this.fields;
	}
	/**
	 * Obtém o momento da propriedade < String > da classe.
	 * @return
	 */
	public String getMoment(){
		return this.moment;
	}
	/**
	 * Obtém o tipo da propriedade < ActionType > da classe.
	 * @return
	 */
	public ActionType getType(){
		return this.type;
	}
	/**
	 * Obtém código da ação.
	 * @return
	 */
	public int getCode(){
		return this.code;
	}
	/**
	 * Obtém o valor de um parâmetro.
	 * @param propertyName
	 * @return String
	 */
	public String getParam(String propertyName){
		return this.parameters.getString(propertyName);
	}
	/**
	 * Carrega as ações de um XML de configuração.
	 * @param arqXML
	 * @return Map<String, List<WFRAction>>
	 * @throws Exception
	 */
	public static Map<String, List<WFRAction>> loadActionsFromXML(File arqXML) throws Exception{
		Map<String, List<WFRAction>> result = new HashMap<String, List<WFRAction>>();
		if(arqXML.exists()){
			SAXBuilder saxb = null;
			Document doc = null;
			saxb = new SAXBuilder();
			// Impede a resolução de entidades e DTDs externos
			saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = saxb.build(arqXML);
			List<Element> moments = doc.getRootElement().getChildren(a.a(""));
			Element moment = null;
			List<Element> actions = null;
			ArrayList<WFRAction> actionsList = null;
			Element action = null;
			String momentName = null;
			ActionType actionType = null;
			WFRAction wfrAction = null;
			WebrunProperties actionProperties = null;
			for(Iterator it=moments.iterator(); it.hasNext();){
				moment = (Element)it.next();
				momentName = moment.getAttributeValue("TYPE");
				actions = moment.getChildren("ACTION");
				actionsList = new ArrayList<WFRAction>();
				for(Iterator it2=actions.iterator(); it2.hasNext();){
					action = (Element)it2.next();
					actionType = ActionType.getByDescription(action.getAttributeValue("TYPE"));
					actionProperties = new WebrunProperties();
					actionProperties.load(action.getChild(a.a("")));
					wfrAction = new WFRAction(actionType, momentName, actionProperties);
					actionsList.add(wfrAction);
				}
				actionsList.trimToSize();
				result.put(momentName, actionsList);
			}
		}
		return result;
	}
	/**
	 * Cria a ação.
	 * @param actionType
	 * @param moment
	 * @param params
	 * @throws Exception
	 */
	protected void create(ActionType actionType, String moment, WebrunProperties params) throws Exception{
		this.type = actionType;
		this.code = actionType.getCode();
		this.moment = moment;
		this.parameters = params;
		this.fields = new ArrayList<String>();
		if(this.type == ActionType.CHANGE_VALUE){
			String availableFields = this.getParam(a.a(""));
			StringTokenizer st = new StringTokenizer(availableFields, "\n");
			String aField = null;
			while(st.hasMoreTokens()){
				aField = st.nextToken();
				aField = aField.substring(0, aField.indexOf(""));
				this.fields.add(aField);
			}
			this.fields.trimToSize();
		}
	}
	/**
	 * Construtor padrão. Não passa qualquer parâmetro, nesse caso utilizar o método create(ActionType,String,WebrunProperties)
	 * para criar a ação em tempo de execução.
	 * @throws Exception
	 */
	public WFRAction() throws Exception{}
	/**
	 * Obtém uma instância contendo os parâmetros da ação.
	 * @return WebrunProperties contendo os parâmetros.
	 */
	public WebrunProperties getParameters(){
		return parameters;
	}
	/**
	 * Cria uma ação.
	 * @param actionType
	 * @param moment
	 * @param params
	 * @throws Exception
	 */
	public WFRAction(ActionType actionType, String moment, WebrunProperties params) throws Exception{
		this.create(actionType, moment, params);
	}
}
