/*
 * Builds a WFRSystem for command-line use from a WFREFile. create() derives the system code, opens
 * the database connection (which also loads the system row and the system component's properties),
 * sets up translations, flow methods and rule managers, validates the passport in loadSystem,
 * registers access, runs AutoDeploy and finally closes the connection. The order matters:
 * loadSystem reads properties that createSystemProperties fills during createConnection. Most of
 * the form, report, menu and action overrides return null, empty lists or do nothing. The only
 * state shared beyond the superclass fields is systemComponent, which getProperty reads.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.rules.FlowMethodsManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class CommandLineSystem extends WFRSystem {

	private static final long serialVersionUID = -1930832069020419907L;
	/**
	 * Set by createSystemProperties; stays null when no form of the system owns a component of
	 * type 'S', and getProperty then answers "".
	 */
	protected WFRComponent systemComponent;

	@Override
	public synchronized void reloadReport(String reportCode) throws Exception {
	}

	@Override
	protected void loadSystem(WebrunProperties properties) throws Exception {
		// Cleared only when check has length 25, so that case skips the invalid-version exception
		// but still needs the two SQL properties below.
		boolean validatePassport = true;
		check = properties.getString(a.a(""));
		description = properties.getString(a.a(""));
		resume = properties.getString(a.a(""));
		
		if ("Enterprise".equals("Enterprise")){
			// With a 24-character check, the four edition names are tried in turn and the first
			// whose calculated passport equals the extracted password sets freePassport; other
			// lengths leave freePassport as it was.
			if (check.length() == 24) {
				freePassport=passportCalculate("Legacy",realCode,description,resume)==extractPassword(check);
				if(!freePassport){
					freePassport=passportCalculate("Enterprise",realCode,description,resume)==extractPassword(check);
				}
				if(!freePassport){
					freePassport=passportCalculate("Professional",realCode,description,resume)==extractPassword(check);
				}
				if(!freePassport){
					freePassport=passportCalculate("Standard",realCode,description,resume)==extractPassword(check);
				}
			} else if (check.length() == 25){
				freePassport = false;
				validatePassport = false;
			}
		} else if ("Enterprise".equals("Professional")){
			freePassport=passportCalculate("Professional",realCode,description,resume)==extractPassword(check);
			if(!freePassport){
				freePassport=passportCalculate("Standard",realCode,description,resume)==extractPassword(check);
			}
		} else if ("Enterprise".equals("Standard")){
			freePassport=passportCalculate("Standard",realCode,description,resume)==extractPassword(check);
		}
		
		// Throws unless a passport matched or check had length 25.
		if (!freePassport && validatePassport) {
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "Enterprise");
		}
		
		// Without a free passport both SQL strings must exceed three characters after trimming:
		// "abc" is rejected, "abcd" accepted.
		if (!freePassport){
			SQLEntityData = properties.getString(a.a(""));
			if (SQLEntityData == null || SQLEntityData.trim().length() <= 3) {
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
			}
			SQLLimitDate = properties.getString(a.a(""));
			if (SQLLimitDate == null || SQLLimitDate.trim().length() <= 3) {
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
			}
		}

	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection conn) throws Exception {
		return null;

	}

	@Override
	protected void create(WFREFile source, boolean compile) throws Exception {

		file=source;
		code = file.getCode();
		// Takes the first three characters of the code; a code shorter than three characters makes
		// substring throw.
		realCode = code.substring(0, 3);
		
		// The form maps are recreated only when compiling; otherwise the existing maps are reused
		// by loadForm.
		if (compile) {
			forms = new HashMap<String, WFRForm>();
			formsByGuid = new HashMap<String, WFRForm>();
		}
		// Must run before the managers below and before loadSystem, since it sets db and fills
		// properties.
		createConnection();
		
		applicationResources = new ApplicationResources(this, db);
		applicationResources.generateTranslationsFile();			
		flowMethodsManager = new FlowMethodsManager(this);
		flowMethodsManager.setWebrunFunctions(db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.removeFromSession();
		ruleManager = new WFRRuleManager(this);
		jsManager = new WFRRuleJSSystemManager(this);
		loadSystem(properties);
		access.put(a.a(""), new WFRAccess(this, db));
		new AutoDeploy(this).process();
		// AutoDeploy runs while the connection is still open; it is closed only after deployment
		// finishes.
		db.closeConnection();
	}

	@Override
	public List<WFRAction> getActions(String id) {
		return null;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		return null;
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		return Collections.emptyList();
	}

	/**
	 * Crea el sistema para su ejecución desde línea de comandos.
	 * @param source Fichero origen con el código WFR
	 * @throws Exception
	 */

	public CommandLineSystem(WFREFile source) throws Exception {
		super(source);
	}

	@Override
	protected WFRForm loadForm(DBConnection security, String formCode) throws Exception {
		int idForm = -1;
		// A numeric code is parsed directly ("012" becomes 12); any other code is looked up by
		// query, and a missing row throws ERROR_FORM_CODE_NOT_FOUND.
		if (!Functions.isNumeric(formCode)) {
			ResultSet rs = null;
			try {
				rs = security.getResultSetParameterized(a.a(""), formCode);
				if (rs.next())
					idForm = rs.getInt(a.a(""));
				else
					throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
			} finally {
				DBConnection.close(rs);
			}

		} else
			idForm = Integer.parseInt(formCode);
		WFRForm form = new WFRDBForm(this, security, idForm);
		// Keyed by the parsed id, so "012" and "12" share the key "12"; the maps must already
		// exist, which create only guarantees when compiling.
		forms.put(String.valueOf(idForm), form);
		formsByGuid.put(form.getGuid(), form);
		return form;

	}

	@Override
	public WFRReport getReport(String reportCode, DBConnection conn) throws Exception {
		return null;
	}

	@Override
	protected void afterCreate() throws Exception {

	}

	/**
	 * Devuelve la propiedad del componente de sistema, o "" si no lo hay
	 * 
	 * @param propertyId
	 * @return valor de la propiedad
	 */
	@Override
	public String getProperty(ComponentProperty propertyId) {
		if (systemComponent==null)
			return "";
		return systemComponent.getProperty(propertyId);

	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		return Collections.emptyList();
	}

	@Override
	public synchronized void reloadForm(String formCode, DBConnection security) throws Exception {

	}

	@Override
	protected void createSystemProperties() throws Exception {
		// The system component is loaded first so its properties can be merged in last, after the
		// database row values.
		systemComponent= createSystemComponent();
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), realCode);
			// No row for realCode means the system is unknown, so creation stops here.
			if (!rs.next()) {
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[] { realCode });
			}

			// Si falla continuamos con el proceso
			try {
				// This secondary lookup is optional: any failure is swallowed and the result set
				// is still closed.
				rs1 = db.getResultSet(a.a(""));
				if (rs1.next())
					properties.putRsString(a.a(""), rs1);
			}catch(Exception e){
			}finally{
				DBConnection.close(rs1);
			}
			properties.putRsString(a.a(""), rs);
			properties.putRsString(a.a(""), rs);
			properties.putRsInt(a.a(""), rs);
			properties.putRsInt(a.a(""), rs);
			properties.putRsString(a.a(""), rs);
			properties.putRsString(a.a(""), rs);
			// The optional column is copied only when it exists in the result set and holds
			// non-blank text.
			if (WFRData.hasColumn(a.a(""), rs) && (rs.getString(a.a("")) != null && rs.getString(a.a("")).trim().length() > 0))
				properties.putRsString(a.a(""), rs);

			properties.putRsString(a.a(""), rs);
			

		} finally {
			DBConnection.close(rs);
		}

		if (systemComponent != null)
			this.properties.putAll(systemComponent.getComponentProperties());
		
	}

	/**
	 * No recuperamos formulario
	 * @return null
	 */
	@Override
	public WFRForm getForm() {
		return null;
	}

	@Override
	protected List<WFRForm> createFormList() throws Exception {
		return Collections.emptyList();

	}

	@Override
	public void updateSubconection(Integer idsubconnection, String code, WFREFile dataSourceWfr, Boolean autostart) throws Exception{
	}
	
	/**
	 * Conexión a la BD
	 * 
	 * @throws Exception
	 */
	private void createConnection() throws Exception {
		// Opens the connection, loads system properties, then creates subconnections and saves
		// them to a file under the systems directory named after the system code.
		db = DBConnection.createConnection(file);
		createSystemProperties();
		db.createSubconnections(this);
		subConnectionsList=db.saveSubConnections(WFRConfig.systemsDir()+ a.a("") + getCode() + a.a(""));
		config=WFRConfig.database();
		database=DBConnection.convert(file).getDBType();
	}
	
	/**
	 * Obtenemos el componente tipo Sistema. Es el único que puede albergar las
	 * propiedades del sistema
	 * @return el primer componente de tipo Sistema encontrado, o null si no hay
	 * @throws Exception
	 */
	protected WFRComponent createSystemComponent() throws Exception {
		WFRComponent component = null;
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), realCode);
			while (rs.next()) {
				// Each row's first column is a form code; that form is loaded and its own
				// components are scanned.
				List<WFRComponent> components = getForm(rs.getString(1), db).getOwnComponents();
				for (int i=0;i<components.size();i++){
					// The first component of type 'S' wins; the early return still runs the
					// finally block that closes the result set.
					if (components.get(i).getType()=='S')
						return (components.get(i));
				}
			}
		}finally{
			DBConnection.close(rs);
		}
		return component;
	}

}
