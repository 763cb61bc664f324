/*
 * Wraps one JDBC connection and drives it from configuration: it builds the driver URL and
 * settings from a descriptor file and per-driver configuration, then opens the link directly,
 * through a JNDI data source, or lazily from a pool. Queries, prepared statements and inserts all
 * go through it. Nearly every query path first calls checkOpen, which borrows a pooled link when
 * needed and rebuilds the connection when a check query fails. It then calls
 * checkStartTransaction, which opens a transaction that startTransactionIfNecessary deferred
 * earlier. A root connection owns keyed sub-connections; children forward lookups and replacements
 * to the root, and closing or releasing the root reaches its children first. Transactions use
 * either configured start, commit and rollback SQL or a JDBC savepoint, and put back the saved
 * auto-commit flag when they end; static maps share metadata objects and id counters across all
 * instances.
 */
package wfr.database;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.dbcp.DelegatingPreparedStatement;

import unnamed.a;

import wfr.com.WFRAccessUser;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class DBConnection implements Serializable{
	
	/**
	 * Assigned from the static counter each time create runs, so a reconnect gives the same object
	 * a new id; -1 only before the first create.
	 */
	private long connectionID=-1;
	
	/**
	 * Auto-commit state of the JDBC link captured when a transaction starts; commitTransaction and
	 * rollbackTransaction restore it.
	 */
	protected boolean autocommit;
	/**
	 * True from a successful startTransaction until the matching commit or rollback, in both
	 * clause mode and savepoint mode.
	 */
	private boolean transactionStarted;
	
	protected String spname;
	/**
	 * Only set in savepoint mode (no start clause configured); hasStartedTransaction reports
	 * whether it is present.
	 */
	private Savepoint sp;
	/**
	 * Armed by startTransactionIfNecessary and consumed by the next call that passes through
	 * checkStartTransaction, so the transaction only opens once work actually reaches the
	 * database.
	 */
	private boolean canStartTransaction;
	
	/**
	 * Last id handed out per key by getGenID when no generator SQL is configured; static and
	 * guarded by locking the map itself, so all instances in the JVM share the counters.
	 */
	private static Map<String,String> genValues=new HashMap<String, String>();
	
	/**
	 * Metadata objects keyed by driver name, URL and user, shared between instances; create also
	 * locks it to serialize id and GUID assignment.
	 */
	public static final HashMap<String, DBMetadata> metadataCache=new HashMap<String, DBMetadata>();
	
	public static final String MAIN_CONNECTION="";
	
	/**
	 * Starts at a random value between 0 and 9999 and is only incremented inside create under the
	 * metadataCache lock.
	 */
	private static long lastConnectionID=Math.round(Math.random()*9999);
	
	private static Logger logger=Logger.getLogger(DBConnection.class);
	
	/**
	 * Created lazily; lookups only consult the root's map, because children forward to their
	 * parent.
	 */
	private HashMap<String, DBConnection> subConnections;
	private DBConnection parent;
	private DBConnectionProperties properties=new DBConnectionProperties();
	/**
	 * Not serialized, so readObject rebuilds it; in pooled mode it is null between endWork and the
	 * next beginWork.
	 */
	private transient Connection connection;
	private String server;
	
	private String metadataCacheFolder;
	
	public boolean getSupportTransaction(){
		return properties.supportTransaction;
	}
	
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	
	private WFRAccessUser accessUser;
	
	private String sessionID="";
	
	private String key="";
	
	private DBMetadata metadata;
	private static final long serialVersionUID = 8690242470616275204L;
	
	
	
	public WFRAccessUser getAccessUser() {
		return accessUser;
	}
	
	/**
	 * Resolves the id through the root (null or blank means the main connection) and then
	 * validates or borrows that connection's link via its own getConnection.
	 */
	public Connection getConnection(String id) throws Exception{
		return getSubconnection(id).getConnection();
	}

	/**
	 * Instantiates the driver-specific metadata class by reflection on first use; unlike create, a
	 * failed class lookup here propagates instead of falling back to the generic metadata.
	 */
	public DBMetadata getMetaData() throws Exception {
		if(metadata==null){
			metadata=(DBMetadata)Class.forName(a.a("")+getDriverName()+a.a("")).newInstance();
			metadata.setConnection(this);
		}
		return metadata;
	}

	public void setMetaData(DBMetadata metadata) {
		this.metadata = metadata;
	}

	public DBConnection getParent() {
		return parent;
	}
	
	private String connectionGUID="";
	
	
	
	public String getConnectionGUID() {
		return connectionGUID;
	}

	public long getConnectionID() {
		return connectionID;
	}

	/**
	 * Null or blank input keeps the current generator; otherwise it is stored trimmed.
	 */
	public void setGenerator(String generator) {
		if(generator!=null){
			if(generator.trim().length()>0){
				properties.generator=generator.trim();
			}
		}
	}

	public void setParent(DBConnection parent) {
		this.parent = parent;
	}

	public static final String MSSQL="";
	public static final String MYSQL="";
	public static final String FIREBIRD="";
	public static final String POSTGRESQL="";
	public static final String ORACLE="";
	public static final String DB2="";
	public static final String ISO8859="";
	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		properties.openCursorOnNewPage = openCursorOnNewPage;
	}

	public void setMaxPages(int maxPages) {
		properties.maxPages = maxPages;
	}
	
	public String getAppend4MetaData() {
		return properties.append4MeataData;
	}

	/**
	 * Blank input is ignored, but a non-blank value is stored untrimmed, unlike setGenerator.
	 */
	public void setAppend4MetaData(String append4MetaData) {
		if(append4MetaData!=null){
			if(append4MetaData.trim().length()>0){
				properties.append4MeataData = append4MetaData;
			}
		}
	}

	public String getModify4MetaData() {
		return properties.modify4MeataData;
	}

	public boolean useCachedResultset4Metadata() {
		return properties.useCachedResultset4Metadata;
	}

	public void setModify4MetaData(String modify4MetaData) {
		if(modify4MetaData!=null){
			if(modify4MetaData.trim().length()>0){
				properties.modify4MeataData = modify4MetaData;
			}
		}
	}

	public String getInsert4MeataData() {
		return properties.insert4MeataData;
	}

	/**
	 * Unlike the other two metadata setters, stores any value, including null or blank.
	 */
	public void setInsert4MeataData(String insert4MeataData) {
		properties.insert4MeataData = insert4MeataData;
	}

	public void setMetadataCacheFolder(String metadataCacheFolder) {
		this.metadataCacheFolder = metadataCacheFolder;
	}

	public boolean getAutoCommit(){
		return properties.autocommit;
	}

	public String getAutoinc() {
		return properties.autoinc;
	}

	public void setAutoinc(String autoinc) {
		properties.autoinc = autoinc;
	}

	public List<String> getInitializeCommand() {
		return properties.initializeCommand;
	}

	public void setInitializeCommand(List<String> initializeCommand) {
		properties.initializeCommand = initializeCommand;
	}

	public List<String> getExceptionForeignKey() {
		return properties.exceptForeignKey;
	}

	public void setExceptionForeignKey(List<String> exceptForeignKey) {
		properties.exceptForeignKey = exceptForeignKey;
	}

	public List<String> getExceptionPrimaryKey() {
		return properties.exceptPrimaryKey;
	}

	public void setExceptionPrimaryKey(List<String> exceptPrimaryKey) {
		properties.exceptPrimaryKey = exceptPrimaryKey;
	}

	public void setSupportTransaction(boolean supportTransaction) {
		properties.supportTransaction = supportTransaction;
	}

	public int getMaxPages() {
		return properties.maxPages;
	}

	public boolean isOpenCursorOnNewPage() {
		return properties.openCursorOnNewPage;
	}

	public void executeQuery(String query) throws Exception{
		executeQuery(query, true);
	}
	
	/**
	 * Runs a plain statement after validating the link and opening any deferred transaction. With
	 * withCommit false the caller owns the commit and a failure is not rolled back here. With
	 * withCommit true and auto-commit off, a failure rolls back the whole connection, not a
	 * savepoint, and any rollback error is swallowed so the original exception is the one
	 * rethrown. The statement is closed on every path.
	 */
	public synchronized void executeQuery(String query, boolean withCommit) throws Exception{
		Statement st;
		
		checkOpen();
		checkStartTransaction();
		
		st=connection.createStatement();
		try{
			st.execute(query);
			if(withCommit){
				commit();
			}
		}catch(Exception ex){
			try{
				if(withCommit){
					if(!properties.autocommit){
						connection.rollback();
					}
				}
			}catch(Exception ex2){
				
			}
			throw ex;
		}finally{
			close(st);
		}
	}

	/**
	 * Binds the list onto a prepared statement and commits unconditionally; commit itself does
	 * nothing under auto-commit. On failure the link is rolled back unless auto-commit is on.
	 * getPreparedStatement has already run checkOpen, so the link is set when rollback is reached.
	 */
	public synchronized void executeQuery(String query, List<?> params) throws Exception{
		PreparedStatement st=getPreparedStatement(query);
		try{
			Functions.setParams(st, params);
			st.execute();
			commit();
		}catch(Exception ex){
			if(!properties.autocommit){
				try{ connection.rollback(); }catch(Exception ex2){ }
			}
			throw ex;
		}finally{
			close(st);
		}
	}

	/**
	 * An existing entry under the same id is closed first, and errors from that close are ignored.
	 * The pool id is the parent's pool id with the file name appended, e.g. "main" plus "sales"
	 * gives "mainsales", so each sub-connection draws from its own pool. The child inherits the
	 * parent's pooled and updateSession settings.
	 */
	public DBConnection createSubconnection(String id, WFREFile file) throws Exception{
		if(subConnections==null){
			subConnections=new HashMap<String, DBConnection>();
		}
		if(subConnections.containsKey(id)){
			try{
				subConnections.get(id).closeConnection();
			}catch(Exception ex){
				
			}
		}
		// Cloned so that changing the id does not alter the parent's own pool properties.
		DBPool.DBPoolProperties poolProps=properties.poolProperties.clone();
		poolProps.id=properties.poolProperties.id+file.getName();
		DBConnection subConnection=createConnection(file, properties.pooled, poolProps, properties.updateSession);
		subConnection.setKey(id);
		subConnection.setParent(this);
		subConnections.put(id, subConnection);
		return subConnection;
	}

	/**
	 * Scans slots 1 through 10 of the system's properties. For every slot whose property is
	 * defined and non-empty, it reads a name and descriptor contents from properties built with
	 * the same slot number and registers a sub-connection under that name. A slot that fails to
	 * connect is logged, and the loop moves on to the next slot.
	 */
	public void createSubconnections(WFRSystem sys) throws Exception{
		ComponentProperty pId;
		WFREFile dbFile;
		StringBuilder sbFile;
		String dbName;
		for(int i=1;i<=10;i++){
			pId=ComponentProperty.getByDescription(a.a("")+i+a.a(""));
			if(pId!=null){
				if(sys.getProperty(pId).length()>0){
					dbName=sys.getProperty(ComponentProperty.getByDescription(a.a("")+i+a.a("")));
					sbFile=new StringBuilder(sys.getProperty(ComponentProperty.getByDescription(a.a("")+i+a.a(""))));
					dbFile=new WFREFile(sbFile);
					dbFile.setName(dbName);
					
					try{
						createSubconnection(dbName, dbFile);
					}catch(Exception ex){
						logger.error("", sys.getCode(), ex);
					}
				}
			}
		}
	}

	/**
	 * Never returns null; the map is created on demand.
	 */
	public HashMap<String, DBConnection> getSubConnections() {
		if(subConnections==null){
			subConnections=new HashMap<String, DBConnection>();
		}
		return subConnections;
	}

	/**
	 * Any child forwards to its parent, so only the root's map is searched. A null, empty or blank
	 * id returns the root itself. An id missing from the map, or any id when no map exists, throws
	 * WFRException carrying the id.
	 */
	public DBConnection getSubconnection(String id) throws Exception{
		if(parent!=null){
			return parent.getSubconnection(id);
		}else{
			if(id==null){
				return this;
			}else{
				if(id.trim().length()==0){
					return this;
				}else if(id.trim().equalsIgnoreCase("")){
					return this;
				}else if(subConnections!=null){
					if(subConnections.containsKey(id)){
						return subConnections.get(id);
					}else{
						throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, id);
					}
				}else{
					throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, id);
				}
			}
		}
	}
	
	/**
	 * Only replaces an existing entry; it never adds one. The check for an open link and a
	 * DBConnection value runs on the object called, before forwarding to the root. A blank or null
	 * id names the main connection and is rejected as immutable.
	 */
	public void setSubconnection(String id, Object connection) throws Exception{
		if(this.connection!=null && connection instanceof DBConnection){
			
			DBConnection value=(DBConnection)connection;
			if(parent!=null){
				parent.setSubconnection(id, value);
			}else{
				if(id==null){
					throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
				}else if(id.trim().length()==0){
					throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
				}else if(id.trim().equalsIgnoreCase("")){
					throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
				}else if(subConnections!=null){
					if(subConnections.containsKey(id)){
						subConnections.put(id, value);
					}else{
						throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, id);
					}
				}else{
					throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, id);
				}
			}
		}else{
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION);
		}
	}
	
	/**
	 * Only created for pooled connections; it holds the objects that called beginWork(Object), and
	 * the borrowed link is released when the last of them calls endWork(Object).
	 */
	private Map<Object, Object> poolRequesters;

	/**
	 * Descriptor exactly as passed to createConnection, before convert; saveSubConnections writes
	 * this copy.
	 */
	private WFREFile originalWfreFile;

	private WFREFile wfreFile;
	
	/**
	 * Returns a copy, so callers cannot change the live settings; the copy's session_connection is
	 * reset and poolProperties is shared, as DBConnectionProperties.clone does. Returns null if
	 * cloning fails.
	 */
	public DBConnectionProperties getProperties() {
		try {
			return (DBConnectionProperties)properties.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Runs the schema command first and then each non-blank initialize command, each through
	 * executeQuery with a commit. create calls it for every new link, and the createConnection
	 * factories call it again after setting the schema command, so the initialize commands also
	 * run a second time there.
	 */
	public void initialize() throws Exception{
		if(getSchemaCommand().length()>0){
			executeQuery(getSchemaCommand());
		}
		String initializeCommand;
		for(int i=0;i<getInitializeCommand().size();i++){
			initializeCommand=getInitializeCommand().get(i);
			if(initializeCommand!=null){
				if(initializeCommand.trim().length()>0){
					executeQuery(initializeCommand);
				}
			}
		}
	}

	/**
	 * Skips the work when a session was already registered on a link with the same hash code.
	 * Otherwise it runs a bound statement with the upper-cased user, node name, node address, IP
	 * and system, and reads the session id from the first column of a follow-up query. The values
	 * are then stored so beginWork and checkOpen can replay them on a new link. Failures are
	 * logged, not thrown, and leave session_connection unchanged, so the next call tries again.
	 */
	public void setSession(String system, String user, String nodeName, String nodeAddress, String ip) throws Exception{
		if(properties.session_connection!=connection.hashCode()){
			ResultSet rs=null;
			try{
				executeQuery(Functions.bindParams(a.a(""),a.a(""),a.a(""),a.a(""),a.a(""),a.a("")), Arrays.asList(user.toUpperCase(), nodeName, nodeAddress, ip, system));
				rs=getResultSet(a.a(""));
				if(rs.next()){
					sessionID=rs.getString(1);
				}
				properties.session_connection=connection.hashCode();
				properties.session_sys=system;
				properties.session_user=user;
				properties.session_name=nodeName;
				properties.session_host=nodeAddress;
				properties.session_ip=ip;
			}catch(Exception ex){
				logger.error(user, system, ex);
			}finally{
				close(rs);
			}
		}
	}

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Sets the metadata cache folder to the temporary folder before create opens the link and runs
	 * initialization.
	 */
	public DBConnection(DBConnectionProperties props) throws Exception{
		metadataCacheFolder=Functions.temporaryFolder();
		create(props);
	}

	// Reopens the connection after deserialization, since the JDBC connection is transient
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, Exception{
		in.defaultReadObject();
		// The clone resets session_connection to -1, so the next setSession call registers the
		// session again on the new link.
		create((DBConnectionProperties)properties.clone());
	}

	private void create(DBConnectionProperties props) throws Exception{
		// Id and GUID are assigned under the shared lock so two concurrent constructions never
		// receive the same id.
		synchronized (metadataCache) {
			lastConnectionID=lastConnectionID+1;
			connectionID=lastConnectionID;
			RandomGUID guid = new RandomGUID();
			connectionGUID = guid.toString();
		}
		properties=props;
		// Depending on the edition that WFRSystem reports, driver names outside the allowed set
		// fail here before any driver is loaded.
		if(WFRSystem.isProfessionalType() && (props.drivername.equals("")||props.drivername.equals(""))){
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, props.drivername, "");
		}else if(WFRSystem.isStandardType() && !(props.drivername.equals("")||props.drivername.equals("")||props.drivername.equals(""))){
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, props.drivername, "");
		}
		// Loads the JDBC driver class so DriverManager can find it; setLoginTimeout is static, so
		// the value applies JVM-wide.
		Class.forName(properties.className);
		DriverManager.setLoginTimeout(properties.loginTimeout);
		// Pooled mode opens nothing here: beginWork borrows a link on demand, and cursor reopening
		// per page is forced on.
		if(props.pooled){
			poolRequesters=new HashMap<Object, Object>();
			props.openCursorOnNewPage = true;
		}else{
			DataSource ds;
			// A configured JNDI data source is tried first; if the lookup returns null,
			// DriverManager is used. If the lookup throws, create fails.
			if(props.dataSource!=null && props.dataSource.length()>0){
				ds = getDataSource(props.dataSource);
				if(ds!=null){
					connection=ds.getConnection();
				}
			}
			if(connection==null){
				connection=DriverManager.getConnection(props.url,props.user,props.password);
			}
			// A driver that rejects the auto-commit setting is only logged, so the connection
			// stays usable.
			try{
				connection.setAutoCommit(props.autocommit);
			}catch(Exception ex){
				logger.error(ex);
			}
		}
		
		// On a cache miss, the driver-specific metadata class is created by reflection, with
		// DBGenericMetadata as the fallback. It is bound to this connection and released before it
		// is shared under the driver, URL and user key. Metadata already held by this object is
		// kept across reconnects.
		if (metadata == null) {
			String metadataName = getDriverName() + a.a("") + props.url + a.a("") + props.user;
			metadata = metadataCache.get(metadataName);
			if (metadata == null) {
				try {
					metadata = (DBMetadata) Class.forName(a.a("") + 
									getDriverName() + a.a("")).newInstance();
				} catch (Exception e) {
					metadata = new DBGenericMetadata();
				}
				metadata.setConnection(this);
				metadata.releaseConnection();

				synchronized (metadataCache) {
					metadataCache.put(metadataName, metadata);
				}
			}
		}
		// Runs on every create, including reconnects from checkOpen and deserialization, so each
		// new link gets the schema and initialize commands.
		initialize();
	}

	/**
	 * Same as the static close for statements, but holds this connection's lock while closing;
	 * nulls are skipped and errors swallowed.
	 */
	public synchronized void syncClose(Statement... statements){
		if(statements!=null){
			for(Statement statement : statements){
				if(statement!=null){
					try{
						statement.close();
					}catch(Exception ex){
						
					}
				}
			}
		}
	}

	/**
	 * Nulls are skipped and close errors swallowed, so one bad statement does not stop the rest
	 * from closing.
	 */
	public static void close(Statement... statements){
		if(statements!=null){
			for(Statement statement : statements){
				if(statement!=null){
					try{
						statement.close();
					}catch(Exception ex){
						
					}
				}
			}
		}
	}

	/**
	 * Closes the owning statement before the result set, except when that statement is a DBCP
	 * DelegatingPreparedStatement, which is left open. The getResultSet methods rely on this to
	 * close the statements they leave open. Errors are swallowed per item.
	 */
	public static void close(ResultSet... resultSets){
		if(resultSets!=null){
			for(ResultSet resultSet : resultSets){
				if(resultSet!=null){
					try{
						if(!(resultSet.getStatement() instanceof DelegatingPreparedStatement)){
							close(resultSet.getStatement());
						}
						resultSet.close();
					}catch(Exception ex){
						
					}
				}
			}
		}
	}

	/**
	 * Dispatches on runtime type; objects of any other type are ignored. A failure on one object
	 * is swallowed so the remaining objects are still processed.
	 */
	public static void closeObject(Object... objects){
		if(objects!=null){
			for(Object object : objects){
				try{
					if(object instanceof ResultSet){
						close((ResultSet)object);
					}else if(object instanceof Statement){
						close((Statement)object);
					}else if(object instanceof DBConnection){
						((DBConnection)object).closeConnection();
					}
				}catch(Exception ex){
					
				}
			}
		}
	}

	/**
	 * Looks the name up under an environment subcontext first; on any failure it retries through a
	 * second context name, and an error from that second lookup propagates.
	 */
	public static DataSource getDataSource(String jndiName) throws Exception{
		Context initCtx = new InitialContext();
		Context envCtx;
		try{
			envCtx=(Context)initCtx.lookup(a.a(""));
			return (DataSource)envCtx.lookup(jndiName);
		}catch(Exception ex){
			return (DataSource)((Context)initCtx.lookup(a.a(""))).lookup(jndiName);
		}
	}

	/**
	 * Does nothing unless pooled. It releases the sub-connections' links first, then closes its
	 * own link, which hands it back to the pool, and nulls the field so the next beginWork borrows
	 * again.
	 */
	private void endWork(){
		Collection<DBConnection> connections;
		if(properties.pooled){
			if(connection!=null){
				if(subConnections!=null){
					connections=subConnections.values();
					for(DBConnection subConnection : connections){
						subConnection.endWork();
					}
				}
				try{
					connection.close();
				}catch(Exception ex){
					
				}
				connection=null;
			}
		}
	}

	/**
	 * Borrows only when pooled and no link is held. Auto-commit is reapplied because a borrowed
	 * link may carry another user's setting, and the session is replayed when updateSession is
	 * set.
	 */
	private void beginWork() throws Exception{
		if(properties.pooled && connection==null){
			connection=DBPool.getConnection(properties, properties.poolProperties);
			connection.setAutoCommit(properties.autocommit);
			if(properties.updateSession){
				setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
			}
		}
	}

	/**
	 * Borrows a pooled link if needed, then runs the metadata check SQL when one exists. Any
	 * failure, including a failed borrow, drops the link and reruns create with the same
	 * properties, which brings a new id, GUID and initialization, and then re-registers the
	 * session. If rebuilding fails, the cause is logged and a localized connection-refused message
	 * is thrown.
	 */
	public void checkOpen() throws Exception{
		String check;
		Statement st=null;
		ResultSet rs=null;
		
		beginWork();
		try{
			check=metadata.checkSQL();
			if(check!=null && check.length()>0){
				try{
					st=connection.createStatement();
					rs=st.executeQuery(check);
				}finally{
					close(rs);
					close(st);
				}
			}
		}catch(Exception ex){
			try{
				connection=null;
				create(properties);
				setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
			}catch(Exception exc){
				logger.error(exc);
				throw new Exception(Resources.getThreadResources().getString(ExceptionMessage.ERROR_CONNECTION_REFUSED,exc.getMessage()));
			}
		}
	}

	/**
	 * Goes through getConnection, which runs checkOpen, so a link that was silently rebuilt there
	 * also counts as connected; any Throwable yields false.
	 */
	private boolean isConnected(){
		Statement st=null;
		try{
			st=getConnection().createStatement();
			st.execute(metadata.checkSQL());
			return true;
		}catch(Throwable ex2){
			return false;
		}finally{
			close(st);
		}
	}

	/**
	 * Closes first and rebuilds whether or not the close succeeded, returning whether create
	 * succeeded. closeConnection also closes and forgets this object's sub-connections and parent
	 * link.
	 */
	private boolean reconnect(){
		try{
			closeConnection();
		}catch(Throwable ex){
			try{
				connection=null;
				create(properties);
				return true;
			}catch(Throwable ex2){
				return false;
			}
		}
		try{
			connection=null;
			create(properties);
			return true;
		}catch(Throwable ex){
			return false;
		}
	}

	/**
	 * Always answers from the root. The map lists only connections that needed a reconnect, with
	 * its outcome, so an empty map means every check passed. Example: main passes, sub A passes,
	 * sub B fails and reconnects, giving {B=true}. If the main check fails, only the main entry is
	 * reported and sub-connections are not checked.
	 */
	public Map<String, Boolean> checkAllConnection(){
		if(parent!=null){
			return parent.checkAllConnection();
		}else{
			boolean connected;
			String id;

			Map<String, Boolean> result=new LinkedHashMap<String, Boolean>();
			if(isConnected()){
				if(subConnections!=null){
					Iterator<String> ids=subConnections.keySet().iterator();
					while(ids.hasNext()){
						id=ids.next();
						if(subConnections.get(id).isConnected()){
							continue;
						}else{
							connected=subConnections.get(id).reconnect();
							result.put(id, connected);
						}
					}
				}
			}else{
				connected=reconnect();
				result.put(MAIN_CONNECTION, connected);
			}
			return result;
		}
	}

	/**
	 * For non-pooled connections the map is null and the call is ignored.
	 */
	public synchronized void beginWork(Object o){
		if(poolRequesters!=null){
			poolRequesters.put(o, o);
		}
	}

	/**
	 * When the last registered requester leaves, the pooled link is released. Removing an
	 * unregistered object from an empty map also releases it. Non-pooled connections reach
	 * endWork(), which does nothing for them.
	 */
	public synchronized void endWork(Object o){
		if(poolRequesters!=null){
			poolRequesters.remove(o);
			if(poolRequesters.isEmpty()){
				endWork();
			}
		}else{
			endWork();
		}
	}

	/**
	 * Makes sure the metadata object exists before delegating to the static check; any error reads
	 * as no data.
	 */
	public boolean hasData(ResultSet rs){
		try{
			getMetaData();
			return DBMetadata.hasData(rs);
		}catch(Exception ex){
			return false;
		}
	}

	/**
	 * The cached result set takes this connection's fetch size, timeout and paging settings and is
	 * already open when returned; the caller must close it.
	 */
	public synchronized CachedResultSet getResultSet2(String query, int maxRows) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		CachedResultSet rs=new CachedResultSet(query, this, properties.fetchsize, properties.timeout, maxRows);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		rs.open();
		return rs;
	}

	public synchronized CachedResultSet getResultSet2(String query, List<Object> params) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		CachedResultSet rs=new CachedResultSet(query, params, this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		rs.open();
		return rs;
	}

	/**
	 * The statement stays open with the returned result set; closing the result set through
	 * close(ResultSet) also closes that statement. When trimstr is set, the result is wrapped in
	 * TrimResultSet.
	 */
	public synchronized ResultSet getResultSet(String query, int maxRows) throws Exception{
		Statement st;
		ResultSet rs;
		
		checkOpen();
		checkStartTransaction();
		
		st=getStatement();
		st.setMaxRows(maxRows);
		rs=null;
		
		ResultSet res=st.executeQuery(query);
		if(properties.trimstr){
			rs=new TrimResultSet(res);
		}else{
			rs=res;
		}

		return rs;
	}

	/**
	 * Standalone check: builds properties by hand with auto-commit off and a fetch size of -1, so
	 * no fetch size is applied. It then opens a non-pooled connection, prints the first column of
	 * each row of a query and closes.
	 */
	public static void main(String[] args)throws Exception{
		DBConnection db;
		ResultSet rs;
		
		System.out.println(a.a(""));
		
		DBConnectionProperties props = new DBConnectionProperties();
		props.className=("");
		props.url=("");
		props.drivername=("");
		props.fetchsize=-1;
		props.autocommit = false;

		db = new DBConnection(props);

		rs=db.getResultSet(a.a(""));
		while(rs.next()){
			System.out.println(rs.getString(1));
		}
		rs.close();
		db.closeConnection();
	}

	/**
	 * Forward-only, read-only prepared query. A fetch size of -1 means the driver default is kept.
	 * The statement is closed here only on failure; on success it lives until the result set is
	 * closed through close(ResultSet).
	 */
	public synchronized ResultSet getResultSet(String query, List<Object> params) throws Exception{
		PreparedStatement st;
		ResultSet rs=null;
		
		checkOpen();
		checkStartTransaction();
		
		st=null;
		try{
			st=connection.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			if(properties.fetchsize!=-1){
				st.setFetchSize(properties.fetchsize);
			}
			Functions.setParams(st, params);
			rs=st.executeQuery();
		}catch(Exception ex){
			close(st);
			throw ex;
		}
		return rs;
	}

	/**
	 * Copies the arguments into a list in order and runs the cached variant.
	 */
	public synchronized ResultSet getResultSetParameterized2(String query, Object... args) throws Exception{
		List<Object> params = new ArrayList<Object>(args.length);
		for(Object arg : args) {
			params.add(arg);
		}
		return getResultSet2(query, params);
	}

	/**
	 * Copies the arguments into a list in order and runs the plain prepared variant.
	 */
	public synchronized ResultSet getResultSetParameterized(String query, Object... args) throws Exception{
		List<Object> params = new ArrayList<Object>(args.length);
		for(Object arg : args) {
			params.add(arg);
		}
		return getResultSet(query, params);
	}

	/**
	 * Returns an open statement that the caller must close; any deferred transaction has already
	 * started.
	 */
	public synchronized PreparedStatement getPreparedStatement(String query) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		PreparedStatement st;
		
		st=connection.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		if(properties.fetchsize!=-1){
			st.setFetchSize(properties.fetchsize);
		}
		return st;
	}

	/**
	 * Closes the statement only on failure; on success the caller keeps it and must commit
	 * separately.
	 */
	public synchronized void execStatement(PreparedStatement st) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		try{
			st.execute();
		}catch(Exception ex){
			close(st);
			throw ex;
		}
	}

	/**
	 * Only affects result sets created afterwards; ones already open keep their timeout.
	 */
	public void setTimeOut(int timeout) {
		properties.timeout = timeout;
	}

	/**
	 * As with execStatement, the statement is closed here only when the query fails.
	 */
	public synchronized ResultSet execQueryStatement(PreparedStatement st) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		ResultSet rs=null;
		
		try{
			rs=st.executeQuery();
		}catch(Exception ex){
			close(st);
			throw ex;
		}
		return rs;
	}

	/**
	 * Forward-only, read-only statement; the caller owns it.
	 */
	public Statement getStatement() throws Exception{
		checkOpen();
		checkStartTransaction();
		
		Statement st=connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		if(properties.fetchsize!=-1){
			st.setFetchSize(properties.fetchsize);
		}
		return st;
	}

	/**
	 * Only reflects savepoint mode; in clause mode sp stays null, so this returns false even while
	 * a transaction is open.
	 */
	public boolean hasStartedTransaction(){
		return sp!=null;
	}

	/**
	 * Returns true only when it opens a new transaction; it returns false when transactions are
	 * unsupported or one is already open. The deferred flag is cleared first because
	 * getConnection, called below, runs checkStartTransaction and would otherwise re-enter.
	 */
	public synchronized boolean startTransaction() throws Exception{
		beginWork();
		if(properties.supportTransaction){
			canStartTransaction=false;
			if(properties.startTransactionClausule.length()>0){
				if(!transactionStarted){
					Statement st=connection.createStatement();
					try{
						logger.info("", "", a.a(""));
						autocommit=getConnection().getAutoCommit();
						setAutoCommit(false);
						try{
							// When the start clause equals a fixed value, turning auto-commit off
							// is the only start step. A failing clause is only logged and the
							// transaction is still marked as started.
							if(!properties.startTransactionClausule.equals(a.a(""))){
								st.execute(properties.startTransactionClausule);
							}
						}catch(Exception ex){
							logger.error(ex);
						}
						transactionStarted=true;
						return true;
					}finally{
						close(st);
					}
				}
			}else{
				if(sp==null){
					autocommit=getConnection().getAutoCommit();
					setAutoCommit(false);
					// Savepoint names are S followed by a random number from 0 to 9999, e.g. S417.
					sp=getConnection().setSavepoint('S'+String.valueOf(Math.round(Math.random()*9999)));
					spname=sp.getSavepointName();
					transactionStarted=true;
					logger.info("", "", a.a("")+spname);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when no transaction is open. Otherwise it commits and clears the savepoint,
	 * then restores the auto-commit value saved at start. commit does run here, because
	 * startTransaction turned auto-commit off in the properties.
	 */
	public synchronized boolean commitTransaction() throws Exception{
		canStartTransaction=false;
		if(transactionStarted){
			if(sp!=null){
				logger.info("", "", a.a("")+spname);
			}else{
				logger.info("", "", a.a(""));
			}
			commit();
			sp=null;
			spname=null;
			setAutoCommit(autocommit);
			transactionStarted=false;
			return true;
		}else{
			return false;
		}
	}

	public boolean isPooled() {
		return properties.pooled;
	}

	/**
	 * Starting the transaction lazily means a request that never touches the database opens none.
	 */
	private void checkStartTransaction() throws Exception{
		if(canStartTransaction){
			startTransaction();
		}
	}

	/**
	 * In clause mode, a failing rollback clause is logged, leaves the transaction marked open and
	 * returns false. In savepoint mode, a failed rollback to the savepoint is logged, but the
	 * state is reset and true is returned. It returns false when no transaction is open.
	 */
	public synchronized boolean rollbackTransaction() throws Exception{
		canStartTransaction=false;
		if(properties.rollbackTransactionClausule.length()>0){
			if(transactionStarted){
				Statement st=connection.createStatement();
				try{
					logger.info("", "", a.a(""));
					st.execute(properties.rollbackTransactionClausule);
					setAutoCommit(autocommit);
					transactionStarted=false;
					return true;
				}catch(Exception ex){
					logger.error(ex);
				}finally{
					close(st);
				}
			}
		}else{
			if(sp!=null){
				logger.info("", "", a.a("")+spname);
				try{
					getConnection().rollback(sp);
				}catch(Exception ex){
					logger.error(ex);
				}
				sp=null;
				setAutoCommit(autocommit);
				transactionStarted=false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Only arms the flag; the transaction opens on the next call that reaches the database.
	 */
	public synchronized void startTransactionIfNecessary() throws Exception{
		canStartTransaction=true;
	}
	
	/**
	 * Does nothing while auto-commit is on. A configured commit clause replaces
	 * connection.commit(), and failures of either are rethrown.
	 */
	public synchronized void commit() throws SQLException{
		Statement st;
		
		if(!properties.autocommit){
			if(properties.commitClausule.length()>0){
				st=connection.createStatement();
				try{
					st.execute(properties.commitClausule);
				}finally{
					close(st);
				}
			}else{
				try{
					connection.commit();
				}catch(Exception ex){
					logger.error(ex);
					throw ex;
				}
			}
		}
	}

	/**
	 * The SQL is first rewritten by WFRData.modifySQL for this connection; configuration then
	 * selects a cached or plain result set.
	 */
	public synchronized ResultSet getResultSet4Metadata(String query) throws Exception{
		query=WFRData.modifySQL(query, this);
		ResultSet rs=null;
		if(useCachedResultset4Metadata()){
			rs=getResultSet2(new PreparedSQL(query));
		}else{
			rs=getResultSet(new PreparedSQL(query));
		}
		return rs;
	}

	public synchronized CachedResultSet getResultSet2(String query) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		CachedResultSet rs=new CachedResultSet(query, this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		rs.open();
		return rs;
	}

	public synchronized ResultSet getResultSet(String query) throws Exception{
		Statement st;
		ResultSet rs;
		
		checkOpen();
		checkStartTransaction();
		
		st=getStatement();
		rs=null;
		
		ResultSet res=st.executeQuery(query);
		if(properties.trimstr){
			rs=new TrimResultSet(res);
		}else{
			rs=res;
		}
		
		return rs;
	}

	/**
	 * The argument must be a CachedResultSet. Its SQL and parameters are rerun, and the new set is
	 * opened before the old one is closed, so a failed reopen leaves the old set open.
	 */
	public synchronized CachedResultSet refreshResultSet(ResultSet rs) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		CachedResultSet crs=new CachedResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams(), this, properties.fetchsize, properties.timeout, -1);
		crs.setMaxPages(properties.maxPages);
		crs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		crs.open();
		close(rs);
		return crs;
	}
	
	/**
	 * Same flow as the list-parameter variant, with SQL and values taken from the PreparedSQL.
	 */
	public synchronized ResultSet getResultSet(PreparedSQL ptx) throws Exception{
		PreparedStatement st;
		ResultSet rs=null;
		
		checkOpen();
		checkStartTransaction();
		
		st=null;
		try{
			st=connection.prepareStatement(ptx.getSQL(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			if(properties.fetchsize!=-1){
				st.setFetchSize(properties.fetchsize);
			}
			Functions.setParams(st, ptx.getValues());
			rs=st.executeQuery();
		}catch(Exception ex){
			close(st);
			throw ex;
		}
		return rs;
	}

	/**
	 * Cached counterpart of the PreparedSQL query, opened with this connection's paging settings.
	 */
	public synchronized CachedResultSet getResultSet2(PreparedSQL pSql) throws Exception{
		checkOpen();
		checkStartTransaction();
		
		CachedResultSet rs=new CachedResultSet(pSql.getSQL(), pSql.getValues(), this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		rs.open();
		return rs;
	}

	/**
	 * 
	 * @return connection
	 * @throws Exception
	 * 
	 * Usar siempre getConnection, ya que si no hemos iniciado la transaccion llamando al metodo startTransaction() no tendremos los cambios en esta.
	 */
	public Connection getConnection() throws Exception{
		// Running the checks here means a caller that grabs the raw link still gets a borrowed
		// link in pooled mode and triggers any deferred transaction.
		checkOpen();
		checkStartTransaction();
		
		return connection;
	}

	/**
	 * Returns the new key, or null when fieldPK is null, the driver has no auto-increment support
	 * or no key row comes back. Driver-generated keys are requested only when no auto-increment
	 * query is configured. Parameters are bound from WFRFormData or a List, and any text left in
	 * the log buffer by binding is logged. Nothing is committed here.
	 */
	public synchronized Object execInsertStatement(String query, String table, String fieldPK, Object params, StringBuffer log) throws Exception{
		PreparedStatement st;
		ResultSet rs;
		
		checkOpen();
		checkStartTransaction();
		
		st=null;
		rs=null;
		try{
			if(getMetaData().hasAutoincSuport() && getAutoinc().length()==0){
				st=getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}else{
				st=getConnection().prepareStatement(query);
			}
			if(params!=null){
				if(params instanceof WFRFormData){
					((WFRFormData)params).setParams(st, log);
				}else{
					Functions.setParams(st, (List<Object>)params, log);
				}
			}
			if(log!=null && log.toString().trim().length()>0){
				logger.info("", "", a.a(""), log.toString());
			}
			st.executeUpdate();
			//Check PK Return
			if(getMetaData().hasAutoincSuport()){
				if(fieldPK!=null){
					try{
						// A configured auto-increment query takes precedence over driver keys; the
						// table and key column names are substituted into it.
						if(getAutoinc().length()>0){
							query=getAutoinc();
							query=query.replaceAll(a.a(""), table);
							query=query.replaceAll(a.a(""), fieldPK);
							rs=getResultSet(query);
						}else{
							rs=st.getGeneratedKeys();
						}
						if(rs.next()){
							if(fieldPK!=null){
								return rs.getObject(1);
							}
						}
					}finally{
						close(rs);
					}
				}
			}
		}finally{
			close(st);
		}
		return null;
	}

	/**
	 * Returns the first column of a query built from the table and key plus one, or 1 when no row
	 * comes back. A SQL NULL reads as 0 through getInt, so it also gives 1; e.g. 41 gives 42.
	 */
	public int getSelectMax(String table, String key)  throws Exception{
		ResultSet rs;
		
		beginWork();
		checkStartTransaction();
		
		int val=1;
		rs=getResultSet(a.a("")+table+a.a("")+key);
		if(rs.next()){
			val=rs.getInt(1)+1;
		}
		close(rs);
		return val;
	}

	public String getGenerator() {
		return properties.generator;
	}

	/**
	 * True when a generator SQL is configured.
	 */
	public boolean hasGeneratorSupport() {
		return getGenerator().length()>0;
	}

	/**
	 * When the key equals a fixed value, returns the first column of a table query plus one, or an
	 * empty string when no row comes back or the query fails. Otherwise a generator SQL, if
	 * configured, supplies the id with the key substituted, and its value is used as is. Without
	 * one, a shared per-key counter is used. Errors are logged and return an empty string.
	 */
	public String getGenID(String key, String table, String field) {
		String ret;
		int genVal;
		
		if(key.equals(a.a(""))){
			ResultSet rs=null;
			try{
				checkOpen();
				checkStartTransaction();
				
				rs=getResultSet(a.a("")+table+a.a("")+field);
				if(rs.next()){
					genVal=(rs.getInt(1)+1);
					ret=String.valueOf(genVal);
				}else{
					ret="";
				}
			}catch(Exception ex){
				ret="";
			}finally{
				close(rs);
			}
		}else{
			genVal=1;
			ret="";
			key=key.replaceAll(a.a(""), "");
			try{
				checkOpen();
				checkStartTransaction();
				ResultSet rs;
				if(getGenerator().trim().length()==0){
					// Without a generator, keep a per-key counter seeded from the table
					synchronized(genValues){
						if(!genValues.containsKey(key)){
							// The table seeds the counter only on first use, e.g. a seed of 41
							// gives 42, then later calls give 43 and 44 without touching the
							// database; with no row, it starts at 1.
							rs=getResultSet(a.a("")+table+a.a("")+field);
							if(rs.next()){
								genVal=(rs.getInt(1)+1);
							}
							close(rs);
						}else{
							genVal=Integer.parseInt(genValues.get(key))+1;
							genValues.remove(key);
						}
						genValues.put(key, String.valueOf(genVal));
					}
				}else{
					String sql=getGenerator();
					sql=sql.replaceAll(a.a(""), key);
					rs=getResultSet(sql);
					if(rs.next()){
						genVal=rs.getInt(1);
					}
					close(rs);
				}
				
				ret=String.valueOf(genVal);
			}catch(Exception ex){
				ret="";
				logger.error("", "", ex);
			}
		}
		return ret;
	}
	
	/**
	 * Reuses this connection's user and password.
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception{
		return getNewDBConnection(pooled, poolProperties, updateSession, properties.user, properties.password);
	}
	
	/**
	 * Works on a copy of the properties; null arguments keep the current values. The result is an
	 * independent connection that is not registered as a sub-connection.
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password) throws Exception {
		DBConnectionProperties props = (DBConnectionProperties) properties.clone();
		if(pooled!=null){
			props.pooled = pooled;
		}
		if(poolProperties!=null){
			props.poolProperties = poolProperties;
		}
		if(updateSession!=null){
			props.updateSession = updateSession;
		}
		
		props.user = user;
		props.password = password;
		
		return new DBConnection(props);
	}
	
	/**
	 * Copies every setting, including the pool mode and user credentials.
	 */
	public DBConnection getNewDBConnection() throws Exception {
		return getNewDBConnection(null, null, null);
	}

	public DBConnection getDBConnection(String dbid) throws Exception{
		return getSubconnection(dbid);
	}

	/**
	 * Also records the value in the properties, so links borrowed later by beginWork get it and
	 * commit() skips work while it is true.
	 */
	public void setAutoCommit(boolean autocommit) throws Exception{
		properties.autocommit = autocommit;
		if(connection != null){
			connection.setAutoCommit(autocommit);
		}
	}
	
	/**
	 * Uses the pool and session settings from configuration.
	 */
	public static DBConnection createConnection(WFREFile wfreFile) throws Exception{
		return createConnection(wfreFile, null, null, null);
	}
	
	/**
	 * Builds the URL from the driver's template, filling its placeholders from the descriptor. It
	 * then loads every other setting from configuration keyed by the driver name, applies the
	 * explicit overrides, and opens the connection. The schema command is set afterwards, followed
	 * by a second initialize.
	 */
	public static DBConnection createConnection(WFREFile wfreFile, Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception{
		DBConnectionProperties props;
		String value;
		String drivername;
		String param;
		String parserValue;
		String keyParam;
		String from;
		String regex;
		StringBuffer sb_data;
		String tparam;
		Pattern p;
		WFREFile originalWfreFile=wfreFile;
		// Descriptors whose type equals a fixed value are first mapped to a concrete driver by
		// convert.
		if(wfreFile.getDBType().equals(a.a(""))){
			wfreFile=convert(wfreFile);
		}
		props=new DBConnectionProperties();
		drivername=wfreFile.getDBType();
		value=WFRConfig.database().get(drivername,a.a(""));
		
		param=wfreFile.getParameter(WFRConfig.database().get(drivername, a.a("")));
		// For one driver, the server parameter is cut at a separator and cleaned. Its
		// placeholder's second group supplies a default when the parameter is blank. replaceAll
		// resets the matcher, so the earlier find only reads the default and every occurrence is
		// still replaced.
		if (drivername.equals("") && param.indexOf(a.a("")) != -1) {
			param = param.substring(0, param.indexOf(a.a(""))); 
			param=param.replaceAll(a.a(""), a.a(""));
			p=Pattern.compile(a.a("")+WFRConfig.database().get(drivername, a.a(""))+a.a(""),Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(value);
			String defaultValue = null;
			if(m.find()){
				defaultValue = m.group(2);
			}
			if(param == null || param.trim().length() == 0) {
				if(defaultValue != null) {
					param = defaultValue;
				}else{
					param = "";
				}
			}
			value=m.replaceAll(param);
		}
		
		// Fill each URL placeholder with the file's parameter, or with the placeholder's default
		Object[] keys = wfreFile.getKeys();
		// Example: if the descriptor leaves a key blank and the template's placeholder for it has
		// a default in its second group, the default is used; with neither, the placeholder is
		// removed.
		for(int i=0;i<keys.length;i++) {
			parserValue=(String)keys[i];
			tparam=wfreFile.getParameter(parserValue);
			keyParam=tparam.replaceAll(a.a(""), a.a(""));
			p=Pattern.compile(a.a("")+parserValue+a.a(""),Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(value);
			String defaultValue = null;
			if(m.find()){
				defaultValue = m.group(2);
			}
			if(keyParam == null || keyParam.trim().length() == 0) {
				if(defaultValue != null) {
					keyParam = defaultValue;
				}else{
					keyParam = "";
				}
			}
			value=m.replaceAll(keyParam);
		}
		
		// Each match of this pattern is replaced by its own first group.
		if(value.indexOf("")!=-1){
			regex=a.a("");
			p=Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(value);

			sb_data=new StringBuffer();
			while(m.find()){
				from=m.group(1);
				m.appendReplacement(sb_data, from);
			}
			m.appendTail(sb_data);
			value=sb_data.toString();
		}
		
		// Removes any remaining matches of this pattern from the URL.
		if(value.indexOf("")!=-1){
			p=Pattern.compile(a.a(""));
			value=p.matcher(value).replaceAll("");
		}
		
		props.drivername=drivername;
		props.className=WFRConfig.database().get(drivername, a.a(""));
		props.url=value;
		
		props.dataSource = wfreFile.getParameter(a.a(""));
		
		props.user=wfreFile.getParameter(WFRConfig.database().get(drivername, a.a("")));
		props.password=wfreFile.getParameter(WFRConfig.database().get(drivername, a.a("")));
		
		props.autocommit = WFRConfig.database().getBoolean(drivername, a.a(""));
		props.commitClausule = WFRConfig.database().get(drivername, a.a("")).trim();
		props.startTransactionClausule=WFRConfig.database().get(drivername, a.a("")).trim();
		props.rollbackTransactionClausule=WFRConfig.database().get(drivername, a.a("")).trim();
		props.trimstr=WFRConfig.database().getBoolean(drivername, a.a(""));
		props.fetchsize=WFRConfig.database().getInt(drivername, a.a(""));
		props.generator=WFRConfig.database().get(drivername, a.a(""));
		props.append4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.modify4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.insert4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.addCondition4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.removeOrderBy4MeataData=Functions.stringToBoolean(WFRConfig.database().get(drivername, a.a("")));
		props.useCachedResultset4Metadata=Functions.stringToBoolean(WFRConfig.database().get(drivername, a.a("")));
		props.timeout=WFRConfig.database().getInt(drivername, a.a(""));
		
		props.exceptForeignKey = WFRConfig.database().getList(drivername, a.a(""));
		props.exceptPrimaryKey = WFRConfig.database().getList(drivername, a.a(""));
		props.autoinc=WFRConfig.database().get(drivername, a.a(""));
		
		props.initializeCommand=WFRConfig.database().getList(drivername, a.a(""));
		
		// The transaction setting applies only when configured; a driver without transaction
		// support is forced into auto-commit.
		if(WFRConfig.database().get(drivername, a.a("")).trim().length()>0){
			props.supportTransaction=WFRConfig.database().getBoolean(drivername, a.a(""));
			if(!props.supportTransaction){
				props.autocommit = true;
			}
		}
		
		// Explicit arguments override configuration; null keeps the configured value.
		if(pooled!=null){
			props.pooled = pooled;
		}
		if(poolProperties!=null){
			props.poolProperties = poolProperties;
		}
		if(updateSession!=null){
			props.updateSession = updateSession;
		}
		
		// The constructor opens the link and runs initialize before the descriptor and schema
		// command are attached, which is why initialize runs again at the end.
		DBConnection db=new DBConnection(props);
		db.setWfreFile(wfreFile);
		db.setOriginalWfreFile(originalWfreFile);
		
		String schemaCommand=WFRConfig.database().get(drivername, a.a(""));
		String schemaParam=WFRConfig.database().get(drivername, a.a(""));
		// A schema command is used only when both the command and its parameter name are
		// configured and the descriptor supplies a value; otherwise a debug message is written.
		if(schemaCommand.trim().length()>0){
			if(schemaParam.trim().length()>0){
				String schema=wfreFile.getParameter(schemaParam);
				if (schema != null && schema.trim().length() != 0) {
					schemaCommand=Functions.replaceParam(schemaCommand,a.a(""),wfreFile.getParameter(schemaParam));
					db.setSchemaCommand(schemaCommand);

				} else {
					logger.debug("", "", a.a("")+ schemaParam+a.a(""));
				}
			}else{
				logger.debug("", "",
						a.a(""));
			}
		}
		// The server name is the server parameter up to a separator.
		String server = param;
		if(param != null && server.indexOf("") != -1){
			server = server.substring(0, server.indexOf(""));
		}
		db.setServer(server);
		db.initialize();
		return db;
	}
	
	/**
	 * Takes effect on the next initialize.
	 */
	public void setSchemaCommand(String schemaCommand){
		properties.schemaCommand = schemaCommand;
	}

	public String getSchemaCommand(){
		return properties.schemaCommand;
	}

	/**
	 * Only changes how later beginWork and endWork calls behave; nothing is opened or released
	 * now.
	 */
	public void setPooled(boolean pooled){
		properties.pooled = pooled;
	}
	
	private void setOriginalWfreFile(WFREFile originalWfreFile) {
		this.originalWfreFile = originalWfreFile;
	}
	
	public WFREFile getOriginalWfreFile() {
		return originalWfreFile;
	}
	
	private void setWfreFile(WFREFile wfreFile) {
		this.wfreFile = wfreFile;
	}
	
	public WFREFile getWfreFile() {
		return wfreFile;
	}

	/**
	 * Closes sub-connections recursively, then clears the map and the parent link. Without
	 * auto-commit, uncommitted work is rolled back and rollback errors are ignored, so callers
	 * must commit first. Non-pooled links are closed and nulled; pooled ones are handed back
	 * through endWork.
	 */
	public synchronized void closeConnection() throws Exception{
		Collection<DBConnection> collection;
		
		if(subConnections!=null){
			collection=subConnections.values();
			for(DBConnection subconnection : collection){
				subconnection.closeConnection();
			}
			subConnections.clear();
		}
		parent=null;
		try{
			if(!properties.autocommit){
				try{
					connection.rollback();
				}catch(Exception ex){
					
				}
			}
		}catch(Exception ex){
			
		}finally{
			if(!properties.pooled){
				connection.close();
				connection=null;
			}else{
				endWork();
			}
		}
	}

	public String getDriverName(){
		return properties.drivername;
	}

	/**
	 * Appends one entry per sub-connection containing its key and the file path path+key plus a
	 * suffix, separated from the previous entry. It also writes that sub-connection's original
	 * descriptor to the same file. The path is joined to the key with no separator, so a directory
	 * must end with its own separator.
	 */
	public String saveSubConnections(String path) throws Exception{
		String content = "";
		DBConnection subConnection;
		for(String key : getSubConnections().keySet()){
			if(content.length() != 0){
				content=content + a.a("");
			}
			subConnection = getSubconnection(key);
			content = content+key+""+path+key+a.a("");
			subConnection.getOriginalWfreFile().saveOtherCopy(new File(path+key+a.a("")));
		}
		return content;
	}

	/**
	 * Builds the URL by filling the configured database-type and host placeholders, when the
	 * driver defines them, and a name placeholder. It applies the same cleanup and property
	 * loading as the descriptor factory. There are no pool or session overrides and no schema
	 * command.
	 */
	public static DBConnection createConnection(String drivername, String host, String dbtype, String user, String password, String name) throws Exception{
		String value;
		DBConnectionProperties props=new DBConnectionProperties();
		value=WFRConfig.database().get(drivername,a.a(""));
		if(WFRConfig.database().get(drivername, a.a("")).length()>0){
			value=Functions.replaceParam(value,WFRConfig.database().get(drivername, a.a("")),dbtype);
		}
		
		if(WFRConfig.database().get(drivername, a.a("")).length()>0){
			value=Functions.replaceParam(value,WFRConfig.database().get(drivername, a.a("")),host);
		}
		
		value=Functions.replaceParam(value,a.a(""),name);
		if(value.indexOf("")!=-1){
			String reg2 = a.a("");
			Pattern p;
			p=Pattern.compile(reg2,Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(value);

			StringBuffer sb_data=new StringBuffer();
			while(m.find()){
				String from=m.group(1);
				m.appendReplacement(sb_data, from);
			}
			m.appendTail(sb_data);
		
			value=sb_data.toString();
		}
		
		if(value.indexOf("")!=-1){
			Pattern p=Pattern.compile(a.a(""));
			value=p.matcher(value).replaceAll("");
		}
		props.drivername=drivername;
		props.className=WFRConfig.database().get(drivername, a.a(""));
		props.url=value;
		
		props.user=user;
		props.password=password;
		
		props.autocommit=WFRConfig.database().getBoolean(drivername,a.a(""));
		props.commitClausule = WFRConfig.database().get(drivername, a.a("")).trim();
		props.startTransactionClausule=WFRConfig.database().get(drivername, a.a("")).trim();
		props.rollbackTransactionClausule=WFRConfig.database().get(drivername, a.a("")).trim();
		props.trimstr=WFRConfig.database().getBoolean(drivername,a.a(""));
		props.fetchsize=WFRConfig.database().getInt(drivername,a.a(""));
		props.generator=WFRConfig.database().get(drivername, a.a(""));
		props.append4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.modify4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.insert4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.addCondition4MeataData=WFRConfig.database().get(drivername, a.a(""));
		props.removeOrderBy4MeataData=Functions.stringToBoolean(WFRConfig.database().get(drivername, a.a("")));
		props.useCachedResultset4Metadata=Functions.stringToBoolean(WFRConfig.database().get(drivername, a.a("")));
		props.timeout=WFRConfig.database().getInt(drivername,a.a(""));
		
		props.exceptForeignKey = WFRConfig.database().getList(drivername, a.a(""));
		props.exceptPrimaryKey = WFRConfig.database().getList(drivername, a.a(""));
		props.autoinc=WFRConfig.database().get(drivername, a.a(""));
		
		props.initializeCommand=WFRConfig.database().getList(drivername, a.a(""));

		if(WFRConfig.database().get(drivername, a.a("")).trim().length()>0){
			props.supportTransaction=WFRConfig.database().getBoolean(drivername,a.a(""));
			if(!props.supportTransaction){
				props.autocommit = true;
			}
		}
		
		DBConnection dbconnection=new DBConnection(props);
		String server = host;
		if(host != null && server.indexOf("") != -1){
			server = server.substring(0, server.indexOf(""));
		}
		dbconnection.setServer(server);
		dbconnection.initialize();
		return dbconnection;
	}

	/**
	 * Works on a clone. A parameter is parsed into a map, and when it carries the expected key,
	 * its value is compared with every configuration group's non-empty pattern. A matching group
	 * sets the DB type and copies two parameters; with several matches, the last one wins. Any
	 * failure prints the stack trace and returns the input unchanged.
	 */
	public static WFREFile convert(WFREFile wfrefile){
		try{
			WFREFile converted=(WFREFile)wfrefile.clone();
			String intelformat=wfrefile.getParameter(a.a(""));
			Map<String, String> intelligentParams=Functions.stringToMap(intelformat, a.a(""), "");
			String pattern;
			if(intelligentParams.containsKey(a.a(""))){
				for(String db : WFRConfig.database().getGroupsNames()){
					pattern=WFRConfig.database().get(db, a.a(""));
					if(pattern.length()>0){
						if(intelligentParams.get(a.a("")).equals(pattern)){
							converted.setDBType(db);
							converted.setParameter(a.a(""), wfrefile.getParameter(a.a("")));
							converted.setParameter(a.a(""), wfrefile.getParameter(a.a("")));
						}
					}
				}
			}
			return converted;
		}catch(Exception ex){
			ex.printStackTrace();
			return wfrefile;
		}
	}

	public void setAccessUser(WFRAccessUser user) {
		this.accessUser = user;
	}

	/**
	 * Locked counterpart of close(ResultSet): the owning statement is closed first unless it is a
	 * DelegatingPreparedStatement.
	 */
	public synchronized void syncClose(ResultSet... resultSets){
		if(resultSets!=null){
			for(ResultSet resultSet : resultSets){
				if(resultSet!=null){
					try{
						if(!(resultSet.getStatement() instanceof DelegatingPreparedStatement)){
							syncClose(resultSet.getStatement());
						}
						resultSet.close();
					}catch(Exception ex){
						
					}
				}
			}
		}
	}

	/**
	 * When the string form of the result set contains a fixed value, a WFRResultSet is judged by
	 * its row number and other types by probing column 1, which throws when there is no current
	 * row. Otherwise a non-zero row number means data. Any exception gives false.
	 */
	public static boolean resultSetHasData(ResultSet rs){
		String str;
		
		str=rs.toString();
		try{
			if(str.contains(a.a(""))){
				if(rs instanceof WFRResultSet){
					return rs.getRow()!=0;
				}else{
					rs.getObject(1);
					return true;
				}
			}else{
				return rs.getRow()!=0;
			}
			
		}catch(Exception ex){
			return false;
		}
	}

	public String getKey() {
		return key;
	}

	/**
	 * Set by createSubconnection to the id the child is stored under in its parent's map.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Mutable settings bag copied field by field by clone. A fetchsize of -1 means no fetch size
	 * is set on statements. loginTimeout goes to DriverManager. timeout, maxPages and
	 * openCursorOnNewPage are handed to each CachedResultSet. The session fields are replayed on
	 * new links, and session_connection holds the hash code of the link the session was registered
	 * on, or -1 for none.
	 */
	public static class DBConnectionProperties implements Serializable,Cloneable{
		private static final long serialVersionUID = -191559481547978787L;
		public String className="";
		public String drivername="";
		public String url="";
		public String dataSource="";
		public String user="";
		public String password="";
		public boolean autocommit=false;
		public boolean trimstr;
		public int fetchsize=100;
		public String generator="";
		public String commitClausule="";
		public String startTransactionClausule="";
		public String rollbackTransactionClausule="";
		public int timeout=0;
		public int loginTimeout=20;
		public String append4MeataData="";
		public String modify4MeataData="";
		public String insert4MeataData="";
		public String addCondition4MeataData="";
		public boolean removeOrderBy4MeataData=false;
		public boolean useCachedResultset4Metadata=false;
		public String schemaCommand="";
		public List<String> initializeCommand=new ArrayList<String>();
		public String autoinc="";
		public boolean supportTransaction=true;
		public List<String> exceptForeignKey=Collections.emptyList();
		public List<String> exceptPrimaryKey=Collections.emptyList();
		public boolean pooled=false;
		public DBPool.DBPoolProperties poolProperties=new DBPool.DBPoolProperties();
		public int maxPages=0;
		public boolean openCursorOnNewPage=false;
		public boolean updateSession=false;
		public String session_sys="";
		public String session_user="";
		public String session_name="";
		public String session_host="";
		public String session_ip="";
		public int session_connection=-1;
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			// Shallow copy: the lists are shared with the original. Resetting session_connection
			// forces the session to be registered again on the copy's link. poolProperties is
			// shared on purpose, and createSubconnection clones it itself before changing the id.
			DBConnectionProperties props=(DBConnectionProperties)super.clone();
			props.session_connection=-1;
			props.poolProperties=poolProperties;
			return props;
		}
	}

}
