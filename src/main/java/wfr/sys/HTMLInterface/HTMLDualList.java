/*
 * Renders a form component with two lists, a main list and a selected list, and writes the
 * selected-list changes back to the database. Both lists are loaded through getMap from the
 * component's SQL properties, and keys already in the selected list are dropped from the main list
 * before getValue serialises each map for the page output. On post, setFieldsAndValues first fills
 * three parallel lists of extra field names, values and SQL types. delete and include then bind
 * those values, followed by one submitted key at a time, and run one statement per key. Database
 * errors are logged and added to the inherited error list rather than rethrown.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;


import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Keeps per-instance state built in the constructor: event lists, the two parameter flags, the two
 * description fonts and the field/value/type lists that post fills.
 */
public class HTMLDualList
  extends HTMLElement
{
  private static final long serialVersionUID = -8580739982870645581L;
  /** the component this element was built for */
  private final WFRComponent com = component;
  /**
   * Marker constants passed as mode to getMap and as name to setDecorationDescription and
   * getFontDescription, to pick the main-list or the selected-list settings.
   */
  private static final String LEFT = "";
  private static final String RIGHT = "";
  /**
   * Each event list starts empty and is appended to by processEvents from the component's actions
   * before doJsEvent receives it.
   */
  protected List<String> onBeforeAddItem;
  protected List<String> onBeforeAddAll;
  protected List<String> onAfterAddItem;
  protected List<String> onAfterAddAll;
  protected List<String> onBeforeRemItem;
  protected List<String> onBeforeRemAll;
  protected List<String> onAfterRemItem;
  protected List<String> onAfterRemAll;
  /**
   * True when the matching parameters property is non-empty; getMap then loads that list through a
   * master-detail search instead of running the SQL directly.
   */
  private boolean hasParamsLEFT;
  private boolean hasParamsRIGHT;
  /**
   * A null font means setDecorationDescription emits nothing for that list.
   */
  protected WFRAppearance.WFRFont fontPrincipal;
  protected WFRAppearance.WFRFont fontSelecionados;
  /**
   * Parallel lists: index i holds a field name, its value and its java.sql.Types code. Index i is
   * bound as statement parameter i + 1 in include and delete.
   */
  private ArrayList<String> fieldsList;
  private ArrayList<Object> valuesList;
  private ArrayList<Integer> typesList;
  private static Logger logger = Logger.getLogger(HTMLDualList.class);
  
  public HTMLDualList(HTMLInterface htmli, WFRData data, WFRSystem system, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
    super(htmli, data, system, component, rs, out);
    
    // Only the presence of parameter text is recorded here; it is parsed later in getMap and
    // setFieldsAndValues.
    this.hasParamsLEFT = (component.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0);
    this.hasParamsRIGHT = (component.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0);
    
    this.onBeforeAddItem = new ArrayList();
    this.onBeforeAddAll = new ArrayList();
    this.onAfterAddItem = new ArrayList();
    this.onAfterAddAll = new ArrayList();
    this.onBeforeRemItem = new ArrayList();
    this.onBeforeRemAll = new ArrayList();
    this.onAfterRemItem = new ArrayList();
    this.onAfterRemAll = new ArrayList();
    
    
    this.fieldsList = new ArrayList();
    this.valuesList = new ArrayList();
    this.typesList = new ArrayList();
    
    this.fontPrincipal = WFRAppearance.getFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO_PRINCIPAL));
    // The font is discarded when its name and size equal fixed values, its color is empty and no
    // style flag is set, so a font that adds nothing produces no decoration.
    if ((this.fontPrincipal != null) && 
      (this.fontPrincipal.FONT.length() > 0) && (this.fontPrincipal.FONT.equals(a.a(""))) && (this.fontPrincipal.SIZE.length() > 0) && (this.fontPrincipal.SIZE.equals(a.a(""))) && (this.fontPrincipal.COLOR != null) && (this.fontPrincipal.COLOR.length() == 0) && 
      (!this.fontPrincipal.BOLD) && (!this.fontPrincipal.ITALIC) && (!this.fontPrincipal.STRIKEOUT) && (!this.fontPrincipal.UNDERLINE)) {
      this.fontPrincipal = null;
    }
    
    // Same test as for the main-list font, applied to the selected-list font.
    this.fontSelecionados = WFRAppearance.getFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO_SELECIONADOS));
    if ((this.fontSelecionados != null) && 
      (this.fontSelecionados.FONT.length() > 0) && (this.fontSelecionados.FONT.equals(a.a(""))) && (this.fontSelecionados.SIZE.length() > 0) && (this.fontSelecionados.SIZE.equals(a.a(""))) && (this.fontSelecionados.COLOR != null) && (this.fontSelecionados.COLOR.length() == 0) && 
      (!this.fontSelecionados.BOLD) && (!this.fontSelecionados.ITALIC) && (!this.fontSelecionados.STRIKEOUT) && (!this.fontSelecionados.UNDERLINE)) {
      this.fontSelecionados = null;
    }
  }
  
  /**
   * Writes one script line describing the component: codes, geometry, both descriptions, both item
   * lists and the five button/double-click properties. It then prints the font decorations for
   * each list.
   */
  public void designJsObject()
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append(a.a("")).append(this.com.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a("")).append(this.com.getForm().getSystem().getCode()).append(a.a("")).append(this.com.getForm().getCode()).append(a.a("")).append(this.com.getCode()).append(a.a(""))
      .append(getX()).append(a.a("")).append(getY()).append(a.a("")).append(getWidth()).append(a.a("")).append(getHeight()).append(a.a("")).append(Functions.stringToJs(this.com.getDescriptionPrincipal()))
      .append(a.a("")).append(Functions.stringToJs(this.com.getDescriptionSelecionados())).append(a.a(""));
    
    // Parameters are resolved against the current record and request before either list is
    // queried.
    PreparedSQL ps1 = this.data.parseParams(this.com.getProperty(ComponentProperty.SQL_PRINCIPAL), this.rs, this.request);
    PreparedSQL ps2 = this.data.parseParams(this.com.getProperty(ComponentProperty.SQL_SELECIONADOS), this.rs, this.request);
    
    Map<String, String> mapA = new LinkedHashMap();
    mapA = getMap(ps1, this.hasParamsLEFT, LEFT);
    Map<String, String> mapB = new LinkedHashMap();
    mapB = getMap(ps2, this.hasParamsRIGHT, RIGHT);
    
    // items already selected are not offered in the main list
    Object[] keys = mapB.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      if (mapA.containsKey(keys[i].toString())) {
        mapA.remove(keys[i].toString());
      }
    }
    // getValue puts the descriptions before the keys, so each list contributes a value part and
    // then a key part.
    sb.append(getValue(mapA)).append(a.a(""));
    sb.append(getValue(mapB)).append(a.a(""));
    
    // The property values are lowercased before they are written into the script line.
    sb.append(this.com.getProperty(ComponentProperty.DUPLO_CLICAR).toLowerCase()).append(a.a(""));
    sb.append(this.com.getProperty(ComponentProperty.ADICIONAR_ITEM).toLowerCase()).append(a.a(""));
    sb.append(this.com.getProperty(ComponentProperty.ADICIONAR_TODOS).toLowerCase()).append(a.a(""));
    sb.append(this.com.getProperty(ComponentProperty.REMOVER_ITEM).toLowerCase()).append(a.a(""));
    sb.append(this.com.getProperty(ComponentProperty.REMOVER_TODOS).toLowerCase()).append(a.a(""));
    
    // The whole object goes out as one println, so the decoration lines below always follow it.
    this.out.println(sb);
    
    setDecorationDescription(LEFT);
    setDecorationDescription(RIGHT);
  }
  
  /**
   * Collects all action lists first and emits them afterwards. onDblClick is collected here but is
   * not passed to doJsEvent in this method.
   */
  protected void processEvents()
    throws Exception
  {
    processEvents(a.a(""), this.onBeforeAddItem);
    processEvents(a.a(""), this.onBeforeAddAll);
    processEvents(a.a(""), this.onBeforeRemItem);
    processEvents(a.a(""), this.onBeforeRemAll);
    processEvents(a.a(""), this.onDblClick);
    processEvents(a.a(""), this.onAfterAddItem);
    processEvents(a.a(""), this.onAfterAddAll);
    processEvents(a.a(""), this.onAfterRemItem);
    processEvents(a.a(""), this.onAfterRemAll);
    
    doJsEvent(a.a(""), this.onBeforeAddItem);
    doJsEvent(a.a(""), this.onBeforeAddAll);
    doJsEvent(a.a(""), this.onAfterAddItem);
    doJsEvent(a.a(""), this.onAfterAddAll);
    doJsEvent(a.a(""), this.onBeforeRemItem);
    doJsEvent(a.a(""), this.onBeforeRemAll);
    doJsEvent(a.a(""), this.onAfterRemItem);
    doJsEvent(a.a(""), this.onAfterRemAll);
  }
  
  /**
   * Appends the actions registered under event to events. A null result from getAction leaves the
   * list unchanged, and repeated calls append again rather than replace.
   */
  protected void processEvents(String event, List<String> events)
    throws Exception
  {
    List<String> xevent;
    if ((xevent = this.action.getAction(event)) != null) {
      events.addAll(xevent);
    }
  }
  
  /**
   * Returns the parsed SQL text for the two list properties and an empty string for any other
   * property.
   */
  public String getSQL(ComponentProperty property)
    throws Exception
  {
    PreparedSQL ps;
    if ((ps = getPreparedSQL(property)) != null) {
      return ps.getSQL();
    }
    return "";
  }
  
  /**
   * Only the two list SQL properties are resolved; every other property yields null, which getSQL
   * turns into an empty string.
   */
  public PreparedSQL getPreparedSQL(ComponentProperty property)
    throws Exception
  {
    switch (property)
    {
    case SQL_PRINCIPAL: 
    case SQL_SELECIONADOS: 
      return this.data.parseParams(this.com.getProperty(property), this.rs, this.request);
    }
    return null;
  }
  
  /**
   * Returns key-to-description pairs in query order. A LinkedHashMap keeps that order for the
   * output, and a repeated key keeps its first position but takes the last row's description. For
   * example, rows (1,"A"),(1,"B") give {1="B"}.
   */
  private Map<String, String> getMap(PreparedSQL ps, boolean hasParams, String mode)
    throws Exception
  {
    Map<String, String> map = new LinkedHashMap();
    ResultSet rs = null;
    Criteria critrs = null;
    String key = null;
    String value = null;
    String params = null;
    try
    {
      // The mode picks which key, description and parameter properties are read.
      if (mode == LEFT) {
        key = this.com.getProperty(ComponentProperty.CAMPO_CHAVE_PRINCIPAL);
        value = this.com.getProperty(ComponentProperty.CAMPO_LISTA_PRINCIPAL);
        params = this.com.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
      } else {
        key = this.com.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS);
        value = this.com.getProperty(ComponentProperty.CAMPO_LISTA_SELECIONADOS);
        params = this.com.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
      }
      if (hasParams)
      {
        // The parameter text becomes search criteria tied to the current record, and the search is
        // combined with AND.
        critrs = this.data.parseMasterDetail(this.rs, params, this.request);
        rs = this.data.search(this.rs, ps, critrs, "AND", false);
        // first() moves to row one and reads it, so the while loop then continues from row two.
        // This path therefore needs a result set that can move to the first row.
        if (rs.first()) {
          map.put(getResultSetFieldValue(rs, key, getColumnType(rs, key)).toString(), getResultSetFieldValue(rs, value, getColumnType(rs, value)).toString());
        }
      }
      else
      {
        // Without parameters, the prepared SQL is executed as it stands.
        rs = this.data.connection().getResultSet(ps);
      }
      while (rs.next()) {
        // Column types are looked up per row by name. A null key or description makes toString
        // throw, which ends the loop through the catch below.
        map.put(getResultSetFieldValue(rs, key, getColumnType(rs, key)).toString(), getResultSetFieldValue(rs, value, getColumnType(rs, value)).toString());
      }
    }
    catch (Exception ex)
    {
      // On failure, the rows read so far are still returned, and the error is shown on the form
      // and logged.
      this.errors.add(Functions.formatHTMLError(ex, this.com, this.com.getForm()));
      logger.error(this.htmli.getUser(), this.sys.getCode(), ex);
    }
    finally
    {
      // Runs on every path, including when rs was never assigned.
      DBConnection.close(rs);
    }
    return map;
  }
  
  /**
   * Returns the request value of the component named in param, or null when param has no field
   * reference or the form has no such component. It falls back to the thread's current request
   * when this element has none.
   */
  private String getColumnValueFromComponent(String param)
  {
    Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(param);
    String retorno = null;
    if (m.find())
    {
      String componentName = m.group(1);
      WFRComponent referencedComponent;
      if ((referencedComponent = this.com.getForm().getComponentByName(componentName)) != null)
      {
        HttpServletRequest request = this.request != null ? this.request : HTMLInterface.CURRENT_REQUEST.get();
        retorno = request.getParameter(new StringBuilder().append(a.a("")).append(referencedComponent.getCode()).toString());
      }
    }
    return retorno;
  }
  
  /**
   * Runs one statement per key in pks. The table comes from distinctSQL, the column list from
   * fieldsList and the key column from the selected-list key property. setFieldsAndValues must
   * have run first so the three parallel lists line up.
   */
  public void delete(String distinctSQL, String pks)
    throws Exception
  {
    PreparedStatement ps = null;
    ResultSet rsc = null;
    try
    {
      DBConnection db = this.data.connection();
      
      StringBuilder sql = new StringBuilder();
      // The statement text is built from fixed fragments around the table name, each extra field
      // and the key column, in that order.
      sql.append(a.a("")).append(WFRData.getMainTable(distinctSQL)).append(a.a(""));
      if (this.fieldsList.size() > 0)
      {
        sql.append(this.fieldsList.get(0)).append(a.a(""));
        for (int i = 1; i < this.fieldsList.size(); i++) {
          sql.append(a.a("")).append(this.fieldsList.get(i)).append(a.a(""));
        }
        sql.append(a.a(""));
      }
      sql.append(this.com.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS)).append(a.a(""));
      ps = db.getPreparedStatement(sql.toString());
      
      String sqlselecionados = this.com.getProperty(ComponentProperty.SQL_SELECIONADOS);
      // This result set is used only for metadata, to learn the key column's SQL type.
      rsc = db.getResultSet4Metadata(sqlselecionados);
      for (int i = 0; i < this.valuesList.size(); i++) {
        // The extra values are bound once, before the loop, and stay the same for every key.
        setStatementValue(ps, i + 1, this.valuesList.get(i), this.typesList.get(i).intValue());
      }
      // the key is always bound to the parameter after the fixed values
      int n = this.valuesList.size() + 1;
      
      // One lookup for all keys; a key column missing from the selected-list SQL gives index -1
      // from getColumnIdx.
      int pkType = getColumnType(rsc, this.com.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
      // Each submitted key is bound with the key column's type and executed separately. For
      // example, with two extra values and three keys, parameters 1 and 2 are fixed and parameter
      // 3 changes across three executions.
      for (String pk : pks.split(a.a("")))
      {
        setStatementValue(ps, n, pk, pkType);
        ps.executeUpdate();
      }
    }
    catch (Exception ex)
    {
      // Errors are logged and recorded, not rethrown, so keys handled before the failure are not
      // revisited here.
      logger.error(this.htmli.getUser(), this.sys.getCode(), ex);
      this.errors.add(Functions.formatHTMLError(ex, this.com, this.com.getForm()));
    }
    finally
    {
      DBConnection.close(rsc);
      DBConnection.close(ps);
    }
  }
  
  /**
   * Prints the style settings for one list only when that list has a font. An empty font name,
   * size or color is written as an empty string.
   */
  protected void setDecorationDescription(String name)
  {
    if (getFontDescription(name) != null)
    {
      this.out.print(new StringBuilder().append(a.a("")).append(this.com.getCode()).append(a.a("")).append(name).append(a.a("")).toString());
      
      this.out.print(new StringBuilder().append(a.a("")).append(getFontDescription(name).FONT.length() > 0 ? getFontDescription(name).FONT : "").append(a.a("")).toString());
      this.out.print(new StringBuilder().append(a.a("")).append(getFontDescription(name).SIZE.length() > 0 ? getFontDescription(name).SIZE : "").append(a.a("")).toString());
      this.out.print(new StringBuilder().append(getFontDescription(name).BOLD).append(a.a("")).toString());
      this.out.print(new StringBuilder().append(getFontDescription(name).ITALIC).append(a.a("")).toString());
      this.out.print(new StringBuilder().append(getFontDescription(name).UNDERLINE).append(a.a("")).toString());
      this.out.print(new StringBuilder().append(getFontDescription(name).STRIKEOUT).append(a.a("")).toString());
      this.out.print(new StringBuilder().append(a.a("")).append(getFontDescription(name).COLOR.length() > 0 ? getFontDescription(name).COLOR : "").append(a.a("")).toString());
      
      this.out.println(a.a(""));
    }
  }
  
  /**
   * Serialises a map into two lists, with the descriptions first and then the keys. Each item is
   * trimmed and escaped for script text, and the separator after the last item is cut using
   * lastIndexOf.
   */
  private String getValue(Map<String, String> map)
  {
    Object[] keys = map.keySet().toArray();
    Object[] values = map.values().toArray();
    
    StringBuilder list = new StringBuilder();
    StringBuilder key = new StringBuilder();
    StringBuilder value = new StringBuilder();
    
    key.append("");
    value.append("");
    for (int i = 0; i < keys.length; i++)
    {
      key.append(a.a("")).append(Functions.stringToJs(keys[i].toString().trim())).append(a.a(""));
      value.append(a.a("")).append(Functions.stringToJs(values[i].toString().trim())).append(a.a(""));
    }
    // Trimming runs only when at least one item was appended, so an empty map keeps just its
    // opening and closing fragments.
    if (key.length() > 1)
    {
      key.delete(key.lastIndexOf(a.a("")), key.length());
      value.delete(value.lastIndexOf(a.a("")), value.length());
    }
    key.append(a.a(""));
    value.append(a.a(""));
    
    list.append(value);
    list.append(a.a(""));
    list.append(key);
    
    return list.toString();
  }
  
  /**
   * Any name other than LEFT returns the selected-list font.
   */
  public WFRAppearance.WFRFont getFontDescription(String name)
  {
    return LEFT.equals(name) ? this.fontPrincipal : this.fontSelecionados;
  }
  
  /**
   * Resolves the name through getColumnIdx, then reads the type from the metadata.
   */
  public int getColumnType(ResultSet r, String columnName)
    throws SQLException
  {
    int columnIdx = getColumnIdx(r, columnName);
    ResultSetMetaData rsmd = r.getMetaData();
    return rsmd.getColumnType(columnIdx);
  }
  
  /**
   * Chooses the getter from the java.sql.Types code, and any other type is read as a string.
   * getInt, getDouble, getFloat and getBoolean return 0 or false for SQL NULL, so a null integer
   * key comes out as 0.
   */
  public Object getResultSetFieldValue(ResultSet r, String fieldName, int columnType)
    throws SQLException
  {
    Object value = null;
    
    switch (columnType)
    {
    case Types.NUMERIC: 
      value = r.getBigDecimal(fieldName);
      break;
    case Types.INTEGER: 
      value = Integer.valueOf(r.getInt(fieldName));
      break;
    case Types.DOUBLE: 
      value = Double.valueOf(r.getDouble(fieldName));
      break;
    case Types.FLOAT: 
      value = Float.valueOf(r.getFloat(fieldName));
      break;
    case Types.CHAR: 
      value = r.getString(fieldName);
      break;
    case Types.VARCHAR: 
      value = r.getString(fieldName);
      break;
    case Types.DATE: 
      value = r.getDate(fieldName);
      break;
    case Types.TIMESTAMP: 
      value = r.getTimestamp(fieldName);
      break;
    case Types.BOOLEAN: 
      value = r.getBoolean(fieldName);
      break;
    default: 
      value = r.getString(fieldName);
    }
    return value;
  }
  
  /**
   * Defaults to VARCHAR. When param holds a field reference or a literal, the name before the
   * separator is taken after its marker character and typed from the metadata result set.
   */
  private int getColumnTypeFromComponent(ResultSet rs, String param)
    throws SQLException
  {
    int type = Types.VARCHAR;
    
    boolean containField = (WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(param).find()) || (WFRFormData.LITERAL_PATTERN.matcher(param).find());
    if (containField)
    {
      String format = param.split("")[0];
      format = format.substring(format.indexOf(a.a("")) + 1, format.length());
      
      type = getColumnType(rs, format);
    }
    return type;
  }
  
  /**
   * Converts value through its string form to the type's setter, so a value that does not parse
   * throws. TIMESTAMP and DATE use Timestamp.valueOf and Date.valueOf, which accept only the JDBC
   * escape formats.
   */
  public void setStatementValue(PreparedStatement ps, int idx, Object value, int type)
    throws SQLException
  {
    switch (type)
    {
    case Types.INTEGER: 
      ps.setInt(idx, Integer.parseInt(value.toString()));
      break;
    case Types.DOUBLE: 
      ps.setDouble(idx, Double.parseDouble(value.toString()));
      break;
    case Types.FLOAT: 
      ps.setFloat(idx, Float.parseFloat(value.toString()));
      break;
    case Types.CHAR: 
      ps.setString(idx, value.toString());
      break;
    case Types.VARCHAR: 
      ps.setString(idx, value.toString());
      break;
    case Types.TIMESTAMP: 
      ps.setTimestamp(idx, Timestamp.valueOf(value.toString()));
      break;
    case Types.DATE: 
      ps.setDate(idx, java.sql.Date.valueOf(value.toString()));
      break;
    case Types.BOOLEAN: 
      ps.setBoolean(idx, Boolean.valueOf(value.toString()).booleanValue());
      break;
    case Types.NUMERIC: 
      ps.setBigDecimal(idx, new java.math.BigDecimal(value.toString()));
      break;
    default: 
      ps.setString(idx, value.toString());
    }
  }
  
  /**
   * Parses the selected-list parameters into fieldsList, valuesList and typesList. Each entry
   * gives a field name and a value taken from a form component, a literal or a column of the
   * current record. Nothing is changed when the property is empty.
   */
  public void setFieldsAndValues()
    throws Exception
  {
    String column = null;
    String value = null;
    String fieldName = null;
    ResultSet rsc = null;
    try
    {
      String sql = this.com.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
      if (sql.length() > 0)
      {
        // Semicolons become line breaks, so entries separated either way are split the same way.
        sql = sql.replace(';', '\n');
        List<String> lst = Functions.stringToList(sql, "\n");
        this.fieldsList.clear();
        this.valuesList.clear();
        DBConnection db = this.data.connection();
        String sqlselecionados = this.com.getProperty(ComponentProperty.SQL_SELECIONADOS);
        // The metadata result set types values taken from components and literals; record columns
        // are typed from this.rs instead.
        rsc = db.getResultSet4Metadata(sqlselecionados);
        for (String elem : lst)
        {
          fieldName = elem.split("")[0];
          fieldName = fieldName.substring(fieldName.indexOf(a.a("")) + 1, fieldName.length());
          this.fieldsList.add(fieldName);
          Object object = null;
          // The three value sources are tried in order: a component reference, then a literal,
          // then a column of the current record.
          Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(elem);
          if (m.find())
          {
            // The value comes from the request and can be null when the component is absent.
            value = getColumnValueFromComponent(elem);
            object = value;
            this.typesList.add(Integer.valueOf(getColumnTypeFromComponent(rsc, elem)));
          }
          else if ((m = WFRFormData.LITERAL_PATTERN.matcher(elem)).find())
          {
            value = m.group(1);
            object = value;
            this.typesList.add(Integer.valueOf(getColumnTypeFromComponent(rsc, elem)));
          }
          else
          {
            // The second part of the entry names the column read from the record this element was
            // built on.
            column = elem.split("")[1];
            object = this.rs.getObject(column);
            this.typesList.add(Integer.valueOf(getColumnType(this.rs, column)));
          }
          // Values, names and types are added together, which keeps index i aligned for the
          // binding in include and delete.
          this.valuesList.add(object);
        }
      }
    }
    finally
    {
      // Only the metadata result set is closed; this.rs belongs to the element.
      DBConnection.close(rsc);
    }
  }
  
  /**
   * Matches column names first and labels second, both ignoring case, and returns a 1-based index
   * or -1. For example, a column named ID with label CODE is found for "code" in the second pass.
   */
  public int getColumnIdx(ResultSet rs, String fieldName)
    throws SQLException
  {
    ResultSetMetaData rsmd = rs.getMetaData();
    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      if (rsmd.getColumnName(i).equalsIgnoreCase(fieldName)) {
        return i;
      }
    }
    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      if (rsmd.getColumnLabel(i).equalsIgnoreCase(fieldName)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Mirrors delete with a statement that lists the extra fields and the key column, then appends
   * one fragment per extra value so the extra values use parameters 1..n and the key uses n + 1.
   * It also sets includeMode before running.
   */
  public void include(String distinctSQL, String pks)
    throws Exception
  {
    this.includeMode = true;
    
    PreparedStatement ps = null;
    ResultSet rsc = null;
    try
    {
      DBConnection db = this.data.connection();
      
      StringBuilder sql = new StringBuilder();
      sql.append(a.a("")).append(WFRData.getMainTable(distinctSQL)).append(a.a(""));
      if (this.fieldsList.size() > 0)
      {
        sql.append(this.fieldsList.get(0));
        for (int i = 1; i < this.fieldsList.size(); i++) {
          sql.append(a.a("")).append(this.fieldsList.get(i));
        }
        sql.append(a.a(""));
      }
      sql.append(this.com.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
      sql.append(a.a(""));
      
      sql.append(a.a(""));
      if (this.valuesList.size() > 0) {
        for (int i = 0; i < this.valuesList.size(); i++) {
          sql.append(a.a(""));
        }
      }
      sql.append(a.a(""));
      
      // The statement is prepared once and reused for every key below.
      ps = db.getPreparedStatement(sql.toString());
      
      String sqlselecionados = this.com.getProperty(ComponentProperty.SQL_SELECIONADOS);
      rsc = db.getResultSet4Metadata(sqlselecionados);
      for (int i = 0; i < this.valuesList.size(); i++) {
        setStatementValue(ps, i + 1, this.valuesList.get(i), this.typesList.get(i).intValue());
      }
      // the key is always bound to the parameter after the fixed values
      int n = this.valuesList.size() + 1;
      
      int pkType = getColumnType(rsc, this.com.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
      // Each key is bound and executed on its own, using the shared fixed values.
      for (String pk : pks.split(a.a("")))
      {
        setStatementValue(ps, n, pk, pkType);
        ps.executeUpdate();
      }
    }
    catch (Exception ex)
    {
      logger.error(this.htmli.getUser(), this.sys.getCode(), ex);
      this.errors.add(Functions.formatHTMLError(ex, this.com, this.com.getForm()));
    }
    finally
    {
      DBConnection.close(rsc);
      DBConnection.close(ps);
    }
  }
  
  /**
   * Collects the events, loads both lists, drops already selected keys from the main list and
   * prints the serialised lists as one line.
   */
  public void innerHTML(WFRPrintWriter printer, String window)
    throws Exception
  {
    // Event lists are filled before the output is built.
    processEvents();
    
    PreparedSQL ps1 = this.data.parseParams(this.com.getProperty(ComponentProperty.SQL_PRINCIPAL), this.rs, this.request);
    Map<String, String> mapA = new LinkedHashMap();
    mapA = getMap(ps1, this.hasParamsLEFT, LEFT);
    
    PreparedSQL ps2 = this.data.parseParams(this.com.getProperty(ComponentProperty.SQL_SELECIONADOS), this.rs, this.request);
    Map<String, String> mapB = new LinkedHashMap();
    mapB = getMap(ps2, this.hasParamsRIGHT, RIGHT);
    
    // items already selected are not offered in the main list
    Object[] keys = mapB.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      if (mapA.containsKey(keys[i].toString())) {
        mapA.remove(keys[i].toString());
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append(a.a("")).append(this.com.getCode()).append(a.a(""));
    
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a("")).append(getValue(mapA)).append(a.a(""));
    sb.append(a.a("")).append(getValue(mapB)).append(a.a(""));
    this.out.println(sb.toString());
  }
  
  /**
   * Reads the selected-list SQL, rebuilds the fixed field values and applies removals before
   * additions. Each step runs only when its request parameter is present and non-empty.
   */
  public void post(boolean dataChanged, boolean validate, int number, WFRForm form)
    throws Exception
  {
    String sql = this.com.getProperty(ComponentProperty.SQL_SELECIONADOS);
    
    // Must run before delete and include, which bind the lists it fills.
    setFieldsAndValues();
    
    String sRemove = null;
    if (((sRemove = this.request.getParameter(new StringBuilder().append(a.a("")).append(this.com.getCode()).toString())) != null) && (sRemove.length() > 0)) {
      // The removal parameter value is split into keys inside delete.
      delete(sql, sRemove);
    }
    String sAdd = null;
    if (((sAdd = this.request.getParameter(new StringBuilder().append(a.a("")).append(this.com.getCode()).toString())) != null) && (sAdd.length() > 0)) {
      // The addition parameter value is split into keys inside include.
      include(sql, sAdd);
    }
  }
}
