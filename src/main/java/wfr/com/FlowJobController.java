/*
 * Polls the database once a minute for scheduled flow jobs that match the current time and starts
 * a FlowJob thread for each one. The thread opens its own connection, builds the query text once,
 * then loops until the system reports it is closed. Each pass binds the current date and the
 * minute, hour, day, month and weekday values, reads the matching rows into Job objects, and skips
 * any id already in jobsMap. An id stays blocked until removeJob is called. killAll interrupts the
 * jobs thread group and closes the connection.
 */
package wfr.com;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class FlowJobController extends Thread {

	private WFRSystem system;

	private static final Logger logger = Logger
			.getLogger(FlowJobController.class);

	/**
	 * Named after the system code; handed out through getJobs.
	 */
	private ThreadGroup jobs;
	/**
	 * Connection owned by this thread: opened in run and closed in killAll.
	 */
	private DBConnection db;

	/**
	 * Frees the id so canExecute lets a later pass start that job again.
	 */
	public void removeJob(long id) {
		jobsMap.remove(id);
	}

	public ThreadGroup getJobs() {
		return jobs;
	}

	// mapa de jobs actualmente en ejecuccion
	private final Map<Long, FlowJob> jobsMap = Collections
			.synchronizedMap(new HashMap<Long, FlowJob>());

	public FlowJobController(WFRSystem system) {
		super(a.a(""));
		this.system = system;
		jobs = new ThreadGroup(a.a("")
				+ system.getCode());
	}

	public void run() {
		try {
			// If no connection can be opened, the error is logged and the thread ends without ever
			// polling.
			db = system.db.getNewDBConnection();
		} catch (Exception e) {
			logger.error("", system.getCode(), e);
			return;
		}

		// Built once and reused on every pass; only the bound values change.
		StringBuilder query = new StringBuilder();
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));

		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));

		while (!system.isClosed()) {

			PreparedStatement jobQuery = null;
			ResultSet rsJobs = null;

			try {
				Calendar cal = Calendar.getInstance();
				java.sql.Date nowDate = new java.sql.Date(cal.getTimeInMillis());
				int i = 1;
				jobQuery = db.getPreparedStatement(query.toString());
				// Parameters are bound by position, so this order must match the placeholders in
				// the query text.
				jobQuery.setString(i++, "");
				jobQuery.setString(i++, system.getRealCode());
				jobQuery.setDate(i++, nowDate);
				jobQuery.setDate(i++, nowDate);

				jobQuery.setString(i++, FlowJobPrecision.MINUTE.name());
				jobQuery.setInt(i++, cal.get(Calendar.MINUTE));
				jobQuery.setString(i++, FlowJobPrecision.HOUR.name());
				jobQuery.setInt(i++, cal.get(Calendar.HOUR_OF_DAY));
				jobQuery.setString(i++, FlowJobPrecision.DAY.name());
				jobQuery.setInt(i++, cal.get(Calendar.DAY_OF_MONTH));
				jobQuery.setString(i++, FlowJobPrecision.MONTH.name());
				// Calendar.MONTH is zero-based, so one is added to give 1 to 12; for example March
				// gives 2 + 1 = 3.
				jobQuery.setInt(i++, cal.get(Calendar.MONTH) + 1);
				jobQuery.setString(i++, FlowJobPrecision.WEEKDAY.name());
				// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives
				// Monday = 1 up to Saturday = 6 and Sunday = 0. Sunday is then remapped to 7,
				// which makes the range Monday = 1 to Sunday = 7.
				int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
				if (weekday == 0) {
					weekday = 7;
				}
				jobQuery.setInt(i++, weekday);
				rsJobs = jobQuery.executeQuery();
				while (rsJobs.next()) {
					long jobId = rsJobs.getLong(a.a(""));
					String flowName = rsJobs.getString(a.a(""));
					String flowParams = rsJobs.getString(a.a(""));
					Job job = new Job();
					job.setId(jobId);
					job.setRuleName(flowName);
					// Each line of the stored parameter text becomes one parameter.
					List<String> params = Functions.stringToList(flowParams,
							"\n");
					job.setParameters(params);
					// Keeps a job id from running twice at once while an earlier run is still
					// registered.
					if (canExecute(jobId)) {
						FlowJob jThread = new FlowJob(this, job);
						// The thread is registered in the map before it starts.
						jobsMap.put(jobId, jThread);
						logger.info("",
								system.getCode(),
								a.a("")
										+ flowName
										+ a.a(""));
						jThread.start();
					}
				}
			} catch (Exception e) {
				// A failure in one pass is only logged, and the loop tries again on the next
				// minute.
				logger.error("", system.getCode(), e);
			} finally {
				// Cleanup and the sleep run in finally, so even a failed pass waits for the next
				// minute boundary. For example, at 45.3 s into a minute, 60000 - 45300 = 14700 ms.
				try {
					DBConnection.close(rsJobs);
					DBConnection.close(jobQuery);
					// chequear los jobs cada minuto, al inicio del minuto siguiente
					Thread.sleep(60000 - System.currentTimeMillis() % 60000);
				} catch (InterruptedException e) {
					// An interrupt only ends the sleep early; the loop then checks isClosed again.
					logger.error("", system.getCode(), e);
				}
			}

		}
	}

	public WFRSystem getSystem() {
		return system;
	}

	private boolean canExecute(long jobId) {
		return !jobsMap.containsKey(jobId);
	}

	public Map<Long, FlowJob> getJobsMap() {
		return jobsMap;
	}

	/**
	 * Errors while closing the connection are swallowed, so shutdown carries on.
	 */
	public void killAll() {
		jobs.interrupt();
		try {
			if (db != null) {
				db.closeConnection();
			}
		} catch (Exception e) {

		}

	}
}
