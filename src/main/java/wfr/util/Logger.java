package wfr.util;

import java.util.logging.Level;

/**
 * Logger of the application. Hands every message on to java.util.logging,
 * prefixed with the system code and the user that produced it.
 * Debug messages are written when {@link #debugMode} is set (or when the
 * java.util.logging level of the class allows FINE).
 */
public class Logger {

	/** When true, debug messages are written at INFO level. */
	public static boolean debugMode = false;

	private final java.util.logging.Logger log;

	private Logger(Class<?> c) {
		log = java.util.logging.Logger.getLogger(c.getName());
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(c);
	}

	private static String format(String user, String system, String message, String detail) {
		StringBuilder sb = new StringBuilder();
		if (system != null && system.length() > 0) {
			sb.append('[').append(system).append("] ");
		}
		if (user != null && user.length() > 0) {
			sb.append(user).append(": ");
		}
		if (message != null) {
			sb.append(message);
		}
		if (detail != null && detail.length() > 0) {
			if (message != null && message.length() > 0) {
				sb.append(" - ");
			}
			sb.append(detail);
		}
		return sb.toString();
	}

	private Level debugLevel() {
		return debugMode ? Level.INFO : Level.FINE;
	}

	public void debug(String message) {
		log.log(debugLevel(), message);
	}

	public void debug(String user, String system, String message) {
		Level level = debugLevel();
		if (log.isLoggable(level)) {
			log.log(level, format(user, system, message, null));
		}
	}

	public void debug(String user, String system, Throwable t) {
		Level level = debugLevel();
		if (log.isLoggable(level)) {
			log.log(level, format(user, system, t.getMessage(), null), t);
		}
	}

	public void info(String message) {
		log.info(message);
	}

	public void info(String user, String system, String message) {
		if (log.isLoggable(Level.INFO)) {
			log.info(format(user, system, message, null));
		}
	}

	public void info(String user, String system, String message, String detail) {
		if (log.isLoggable(Level.INFO)) {
			log.info(format(user, system, message, detail));
		}
	}

	public void info(String user, String system, String message, Throwable t) {
		log.log(Level.INFO, format(user, system, message, null), t);
	}

	public void error(Throwable t) {
		log.log(Level.SEVERE, t.getMessage(), t);
	}

	public void error(String user, String system, Throwable t) {
		log.log(Level.SEVERE, format(user, system, t.getMessage(), null), t);
	}

	/**
	 * Logs an object (for example an XML element) as an error message.
	 */
	public void error(String user, String system, Object message) {
		if (message instanceof Throwable) {
			error(user, system, (Throwable) message);
		} else {
			log.severe(format(user, system, String.valueOf(message), null));
		}
	}

	public void error(String user, String system, String message, Throwable t) {
		log.log(Level.SEVERE, format(user, system, message, null), t);
	}

	public void error(String user, String system, String message, String detail, Throwable t) {
		log.log(Level.SEVERE, format(user, system, message, detail), t);
	}
}
