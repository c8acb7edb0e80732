package de.eq3.cbcs.vertx.management;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForConditions;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.AsyncResultHandler;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.PlatformManager;
import org.vertx.java.platform.impl.DefaultPlatformManagerFactory;

/**
 * Stages verticle classes and deploys them through a Vert.x PlatformManager, either directly or
 * after the WaitForCondition and WaitForDeployment annotations on each class are satisfied.
 */
public class VertxManager {
	
	private static IEQ3Logger logger;
	private PlatformManager pm;
    protected ArrayList<HashMap<String, Boolean>> unitsToDeploy = new ArrayList<>();
    //will not keep fulfilled deployments but only needed for current deployment run
    protected HashMap<String,Integer> unitInstancesToDeploy = new HashMap<>();
    //will not keep fulfilled deployments but only needed for current deployment run
    protected HashMap<String,JsonObject> unitConfiguration = new HashMap<>();
    /**
     * Written by result handlers on Vert.x threads and polled by performDeployments on the calling
     * thread, hence volatile.
     */
    protected volatile int noOfUnitsDeployed = 0;
    protected volatile int noOfUnitsToDeploy = 0;
    //keeps record of successful deployments (a.k.a. running)
    private ConcurrentHashMap<String,String> deployedUnits = new ConcurrentHashMap<>();
    /**
     * Counts VertxDeployer instances created, for the startup log only.
     */
    private int noOfVertxDeployers = 0;
    private volatile DeploymentStatus deploymentStatus = DeploymentStatus.SUCCESSFUL;
    private long globalDeploymentTimerID;
    /**
     * Period in milliseconds of the "long-lasting deployment" warning; it only logs and never
     * aborts the run.
     */
    private int globalDeploymentTimeout = 14000;
    /**
     * Milliseconds between shared-data polls for conditions, also used as the pause after stopping
     * the platform.
     */
    private int conditionCheckPeriod =1500;
    /**
     * Shared by all VertxDeployer threads; once it is 1 or more, no deployer of the run deploys
     * after its checks.
     */
    private final AtomicInteger criticalDeploymentCounter = new AtomicInteger();
    private boolean deployByContract = false;
    protected boolean initialDeployment = true;
    private boolean shutdownUndeployment = false;
	private List<UUID> undeploymentResultHandlers = new CopyOnWriteArrayList<>();
    protected boolean stopJvmOnCriticalDeployment = false;
    private ExecutorService exec;
    private static final String DEPLOY_KEYWORD = "Deploy.";

    static {
        logger = EQ3LoggerFactory.getLogger(VertxManager.class);
    }
    public VertxManager() {
    	exec = Executors.newCachedThreadPool();
    	// Deploys by contract unless the boolean constructor is used.
    	deployByContract = DEPLOY_BY_CONTRACT; 
		initialize();
	}
    /**
     * Simple constructor
     * @param deployByContract - *true* for respecting the {@linkplain WaitForCondition} and {@linkplain WaitForDeployment} annotations before deployment of the given {@linkplain AbstractBoundedContextVerticle}
     */
    public VertxManager(boolean deployByContract) {
    	if (deployByContract) {
    		this.deployByContract = true;
    	}
    	exec = Executors.newCachedThreadPool();
    	initialize();
	}
    

    private void initialize() {

    	// A non-empty interface IP creates a clustered platform manager on port 0; otherwise a
    	// non-clustered one is created.
    	String clusteringIP = ServiceProperties.get("Clustering.Interface.IP");
    	if (null != clusteringIP && !clusteringIP.isEmpty()){
    		pm = new DefaultPlatformManagerFactory().createPlatformManager(0,clusteringIP);
    	}
    	else{
    		pm = new DefaultPlatformManagerFactory().createPlatformManager();
    	}
		
	}
    /*
     * overloaded convenience methods
     */
    /**
     * Convenience method for staging one instance of an {@link AbstractBoundedContextVerticle} implementation by its <b>Fully Qualified Class Name</b> for deployment.
     * Same as calling {@code stage(String, int, JsonObject, boolean)} with the given {@code FullyQualifiedClassName} and the other parameters set to: 
     * <pre>
     * 1, null, false</pre>
     *  
     *  @param className - A valid and fully qualified Class name
     */
    public void stage(String className) { 
   		this.stage(className, 1, null, false);
	}
    /**
     * Convenience method for staging {@code <N=integer>} instances of an {@link AbstractBoundedContextVerticle} implementation by its 
     * <b>Fully Qualified Class Name</b> for deployment.
     * Same as calling {@code stage(String, int, JsonObject, boolean)} with the given {@code FullyQualifiedClassName} and the configuration set to {@code null}.
     *  
     * @param clazz - A valid and fully qualified Class name
     * @param noOfInstances - Number of instances that shall be deployed
     */
    public void stage(String clazz, int noOfInstances, boolean worker) {
    	this.stage(clazz, noOfInstances, null, worker);
    }
    /**
     * Adds a AbstractVerticle implementation for deployment. If you want to deploy more instances of your Verticle in Vert.x, simply set &gt;noOfInstances&lt; to the desired amount.
     * The number of instances can be overridden by a "Deploy.&lt;SimpleClassName&gt;" service property.
     * 
     * @param clazz - A valid and fully qualified Class name
     * @param noOfInstances - Number of instances that shall be deployed
     * @param configuration - A {@linkplain JsonObject} serving as additional configuration
     */
    public void stage(String clazz, int noOfInstances, JsonObject configuration, boolean worker) {
    	// check service properties for deployment overrides (number of instances)
    	try {
            // The last dot-separated segment is the simple name, so "a.b.Foo" is looked up as
            // "Deploy.Foo".
            String [] fqcn = clazz.split("\\.");
    		String deployInstances = ServiceProperties.get(DEPLOY_KEYWORD+fqcn[fqcn.length-1]);

    		if (null != deployInstances && deployInstances.length()>0){
    			// A non-numeric override throws, is swallowed, and leaves the caller's instance
    			// count in place.
    			noOfInstances = Integer.valueOf(deployInstances);
    		}
    	}
    	catch (Exception ignored){
            //ignored
        }
    	
    	// One single-entry map per stage call keeps staging order; staging the same class twice
    	// adds two entries but the later count and configuration overwrite the earlier ones, so
    	// both entries deploy with the latest values.
    	HashMap<String, Boolean> unit = new HashMap<>();
    	unit.put(clazz, worker);
        unitsToDeploy.add(unit);
        unitInstancesToDeploy.put(clazz, noOfInstances);
        unitConfiguration.put(clazz, configuration);
        // Each stage call counts once, regardless of its instance count, because each deployment
        // reports back once.
        noOfUnitsToDeploy++ ;
        logger.info("SYSTEM: added for deployment [{}] ({}) {}"
    		,clazz.substring(clazz.lastIndexOf(".")+1),noOfInstances,worker? "*worker":"");
    }
   	
    /**
     * Called from result handlers on Vert.x threads; synchronized because ++ on a volatile is not
     * atomic.
     */
    public synchronized void incrementUnitsDeployed() {
    	this.noOfUnitsDeployed++;
    }
    
    /**
     * Swaps in fresh collections so a later run deploys only what is staged after this one.
     */
    protected void resetCounter() {
    	this.unitsToDeploy  = new ArrayList<>();
        this.unitInstancesToDeploy = new HashMap<>();
        this.unitConfiguration = new HashMap<>();
        this.noOfUnitsToDeploy = 0;
        this.noOfUnitsDeployed = 0;
    }

    /**
     * Starts deploying all staged classes to the local Vert.x instance.
     * Can be *re-used* to deploy classes during runtime (i.e. after initial deployment), if necessary. <p>
     * (Type of deployment will be chosen depending on "this.deployByContract" variable - 
     *  if it is false, the deployment goes "directly" to the vertx instance with no check for WaitForCondition Annotation)
     * @return {@linkplain DeploymentStatus} - containing success status of deployment
     */
    public DeploymentStatus performDeployments() {
    	logger.info("SYSTEM: deploying {} classes to Vert.x", this.noOfUnitsToDeploy);
    	// Each run reports its own result.
    	this.deploymentStatus = DeploymentStatus.SUCCESSFUL;
    	this.criticalDeploymentCounter.set(0);
    	
    	// Started before deploying so it covers the whole wait; cancelled when the run ends.
    	globalDeploymentTimerID = this.getVertxInstance().setPeriodic(globalDeploymentTimeout, new Handler<Long>() {
			@Override
			public void handle(Long aLong) {
    			logger.warn("SYSTEM ADVICE: long-lasting deployment, check deployment configuration - currently deployed {} out of {}", noOfUnitsDeployed, noOfUnitsToDeploy);
    		}	
    	});
	
    	for (HashMap<String, Boolean> unit : unitsToDeploy) {
    		String clazz = unit.keySet().iterator().next();
    		boolean worker = unit.get(clazz);
    		int noOfInstances = unitInstancesToDeploy.get(clazz);
    		JsonObject configuration = unitConfiguration.get(clazz);
	
        	if (this.deployByContract) {
    			// By contract each unit gets its own pool thread, since waiting for conditions
    			// blocks.
    			this.exec.execute(new VertxDeployer(clazz,worker,configuration,noOfInstances));
        	} else {
	        	ArrayList<URL> urls = new ArrayList<>();
	        	URL[] classpath = urls.toArray(new URL[urls.size()]);
	    	if (worker){
	        		pm.deployWorkerVerticle(false,clazz,configuration, classpath, noOfInstances,null, new DeploymentResultHandler(clazz));
	    	}
	    	else{
	        		pm.deployVerticle(clazz,configuration, classpath, noOfInstances,null, new DeploymentResultHandler(clazz));
	        	}
        	}
    	}
    	if (this.initialDeployment) {
        	logger.info("SYSTEM: initialized {} VertxDeployer",this.noOfVertxDeployers);
        }
    	// wait until all staged units report back
        while (this.noOfUnitsDeployed < this.noOfUnitsToDeploy) {
        	try {
				if (this.deploymentStatus==DeploymentStatus.PROBLEM_CRITICAL) {
					this.getVertxInstance().cancelTimer(this.globalDeploymentTimerID);
					return this.deploymentStatus;
				}
				if (!this.shutdownUndeployment) {
					Thread.currentThread().sleep(100);
				} else {//interrupt waiting for deployments
					// Shutdown turns the pending run into ABORTING.
					this.deploymentStatus = DeploymentStatus.ABORTING;
					this.getVertxInstance().cancelTimer(this.globalDeploymentTimerID);
					return this.deploymentStatus;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
        if (this.initialDeployment) {
        	logger.info("SYSTEM: deployment complete _____________________________________________________");
        	// Later runs skip the initial startup logging.
        	this.initialDeployment = false;
	    }
		// Also after a warning, so a later call deploys only what is staged after this run.
		this.resetCounter(); //re-initialize the counters -> next round of deployments
        this.getVertxInstance().cancelTimer(this.globalDeploymentTimerID);
        return this.deploymentStatus;
	}

	/**
	 * Retrieves the Vert.x instance that is currently used for deploying (and running) system components
	 * @return the current vertx instance
	 */
	public Vertx getVertxInstance() {
		return this.pm.vertx();
	}
    
    /**  
	 * Undeploy means shutting down the Verticle instance.
     * @param fullQualifiedClassName - The full qualified Class name of the {@link AbstractBoundedContextVerticle} implementation that shall be undeployed
	 * @param allInstances - {@code <true>} if ALL Verticle instances keeping the given {@code FullyQualifiedClassName} shall be undeployed
	 */
	public void undeploy(String fullQualifiedClassName, boolean allInstances) {
		// IDs are collected and removed from deployedUnits first so that contract deployers no
		// longer see the class as running.
		ArrayList<String> deploymentIDs = new ArrayList<>();
		for (String id : this.deployedUnits.keySet()) {
	        // The class name match ignores case.
	        if (this.deployedUnits.get(id).equalsIgnoreCase(fullQualifiedClassName)) {
	        	deploymentIDs.add(id);
	        	this.deployedUnits.remove(id);
	        	// Without allInstances only the first matching deployment ID is undeployed; its
	        	// order is that of the map's key set.
	        	if (!allInstances) {
	            	//only one instance to undeploy
	        		break;
	            }
	        }
		}
		for (String deploymentID : deploymentIDs) {
			UnDeploymentResultHandler unDeploymentResultHandler = new UnDeploymentResultHandler(fullQualifiedClassName,deploymentID);
			
			if (this.shutdownUndeployment) {
				// Only undeployments begun after initShutdown are tracked, so currentlyUnDeploying
				// reports just shutdown progress.
				this.undeploymentResultHandlers.add(unDeploymentResultHandler.getResultHandlerId());
			}
			this.pm.undeploy(deploymentID, unDeploymentResultHandler);
		}
	}

    public void initShutdown() {
    	// Tracking starts empty for the undeployments that follow.
    	this.undeploymentResultHandlers = new CopyOnWriteArrayList<>();
        this.shutdownUndeployment = true;
    }

    /**
     * True while shutdown undeployments are still awaiting their result handler.
     */
    public boolean currentlyUnDeploying() {
		return this.undeploymentResultHandlers.size()>0;
	}
    
	/**
     * gracefully stopping whole Vert.x instance (including ALL Verticles running!)
     */
    public void shutdown() {
		this.pm.stop();
		//Just a pause to allow components to shut down their resources
		try {
			// Blocks the caller for conditionCheckPeriod (1500 ms by default) after stopping.
			Thread.currentThread().sleep(this.conditionCheckPeriod);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void shutdownAndHalt() {
		this.shutdown();
		// halt skips shutdown hooks and finalization, ending the JVM with status 0 right after
		// shutdown returns.
		Runtime.getRuntime().halt(0);
	}
	//Separate Thread instances used for deploying verticles for immediate resolving of conditions/contracts
	class VertxDeployer implements Runnable {
		ArrayList<URL> urls = new ArrayList<>();
    	/**
    	 * Always an empty URL array, so no extra classpath is given to the platform manager.
    	 */
    	private URL[] classpath = urls.toArray(new URL[urls.size()]);
    	private String clazz;
    	private boolean worker;
    	private JsonObject configuration;
    	private int noOfInstances;
		/** Read by the warning timer on a Vert.x thread while this deployer removes met ones. */
		final ConcurrentHashMap<String,Boolean> requiredConditions = new ConcurrentHashMap<>();
		final HashMap<String,Boolean> requiredPreviousVerticles = new HashMap<>();
		/**
		 * Period in milliseconds of the unmet-pre-conditions warning for this unit.
		 */
		private int atomicDeploymentTimeout = 7000;
		private long atomicDeploymentTimerID;
    	
    	public VertxDeployer(String clazz, boolean worker, JsonObject configuration, int noOfInstances) {
    		this.clazz = clazz;
    		this.worker = worker;
    		this.configuration = configuration;
    		this.noOfInstances = noOfInstances;
    		noOfVertxDeployers++;
    	}
    	
    	@Override
    	public void run() {
    		this.atomicDeploymentTimerID  = getVertxInstance().setPeriodic(this.atomicDeploymentTimeout,new Handler<Long>() {
    			@Override
    			public void handle(Long aLong) {
    				StringBuffer buffer = new StringBuffer();
					buffer.append(" (still unfulfilled: ");
					for (String condition : requiredConditions.keySet()) {
						if (requiredConditions.get(condition) == Boolean.FALSE) {
							buffer.append("["+condition+"]");
						}
					}
					logger.warn("SYSTEM ADVICE: pre-conditions for deployment of {} still not met - check deployment configuration {}",
					clazz.substring(clazz.lastIndexOf(".")+1),buffer.length()>25? buffer.toString()+")":"");
    			}	
    		});
        	
        	// Never registered on the event bus, so it never runs.
        	@SuppressWarnings("unused")
    		Handler<Message<String>> handler = new Handler<Message<String>>() {
    			@Override
    			public void handle(Message<String> message) {
    				if (requiredConditions.get(message.body())!=null) {
    					requiredConditions.remove(message.body());
    					requiredConditions.put(message.body(), Boolean.TRUE);
    				}
    				boolean allConditionsMet = Boolean.TRUE;
    				StringBuffer buffer = new StringBuffer();
    				buffer.append(" (still unfulfilled: ");
    				for (String condition : requiredConditions.keySet()) {
    					if (requiredConditions.get(condition) == Boolean.FALSE) {
    						allConditionsMet = Boolean.FALSE;
    						buffer.append("["+condition+"]");
    					}
    				}
    				if (!allConditionsMet) {
    					buffer.append(")");
    					logger.debug("SYSTEM: <> Contract condition '{}' met for ",message.body(),clazz.substring(clazz.lastIndexOf(".")+1) + buffer.toString());
    				} else {
    					logger.debug("SYSTEM: <> Contract condition '{}' met for ",message.body(),clazz.substring(clazz.lastIndexOf(".")+1));
    				}
    				
    				if (allConditionsMet) {//check if dependent verticles are running
						checkForPreviousDeployments();
    					if (worker){
						    pm.deployWorkerVerticle(false,clazz,configuration, classpath, noOfInstances, null, new DeploymentResultHandler(clazz));
						}
						else{
							pm.deployVerticle(clazz,configuration, classpath, noOfInstances, null, new DeploymentResultHandler(clazz));
						}
    					getVertxInstance().cancelTimer(atomicDeploymentTimerID);
    				}
    			}
				
				
			};//END event handler

		//get Annotations
        	try {
				@SuppressWarnings("rawtypes")
				Class c = Class.forName(clazz);
				for (Annotation a : c.getDeclaredAnnotations()) {
					if (a.annotationType().equals(WaitForConditions.class)) {
						WaitForConditions annotation = (WaitForConditions) a;
						for (WaitForCondition ac : annotation.value()) {
						  requiredConditions.put(ac.value(), Boolean.FALSE);
						}
					}
					// A single WaitForCondition and WaitForDeployment are checked separately from
					// the WaitForConditions container.
					if (a.annotationType().equals(WaitForCondition.class)) {
						WaitForCondition annotation = (WaitForCondition) a;
						String condition = annotation.value();
						requiredConditions.put(condition, Boolean.FALSE);
					} else if (a.annotationType().equals(WaitForDeployment.class)) {
						WaitForDeployment d = (WaitForDeployment) a;
						requiredPreviousVerticles.put(d.value(), Boolean.FALSE);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        //check for previously required conditions
        	checkForPreviousConditions();
        //check for dependent previous verticle deployments
            checkForPreviousDeployments();
        //no more wait - deploy it!
            if (criticalDeploymentCounter.get()<1) {
            	if (worker){
            		pm.deployWorkerVerticle(false,clazz,configuration, classpath, noOfInstances, null, new DeploymentResultHandler(clazz));
            	}
            	else{
            		pm.deployVerticle(clazz,configuration, classpath, noOfInstances, null, new DeploymentResultHandler(clazz));
            	}
            } else {
            	// Not deployed after a critical condition: the run ends as critical.
            	logger.error("SYSTEM: {} not deployed after a critical condition",clazz.substring(clazz.lastIndexOf(".")+1));
            	deploymentStatus = DeploymentStatus.PROBLEM_CRITICAL;
            	incrementUnitsDeployed();
            }
            getVertxInstance().cancelTimer(this.atomicDeploymentTimerID);
		}
        
		/**
		 * Blocks this thread until every required condition appears in the "deployment.conditions"
		 * shared set, removing each as found.
		 */
		private void checkForPreviousConditions() {
			if (noRequiredConditions()) {
				return; //nothing to do
			}
			boolean checkForPreviousConditions = Boolean.TRUE;
			while (checkForPreviousConditions) {
	        	Set<String> fulfilledConditions = getVertxInstance().sharedData().getSet("deployment.conditions");
	        	Set<String> criticalConditions = getVertxInstance().sharedData().getSet("deployment.critical");
	        	if (criticalConditions.size()>0) {
	        		// Incremented on every poll while the critical set is non-empty, so with the
	        		// stop flag set about ten polls, roughly 15 s at 1500 ms, end the JVM with
	        		// status 1.
	        		criticalDeploymentCounter.incrementAndGet();
	        	}
	        	if (stopJvmOnCriticalDeployment) {
	        		if (criticalDeploymentCounter.get()>=10) {
	        			pm.stop();
	        			try {Thread.sleep(conditionCheckPeriod);} catch (InterruptedException e) {e.printStackTrace();}
	        			System.exit(1);
					}
				}
	        	for (String condition : fulfilledConditions) {
	        		if (requiredConditions.containsKey(condition)) {
	        			requiredConditions.remove(condition);
	        			logger.debug("SYSTEM: <> Contract condition '{}' met for {}",condition,clazz.substring(clazz.lastIndexOf(".")+1));
	        		}
				}
	        	if (requiredConditions.size()<1) {//satisfied conditions
					checkForPreviousConditions = Boolean.FALSE;//end while() loop
					break; //return to the run() method -> proceed with deployment
				} else {
					try {Thread.currentThread().sleep(conditionCheckPeriod);} catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		}
        /**
         * Blocks until a deployed unit's class name ends with the required name; with several
         * WaitForDeployment entries only the last one iterated is awaited.
         */
        private void checkForPreviousDeployments() {
			if (noRequiredVerticles()) {
				return; //nothing to do
			}
			boolean checkForPreviousDeployments = Boolean.TRUE;
        	String previousVerticle = "";
        	for (String required : requiredPreviousVerticles.keySet()) {
        		previousVerticle = required;
        	}
			// This loop spins without sleeping and has no timeout, returning only once the
			// required verticle is recorded in deployedUnits.
			while (checkForPreviousDeployments) {
	        	if (deployedUnits!=null&&deployedUnits.size()>0) {
	        		for (String deployedVerticle : deployedUnits.values()) {
						if (deployedVerticle.endsWith(previousVerticle)) {
							checkForPreviousDeployments = Boolean.FALSE;
		        			break; //leave the for loop; the while loop ends as well
		        		}
					}
	        	}
			}
		}
        private boolean noRequiredConditions() {
			return requiredConditions.size()<1;
		}
		private boolean noRequiredVerticles() {
			return requiredPreviousVerticles.size()<1;
		}
	}

    
    /**
     * Records each successful deployment ID and sets the run status on failure; every outcome
     * counts once toward noOfUnitsDeployed.
     */
    class DeploymentResultHandler implements AsyncResultHandler<String> {
	    private volatile String clazz;

		public DeploymentResultHandler(String clazz) {
    		this.clazz = clazz;
    	}

		@Override
	    public void handle(AsyncResult<String> asyncResult) {
	        if (asyncResult.succeeded()) {
	            deployedUnits.put(asyncResult.result(),this.clazz);
	            logger.info("SYSTEM: start of {} succeeded ({})",clazz.substring(clazz.lastIndexOf(".")+1),asyncResult.result());
	        } else if (asyncResult.failed()) {
	        	// Only FatalDeploymentException aborts the run; any other failure is a warning and
	        	// a later success does not clear it.
	        	if (asyncResult.cause() instanceof FatalDeploymentException) {
	        		deploymentStatus = DeploymentStatus.PROBLEM_CRITICAL;
	        		logger.error("SYSTEM: Fatal exception during deployment of {} - startup will be interrupted ",clazz.substring(clazz.lastIndexOf(".")+1));
	        		logger.error("",asyncResult.cause());
				} else {
					deploymentStatus = DeploymentStatus.PROBLEM_WARNING;
	        		logger.warn("SYSTEM: Exception during deployment of {} - startup will continue",clazz.substring(clazz.lastIndexOf(".")+1));
	        		logger.warn("",asyncResult.cause());
			}
	        }
	        incrementUnitsDeployed();
	    }
	}

    
    /**
     * Logs the result and drops this handler's ID from the shutdown tracking list.
     */
    class UnDeploymentResultHandler  implements AsyncResultHandler<Void> {
	    private volatile String deploymentID;
	    private volatile String clazz;
	    private UUID resultHandlerId;

		public UnDeploymentResultHandler(String fqcn, String deploymentID) {
    		this.deploymentID = deploymentID;
    		this.clazz = fqcn;
    		this.resultHandlerId = UUID.randomUUID();
    	}

	    public UUID getResultHandlerId() {
			return this.resultHandlerId;
		}
		@Override
	    public void handle(AsyncResult<Void> asyncResult) {
	        	if (asyncResult.succeeded()) {
	        		logger.info("SYSTEM: undeployment of {} succeeded ({})",clazz.substring(clazz.lastIndexOf(".")+1),this.deploymentID);
	        	} else {
	        		// still running: recorded as deployed again
	        		deployedUnits.put(this.deploymentID, this.clazz);
	        		logger.error("SYSTEM: undeployment of " + clazz.substring(clazz.lastIndexOf(".")+1) + " failed (" + this.deploymentID + ")", asyncResult.cause());
	        	}
	        	undeploymentResultHandlers.remove(this.resultHandlerId);
	    }
	}

    
    public static final boolean THREADPOOL = Boolean.TRUE; 
    public static final boolean LOCAL_DEPLOYMENT = Boolean.FALSE; //constant - no threading!
    public static final boolean DEPLOY_BY_CONTRACT = Boolean.TRUE; //constant - ALWAYS obey WaitForCondition annotation
    public static final boolean NO_DEPLOYMENT_CONDITIONS = Boolean.FALSE; //constant - ignore WaitForCondition annotation
}
