/*
 * Holds the access-control state of one system: a map of groups keyed by group code, a map of
 * users keyed by login, and a default permission used whenever no group-specific permission
 * applies. The constructor loads groups first and their permissions second, because each
 * permission row is attached only to a group already in the map. Menu, form, component and report
 * lookups return a single group's permission or the default. For users in several groups they
 * merge every group's permission into a fully restrictive instance. It also writes form log
 * entries, either inserting a new row or appending text to an existing one.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;
import wfr.util.Logger;

public class WFRAccess implements Serializable
{
  /**
   * Volatile so that threads reading without the lock see the latest whole map assigned by
   * getUser, updateGroups or createGroups; keys are group codes as strings.
   */
  private volatile HashMap<String, WFRAccessGroup> groups;
  private WFRSystem sys;
  /**
   * Keyed by login; createGroups resets it and addUser fills it, and hasUser and getUsers read
   * only this map.
   */
  private HashMap<String, WFRAccessUser> users;
  /**
   * Returned when the user is null, has no group, or the group holds no entry for the target; it
   * is also handed to merge for multi-group users.
   */
  private WFRAccessPermission defaultPerm;
  /**
   * Restriction codes that setAllPermission compares its restriction argument against.
   */
  public final int ENABLED = 1;
  public final int VISIBLE = 2;
  public final int READONLY = 3;
  public final int INCLUDE = 4;
  public final int DELETE = 5;
  /**
   * Both counters are incremented before use, so the first generated code is 900001.
   */
  private int userGeneratedCode = 900000;
  private int groupGeneratedCode = 900000;
  private DBConnection db;
  /**
   * Set by the constructor from the metadata of the first column of the log query; it decides
   * whether doLog binds its own generated id or reads the generated key back.
   */
  private boolean logAutoincSupport = false;
  /**
   * Used by doLog to bind the entry date as formatted text beside the SQL date.
   */
  private DateFormat hf;
  private static Logger logger = Logger.getLogger(WFRAccess.class);
  private static final long serialVersionUID = -5682062339530519785L;

  /**
   * Order follows the HashMap's iteration order, which is unspecified.
   */
  public String[] getUsers()
  {
    Object[] u = this.users.values().toArray();
    String[] user = new String[u.length];

    for (int j = 0; j < u.length; j++)
    {
      user[j] = ((WFRAccessUser)u[j]).getLogin();
    }
    return user;
  }

  public WFRSystem getSystem() {
    return this.sys;
  }

  /**
   * Replaces both maps with empty ones, then builds one group per row of a query bound to the
   * system's real code; the result set is closed in finally even when reading fails.
   */
  private void createGroups() throws Exception {
    this.groups = new HashMap();
    this.users = new HashMap();
    ResultSet rsGroups = null;
    try
    {
      rsGroups = this.db.getResultSetParameterized(a.a(""), this.sys.getRealCode());

      while (rsGroups.next())
      {
        WFRAccessGroup ac = new WFRAccessGroup(rsGroups.getString(a.a("")), rsGroups.getString(a.a("")));
        this.groups.put(rsGroups.getString(a.a("")), ac);
      }
    }
    finally {
      DBConnection.close(rsGroups);
    }
  }

  /**
   * Same as the four-argument overload with isEvent false.
   */
  public void logForm(DBConnection db, String form, boolean b)
    throws Exception
  {
    logForm(db, form, b, false);
  }

  /**
   * Stops at the first group whose menu permission reports restrictions; groups with no entry for
   * the menu are skipped, and an empty group map gives false.
   */
  public boolean hasMenuRestrictions(String menu) {
    Collection cGroups = this.groups.values();
    boolean hasRestriction = false;
    Iterator it = cGroups.iterator();
    while (it.hasNext()) {
      WFRAccessGroup group = (WFRAccessGroup)it.next();
      WFRAccessPermission perm = group.getMenuPermission(menu);

      if (perm == null) {
        continue;
      }
      hasRestriction = (hasRestriction) || (perm.hasRetrictions());
      if (hasRestriction) {
        break;
      }
    }
    return hasRestriction;
  }

  public HashMap<String, WFRAccessGroup> getGroups() {
    return this.groups;
  }

  public WFRAccessGroup getGroup(String groupCode) {
    return this.groups.get(groupCode);
  }

  /**
   * Yields an HTML fragment when the form is logable and an empty string otherwise.
   */
  public String doHTMLLog(String formName) throws Exception {
    return doLog(formName) ? a.a("") : "";
  }

  /**
   * The form is fetched through the system with the given connection, and the same connection is
   * passed on to store the flag.
   */
  public void logForm(DBConnection db, String form, boolean b, boolean isEvent)
    throws Exception
  {
    WFRForm f = this.sys.getForm(form, db);
    f.setLogable(b, isEvent, db);
  }

  /**
   * A null user gets the default permission. For several groups, a fresh report instance is reset
   * to the most restrictive values and each group's permission is merged into it, with the default
   * passed along. For one group, that group's permission is returned, or the default when the
   * group lacks an entry.
   */
  public WFRAccessPermission getReportPermission(WFRAccessUser user, String report) throws Exception {
    if (user == null) {
      return this.defaultPerm;
    }

    WFRAccessPermission perm = null;
    if (user.moreThanOneGroup()) {
      // Start from the most restrictive permission and merge each group's one into it
      perm = WFRAccessPermission.getReportInstance(this, report);
      perm.setVisible(false);
      perm.setEnabled(false);
      perm.setReadOnly(true);
      perm.setInclude(false);
      perm.setDelete(false);

      Iterator iter = user.getGroups().iterator();

      while (iter.hasNext()) {
        WFRAccessGroup ag = (WFRAccessGroup)iter.next();

        perm.merge(ag.getReportPermission(report), this.defaultPerm);
      }
    }
    else {
      WFRAccessPermission p = null;

      // A single-group user without a group gets the default instead of a lookup.
      if (user.getGroup() == null)
        perm = this.defaultPerm;
      else {
        perm = user.getGroup().getReportPermission(report);
      }

      if (perm != null)
      {
        p = perm;
      }
      else
        p = this.defaultPerm;
      return p;
    }
    return perm;
  }

  /**
   * Same resolution rules as getReportPermission, applied to one component of a form.
   */
  public WFRAccessPermission getComponentPermission(WFRAccessUser user, String form, String component)
    throws Exception
  {
    if (user == null) {
      return this.defaultPerm;
    }
    WFRAccessPermission perm = null;
    if (user.moreThanOneGroup()) {
      perm = WFRAccessPermission.getComponentInstance(this, form, component);

      List groups = user.getGroups();

      perm.setVisible(false);
      perm.setEnabled(false);
      perm.setReadOnly(true);
      perm.setInclude(false);
      perm.setDelete(false);

      for (Iterator iter = groups.iterator(); iter.hasNext(); ) {
        WFRAccessGroup ag = (WFRAccessGroup)iter.next();

        perm.merge(ag.getComponentPermission(form, component), this.defaultPerm);
      }
    }
    else {
      WFRAccessPermission p = null;
      if (user.getGroup() == null)
        perm = this.defaultPerm;
      else {
        perm = user.getGroup().getComponentPermission(form, component);
      }

      if (perm != null)
      {
        p = perm;
      }
      else
        p = this.defaultPerm;
      return p;
    }
    return perm;
  }

  /**
   * Returns null when no row matches the login. Otherwise it builds the user and attaches each of
   * its groups for this system, loading unknown groups on the fly. It then applies manager rows.
   * All three result sets are closed in finally.
   */
  public WFRAccessUser getUser(String login, DBConnection db)
    throws Exception
  {
    WFRAccessUser au = null;
    // bindLogin joins the two query pieces around a placeholder, so the login is bound as a
    // parameter.
    ResultSet rs = db.getResultSetParameterized(bindLogin(a.a(""), a.a("")), login);
    ResultSet rs2 = null;
    ResultSet rs4 = null;
    try {
      if (rs.next()) {
        // The type column must hold at least one character, since charAt(0) throws on an empty
        // string.
        au = new WFRAccessUser(rs.getInt(a.a("")), rs.getString(a.a("")), rs.getString(a.a("")), rs.getString(a.a("")).charAt(0), rs.getInt(a.a("")), rs.getDate(a.a("")));

        au.setRootManager(rs.getString(a.a("")).equals(""));

        // The group query is built by concatenating the user row's value and the system's real
        // code.
        rs2 = db.getResultSet(a.a("") + rs.getString(a.a("")) + a.a("") + this.sys.getRealCode() + a.a(""));

        while (rs2.next()) {
          String ucode = rs2.getString(a.a(""));
          WFRAccessGroup newGroup = null;
          // Double-checked lookup: the first read needs no lock thanks to the volatile map, and
          // the second, under the lock, stops two racing threads from loading the same group
          // twice.
          if ((newGroup = this.groups.get(ucode)) == null) {
            synchronized (this) {
              if ((newGroup = this.groups.get(ucode)) == null) {
                ResultSet rsGroups = null;
                try {
                  // The group code must parse as a long; a NumberFormatException propagates to the
                  // caller.
                  rsGroups = db.getResultSetParameterized(a.a(""), Long.parseLong(ucode));
                  if (rsGroups.next()) {
                    String group = rsGroups.getString(a.a(""));
                    newGroup = new WFRAccessGroup(ucode, group);
                    // a new map, so that lookups without the lock never read one being changed
                    HashMap<String, WFRAccessGroup> newMap = new HashMap<String, WFRAccessGroup>(this.groups);
                    newMap.put(ucode, newGroup);
                    this.groups = newMap;
                  }
                }
                finally {
                  DBConnection.close(rsGroups);
                }
              }
            }
          }
          // A code with no group row leaves newGroup null, so the user simply does not get that
          // group.
          if (newGroup != null) {
            au.addGroup(newGroup);
          }
        }
        rs4 = db.getResultSet(a.a("") + rs.getString(a.a("")));
        while (rs4.next())
        {
          // Only manager rows whose column matches the tested value call setManagerOf.
          if (rs4.getString(a.a("")).equals(""))
          {
            au.setManagerOf(rs4.getString(a.a("")));
          }
        }
      }
    } finally {
      DBConnection.close(rs, rs2, rs4);
    }
    return au;
  }

  /**
   * Strips at most one trailing quote from head and one leading quote from tail. For example, head
   * "WHERE login = '" and tail "'" give "WHERE login = ?".
   */
  private static String bindLogin(String head, String tail) {
    if (head.endsWith("'")) {
      head = head.substring(0, head.length() - 1);
    }
    if (tail.startsWith("'")) {
      tail = tail.substring(1);
    }
    return head + "?" + tail;
  }

  /**
   * Holds the instance lock, the same lock getUser takes to insert groups, so a reload and a lazy
   * insert cannot interleave. Groups no longer returned by the query drop out of the map.
   */
  public void updateGroups(DBConnection db)
    throws Exception
  {
    synchronized (this) {
      HashMap newMap = new HashMap();
      ResultSet rs = null;
      try {
        rs = db.getResultSetParameterized(a.a(""), this.sys.getRealCode());

        while (rs.next()) {
          WFRAccessGroup group = new WFRAccessGroup(rs.getString(a.a("")), rs.getString(a.a("")));

          newMap.put(group.getCode(), group);
        }
        // Keep the already loaded instances of groups that still exist
        Iterator iter = this.groups.values().iterator();
        while (iter.hasNext()) {
          WFRAccessGroup group = (WFRAccessGroup)iter.next();
          if (newMap.containsKey(group.getCode())) {
            newMap.put(group.getCode(), group);
          }
        }
        // One assignment to the volatile field publishes the finished map, so readers never see it
        // half built.
        this.groups = newMap;
      } finally {
        DBConnection.close(rs);
      }
    }
  }

  /**
   * Only users registered through addUser are known here.
   */
  public boolean hasUser(String userLogin) {
    return this.users.containsKey(userLogin);
  }

  /**
   * Rows whose group code is not in the map are ignored, as are rows for which getInstance returns
   * null.
   */
  private void createOnePermNew(ResultSet rs) throws Exception {
    WFRAccessGroup ag = null;

    if ((ag = this.groups.get(rs.getString(a.a("")))) != null) {
      WFRAccessPermission p = WFRAccessPermission.getInstance(this, rs.getString(a.a("")), rs.getString(a.a("")), rs.getString(a.a("")), rs.getString(a.a("")));

      if (p != null) {
        p.setCode(rs.getInt(a.a("")));
        p.setEnabled(rs.getString(a.a("")));
        p.setVisible(rs.getString(a.a("")));
        p.setReadOnly(rs.getString(a.a("")).equals("") ? "" : "");

        p.setInclude(rs.getString(a.a("")));
        p.setDelete(rs.getString(a.a("")));

        ag.setPermission(p);
      }
    }
  }

  /**
   * A gerado of -1 inserts a new entry, and any other value is the id of an entry to append held
   * to. The result is the entry id, or -1 when nothing was written; exceptions are logged, not
   * thrown.
   */
  public int doLog(DBConnection db, WFRForm f, Date date, char type, String login, ResultSet rs, StringBuffer held, int gerado)
    throws Exception
  {
    int tableID = -1;
    try
    {
      if (gerado == -1) {
        // Create a new log entry
        String keys = "";
        String values = "";

        // Key names and their values from rs are joined in matching order; a key whose column
        // cannot be read is skipped silently.
        for (int i = 0; i < f.getPrimaryKeys().size(); i++) {
          if (keys.length() != 0) {
            keys = keys + a.a("");
            values = values + a.a("");
          }

          try {
            values = values + rs.getString(f.getPrimaryKeys().get(i).toString());
            keys = keys + f.getPrimaryKeys().get(i).toString();
          }
          catch (Exception e)
          {
          }
        }
        String sql = "";

        if (this.logAutoincSupport)
          sql = a.a("");
        else
          sql = a.a("");
        // Parameter order must match the insert's placeholders: the optional generated id, the
        // date, the formatted date, form code, description, type, login, system code, keys, values
        // and held text.
        ArrayList params = new ArrayList(11);
        // Without auto-increment the id is generated first and bound as the first parameter, so
        // tableID is known before the insert.
        if (!this.logAutoincSupport) {
          String newId = db.getGenID(a.a(""), a.a(""), a.a(""));
          tableID = Integer.parseInt(newId);
          params.add(Integer.valueOf(tableID));
        }

        params.add(new java.sql.Date(date.getTime()));
        params.add(this.hf.format(date));

        params.add(Integer.valueOf(f.getCode()));

        params.add(f.getDescription());

        params.add(String.valueOf(type));

        params.add(login);

        params.add(this.sys.getRealCode());

        params.add(keys);

        params.add(values);

        params.add(held.toString());
        params.trimToSize();
        Object data = db.execInsertStatement(sql, a.a(""), this.logAutoincSupport ? a.a("") : null, params, null);

        // With auto-increment only a Number result is used as the id; anything else leaves tableID
        // at -1.
        if ((this.logAutoincSupport) && (data != null) && ((data instanceof Number)))
          tableID = ((Number)data).intValue();
      }
      else {
        // Append the held text to an existing log entry
        ResultSet rst = db.getResultSet(a.a("") + gerado, 1);
        String buff;
        // If no row exists for gerado, nothing is updated and -1 is returned.
        if (rst.next()) {
          buff = rst.getString(a.a(""));
          if (buff == null) buff = "";
          // A newline separates old and new text only when both are non-empty; an empty held
          // leaves the text as it was, but it is still written back.
          if (held.length() > 0) {
            if (buff.length() > 0) buff = buff + "\n";
            buff = buff + held.toString();
          }

          String updateSql = a.a("") + gerado;
          PreparedStatement update = db.getPreparedStatement(updateSql);
          update.setString(1, buff);
          db.execStatement(update);

          tableID = gerado;
        }
        DBConnection.close(rst);
      }
    } catch (Exception e) {
      // Any failure is logged with the system code and swallowed, so callers must check for -1.
      logger.error("", this.sys.getCode(), a.a(""), e);
    }
    return tableID;
  }

  public WFRAccessPermission getDefaultPermission() {
    return this.defaultPerm;
  }

  /**
   * Synchronized so the counter increment and the map insert stay paired when addUser calls in; it
   * writes into the current map directly and returns the new code, for example 900001 on the first
   * call.
   */
  public synchronized int addGroup(String name) throws Exception {
    this.groupGeneratedCode += 1;

    WFRAccessGroup ag = new WFRAccessGroup(String.valueOf(this.groupGeneratedCode), name);

    this.groups.put(String.valueOf(this.groupGeneratedCode), ag);

    return this.groupGeneratedCode;
  }

  /**
   * Reads the form's logable flag through the connection given to the constructor.
   */
  public boolean doLog(String form)
    throws Exception
  {
    return this.sys.getForm(form, this.db).getLogable();
  }

  /**
   * Applies one restriction to the given target for every group. With allowTrue it flips the
   * current value and always saves. Otherwise it sets value and saves only if the value changed.
   * For example, VISIBLE with value false saves for a visible group and skips an already hidden
   * one. An unknown restriction code changes nothing.
   */
  public void setAllPermission(WFRData wfr, String form, String component, String element, String item, int restriction, boolean value, boolean allowTrue)
    throws Exception
  {
    Object[] ag = this.groups.values().toArray();

    for (int i = 0; i < ag.length; i++) {
      WFRAccessPermission perm = getGroupPermission(((WFRAccessGroup)ag[i]).getCode(), form, component, element, item);

      boolean canUpdate = false;
      if (restriction == ENABLED) {
        if (allowTrue) {
          canUpdate = true;
          perm.setEnabled(!perm.getEnabled());
        }
        else {
          canUpdate = value != perm.getEnabled();
          perm.setEnabled(value);
        }
      }
      if (restriction == VISIBLE) {
        if (allowTrue) {
          canUpdate = true;
          perm.setVisible(!perm.getVisible());
        }
        else {
          canUpdate = value != perm.getVisible();
          perm.setVisible(value);
        }
      }
      if (restriction == READONLY) {
        if (allowTrue) {
          canUpdate = true;
          perm.setReadOnly(!perm.getReadOnly());
        }
        else {
          canUpdate = value != perm.getReadOnly();
          perm.setReadOnly(value);
        }
      }
      if (restriction == INCLUDE) {
        if (allowTrue) {
          canUpdate = true;
          perm.setInclude(!perm.getInclude());
        }
        else {
          canUpdate = value != perm.getInclude();
          perm.setInclude(value);
        }
      }
      if (restriction == DELETE) {
        if (allowTrue) {
          canUpdate = true;
          perm.setDelete(!perm.getDelete());
        }
        else {
          canUpdate = value != perm.getDelete();
          perm.setDelete(value);
        }
      }
      if (canUpdate)
        perm.updatePermission(wfr.connection(), (WFRAccessGroup)ag[i]);
    }
  }

  /**
   * Copies all five flags from the source target to the destination target for every group and
   * always saves; missing permissions on either side are created by getGroupPermission.
   */
  public void copyPermTo(WFRData wfr, String fform, String fcomp, String felem, String fitem, String tform, String tcomp, String telem, String titem)
    throws Exception
  {
    Object[] ag = this.groups.values().toArray();

    for (int i = 0; i < ag.length; i++) {
      WFRAccessPermission permFrom = getGroupPermission(((WFRAccessGroup)ag[i]).getCode(), fform, fcomp, felem, fitem);

      WFRAccessPermission permTo = getGroupPermission(((WFRAccessGroup)ag[i]).getCode(), tform, tcomp, telem, titem);

      permTo.setEnabled(permFrom.getEnabled());
      permTo.setVisible(permFrom.getVisible());
      permTo.setReadOnly(permFrom.getReadOnly());

      permTo.setInclude(permFrom.getInclude());
      permTo.setDelete(permFrom.getDelete());

      permTo.updatePermission(wfr.connection(), (WFRAccessGroup)ag[i]);
    }
  }

  /**
   * The default permission is built before anything else so lookups always have a fallback. A
   * failed metadata probe leaves auto-increment support off. Groups must load before permissions.
   */
  public WFRAccess(WFRSystem sys, DBConnection db)
    throws Exception
  {
    this.db = db;
    this.sys = sys;
    this.defaultPerm = WFRAccessPermission.getDefaultInstance(this);
    logger.info("", sys.getCode(), a.a(""));

    this.hf = new SimpleDateFormat("");

    ResultSet rs = null;
    try {
      rs = db.getResultSet4Metadata(a.a(""));

      ResultSetMetaData rsmeta = rs.getMetaData();
      this.logAutoincSupport = rsmeta.isAutoIncrement(1);
    } catch (Exception e) {
    }
    finally {
      DBConnection.close(rs);
    }

    createGroups();
    createPermissions();
  }

  /**
   * The user must not be null: unlike the other lookups there is no null check, so
   * moreThanOneGroup would throw. The merge and fallback rules match getReportPermission.
   */
  public WFRAccessPermission getMenuPermission(WFRAccessUser user, String menu)
    throws Exception
  {
    WFRAccessPermission perm = null;
    if (user.moreThanOneGroup()) {
      perm = WFRAccessPermission.getMenuInstance(this, menu);

      perm.setVisible(false);
      perm.setEnabled(false);
      perm.setReadOnly(true);
      perm.setInclude(false);
      perm.setDelete(false);

      Iterator iter = user.getGroups().iterator();

      while (iter.hasNext()) {
        WFRAccessGroup ag = (WFRAccessGroup)iter.next();

        WFRAccessPermission p = ag.getMenuPermission(menu);

        perm.merge(p, this.defaultPerm);
      }
    }
    else {
      WFRAccessPermission p = null;
      if (user.getGroup() == null)
        perm = this.defaultPerm;
      else {
        perm = user.getGroup().getMenuPermission(menu);
      }
      if (perm != null)
      {
        p = perm;
      }
      else
        p = this.defaultPerm;
      return p;
    }
    return perm;
  }

  /**
   * Builds the user without reading a user row and looks up a group whose code equals the user
   * code. Non-root users without such a group get WFRUserNotLogged. Root managers go on and
   * addGroup receives null.
   */
  public WFRAccessUser getUser(String login, DBConnection db, int userCode, char type, int admin, java.sql.Date expiration, boolean rootManager) throws Exception
  {
    WFRAccessUser au = new WFRAccessUser(userCode, login, login, type, admin, expiration);

    au.setRootManager(rootManager);
    WFRAccessGroup newGroup = null;
    newGroup = this.groups.get(String.valueOf(userCode));
    if ((!rootManager) && (newGroup == null))
      throw new WFRUserNotLogged(ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT);
    au.addGroup(newGroup);
    return au;
  }

  /**
   * A groupCode of -1 creates a dedicated group whose name is built from the login; any other code
   * must name an existing group or WFRException is thrown. The user is linked both ways, replaces
   * any earlier user with the same login, and the group code is returned.
   */
  public synchronized int addUser(int groupCode, String login, String name, char type, int admin, java.sql.Date expiration)
    throws Exception
  {
    this.userGeneratedCode += 1;

    WFRAccessUser au = new WFRAccessUser(this.userGeneratedCode, login, name, type, admin, expiration);

    WFRAccessGroup ag = null;
    if (groupCode == -1)
    {
      // No group given: create a dedicated group for this user
      groupCode = addGroup(a.a("") + login);
      String pid = String.valueOf(groupCode);
      ag = getGroup(pid);
    }
    else if ((ag = getGroup(String.valueOf(groupCode))) == null) {
      throw new WFRException(ExceptionMessage.ERROR_GROUP_NOT_FOUND, Integer.valueOf(groupCode));
    }

    ag.addUser(au);
    au.addGroup(ag);
    this.users.put(login, au);

    return Integer.parseInt(ag.getCode());
  }

  /**
   * Same resolution rules as getReportPermission, applied to a form.
   */
  public WFRAccessPermission getFormPermission(WFRAccessUser user, String form) throws Exception {
    if (user == null) {
      return this.defaultPerm;
    }

    WFRAccessPermission perm = null;
    if (user.moreThanOneGroup()) {
      perm = WFRAccessPermission.getFormInstance(this, form);

      perm.setVisible(false);
      perm.setEnabled(false);
      perm.setReadOnly(true);
      perm.setInclude(false);
      perm.setDelete(false);

      Iterator iter = user.getGroups().iterator();

      while (iter.hasNext()) {
        WFRAccessGroup ag = (WFRAccessGroup)iter.next();

        WFRAccessPermission p = ag.getFormPermission(form);

        perm.merge(p, this.defaultPerm);
      }
    }
    else {
      WFRAccessPermission p = null;
      if (user.getGroup() == null)
        perm = this.defaultPerm;
      else {
        perm = user.getGroup().getFormPermission(form);
      }

      if (perm != null)
      {
        p = perm;
      }
      else
        p = this.defaultPerm;
      return p;
    }
    return perm;
  }

  /**
   * Linear scan with an exact, case-sensitive match on description; true on the first hit.
   */
  public boolean hasGroup(String name)
  {
    Iterator iter = this.groups.values().iterator();
    while (iter.hasNext()) {
      WFRAccessGroup ag = (WFRAccessGroup)iter.next();

      if (ag.getDescription().equals(name))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Must run after createGroups, because createOnePermNew attaches each row only to a group
   * already loaded.
   */
  private void createPermissions() throws Exception {
    ResultSet rs = null;
    try
    {
      rs = this.db.getResultSet(a.a(""));

      while (rs.next())
        createOnePermNew(rs);
    }
    finally
    {
      DBConnection.close(rs);
    }
  }

  public boolean hasGroup(int groupCode)
  {
    return this.groups.containsKey(String.valueOf(groupCode));
  }

  /**
   * Same early-exit scan as hasMenuRestrictions, for one component of a form.
   */
  public boolean hasComRestrictions(String form, String component) {
    Collection cGroups = this.groups.values();
    boolean hasRestriction = false;
    Iterator it = cGroups.iterator();
    while (it.hasNext()) {
      WFRAccessGroup group = (WFRAccessGroup)it.next();
      WFRAccessPermission perm = group.getComponentPermission(form, component);

      if (perm == null) {
        continue;
      }
      hasRestriction = (hasRestriction) || (perm.hasRetrictions());
      if (hasRestriction) {
        break;
      }
    }
    return hasRestriction;
  }

  /**
   * Returns the group's permission for the target, creating and registering a fresh instance when
   * none exists, so the result is never null. The group code must exist in the map, or the call
   * throws NullPointerException.
   */
  public WFRAccessPermission getGroupPermission(String groupCode, String form, String component, String element, String event)
  {
    WFRAccessGroup g = this.groups.get(groupCode);
    WFRAccessPermission p = null;
    p = g.getPermission(form, component, element, event);

    if (p == null) {
      p = WFRAccessPermission.getInstance(this, form, component, element, event);

      g.setPermission(p);
    }

    return p;
  }
}
