/*
 * Starts the framework as an OSGi bundle activator. start loads the instance properties file,
 * points its RPC and URL entries at the master IP with ports read from two other config files,
 * copies every entry into the system properties, then installs and starts the bundles listed there
 * and in numbered .bundlelist files. Each batch of bundles is first installed and then started in
 * the same order; a bundle whose Require-Bundle entry names a bundle stopped earlier in that batch
 * is stopped too. A failure of a bundle not marked optional records a check result, prints the
 * frame information and exits the JVM. Started bundles are kept in bundleList, which stop walks in
 * reverse and which run, as the timer task, polls every 3000 ms when auto update is on.
 */
package com.beldatra.base.framework;

import com.beldatra.base.framework.watchdog.WatchDog;
import com.beldatra.base.sysconfigure.ConfigTool;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The class extends TimerTask so this same instance is what start schedules for auto update; a
 * Timer rejects a task that has already been scheduled, so start can schedule it only once per
 * instance.
 */
public class Activator extends TimerTask implements BundleActivator {

	private static Log log = LogFactory.getLog(Activator.class);
	private static final String CONFIG_EXT_NAME = ".instance";
	private static final String PROPERTY_CONFIG = "imap.config";
	private static final String PROPERTY_BASEFILE = "basefile";
	private static final String PROPERTY_BUNDLES = "imap.bundles";
	private static final String PROPERTY_BUNDLELIST = "imap.bundlelist.directory";
	public static final String PROPERTY_AUTO_UPDATE = "imap.framework.autoupdate";
	private static final String REQUIRE_BUNDLE = "Require-Bundle";
	private static final int AUTO_UPDATE_INTERVAL = 3000;

	/**
	 * Holds a BundleHolder for each bundle that installBundles started, from every batch and every
	 * reload, in start order.
	 */
	protected List<BundleHolder> bundleList = new ArrayList<BundleHolder>();
	protected long upTime = 0;
	/**
	 * Each startBundles call overwrites this, so it reflects only the comparison made after the
	 * latest batch.
	 */
	protected int bundlesState = 0;// 1:正常启动;-1:启动异常;
	/**
	 * Set in startBundles once the bundle directory com.beldatra.base.loadbalance is found, before
	 * that bundle is installed.
	 */
	protected boolean existsBalance = false;//负载均衡模块是否存在
	protected Timer autoUpdateTimer;
	protected BundleContext context;

	/**
	 * Filled from entries written as name@optional. An install failure is matched here by
	 * directory name and a start failure by symbolic name; a match only logs the error instead of
	 * exiting. stop clears the set.
	 */
	private HashSet<String> bundleSet = new HashSet<String>();// 保存可选的Bundle
	
	/**
	 * Set in start, so getInstance returns null until a start has run.
	 */
	private static Activator instance=null;
	

	public static Activator getInstance() {
		return instance;
	}
	public Activator() {
	}

	private WatchDog dog;

	public static final String FrameParameter_VM = "JVM infomation";
	public static final String InstanceFileStorageCheck = "Instance file storage";
	public static final String InstanceFileSizeCheck = "Instance file size";
	public static final String ConfigFileStorageCheck = "Config file storage";
	private static final String DS_INSTANCE_PROPERTYKEY_URL_EM_USE_BY_DS = "imap.rpc.em";
	private static final String DS_INSTANCE_PROPERTYKEY_URL_MRB_USE_BY_DS = "imap.rpc.mdp";
	private static final String DS_INSTANCE_PROPERTYKEY_URL_EM_USE_BY_CLIENT = "imap.url.em";
	private static final String DS_INSTANCE_PROPERTYKEY_URL_MRB_USE_BY_CLIENT = "imap.url.mrb";

	private static final int DEFAULT_MDP_PORT = 31030;
	private static final int DEFAULT_MDP_SSL_PORT = 31080;
	private static final int DEFAULT_MDP_TRUST_PORT = 31095;
	private static final int DEFAULT_EM_PORT = 31032;
	private static final int DEFAULT_EM_SSL_PORT = 31082;
	private static final int DEFAULT_EM_TRUST_PORT = 31096;

	private static final String KEY_MDP_PORT = "MDPPort";
	private static final String KEY_MDP_SSL_PORT = "MDPSSLPort";
	private static final String KEY_MDP_TRUST_PORT = "MDPTrustPort";
	private static final String KEY_EM_PORT = "listen_port";
	private static final String KEY_EM_SSL_PORT = "ssl_port";
	private static final String KEY_EM_TRUST_PORT = "trust_port";

	private static final String SETTING_CFG_PATH = "settingcfgpath";
	private static final String IMAP_CFG_PATH = "imapcfgpath";

	/**
	 * 启动DS
	 */
	public void start(BundleContext context) throws Exception {
		// Records the JVM input arguments, e.g. [-Xmx1g, -Dimap.home=...], under the JVM
		// information key.
		FrameInformationManager.getInstance().record(FrameParameter_VM,
				Arrays.toString(ManagementFactory.getRuntimeMXBean().getInputArguments().toArray()));
		// Reset on each start; startBundles appends every bundle it installed, and reload restarts
		// this list.
		installedBundles = new ArrayList<Bundle>();
		// This flag stays true until the last line of start, which is reached only when
		// configuration was found.
		System.setProperty(StatusInfoUtil.IN_STARTING_PROCESS,"true");

		ProxoolFacade.disableShutdownHook();
		Activator.instance = this;
		this.context = context;
		log.warn("framework started!");
		
		// Runs before the configuration is read, so it relies only on the osgi.configuration.area
		// property.
		setConsoleRight();
		
		// getConfigProperties exits the JVM itself when the instance file cannot be read.
		Properties prop = getConfigProperties();
		if (prop != null) {
			// Must come first, because the checks below read imap.exception.uncaught, imap.home
			// and imap.config through System.getProperty, and those values may come from the
			// instance file.
			addSystemProperties(prop);
			// install uncaughtException handler

			if ("true".equals(System.getProperty("imap.exception.uncaught",
					"true"))) {
				UncaughtExceptionHandlerImpl exceptionHandler = new UncaughtExceptionHandlerImpl();
				Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
			}

			Framework.getLocale();

			String bundles = prop.getProperty(PROPERTY_BUNDLES);
			if (bundles != null) {
				// Entries may carry an @optional suffix and surrounding spaces; startBundles trims
				// and splits them.
				String[] bundleNames = bundles.split(",");
				startBundles(bundleNames);
			}
			
			String bundleListPath = prop.getProperty(PROPERTY_BUNDLELIST);
			
			
			// The .bundlelist files are processed after the main list, so their bundles start
			// later and can depend on the main ones.
			if (null != bundleListPath && bundleListPath.length()>0) {
					
				startOtherConfiguredBundles(bundleListPath.trim());	
					
			} 
			
			
			

			// The Framework service is registered only after every configured batch has been
			// installed and started.
			context.registerService(Framework.class.getName(),
					new Framework(), null);

			// start auto update timer
			String autoUpdate = prop.getProperty(PROPERTY_AUTO_UPDATE);
			// Only the exact string "true" turns auto update on; any other value or a missing key
			// leaves the timer unset.
			if ("true".equals(autoUpdate)) {
				autoUpdateTimer = new Timer();
				// The first run comes 3000 ms after start, then one every 3000 ms.
				autoUpdateTimer.schedule(this, AUTO_UPDATE_INTERVAL,
						AUTO_UPDATE_INTERVAL);
			}

			String homeDirName = System.getProperty("imap.home");
			File varDir = new File((new File(homeDirName)), "var");
			File instanceDir = new File(varDir, System
					.getProperty("imap.config"));
			// For example, imap.home=/srv/app and imap.config=ds1 give /srv/app/var/ds1.
			Framework.setFileRight(instanceDir.getAbsolutePath());

			File binDir = new File((new File(homeDirName)), "lib");
			File bootDir = new File(binDir, "boot");
			Framework.setFileRight(bootDir.getAbsolutePath());
			// upTime marks when bundle startup finished, not when start began.
			upTime = System.currentTimeMillis();

			StatusInfoUtil.setFrameworkActivator(this);

			dog = new WatchDog();
			dog.start();

			context.registerService(CommandProvider.class.getName(),
					new CommandProviderEx(), null);
		} else {
			// Without properties, startup cannot go on: the failed check is recorded, the
			// collected information printed after a two second pause, and the JVM exits with -1.
			log
					.error("imap config file not found! , while setting server is disable.");
			FrameInformationManager.getInstance().record(
					InstanceFileStorageCheck, "Checking instance file is config.",false);
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException ie) {

			}
			FrameInformationManager.printInfo();

			System.exit(-1);

		}
		// Reached only on the configured path, since the other branch exits the JVM.
		System.setProperty(StatusInfoUtil.IN_STARTING_PROCESS,"false");
	}

	/**
	 * Each file's imap.bundles list is started as a separate batch, in ascending order of the
	 * numeric file prefix. An exception from one batch is logged and the next file still runs,
	 * although a non-optional bundle failure exits inside startBundles before that.
	 */
	private void startOtherConfiguredBundles(String bundleListPath) {
		List<String> instanceBundleFiles = getOrderedBundleFiles(bundleListPath);
		for(String bundleListFile: instanceBundleFiles){
		
			log.info("Load bundle file:--- "+ bundleListFile);
	
			// The file name is joined back onto the directory, because getOrderedBundleFiles
			// returns bare names.
			Properties prop = FileUtil.loadProperties(new File(bundleListPath + File.separator + bundleListFile));
			String bundleString = prop.getProperty(PROPERTY_BUNDLES);
			log.info("Bundles configured in file:--"+ bundleString);
			// A file with no imap.bundles key, or only blanks, is skipped without error.
			if (null != bundleString &&  !bundleString.trim().equals("")){
				
				String[] bundles = bundleString.split(",");
				try{
					startBundles(bundles);
					log.info("Start bundles configured in file completed. File = "+ bundleListFile);
				}catch (Exception e){
					log.error("Error while starting the bundles" + e);
				}
				
			}
		}
		
	}
	
	/**
	 * This method parses the bundle list directory and fetches all the files with name match '*.bundlelist'
	 * @param bundleListPath: path containing bundlelist files.
	 * @return bundleFiles: A list containing sorted list of bundle files.
	 */
	private List<String> getOrderedBundleFiles(String bundleListPath) {

			File parent = new File(bundleListPath);
			String[] files = parent.list();
			List<String> bundleFiles = new ArrayList<String>();
			// File.list returns null when the path is not a directory or cannot be read, so a
			// missing directory only logs a warning and yields an empty list.
			if (null != files) {
				for (String file : files) {
					// For example, 10_core.bundlelist is accepted with prefix 10, core.bundlelist
					// is ignored silently, and base_x.bundlelist is logged and skipped.
					if (file.endsWith(".bundlelist") && file.contains("_")) {

						String prefix = file.substring(0, file.indexOf("_"));
						//Only allow file names starting with numbers. eg '10_xxx.bundlelist'
						try {
							Integer.parseInt(prefix);
							bundleFiles.add(file);
						} catch (NumberFormatException ne) {
							log.error("Number format exception while parsing file:- " + file);

						}
					}
				}

			} else log.warn("bundle list directory " + bundleListPath + " doesn't exist.");
			// Sorting by the numeric prefix puts 2_a.bundlelist before 10_a.bundlelist, which
			// plain string order would reverse.
			Collections.sort(bundleFiles, new BundleListComparator());

			return bundleFiles;
		}

	/**
	 * This class sorts the list of bundles files
	 */
	class BundleListComparator implements Comparator<String> {
		
		/**
		 * Overriding compare method. tho compare files
		 * @param string1
		 * @param string2
		 * @return 1 if first file has more precedence than 2nd file
		 *        0 if both files have equal precedence
		 *       -1 otherwise
		 */
		public int compare(String string1, String string2) {
			
			// A null argument compares as equal; names without an underscore never reach here,
			// since getOrderedBundleFiles filters them out.
			if(null!= string1 && null != string2){
				
				String prefix1 = string1.substring(0,string1.indexOf("_"));
				String prefix2 = string2.substring(0,string2.indexOf("_"));
				
				try{
					// Equal prefixes give 0, and Collections.sort is stable, so files sharing a
					// prefix keep the order File.list produced.
					if(Integer.parseInt(prefix1) > Integer.parseInt(prefix2))
						return 1;
					    else if(Integer.parseInt(prefix1)>=Integer.parseInt(prefix2))
						       return 0;
					else 
						return -1;
				}catch (NumberFormatException ne) {
					log.error("Number format exception while comparing:- " + string1+"and "+string2);
					return 0;

				}
			
			}
			return 0;
			
		}
		
		
	}

	/**
	 * osgi.configuration.area holds a URL; for file:/srv/app/configuration/ the rights are set on
	 * /srv/app/configuration/consoleport. Any failure, such as an unset property, is only logged.
	 */
	private void setConsoleRight() {
		try {
			File var = new File(new URL(System
					.getProperty("osgi.configuration.area")).getFile());
			File consoleportFile = new File(var, "consoleport");
			Framework.setFileRight(consoleportFile.getAbsolutePath());

		} catch (Exception e) {
			log.error("", e);
		}

	}

	/**
	 * 获取DS的配置文件
	 * 
	 * @return
	 * @throws Exception
	 */
	private Properties getConfigProperties() throws Exception {
		// The returned path is never null; it may point to a file that does not exist, which the
		// read check below catches.
		File configFile = getConfigFile();
		log.info("instance file" + configFile.getPath());
		
		// An unreadable instance file ends the JVM with status 0, unlike the -1 used for other
		// startup failures.
		if(!FileUtil.checkReadFile(configFile))
		{
			log.error(String.format("Check instance file(%s) failed. System will exit.",configFile));

			System.exit(0);
		}
		
		Properties props = FileUtil.loadProperties(configFile);
		// A handleIp failure is logged and the properties are still returned, possibly with only
		// some addresses rewritten.
		try {
			handleIp(props);
		} catch (Exception e) {
			log.warn("", e);
		}

		return props;
	}

	private static String modifyProtrolAddress(Properties properties,
			String propertyKey, String protocol, String newAddress) {
		String newProtocol = "";
		StringTokenizer st = new StringTokenizer(protocol, ";");
		while (st.hasMoreTokens()) {
			String tmpProtocol = st.nextToken();
			String protocolPre = "://";
			if (tmpProtocol.indexOf(protocolPre) > 0) {
				String protocolHead = tmpProtocol.substring(0, tmpProtocol
						.indexOf(protocolPre)
						+ protocolPre.length());
				String protocolPort = tmpProtocol.substring(tmpProtocol
						.lastIndexOf(":"), tmpProtocol.length());
				tmpProtocol = protocolHead + newAddress + protocolPort;
				newProtocol += tmpProtocol + ";";
			} else {
				String protocolPort = tmpProtocol.substring(tmpProtocol
						.lastIndexOf(":"), tmpProtocol.length());
				newProtocol += "corbaloc:iiop:" + newAddress + protocolPort
						+ ";";
			}
		}

		// Drops the trailing ; added after the last token.
		newProtocol = newProtocol.substring(0, newProtocol.length() - 1);
		return replaceMRBAndEMport(properties, propertyKey, newProtocol);

	}

	/**
	 * Port numbers are swapped by plain substring replacement anywhere in the value. Client keys
	 * map the default plain and SSL ports to the configured ones, the DS keys map the default
	 * plain port to the trust port, and other keys such as imap.url.orb pass through unchanged.
	 */
	private static String replaceMRBAndEMport(Properties properties,
			String propertyKey, String protocol) {
		try {
			if (DS_INSTANCE_PROPERTYKEY_URL_EM_USE_BY_CLIENT
					.equals(propertyKey)) {
				int emPort = getEMPort();
				protocol = protocol.replace(String.valueOf(DEFAULT_EM_PORT),
						String.valueOf(emPort));

				int emSSLPort = getEMSSLPort();
				protocol = protocol.replace(
						String.valueOf(DEFAULT_EM_SSL_PORT), String
								.valueOf(emSSLPort));

			}
			if (DS_INSTANCE_PROPERTYKEY_URL_MRB_USE_BY_CLIENT
					.equals(propertyKey)) {

				int mrbPort = getMRBPort();
				protocol = protocol.replace(String.valueOf(DEFAULT_MDP_PORT),
						String.valueOf(mrbPort));

				int mrbSSLPort = getMRBSSLPort();
				protocol = protocol.replace(String
						.valueOf(DEFAULT_MDP_SSL_PORT), String
						.valueOf(mrbSSLPort));
			}

			if (DS_INSTANCE_PROPERTYKEY_URL_EM_USE_BY_DS
					.equals(propertyKey)) {
				int emTrustPort = getEMTrustPort();
				protocol = protocol.replace(String.valueOf(DEFAULT_EM_PORT),
						String.valueOf(emTrustPort));
			}
			if (DS_INSTANCE_PROPERTYKEY_URL_MRB_USE_BY_DS
					.equals(propertyKey)) {
				int mrbTrustPort = getMRBTrustPort();
				protocol = protocol.replace(String.valueOf(DEFAULT_MDP_PORT),
						String.valueOf(mrbTrustPort));
			}

			log.warn("propertyKey:" + propertyKey + ", protocol:" + protocol);

			return protocol;
		} catch (Exception e) {
			log.error("", e);

		}
		return protocol;
	}

	/**
	 * The MRB ports come from the file named by the imapcfgpath system property, which handleIp
	 * sets; the file is read again on every call.
	 */
	private static int getMRBPort() {
		String propertiesPath = System.getProperty(IMAP_CFG_PATH);

		return getPropertiesIntegerValue(propertiesPath, KEY_MDP_PORT,
				DEFAULT_MDP_PORT);
	}

	private static int getMRBSSLPort() {
		String propertiesPath = System.getProperty(IMAP_CFG_PATH);
		return getPropertiesIntegerValue(propertiesPath, KEY_MDP_SSL_PORT,
				DEFAULT_MDP_SSL_PORT);

	}

	private static int getMRBTrustPort() {
		String propertiesPath = System.getProperty(IMAP_CFG_PATH);

		return getPropertiesIntegerValue(propertiesPath, KEY_MDP_TRUST_PORT,
				DEFAULT_MDP_TRUST_PORT);
	}

	/**
	 * The EM ports come from the file named by the settingcfgpath system property, also read again
	 * on every call.
	 */
	private static int getEMPort() {

		String propertiesPath = System.getProperty(SETTING_CFG_PATH);

		return getPropertiesIntegerValue(propertiesPath, KEY_EM_PORT,
				DEFAULT_EM_PORT);
	}

	private static int getEMSSLPort() {

		String propertiesPath = System.getProperty(SETTING_CFG_PATH);

		return getPropertiesIntegerValue(propertiesPath, KEY_EM_SSL_PORT,
				DEFAULT_EM_SSL_PORT);
	}

	private static int getEMTrustPort() {

		String propertiesPath = System.getProperty(SETTING_CFG_PATH);

		return getPropertiesIntegerValue(propertiesPath, KEY_EM_TRUST_PORT,
				DEFAULT_EM_TRUST_PORT);

	}

	/**
	 * Any failure falls back to defaultValue after logging: a null path, an unreadable file, a
	 * missing key (Integer.valueOf(null) throws) or a non-numeric value. For example, a file
	 * without MDPPort yields 31030.
	 */
	private static int getPropertiesIntegerValue(String propertiesPath,
			String key, int defaultValue) {
		int intValue = defaultValue;

		try {
			File config = new File(propertiesPath);
			Properties properties = FileUtil.loadProperties(config);
			intValue = Integer.valueOf(properties.getProperty(key));

		} catch (Exception e) {
			log.error("Error config path=" + propertiesPath
					+ ", value will use defaultValue=" + defaultValue, e);
		}

		return intValue;
	}

	/**
	 * A property absent from props stays absent; nothing is added.
	 */
	private static void setProtocolAddress(Properties props, String property,
			String newAddress) {

		String protocol = props.getProperty(property);

		if (protocol != null) {
			protocol = modifyProtrolAddress(props, property, protocol,
					newAddress);
			props.setProperty(property, protocol);
		}

	}

	/**
	 * settingcfgpath and imapcfgpath are copied into system properties before any rewriting,
	 * because the port getters read them from there. With no imapcfgpath, the MRB port getters log
	 * an error and use the defaults.
	 */
	void handleIp(Properties props) throws Exception {
		String settingcfg = props.getProperty(SETTING_CFG_PATH);
		if (settingcfg != null) {
			System.setProperty(SETTING_CFG_PATH, settingcfg);

			String imapcfg = props.getProperty(IMAP_CFG_PATH);

			if (imapcfg != null) {
				System.setProperty(IMAP_CFG_PATH, imapcfg);
			} else {
				log.warn(IMAP_CFG_PATH + " not set.");
			}

			// A null master IP leaves every address in props unchanged.
			String masterIp = ConfigTool.getConfigTool().getMasterIp();
			log.warn("masterIp:" + masterIp);

			if (masterIp != null) {

				// The ORB keys get only the host rewrite, because replaceMRBAndEMport matches none
				// of their names.
				String protocolProperties[] = { DS_INSTANCE_PROPERTYKEY_URL_EM_USE_BY_DS,
						DS_INSTANCE_PROPERTYKEY_URL_MRB_USE_BY_DS,
						"imap.rpc.orb.ns",
						DS_INSTANCE_PROPERTYKEY_URL_EM_USE_BY_CLIENT,
						DS_INSTANCE_PROPERTYKEY_URL_MRB_USE_BY_CLIENT,
						"imap.url.orb" };

				for (String property : protocolProperties) {
					setProtocolAddress(props, property, masterIp);

				}

			}
		} else {
			log.error("settingcfgpath not set.");

		}

	}

	/**
	 * 将DS的配置文件信息以, <key.name, String value>这样的键值对形式存入系统
	 * 
	 * @param prop
	 * @throws Exception
	 */
	protected void addSystemProperties(Properties prop) throws Exception {
		// putAll overwrites existing keys, so instance file values take precedence over system
		// properties given on the command line.
		Properties sys = System.getProperties();
		sys.putAll(prop);
		System.setProperties(sys);
	}

	/**
	 * Installs every listed bundle first, then starts them as one batch, so a bundle can be
	 * installed before the ones it requires start. Returns at once when start has not set the
	 * context.
	 */
	protected void startBundles(String[] bundleNames) throws Exception {
		if (context == null) {
			return;
		}
		String home = Framework.getHomeDir();
		File bundleDir = new File(home, "bundles");

		long time = 0;
		int bundleCount = 0;
		int localBundleCount = 0;
		
		List<Bundle> installedBundles = new ArrayList<Bundle>();
		for (String name : bundleNames) {
			localBundleCount++;
			// The duplicate check uses the raw entry before trimming, so core and core@optional
			// count as different entries and both are processed. The list spans all batches, so an
			// entry repeated in a later file is skipped.
			if (configuredBundlesList.contains(name)) {
				log.info("Duplicate bundle configured:- " + name);

				continue;
			} else {
				configuredBundlesList.add(name);
			}
			// For example, " core@optional " splits to [core, optional] and the directory name
			// becomes core.
			String[] sname = name.trim().split("@");
			name = sname[0];
			try {
				if (log.isDebugEnabled()) {
					time = System.currentTimeMillis();
				}
				File bundleLocation = new File(bundleDir, name);
				// A missing directory only logs a warning and is not counted in bundleCount.
				if (bundleLocation.exists()) {
					if("com.beldatra.base.loadbalance".equals(name)){
						existsBalance = true;
					}
					// The optional mark is stored before installing, so an install failure below
					// can already find it.
					if (sname.length > 1 && "optional".equals(sname[1])) {
						bundleSet.add(sname[0]);
					}
					bundleCount++;
					Bundle bundle = installBundle(bundleLocation);	
					installedBundles.add(bundle);
					if (log.isDebugEnabled()) {
						log.debug("install bundle: " + name + " use "
								+ (System.currentTimeMillis() - time) + " ms.");
					}
				} else {
					log.warn(name + " doesn't exist, discard installing.");
				}
			} catch (Exception e) {
				log.error("install bundle '" + name + "' failed", e);

				if (!bundleSet.contains(name)) {

					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException ie) {

					}
					FrameInformationManager.getInstance().record(
							"Bundle install",
							String.format("Checking bundle(%s) install ", name),false);
					FrameInformationManager.printInfo();
					System.exit(-1);
				}
			}
		}
		
		//Open all Bundles
		installBundles(installedBundles, false);
		FrameInformationManager.printInfo();
		// Overwritten by every call; bundleList holds the bundles of every batch so far, so it is
		// compared with all of them.
		if (bundleList.size() == bundleCount + this.installedBundles.size()) {
			// Example: a first batch installs 3 bundles and all start, giving 3 == 3 + 0, state 1.
			// A second batch installs 2 and one starts, giving 4 against 2 + 3, state -1.
			bundlesState = 1;
			log.warn("All bundle started, system is ready.");

		} else {
			bundlesState = -1;
			log.warn("Not all bundle started, system is ready with risk.");
		}
		// Appended only after the comparison above, so that comparison counts earlier batches from
		// the field and this batch from bundleCount.
		this.installedBundles.addAll(installedBundles);
	}
	
	/**
	 * Starts bundles in list order. stopedBundlesName is local to one call, so dependency stops
	 * spread only within this batch. When Framework.check rejects a bundle, it is stopped and an
	 * exception is thrown; on reload it is also uninstalled, and bundles already active are
	 * skipped. If the framework begins stopping, the loop ends and the rest stay unstarted.
	 */
	private void installBundles(List<Bundle> installedBundles, boolean isReload) {
		Set<String> stopedBundlesName = new LinkedHashSet<String>();
		long time=0;
		for (Bundle bundle : installedBundles) {
			try {
				if (log.isDebugEnabled()) {
					time = System.currentTimeMillis();
				}
				if( !StatusInfoUtil.isFrameworkStopping() ) {
				String symbolicName = bundle.getSymbolicName();
				boolean isChecked = Framework.check(symbolicName);
				// The header is split on commas and each entry is compared whole, so only an entry
				// exactly equal to a stopped symbolic name matches.
				Object requireBundle = bundle.getHeaders().get(REQUIRE_BUNDLE);
				String[] requireBundleNames = requireBundle==null? new String[0]:requireBundle.toString().split(",");
				boolean requireBundleStoped = false;
				for (String requireBundleName : requireBundleNames) {
					if (stopedBundlesName.contains(requireBundleName)) {
						requireBundleStoped = true;
						break;
					}
				}
				
				// A dependent is stopped without an exception, so it does not exit the JVM and is
				// not added to bundleList. Its own name is recorded, which stops its dependents
				// later in the list as well.
				if (requireBundleStoped) {
					stopBundle(bundle, stopedBundlesName);
					continue;
				}
				
				if (isReload) {
					if (!isChecked) {
						stopBundle(bundle, stopedBundlesName);
						bundle.uninstall();
						throw new Exception(
								"lincense check failed for reloading bundle: "
										+ bundle.getSymbolicName());
					}
					if (bundle.getState() == Bundle.ACTIVE) {
						continue;
					}
				}else{
					if (!isChecked) {
						stopBundle(bundle, stopedBundlesName);
						throw new Exception(
								"lincense check failed for bundle: "
										+ bundle.getSymbolicName());
					}
				}
				
				bundle.start();
				if (log.isDebugEnabled()) {
					log.debug("start bundle: " + bundle.getSymbolicName()
							+ " use " + (System.currentTimeMillis() - time)
							+ " ms.");
				}
				// Only a successful start adds a holder, and that holder is what shutdownBundles
				// and run work from.
				bundleList.add(new BundleHolder(bundle));
				log.warn("bundle '" + bundle.getSymbolicName() + "' started.");
				} else {			
					log.warn("DS be stop and load progress be stopped.");
					break;
				}
			} catch (Exception e) {
				log.error("start bundle '" + bundle.getSymbolicName()
						+ "' failed", e);

				if (!bundleSet.contains(bundle.getSymbolicName())) {

					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException ie) {

					}
					FrameInformationManager.getInstance().record(
							"Bundle start",
							String.format("Checking bundle(%s) start ",
									bundle.getSymbolicName()),false);
					FrameInformationManager.printInfo();

					System.exit(-1);

				}
			}
		}

	}
	
	/**
	 * The finally block records the name even when stop throws; the exception then reaches the
	 * catch in installBundles.
	 */
	private void stopBundle(Bundle bundle, Set<String> stopedBundlesName) throws BundleException {
		try {
			if (bundle.getState() == Bundle.ACTIVE)
				bundle.stop();
		} finally {
			stopedBundlesName.add(bundle.getSymbolicName());
		}
	}
	/**
	 * Installs from a reference: URL, so the bundle is used in place from its directory. The
	 * resulting location has the form initial@reference:file:/path/, which BundleHolder parses to
	 * find the directory it watches.
	 */
	private Bundle installBundle(File location) throws Exception {
		URL referenceURL = new URL("reference", null, "file:"
				+ location.getAbsolutePath() + "/");
		InputStream in = referenceURL.openStream();
		String name = "initial@reference:"
				+ location.toURI().toURL().toString();
		Bundle bundle = context.installBundle(name, in);
		
		in.close();
		return bundle;
	}
	/**
	 * 获取 DS的配置文件
	 * 
	 * @return
	 * @throws Exception
	 */
	protected File getConfigFile() throws Exception {
		// Name rules: without basefile, imap.config=ds1 gives ds1.instance and no imap.config
		// gives default.instance. With basefile=base, base.instance is used whatever imap.config
		// says. The file is resolved under Framework.getConfigDir().
		String basefile = System.getProperty(PROPERTY_BASEFILE);
		String configFilename;
		File parent = Framework.getConfigDir();
		configFilename = System.getProperty(PROPERTY_CONFIG);
		if (basefile == null) {
			if (configFilename == null) {
				configFilename = "default" + CONFIG_EXT_NAME;
			} else {
				if (!configFilename.endsWith(CONFIG_EXT_NAME)) {
					configFilename = configFilename + CONFIG_EXT_NAME;
				}
			}
		} else {
			if (!basefile.endsWith(CONFIG_EXT_NAME)) {
				configFilename = basefile + CONFIG_EXT_NAME;
			} else {
				configFilename = basefile;
			}
		}

		File cfg = new File(parent, configFilename);
		
		if (!cfg.exists() && (basefile != null)) {
			if (!basefile.endsWith(CONFIG_EXT_NAME)) {
				basefile = basefile + CONFIG_EXT_NAME;
			}
			log.warn("instance file:" + basefile);

			return new File(parent, basefile);
		}

		return cfg;
	}

	/**
	 * Walks bundleList backwards, so bundles stop in reverse start order. Bundles no longer known
	 * to the context are skipped, and an exception from one stop ends the walk.
	 */
	public void shutdownBundles() throws Exception {
		if (context == null) {
			return;
		}
		for (int i = bundleList.size() - 1; i >= 0; i--) {
			Bundle bundle = context.getBundle(bundleList.get(i).bundleId);
			if (bundle != null) {
				long time = 0;
				if (log.isDebugEnabled()) {
					time = System.currentTimeMillis();
				}
				bundle.stop();
				if (log.isDebugEnabled()) {
					log.debug("stop bundle: " + bundle.getSymbolicName()
							+ " use " + (System.currentTimeMillis() - time)
							+ " ms.");
				}
				log.warn("bundle " + bundle.getSymbolicName() + " stopped.");
			}
		}
	}

	/**
	 * 下线DS
	 */
	public void stop(BundleContext context) throws Exception {
		// The optional marks are dropped, and the timer is cancelled before the bundles stop, so
		// no further update runs are scheduled during shutdown.
		bundleSet.clear();
		if (autoUpdateTimer != null) {
			autoUpdateTimer.cancel();
		}
		shutdownBundles();
		if( dog != null ) {
			dog.stop();
			dog = null;
		}
		log.warn("framework stopped!");
	}

	/**
	 * 更新bundle
	 */
	public void run() {
		try {
			if (context == null) {
				return;
			}
			// checkModified has already advanced the stored timestamp when it returns true. An
			// update that fails is therefore not retried until the files change again.
			for (BundleHolder holder : bundleList) {
				if (holder.checkModified()) {
					Bundle bundle = context.getBundle(holder.bundleId);
					if (bundle != null) {
						// try update bundles
						try {
							bundle.update();

							// After the update, packages are refreshed for that bundle when a
							// PackageAdmin service is available; otherwise the update alone
							// stands.
							ServiceReference packageAdminRef = context
									.getServiceReference(PackageAdmin.class
											.getName());
							if (packageAdminRef != null) {
								PackageAdmin packageAdmin = (PackageAdmin) context
										.getService(packageAdminRef);
								packageAdmin
										.refreshPackages(new Bundle[] { bundle });
							}
						} catch (BundleException be) {
							log.error("update bundle failed");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other exception ends this tick; the next tick, 3000 ms later, walks the list
			// again.
			log.warn("update timer have problem.", e);
		}
	}

	public void reload() throws Exception {
		// Passes every bundle installed across all startBundles batches. Active ones are skipped,
		// ones Framework.check rejects are uninstalled, and the rest are started and added to
		// bundleList again.
		installBundles(installedBundles, true);
	}

	
	/**
	 * Stays null until start runs.
	 */
	private List<Bundle> installedBundles = null;
	/**
	 * Holds the raw entries from every batch and is never cleared, so each entry is installed only
	 * once per activator.
	 */
	private List<String> configuredBundlesList = new ArrayList<String>(16);

}
