/*
 * Keeps the web application's folders and configuration objects in static caches that are filled
 * on first use. setContext fixes the web root, the name, the server hash and the files folder from
 * the servlet context and the request. It then loads config, which runs configDir to pick the
 * configuration root and derive the local, reports, systems and deploy folders from it. reset
 * empties every cache, runs setContext again and then calls WFRLoader.reloadAll.
 */
package wfr.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.WFRLoader;

public class WFRConfig {
	private static ServletContext context = null;

	private static String webdir = null;
	private static String confdir = null;
	private static String localdir = null;
	private static String reportsdir = null;
	private static String deploydir = null;
	private static String systemsdir = null;
	private static String generateddir = null;
	/**
	 * Read without the lock as setContext's first test, and assigned only near the end of a
	 * successful setup, so a failed setup leaves it null.
	 */
	private static volatile String filesDir = null;

	private static Config admin = null;
	private static Config config = null;
	private static Config database = null;
	private static Config skins = null;
	private static Config users = null;
	private static String name = "";
	private static String drive = null;
	private static String contextPath = "";
	/**
	 * setContext replaces this with the upper-cased MD5 of the local port followed by the context
	 * path, which names the per-server configuration copy in the shared folder; reset draws a new
	 * random one.
	 */
	private static String serverHash = RandomGUID.newGUID();
	private static String SYSTEMS_DIR = null;
	private static String AUTODEPLOY_DIR = null;
	private static Object semaphore = new Object();
	/** Set while a failed setup resets the settings: the setup that the reset runs does not reset them again */
	private static boolean resetting = false;
	private static Logger logger = Logger.getLogger(WFRConfig.class);

	public static String autodeployDir() {
		if (AUTODEPLOY_DIR == null) {
			AUTODEPLOY_DIR = dir() + a.a("");
		}
		return AUTODEPLOY_DIR;
	}

	public static String reportsGeneratedDir() {
		configDir();
		if (generateddir == null && webdir != null) {
			generateddir = Functions.fixPath(webdir + a.a(""));
		}
		return generateddir;
	}

	public static String filesDir() {
		return filesDir;
	}

	public static String drive() {
		// On Windows this is the first two characters of the web root, so C:\web gives C:;
		// elsewhere it is empty.
		if (drive == null) {
			if (Functions.isWindows()) {
				drive = dir().substring(0, 2);
			} else {
				drive = "";
			}
		}
		return drive;
	}

	public static void setName(String newName) {
		name = newName;
	}

	public static String reportsDir() {
		configDir();
		return reportsdir;
	}

	public static String reportsGeneratedURL() {
		return a.a("");
	}

	public static String reportsExecutable() {
		return reportsExecutable(a.a(""));
	}

	/**
	 * Deletes the shared-folder configuration copy that the current serverHash names.
	 */
	public static void clearServerHashFolder() {
		File f = new File(Functions.sharedFolder() + a.a("") + serverHash);
		if (f.exists()) {
			Functions.deleteFolder(f);
		}
	}

	/**
	 * The hashed copy is deleted while serverHash still names it. Every cache is then nulled,
	 * which setContext needs, because it skips setup unless both filesDir and webdir are null.
	 */
	public static void reset(HttpServletRequest request) throws Exception {
		Resources.reset();
		clearServerHashFolder();
		confdir = null;
		localdir = null;
		reportsdir = null;
		systemsdir = null;
		generateddir = null;
		deploydir = null;
		webdir = null;
		filesDir = null;
		admin = null;
		config = null;
		database = null;
		skins = null;
		users = null;
		SYSTEMS_DIR = null;
		AUTODEPLOY_DIR = null;
		serverHash = RandomGUID.newGUID();
		contextPath = "";
		setContext(request.getSession().getServletContext(), request);
		WFRLoader.reloadAll();
	}

	public static String getServletContextName() {
		return contextPath;
	}

	/**
	 * Loads once, from the file under configDir when it exists there and from the web root
	 * otherwise; admin, skins, database and config choose their files the same way.
	 */
	public static Config users() {
		if (users == null) {
			if ((new File(configDir() + a.a(""))).exists()) {
				users = new Config(configDir() + a.a(""));
			} else {
				users = new Config(dir() + a.a(""));
			}
		}
		return users;
	}

	public static Config admin() {
		if (admin == null) {
			if ((new File(configDir() + a.a(""))).exists()) {
				admin = new Config(configDir() + a.a(""));
			} else {
				admin = new Config(dir() + a.a(""));
			}
		}
		return admin;
	}

	/**
	 * Only a caller that finds filesDir and webdir null runs setup, one at a time under the lock.
	 * A failure is logged and reset runs once. reset re-enters this method under the same
	 * reentrant lock, and the resetting flag keeps that nested call from resetting again.
	 */
	public static void setContext(ServletContext context, HttpServletRequest request) throws UnsupportedEncodingException, MalformedURLException {
		if (filesDir == null) {
			synchronized (semaphore) {
				if (webdir == null) {
					try {
						WFRConfig.context = context;
						webdir = WFRConfig.context.getRealPath("");

						contextPath = request.getContextPath();

						if (contextPath.startsWith(a.a(""))) {
							contextPath = contextPath.substring(1, contextPath.length());
						}

						// getRealPath may return null when the application is not unpacked on
						// disk. The root is then rebuilt from a resource URL, but only on servers
						// whose info string has the given prefix.
						if (webdir == null) {
							if (WFRConfig.context.getServerInfo().startsWith(a.a(""))) {
								URL ra = WFRConfig.context.getResource(a.a(""));
								webdir = URLDecoder.decode(ra.toString(), a.a(""));
								if (Functions.isWindows()) {
									webdir = webdir.replace(a.a(""), "");
								} else {
									webdir = webdir.replace(a.a(""), "");
								}

								if (webdir.endsWith(a.a("")) || webdir.endsWith(a.a(""))) {
									webdir = webdir.substring(0, webdir.length() - 1);
								}
							}
						}

						name = request.getContextPath().replaceAll(a.a(""), "");
						serverHash = Functions.MD5AsString(request.getLocalPort() + request.getContextPath()).toUpperCase();
						// name and serverHash must already be set here, because config runs
						// configDir, which builds the configuration root from both and caches it.
						String usefileDir = config().get(a.a(""), a.a(""));
						// A non-blank configured folder wins, minus one trailing character when it
						// ends in either suffix; otherwise the files folder lies under the web
						// root.
						if (usefileDir.trim().length() > 0) {
							if (usefileDir.endsWith(a.a("")) || usefileDir.endsWith(a.a(""))) {
								usefileDir = usefileDir.substring(0, usefileDir.length() - 1);
							}
							filesDir = usefileDir;
						} else {
							filesDir = webdir + File.separator + a.a("");
						}

						logger.debug(a.a("") + contextPath + a.a("") + webdir + a.a("") + name + a.a("") + serverHash);
					} catch (Exception e) {
						logger.error("", "", e);
						if (!resetting) {
							resetting = true;
							try {
								reset(request);
							} catch (Exception resetError) {
								logger.error("", "", resetError);
							} finally {
								resetting = false;
							}
						}
					}
				}
			}
		}
	}

	public static String reportsExecutable(String reportName) {
		configDir();
		String dir = localdir + a.a("") + reportName;
		if (Functions.isLinux()) {
			return a.a("") + dir;
		}
		return dir;
	}

	public static Config skins() {
		if (skins == null) {
			if ((new File(configDir() + a.a(""))).exists()) {
				skins = new Config(configDir() + a.a(""));
			} else {
				skins = new Config(dir() + a.a(""));
			}
		}
		return skins;
	}

	public static String schemasDir() {
		return dir() + File.separatorChar + a.a("");
	}

	public static Config database() {
		if (database == null) {
			File f = new File(configDir() + a.a(""));
			if (f.exists()) {
				database = new Config(configDir() + a.a(""));
			} else {
				database = new Config(dir() + a.a(""));
			}
		}
		return database;
	}

	/**
	 * Only on first load are the proxy settings applied and each key of the given map turned into
	 * a system property, with the value config.get returns for that key.
	 */
	public static Config config() {
		if (config == null) {
			File f = new File(configDir() + a.a(""));
			if (f.exists()) {
				config = new Config(configDir() + a.a(""));
			} else {
				config = new Config(dir() + a.a(""));
			}
			String ip = config.get(a.a(""), a.a(""));
			String port = config.get(a.a(""), a.a(""));
			String nologon = config.get(a.a(""), a.a(""));
			String logonserver = config.get(a.a(""), a.a(""));
			Functions.setProxyServer(ip, port, nologon, logonserver);

			Map map = config.getMapItems(a.a(""));
			if (map != null) {
				for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					System.setProperty(key, config.get(a.a(""), key));
				}
			}

		}
		return config;
	}

	/**
	 * Sets only the web root; after this, the servlet setContext skips its setup, which runs only
	 * while the web root is null.
	 */
	public static void setContext(String dir) {
		webdir = dir;
	}

	/**
	 * Resolves once, after the web root is known; a non-null confdir marks it done. The root comes
	 * from the first of these that applies: an environment variable named after the application; a
	 * per-server copy in the shared folder, or the source folder if the copy is absent, when a
	 * given folder under the web root exists; a path in a system-folder file or another
	 * environment variable; or the default from a system property.
	 */
	public static String configDir() {
		if (webdir != null && confdir == null) {
			String aux = System.getProperty(a.a("")) + a.a("");

			String appname = name;
			if (appname == null || appname.length() == 0)
				appname = a.a("");

			String configDir_env = System.getenv(a.a("") + appname.toUpperCase());
			File confFolder = null;
			if (configDir_env != null && new File(configDir_env).exists()) {
				aux = configDir_env;
			} else {

				File test = new File(dir() + a.a(""));
				logger.debug(a.a("") + test.getAbsolutePath() + a.a("") + test.exists());
				if (test.exists()) {
					File shHashDir = new File(Functions.sharedFolder() + a.a("") + serverHash + a.a(""));
					logger.debug(a.a("") + shHashDir.getAbsolutePath() + a.a("") + shHashDir.exists());

					// Copied only when absent, so later changes under the web root reach the copy
					// only after clearServerHashFolder deletes it.
					if (!shHashDir.exists()) {
						try {
							shHashDir.mkdirs();
						} catch (Exception e) {
							logger.error("", "", e);
						}
						Functions.copyFolderTo(new File(dir() + a.a("")), shHashDir, false);
					}

					if (shHashDir.exists()) {
						aux = shHashDir.getAbsolutePath();
					} else {
						aux = dir() + a.a("");
					}
				} else {
					if (!Functions.isDotNetPlatform()) {
						confFolder = new File(Functions.systemFolder() + a.a(""));
						if (confFolder.exists()) {
							try {
								StringBuffer buff = Functions.getFileContent(Functions.systemFolder() + a.a(""));
								aux = buff.substring(buff.indexOf("") + 1, buff.length()).trim();
							} catch (Exception e) {
							}
						}
					}
					if (confFolder == null || !confFolder.exists()) {
						String localConfigDir = System.getenv("");
						if (localConfigDir != null) {
							confFolder = new File(localConfigDir);
							if (confFolder.exists() && confFolder.isDirectory()) {
								aux = localConfigDir;
							}
						}
					}
				}
			}
			localdir = Functions.fixPath(aux);
			confdir = Functions.fixPath(aux + a.a(""));
			reportsdir = Functions.fixPath(aux + a.a(""));
			systemsdir = Functions.fixPath(aux + a.a(""));

			// Unlike the other folders, an overriding deploy path is used as given, without
			// fixPath.
			String userDefinedDeployDir = System.getenv(a.a(""));

			// an environment variable can override the deploy dir
			if (userDefinedDeployDir != null)
				deploydir = userDefinedDeployDir;
			else
				deploydir = Functions.fixPath(aux + a.a(""));

			logger.info(a.a("") + localdir + a.a("") + reportsdir + a.a("") + systemsdir + a.a("") + deploydir);
		}

		return confdir;
	}

	public static String dir() {
		return webdir;
	}

	public static String deployDir() {
		configDir();
		return deploydir;
	}

	public static String helpURL() {
		return a.a("");
	}

	public static boolean hasDigitalCaptureSuport() {
		return (new File(dir() + a.a(""))).exists();
	}

	/**
	 * Cached: the systems folder, plus the application name when the name is non-empty, matches
	 * neither excluded value and that path exists.
	 */
	public static String systemsDir() {
		if (SYSTEMS_DIR == null) {
			configDir();
			SYSTEMS_DIR = systemsdir;
			if (name.length() > 0) {
				if (!name.equals(a.a("")) && !name.equals(a.a("")) && (new File(systemsdir + a.a("") + name)).exists()) {
					SYSTEMS_DIR += a.a("") + name;
				}
			}
		}
		return SYSTEMS_DIR;
	}
}
