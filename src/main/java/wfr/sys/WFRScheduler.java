package wfr.sys;

import java.util.Timer;
import java.util.TimerTask;

import wfr.util.Logger;

/**
 * Agendador dos WFRs em execução: a cada intervalo refaz a lista de WFREs
 * disponíveis quando ela foi descartada (WFRLoader.reloadAll), carregando os
 * sistemas conforme a configuração do WFRLoader.
 */
public class WFRScheduler extends Timer {
	private static Logger logger = Logger.getLogger(WFRScheduler.class);

	public WFRScheduler(int sleep) {
		super(true);
		scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					WFRLoader.systemsList();
				} catch (Exception e) {
					logger.error("", "", e);
				}
			}
		}, sleep, sleep);
	}
}
