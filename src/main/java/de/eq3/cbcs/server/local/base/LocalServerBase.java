/*
 * Base startup for the local server. The constructors initialise ServiceProperties from either a
 * file path argument or a Properties object, and supply a default log factory. start creates the
 * VertxManager and its Vertx, fills the shared device-type map from the device description files,
 * stages the verticles and deploys them, and then creates the other shared maps. Each stage call
 * also pushes the class name onto stagedVerticles, and stop pops that stack to undeploy them in
 * reverse order. LocalServer's override of stageVerticles calls this version first.
 */
package de.eq3.cbcs.server.local.base;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.server.core.AbstractServer;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.vertx.CoreVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxManager;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

public class LocalServerBase extends AbstractServer {

	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(LocalServerBase.class);

	/** Vertx instance. */
	protected Vertx vertx = null;
	/** Vertx manager. */
	protected VertxManager vertxManager = null;
	protected LocalServerVertxConfigurations localVertxConfig;

	/** Class names of staged verticles, undeployed in reverse order on stop. */
	Stack<String> stagedVerticles;

	public LocalServerBase() {

	}

	/**
	 * Only exactly one argument is read, as the properties path. With a null array or any other
	 * count, the constructor only prints an advice and skips ServiceProperties.init. The log
	 * factory default is added in either case.
	 */
	public LocalServerBase(String[] args) throws IOException,
			AdapterConfigurationException {
		if (args != null && args.length == 1) {
			ServiceProperties.init(args[0]);
		} else {
			System.err.println("ADVICE: missing properties for LocalServer");
		}
		configureLogFactory();

	}

	public LocalServerBase(Properties properties) {
		ServiceProperties.init(properties);
		configureLogFactory();

	}

	protected void configureLogFactory() {
		// An explicitly configured Log.Factory is kept; the SLF4J factory is set only when none is
		// present.
		if (!ServiceProperties.has("Log.Factory", 0)) {
			ServiceProperties.addOrReplaceConfig("Log.Factory",
					"de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
		}
	}

	@Override
	public void start() throws ClassNotFoundException {
		super.start();
		
		// This must come before deploySystem, because stageVerticles reads its persistence,
		// firmware and legacy configurations.
		localVertxConfig = new LocalServerVertxConfigurations();

		vertxManager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT);
		vertx = vertxManager.getVertxInstance();

		// The verticles are staged and deployed before the three shared maps below are first
		// requested.
		deploySystem();
		initializeVertxSharedData();
	}

	/**
	 * With the Vert.x shared data API, getMap creates a map on first access, so each map here
	 * starts out empty under its name.
	 */
	private void initializeVertxSharedData() {

		// initialize shared map for local RFD device management.
		vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");

		// initialize shared map for local RFD adapter management.
		vertx.sharedData().getMap("localserver.hmip.trx.comm.adapter");
		
		// initialize global device registry
		vertx.sharedData().getMap("devicemanagement.hmip.devices");

	}

	private void deploySystem() {
		initDeviceDescriptionsMap(vertxManager.getVertxInstance());
		// A fresh stack is created here, before stageVerticles, because every stage call pushes
		// onto it.
		stagedVerticles = new Stack<String>();
		stageVerticles();
		// Deployment is requested only once, after all verticles are staged.
		vertxManager.performDeployments();
	}

	/**
	 * Groups device types by DeviceTypeMapKey. Each key holds a list, created the first time that
	 * key appears, and every DeviceType from every description is appended to it. For example, two
	 * descriptions that each list a type with equal keys give a single entry whose list has two
	 * elements.
	 */
	private void initDeviceDescriptionsMap(Vertx vertx) {

		// read paths
		String pathDeviceDescriptions = ServiceProperties
				.get("DeviceDescriptionsHome");

		// read channel types
		new ChannelTypeReader(pathDeviceDescriptions)
				.loadChannelTypeDefinitions();

		// initialize map.
		ConcurrentSharedMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceDescriptionMap = vertx
				.sharedData().getMap("devicemanagement.hmip.devicetypes");

		DeviceDescriptionReader descriptionReader = new DeviceDescriptionReader(
				pathDeviceDescriptions);
		List<IDeviceDescription> deviceDescriptionList = descriptionReader
				.loadDeviceDescriptions();

		for (IDeviceDescription devDescription : deviceDescriptionList) {
			for (DeviceType devType : devDescription.getDeviceTypeList()) {
				DeviceTypeMapKey deviceTypeMapKey = new DeviceTypeMapKey(
						devType);

				ShareableDeviceTypeList devTypeList = deviceDescriptionMap
						.get(deviceTypeMapKey);

				if (devTypeList == null) {

					devTypeList = new ShareableDeviceTypeList();
					deviceDescriptionMap.put(deviceTypeMapKey, devTypeList);
				}

				devTypeList.add(devType);
			}

		}

	}

	/**
	 * The last argument is the worker flag: THREADPOOL stages a worker, while the firmware update
	 * subsystem is passed false. Calls without counts or configuration leave those choices to
	 * VertxManager's single-argument stage. The push order fixes the undeploy order.
	 */
	protected void stageVerticles() {

		stage(CoreVerticleIdentifier.WORKER_RFD_HMIP_WRITER, 1,
				VertxManager.THREADPOOL);
		stage(CoreVerticleIdentifier.WORKER_RFD_KEYSERVER, 1,
				VertxManager.THREADPOOL);

		stage(LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE,
				1, localVertxConfig.getPersistenceConfig(),
				VertxManager.THREADPOOL);

		stage(CoreVerticleIdentifier.WORKER_RFD_TRANSACTION_SUBSYSTEM, 1,
				VertxManager.THREADPOOL);
		stage(CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER, 1,
				localVertxConfig.getFirmwareUpdateLoaderConfig(),
				VertxManager.THREADPOOL);

		stage(LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL);
		stage(LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION);
		stage("de.eq3.cbcs.server.core.vertx.AccessPointCleanupSubsystem");

		stage(CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_HMIP_FRAME_HANDLER);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM,
				1, localVertxConfig.getFirmwareSubsystemConfig(), false);
		stage(CoreVerticleIdentifier.VERTICLE_DEVICE_CONFIGURATION_CHANGER);
		stage(LocalServerBaseVerticleIdentifier.VERTICLE_FIRMWARE_UPDATE_INITIALIZATION);
	}

	/**
	 * Each overload forwards to the manager and records the class name. A class staged twice
	 * appears twice on the stack and is undeployed twice.
	 */
	protected void stage(String className) {
		vertxManager.stage(className);
		stagedVerticles.push(className);
	}

	protected void stage(String className, int noOfInstances, boolean worker) {
		vertxManager.stage(className, noOfInstances, worker);
		stagedVerticles.push(className);
	}

	protected void stage(String className, int noOfInstances,
			JsonObject configuration, boolean worker) {
		vertxManager.stage(className, noOfInstances, configuration, worker);
		stagedVerticles.push(className);
	}

	public void stop() {
		logger.info("SYSTEM: Undeploying server ...");

		// Shutdown is announced before the undeploys. After a one-second wait, the log states
		// whether undeploying is still running, and the manager is shut down either way. An
		// interrupted wait is ignored.
		vertxManager.initShutdown();
		undeployStagedVerticles(true);

		// Give a little bit of time for un-deployments before checking status.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		if (vertxManager.currentlyUnDeploying()) {
			logger.info("SYSTEM: Performing server shutdown (undeployments may not have been successful) ...");
		} else {
			logger.info("SYSTEM: Finished all undeployments - Performing server shutdown ...");
		}

		vertxManager.shutdown();
	}

	/**
	 * Undeploy all of the previously staged verticles.
	 * 
	 */
	protected void undeployStagedVerticles(boolean allInstances) {
		logger.debug("Undeploying " + stagedVerticles.size()
				+ " units that were staged for deployment earlier.");

		// The stack is drained as it is read, so a second call finds it empty and undeploys
		// nothing. Under LocalServer, the legacy initialization verticle was staged last, so it is
		// undeployed first.
		while (!stagedVerticles.isEmpty()) {
			String className = stagedVerticles.pop();
			vertxManager.undeploy(className, allInstances);
		}
	}

}
