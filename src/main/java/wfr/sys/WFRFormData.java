package wfr.sys;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.util.Functions;

/**
 * Valores dos campos do registro de um formulário, como as regras e os
 * triggers os veem, e os parâmetros do SQL de gravação montado a partir deles.
 */
public class WFRFormData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Parâmetro de regra que referencia um componente sem ligação ao banco */
	public static final Pattern FIELD_NO_DBAWARE_PATTERN = Pattern.compile(a.a(""));
	/** Parâmetro de regra com valor literal */
	public static final Pattern LITERAL_PATTERN = Pattern.compile(a.a(""));
	/** Parâmetro de regra que referencia um campo da tabela */
	private static final Pattern FIELD_PATTERN = Pattern.compile(a.a(""));

	/**
	 * Um campo com seu valor.
	 */
	public static class FormFieldItem implements Serializable {
		private static final long serialVersionUID = 1L;

		public String field;
		public Object value;
		public transient WFRComponent component;
		/** O valor entra no SQL de gravação */
		public boolean changed;
		/** Campo auto-incremento: o banco gera o valor */
		public boolean autoinc;
		/** Valor alterado por regra ou trigger */
		boolean modified;

		public FormFieldItem(String field, Object value, WFRComponent component, boolean changed, boolean autoinc) {
			this.field = field;
			this.value = value;
			this.component = component;
			this.changed = changed;
			this.autoinc = autoinc;
		}
	}

	private List<FormFieldItem> items = new ArrayList<FormFieldItem>();
	private Map<String, FormFieldItem> itemsByField = new TreeMap<String, FormFieldItem>(String.CASE_INSENSITIVE_ORDER);
	private transient WFRResultSet rs;
	private transient HttpServletRequest request;
	private transient WFRForm form;
	private transient WFRData data;
	private transient PrintWriter out;
	private boolean developmentMode;
	private boolean cached;
	private String sql;

	public WFRFormData() {
	}

	public WFRFormData(WFRResultSet rs, HttpServletRequest request, WFRForm form, WFRData data, PrintWriter out) {
		this.rs = rs;
		this.request = request;
		this.form = form;
		this.data = data;
		this.out = out;
	}

	public void add(String field, Object value, WFRComponent component) {
		add(field, value, component, false);
	}

	public void add(String field, Object value, WFRComponent component, boolean changed) {
		FormFieldItem item = itemsByField.get(field);
		if (item != null) {
			item.value = value;
			item.component = component;
			item.changed = changed;
			return;
		}
		item = new FormFieldItem(field, value, component, changed,
				value instanceof Criteria.AutoincValue || isAutoIncrement(field));
		items.add(item);
		itemsByField.put(field, item);
	}

	private boolean isAutoIncrement(String field) {
		if (rs == null) {
			return false;
		}
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1, n = md.getColumnCount(); i <= n; i++) {
				if (md.getColumnName(i).equalsIgnoreCase(field)) {
					return md.isAutoIncrement(i);
				}
			}
		} catch (Exception e) {
			// no metadata: not autoincrement
		}
		return false;
	}

	public boolean contains(String field) {
		return itemsByField.containsKey(field);
	}

	public Object getValue(String field) {
		FormFieldItem item = itemsByField.get(field);
		return item != null ? item.value : null;
	}

	/**
	 * Valor do primeiro dos campos que existir.
	 */
	public Object getValue(String[] fields) {
		for (String field : fields) {
			FormFieldItem item = itemsByField.get(field);
			if (item != null) {
				return item.value;
			}
		}
		return null;
	}

	public void changeValue(String field, Object value) {
		changeValue(field, value, true);
	}

	/**
	 * Altera o valor de um campo (regra, trigger ou auto-incremento gerado).
	 *
	 * @param changed o campo passa a entrar no SQL de gravação
	 */
	public void changeValue(String field, Object value, boolean changed) {
		FormFieldItem item = itemsByField.get(field);
		if (item == null) {
			WFRComponent component = null;
			if (form != null) {
				List<WFRComponent> components = form.getComponentsByField2(field);
				if (components != null && components.size() > 0) {
					component = components.get(0);
				}
			}
			add(field, value, component, changed);
			item = itemsByField.get(field);
		} else {
			item.value = value;
			item.changed = item.changed || changed;
		}
		item.modified = true;
	}

	public List<FormFieldItem> getItems() {
		return items;
	}

	public FormFieldItem getAutoincField() {
		for (FormFieldItem item : items) {
			if (item.autoinc) {
				return item;
			}
		}
		return null;
	}

	public WFRResultSet getResultSet() {
		return rs;
	}

	public WFRForm getForm() {
		return form;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	/**
	 * Registro em cache: triggers e regras ficam para quando o cache for
	 * aplicado ao banco.
	 */
	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public String getSQL() {
		return sql;
	}

	public String getInsertSQL() throws Exception {
		if (sql == null) {
			sql = data.getInsertSQL(form, rs, this);
		}
		return sql;
	}

	/**
	 * Valores dos parâmetros do SQL de gravação, na ordem dos '?': os campos
	 * gravados e depois os valores das chaves (campos sem componente).
	 */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		for (FormFieldItem item : items) {
			if (!item.autoinc && item.changed) {
				values.add(item.value);
			}
		}
		for (FormFieldItem item : items) {
			if (!item.autoinc && !item.changed && item.component == null) {
				values.add(item.value);
			}
		}
		return values;
	}

	public void setParams(PreparedStatement ps, StringBuffer log) throws SQLException {
		Functions.setParams(ps, getValues(), log);
	}

	/**
	 * Escreve os valores dos campos no registro corrente do ResultSet.
	 */
	public void updateResultSet() throws Exception {
		if (rs == null) {
			return;
		}
		for (FormFieldItem item : items) {
			updateResultSet(rs, item);
		}
	}

	private void updateResultSet(ResultSet target, FormFieldItem item) throws Exception {
		if (item.value instanceof Criteria.AutoincValue || !WFRData.hasColumn(item.field, target)) {
			return;
		}
		target.updateObject(item.field, Data.getObject(item.value));
	}

	/**
	 * Escreve no ResultSet os campos alterados por regra e devolve os
	 * componentes desses campos.
	 */
	public List<WFRComponent> updateResultSetWithChanged(WFRData data) throws Exception {
		List<WFRComponent> components = new ArrayList<WFRComponent>();
		ResultSet target = rs;
		if (target == null && form != null) {
			target = data.getFormResultSet(form.getCodeStr());
		}
		for (FormFieldItem item : items) {
			if (!item.modified) {
				continue;
			}
			if (target != null) {
				updateResultSet(target, item);
			}
			if (item.component != null && !components.contains(item.component)) {
				components.add(item.component);
			}
			item.modified = false;
		}
		return components;
	}

	public void fill(ResultSet rs) throws Exception {
		fill(rs, false, true);
	}

	/**
	 * Preenche com os campos do registro corrente que têm componente no
	 * formulário.
	 *
	 * @param changed os campos entram no SQL de gravação
	 * @param replace substitui os valores de campos já existentes
	 */
	public void fill(ResultSet rs, boolean changed, boolean replace) throws Exception {
		if (rs == null || form == null) {
			return;
		}
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1, n = md.getColumnCount(); i <= n; i++) {
			String field = md.getColumnName(i);
			if (!replace && contains(field)) {
				continue;
			}
			List<WFRComponent> components = form.getComponentsByField2(field);
			if (components != null && components.size() > 0) {
				add(field, rs.getObject(i), components.get(0), changed);
			}
		}
	}

	public boolean executeTrigger(String trigger) throws Exception {
		return executeTrigger(trigger, cached);
	}

	/**
	 * Executa a procedure de trigger da tabela do formulário (tabela + sufixo),
	 * que pode alterar os valores dos campos.
	 *
	 * @return false se o trigger não permite a gravação
	 */
	public boolean executeTrigger(String trigger, boolean cached) throws Exception {
		if (cached || form == null || data == null) {
			return true;
		}
		return data.execTriggerBefore(form, this, form.getTable() + trigger, true);
	}

	public Variant executeRule(String event) throws Exception {
		return executeRule(event, cached);
	}

	/**
	 * Executa as regras ligadas ao evento do formulário, com os valores destes
	 * campos como parâmetros.
	 *
	 * @return retorno da última regra executada, ou null
	 */
	public Variant executeRule(String event, boolean cached) throws Exception {
		if (cached || form == null || data == null) {
			return null;
		}
		List<WFRAction> actions = form.getActions(event);
		if (actions == null) {
			return null;
		}
		WFRSystem sys = data.getSystem();
		Variant result = null;
		for (WFRAction action : actions) {
			// action code 12 executes a rule
			if (action.getCode() != ActionType.EXECUTE_RULE.getCode()) {
				continue;
			}
			String ruleCode = action.getParam(a.a(""));
			if (sys.getJSManager() != null && sys.getJSManager().isJSRule(ruleCode)) {
				continue;
			}
			WFRRuleClient client = new WFRRuleClient(sys, data, out, request);
			WFRRule rule = sys.getRuleManager().getRuleClass(ruleCode, client, data.connection(), this,
					developmentMode);
			result = rule.execute(getRuleParams(rule, action));
		}
		return result;
	}

	private Variant[] getRuleParams(WFRRule rule, WFRAction action) throws Exception {
		Variant[] params = new Variant[rule.getInputNames().length];
		for (int i = 0; i < params.length; i++) {
			params[i] = Variant.VARIANT_NULL;
		}
		List<String> defs = Functions.stringToList(action.getParam(a.a("")), a.a(""));
		for (int i = 0; i < defs.size() && i < params.length; i++) {
			String def = defs.get(i);
			Matcher matcher;
			Object value = null;
			if ((matcher = LITERAL_PATTERN.matcher(def)).find()) {
				params[i] = VariantPool.get(matcher.group(1));
				continue;
			} else if ((matcher = FIELD_NO_DBAWARE_PATTERN.matcher(def)).find()) {
				WFRComponent component = form.getComponentByName(matcher.group(1));
				if (component != null && request != null) {
					value = request.getParameter(a.a("") + component.getCode());
				}
			} else if ((matcher = FIELD_PATTERN.matcher(def)).find()) {
				value = getValue(matcher.group(1));
			}
			if (value == null) {
				params[i] = Variant.VARIANT_NULL;
			} else if (value instanceof Data) {
				params[i] = new Variant(value);
			} else {
				params[i] = new Variant(rule.getMetaData().get(i), value.toString());
			}
		}
		return params;
	}
}
