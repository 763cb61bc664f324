/*
 * Renders a tree component by writing script lines to the output writer, reading nodes from the
 * component's SQL query. Drawing goes one of two ways. With a levels property, per-level
 * HTMLTreeViewLevel elements do the work. Otherwise a single query is used, where a node's
 * children are the rows whose parent field equals its key. buildSimpleTreeView then either writes
 * only the current rows through insertSingleNode (deferred loading) or walks the whole tree
 * through insertNodes. designJsInit and innerHTML both end in loadTreeView, and filter rebuilds
 * the tree with a like-match on the list field.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Elemento HTML que desenha um componente do tipo árvore (treeview)
 */
public class HTMLTreeview extends HTMLElement
{

	/**
	 * The com field below copies the inherited component reference once, after the superclass
	 * constructor has returned; later changes to component are not seen through com.
	 */
	private static final long serialVersionUID = -1539993806327604851L;
	/** the component this element was built for */
	private final WFRComponent com = component;

	/**
	 * Verifica se o componente tem dependência de outros dados
	 */
	protected boolean		hasDependence;

	/**
	 * Lista de eventos que acionam scripts ao expandir um sub-nível da árvore
	 */
	protected List<String>	onBeforeOpenList, onAfterOpenList;

	/**
	 * Lista de eventos que acionam scripts ao fechar um sub-nível da árvore
	 */
	protected List<String>	onBeforeCloseList, onAfterCloseList;
	/**
	 * Define se a árvore deve recolher automaticamente as seções diferentes da
	 * selecionada
	 */
	protected boolean		autoCollapse = false;

	/**
	 * Overridden with an empty body so the inherited z-index script is not written for this
	 * element.
	 */
	@Override
	protected void setZIndexJS()
	{}

	public void filter(String filterValue) throws Exception
	{
		out.println(a.a("") + com.getCode() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("")
				+ WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + a.a(""));
		Criteria criteria = null;
		// With a null or empty filter value, criteria stays null, which getResultsetFiltered turns
		// into the root-level query; otherwise no parent-field condition is added here, only the
		// full like-match on the list field.
		if (filterValue != null && filterValue.length() > 0)
		{
			String params;
			if ((params = com.getProperty(ComponentProperty.PARAMETROS)).length() > 0)
			{
				// Parameter criteria are evaluated against this element's current row and the
				// request.
				criteria = new Criteria(params, rs, data, request);
			}
			else
			{
				criteria = new Criteria();
			}
			criteria.addItem(com.getProperty(ComponentProperty.CAMPO_LISTA), filterValue, WFRData.SEARCH_TYPE_LIKE_FULL);
		}
		buildSimpleTreeView(criteria);
	}

	/**
	 * Insere um único nó da árvore a partir da linha atual do resultSet
	 * 
	 * @param resultSet
	 *            Cursor posicionado na linha do nó
	 * @param keyField
	 *            Campo que carrega a chave
	 * @param textField
	 *            Campo que carrega o texto
	 * @throws Exception
	 */
	public void insertSingleNode(ResultSet resultSet, String keyField, String textField) throws Exception
	{
		// toJavascript turns a null column value into an empty string.
		String text = toJavascript(resultSet.getString(textField));
		String key = toJavascript(resultSet.getString(keyField));
		out.println(a.a("") + text + a.a(""));
		out.println(a.a("") + key + a.a(""));
		out.println(a.a("") + text + a.a(""));
		out.println(a.a(""));

		ResultSet children;
		// The child query is run only to test whether at least one row exists, and is closed right
		// away.
		boolean hasChildren = (children = getResultsetFiltered(com, resultSet.getObject(keyField))).next();
		children.close();

		// The level comes from a column when it can be read; if reading fails, the level stays 2
		// unless children exist, in which case it becomes 1.
		int xmlLevel = 2;

		String icon = null;

		try
		{
			xmlLevel = resultSet.getInt(a.a(""));
		}
		catch (Exception ignored)
		{
			if (hasChildren)
			{
				xmlLevel = 1;
			}
		}
		try
		{
			// An absent icon column is ignored; a non-empty value is wrapped with the system code.
			if ((icon = resultSet.getString(a.a(""))) != null && icon.length() > 0)
			{
				icon = a.a("") + sys.getCode() + a.a("") + icon + a.a("");
			}
		}
		catch (Exception ignored)
		{}

		String customLabel;
		// A non-empty value from the icon-field property overrides the icon above; values with the
		// checked prefix and suffix are wrapped with the system code, others are used as given.
		if (com.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0
				&& (customLabel = resultSet.getString(com.getProperty(ComponentProperty.CAMPO_ICONE))) != null
				&& customLabel.length() > 0)
		{
			if (customLabel.startsWith(a.a("")) && customLabel.endsWith(a.a("")))
			{
				icon = a.a("") + sys.getCode() + a.a("") + customLabel + a.a("");
			}
			else
			{ /* Icone custom */
				icon = customLabel;
			}
		}

		// Only level-1 nodes get extra lines: a loading label from the request's resources when
		// children exist, or two fixed lines when there are no children and no icon.
		if (xmlLevel == 1)
		{
			if (!hasChildren)
			{
				if (icon == null)
				{
					out.println(a.a(""));
					out.println(a.a(""));
				}
			}
			else
			{
				out.println(a.a("") + Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING)
						+ a.a(""));
				out.println(a.a(""));
			}
		}

		if (icon != null)
		{
			out.println(a.a("") + icon + a.a(""));
			out.println(a.a(""));
		}

		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
	}

	public ResultSet getResultset() throws Exception
	{
		// Parses the SQL property against the current row and request and runs it with no parent
		// criteria.
		PreparedSQL sql = data.parseParams(com.getProperty(ComponentProperty.SQL), rs, request);
		return data.connection().getResultSet(sql);
	}

	public void buildSimpleTreeView(Criteria parent) throws Exception
	{
		// parent is a Criteria or null; null selects the root rows.
		ResultSet resultSet = getResultsetFiltered(com, parent);
		String keyField = com.getProperty(ComponentProperty.CAMPO_CHAVE);
		String textField = com.getProperty(ComponentProperty.CAMPO_LISTA);
		out.println(a.a("") + com.getCode() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// Deferred loading writes only the rows of this query, each through insertSingleNode;
		// otherwise insertNodes walks the whole tree from index 0, using -1 to mean no parent.
		if (com.getPropertyAsBool(ComponentProperty.CARGA_POSTERGADA))
		{
			while (resultSet.next())
			{
				insertSingleNode(resultSet, com.getProperty(ComponentProperty.CAMPO_CHAVE),
						com.getProperty(ComponentProperty.CAMPO_LISTA));
			}
		}
		else
		{
			insertNodes(com, resultSet, keyField, textField, 0, -1);
		}
		resultSet.close();
	}

	@Override
	public void processEvents() throws Exception
	{
		// After the inherited handling, the four open/close lists go first through processEvents
		// and then through doJsEvent, in the same order.
		super.processEvents();
		processEvents(a.a(""), onBeforeOpenList);
		processEvents(a.a(""), onAfterOpenList);
		processEvents(a.a(""), onBeforeCloseList);
		processEvents(a.a(""), onAfterCloseList);
		doJsEvent(a.a(""), onBeforeOpenList);
		doJsEvent(a.a(""), onAfterOpenList);
		doJsEvent(a.a(""), onBeforeCloseList);
		doJsEvent(a.a(""), onAfterCloseList);
	}

	@Override
	public void innerHTML(WFRPrintWriter printWriter, String operation) throws Exception
	{

		// Without dependence, a null operation or any operation other than the two checked values
		// returns without writing anything.
		if (!hasDependence)
		{
			if (operation != null && (operation.equals("") || operation.equals(a.a(""))))
			{}
			else
			{
				return;
			}
		}
		// An operation equal to this value writes nothing; any other writes the two setup lines
		// and reloads the tree.
		if (!operation.equals(a.a("")))
		{
			out.println(a.a("") + com.getCode() + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("")
					+ WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + a.a(""));
			loadTreeView();
		}
	}

	/*
	 * Insere recursivamente os nós e seus filhos, retornando o último índice
	 * utilizado
	 */
	public int insertNodes(WFRComponent com, ResultSet rs, String keyField, String textField, int nodeIndex,
			int parentIndex) throws SQLException, Exception
	{
		// Each call consumes one row: it writes the node, recurses into its children, then
		// recurses on the same cursor for the next sibling, and returns the last index used. An
		// empty cursor returns nodeIndex unchanged, and the caller adds one more. Example: with
		// roots A and D, where A has children B and C, the indexes are A=0, B=1, C=3, D=6.
		if (rs.next())
		{
			String icon = null;
			// The variable tooltip defaults to 2 when the column can't be read; a value of 1
			// writes an extra line only when the node has no icon.
			int tooltip = 2;
			try
			{
				tooltip = rs.getInt(a.a(""));
			}
			catch (Exception ignored)
			{}
			try
			{
				if ((icon = rs.getString(a.a(""))) != null && icon.length() > 0)
				{
					icon = a.a("") + sys.getCode() + a.a("") + icon + a.a("");
				}
			}
			catch (Exception ignored)
			{}
			String customLabel;
			// Same icon-field override as in insertSingleNode.
			if (com.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0
					&& (customLabel = rs.getString(com.getProperty(ComponentProperty.CAMPO_ICONE))) != null
					&& customLabel.length() > 0)
			{
				if (customLabel.startsWith(a.a("")) && customLabel.endsWith(a.a("")))
				{
					icon = a.a("") + sys.getCode() + a.a("") + customLabel + a.a("");
				}
				else
				{ /* Icone custom */
					icon = customLabel;
				}
			}
			// Root nodes get a line without a parent index; all other nodes include parentIndex.
			if (parentIndex == -1)
			{
				out.println(a.a("") + nodeIndex + a.a("") + toJavascript(rs.getString(textField))
						+ a.a(""));
			}
			else
			{
				out.println(a.a("") + nodeIndex + a.a("") + parentIndex + a.a("")
						+ toJavascript(rs.getString(textField)) + a.a(""));
			}
			String text = toJavascript(rs.getString(textField));
			String key = toJavascript(rs.getString(keyField));
			out.println(a.a("") + key + a.a(""));
			out.println(a.a("") + text + a.a(""));
			
			if (icon != null)
			{
				// Caso haja ícone customizado
				out.println(a.a("") + nodeIndex + a.a("") + icon + a.a(""));
			}
			else if (tooltip == 1)
			{
				out.println(a.a("") + nodeIndex + a.a(""));
			}
			out.println(a.a("") + nodeIndex + a.a(""));
			out.println(a.a("") + nodeIndex + a.a(""));
			out.println(a.a("") + nodeIndex + a.a(""));
			out.println(a.a("") + nodeIndex + a.a(""));
			out.println(a.a("") + nodeIndex + a.a(""));
			out.println(a.a("") + nodeIndex + a.a(""));
			out.println(a.a("") + nodeIndex + a.a(""));

			// Children come from a fresh query filtered by this row's key, closed before the
			// cursor moves on to the siblings.
			ResultSet newrs = getResultsetFiltered(com, rs.getObject(keyField));
			nodeIndex = insertNodes(com, newrs, keyField, textField, nodeIndex + 1, nodeIndex);
			newrs.close();
			nodeIndex = insertNodes(com, rs, keyField, textField, nodeIndex + 1, parentIndex);
		}
		return nodeIndex;
	}

	public HTMLTreeview(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter out) throws Exception
	{
		super(htmli, data, sys, com, rs, out);
		onBeforeOpenList = new ArrayList<String>();
		onAfterOpenList = new ArrayList<String>();
		onBeforeCloseList = new ArrayList<String>();
		onAfterCloseList = new ArrayList<String>();
		// The tree depends on other data if the parameters property is set, if the SQL has
		// parameters, or if the SQL matches PreparedSQL.COMPONENT_PATTERN.
		hasDependence = com.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		if (!hasDependence)
		{
			String sql = com.getProperty(ComponentProperty.SQL);
			hasDependence = WFRData.getParams(sql).size() > 0;
			if (!hasDependence && PreparedSQL.COMPONENT_PATTERN.matcher(sql).find())
			{
				hasDependence = true;
			}
		}
	}

	@Override
	public int getWidth()
	{
		return component.getWidth();
	}

	protected void loadTreeView() throws Exception
	{
		String levels;
		// A non-empty levels property hands drawing to the level elements; otherwise a single
		// query draws the tree from its root rows.
		if ((levels = com.getProperty(ComponentProperty.NIVEIS)) != null && !levels.isEmpty())
		{
			handleComponentsLevels(levels);
		}
		else
		{
			buildSimpleTreeView(null);
		}
	}

	private String toJavascript(String string)
	{
		// Values are trimmed before being escaped by Functions.stringToJs.
		return string == null ? "" : Functions.stringToJs(string.trim());
	}

	public ResultSet getResultsetFilteredByResultSet(WFRComponent component, ResultSet parentResultSet) throws Exception
	{
		// Unlike getResultsetFiltered, the SQL and the parameter criteria are built from the given
		// parent row rather than from this element's row. When the parameters property is empty,
		// the criteria is null.
		Object preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), parentResultSet,
				request);
		String params = component.getProperty(ComponentProperty.PARAMETROS);
		Criteria parentCriteria = null;
		if (params.length() > 0)
		{
			parentCriteria = new Criteria(params, parentResultSet, data, request);
		}
		return data.search(parentResultSet, preparedSql, parentCriteria, "AND", false, null,
				1, data.connection(), request );
	}

	@Override
	public void designJsInit(String linha) throws Exception
	{
		out.println(a.a("") + com.getCode() + a.a("")
				+ com.getPropertyAsBool(ComponentProperty.BORDA) + a.a(""));
		// The description is written only under permission access.
		if (htmli.getAccess() == AccessType.PERMISSION)
		{
			out.println(a.a("") + com.getCode() + a.a("")
					+ Functions.stringToJs(com.getDescription()) + a.a(""));
		}
		// The border and description lines come before the inherited init; the auto-expand flag
		// and active colour lines come after it, followed by the tree itself.
		super.designJsInit(linha);
		out.println(a.a("") + com.getCode() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("")
				+ com.getPropertyAsBool(ComponentProperty.AUTO_EXPANDIR) + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("")
				+ WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + a.a(""));
		loadTreeView();
	}

	public ResultSet getResultsetFiltered(WFRComponent component, Object parameter) throws Exception
	{
		Object preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
		String params = component.getProperty(ComponentProperty.PARAMETROS);
		Criteria parentCriteria = null;
		// A Criteria is used as is. Null means root level, taken from the parameters property or,
		// if that is empty, from the parent field equal to null. Any other value filters the
		// parent field by that value, so a key 7 fetches the rows whose parent field is 7.
		if (parameter instanceof Criteria)
		{
			parentCriteria = (Criteria) parameter;
		}
		else
		{
			if (parameter == null)
			{
				if (params.length() > 0)
				{
					parentCriteria = new Criteria(params, rs, data, request);
				}
				else
				{
					parentCriteria = new Criteria();
					parentCriteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), null);
				}
			}
			else
			{
				parentCriteria = new Criteria();
				parentCriteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), parameter);
			}
		}
		return data.search(rs, preparedSql, parentCriteria, "AND", false, null, 1,
				data.connection(), request );
	}

	public void handleComponentsLevels(String labels) throws Exception
	{
		if (labels == null || labels.isEmpty())
		{
			return;
		}
		// Each name is looked up in this component's form, built through HTMLElementFactory, cast
		// to HTMLTreeViewLevel and linked back to this tree.
		String[] componentNames = labels.split(a.a(""));
		WFRForm form = sys.getFormByGuid(com.getForm().getGuid());
		ArrayList<WFRComponent> components = new ArrayList<WFRComponent>();
		ArrayList<HTMLTreeViewLevel> levels = new ArrayList<HTMLTreeViewLevel>();
		for (int i = 0; i < componentNames.length; i++)
		{
			WFRComponent component = form.getComponentByName(componentNames[i]);
			HTMLTreeViewLevel level = (HTMLTreeViewLevel) HTMLElementFactory.getInstance(
					htmli, data, component, sys, rs, out);
			level.setTree(this);
			levels.add(level);
			components.add(component);
		}
		// Only the first level is asked to draw, and it receives the full list of level
		// components.
		HTMLTreeViewLevel firstLevel = levels.get(0);
		firstLevel.designLevel(components);
	}
}
