/*
 * Runs one scheduled rule as a thread in the controller's thread group, named after the rule.
 * Non-JS rules execute inside a transaction that is committed on success and rolled back on
 * failure. The job is removed from the controller when the thread ends or is interrupted, so
 * removeJob can be called twice for one job.
 */
package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class FlowJob extends Thread {

	private Job job;
	private FlowJobController jobController;
	private WFRSystem system;
	private static final Logger logger = Logger.getLogger(FlowJob.class);
	private WFRData data;

	public FlowJob(FlowJobController jobController, Job job) {
		super(jobController.getJobs(), job.getRuleName());
		this.jobController = jobController;
		this.job = job;
		system = jobController.getSystem();
		try {
			// On failure data stays null; executeRule then hits a NullPointerException that its
			// catch logs, and the rollback is skipped.
			data=new WFRData(system);
		} catch (Exception err) {
			logger.error("SYSTEM",system.getCode(), err);
		}
	}

	@Override
	public void run() {
		try{
			executeRule();
		} finally {
			// The finally removes the job even after unexpected runtime errors.
			jobController.removeJob(job.getId());
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		jobController.removeJob(job.getId());
	}

	private void executeRule() {
		// JS rules are not run here at all; the job is simply removed.
		if (!system.getJSManager().isJSRule(job.getRuleName())){
			try {
				WFRRuleClient client=new WFRRuleClient(system, data, new PrintWriter(new CharArrayWriter()));
				WFRFormData formData=new WFRFormData();
				WFRRule rule = system.getRuleManager().getRuleClass(job.getRuleName(), client, data.connection(), formData, true);
				Variant[] parametros = null;
				// Parameters stay null when the job has none; otherwise each value is wrapped
				// through VariantPool in order.
				if (job.getParameters() != null && job.getParameters().size() > 0) {
					parametros = new Variant[job.getParameters().size()];
					for (int i = 0; i < job.getParameters().size(); i++)
						parametros[i] = VariantPool.get(job.getParameters().get(i));
				}
				data.connection().startTransactionIfNecessary();
				rule.execute(parametros);
				data.connection().commitTransaction();
			} catch (Exception e) {
				logger.error("SYSTEM",system.getCode(), a.a("") + job.getRuleName() + a.a(""), e);
				try {
					if (data != null)
						data.connection().rollbackTransaction();
				} catch (Exception err) {
					logger.error("SYSTEM",system.getCode(), a.a("") + job.getRuleName() + a.a(""), err);
				}
			}
		}

	}
}
