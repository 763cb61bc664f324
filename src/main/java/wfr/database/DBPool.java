package wfr.database;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import wfr.database.DBConnection.DBConnectionProperties;

/**
 * Pools of connections, one for each pool id (and database user), handed on
 * to commons-dbcp.
 */
public class DBPool {

	/** pool id -> (url and user -> pool) */
	private static final Map<String, Map<String, BasicDataSource>> pools = new HashMap<String, Map<String, BasicDataSource>>();

	/**
	 * Takes a connection from the pool of the given properties, creating the
	 * pool at its first use. Closing the connection gives it back.
	 * 
	 * @param props connection properties
	 * @param poolProps pool properties
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getConnection(DBConnectionProperties props, DBPoolProperties poolProps) throws SQLException {
		BasicDataSource ds;
		synchronized (pools) {
			Map<String, BasicDataSource> users = pools.get(poolProps.id);
			if (users == null) {
				users = new HashMap<String, BasicDataSource>();
				pools.put(poolProps.id, users);
			}
			String key = props.url + "\n" + props.user;
			ds = users.get(key);
			if (ds == null) {
				ds = new BasicDataSource();
				ds.setDriverClassName(props.className);
				ds.setUrl(props.url);
				ds.setUsername(props.user);
				ds.setPassword(props.password);
				ds.setDefaultAutoCommit(props.autocommit);
				ds.setInitialSize(poolProps.initialSize);
				ds.setMaxActive(poolProps.maxActive);
				ds.setMaxWait(poolProps.maxWait);
				ds.setMinIdle(poolProps.minIdle);
				ds.setMaxIdle(poolProps.maxIdle);
				users.put(key, ds);
			}
		}
		return ds.getConnection();
	}

	/**
	 * Closes the pools of the given id.
	 * 
	 * @param id pool id
	 * @throws SQLException
	 */
	public static void close(String id) throws SQLException {
		Map<String, BasicDataSource> users;
		synchronized (pools) {
			users = pools.remove(id);
		}
		if (users != null) {
			SQLException error = null;
			for (Iterator<BasicDataSource> i = users.values().iterator(); i.hasNext();) {
				try {
					i.next().close();
				} catch (SQLException e) {
					error = e;
				}
			}
			if (error != null) {
				throw error;
			}
		}
	}

	/**
	 * Closes the pools of the given properties.
	 * 
	 * @param poolProps pool properties
	 * @throws SQLException
	 */
	public static void close(DBPoolProperties poolProps) throws SQLException {
		if (poolProps != null) {
			close(poolProps.id);
		}
	}

	/**
	 * Settings of a pool; the sizes and the wait (in milliseconds, -1 for no
	 * limit) are those of commons-dbcp.
	 */
	public static class DBPoolProperties implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public String id = "";
		public int initialSize = 0;
		public int maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;
		public int maxWait = (int) GenericObjectPool.DEFAULT_MAX_WAIT;
		public int minIdle = GenericObjectPool.DEFAULT_MIN_IDLE;
		public int maxIdle = GenericObjectPool.DEFAULT_MAX_IDLE;

		@Override
		public DBPoolProperties clone() {
			try {
				return (DBPoolProperties) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}
	}
}
