/*
 * Runs as a started Android service that takes action intents, queues them until the health data
 * store connects, then dispatches each one in arrival order. Add and fetch actions first check
 * read permissions for the requested data types and request any that are missing; results go to
 * SHealthProxy and then on to observer registration or SHealthHistoryManager. Registered observers
 * are kept in a map keyed by data type and saved through SHealthSharedPrefsManager, so an observe
 * action can register the saved types again later. The connection listener drains the queue on
 * connect, opens a resolution screen on resolvable failures, and reconnects after a disconnect
 * unless the service is being destroyed.
 */
package com.belnovel.mobile.shealth;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.belnovel.common.IntentHelper;
import com.belnovel.common.Log;
import com.belnovel.mobile.BelnovelMobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SHealthService extends Service {

	static final Log Log = new Log(true);
	
	/**
	 * Null until init succeeds; onStartCommand uses this null check to decide whether init still
	 * has to run, and init builds both managers on this same store.
	 */
	HealthDataStore store;
	SHealthHistoryManager historyManager;
	HealthPermissionManager permissionManager;
	
	/**
	 * At most one observer per data type; registerObservers skips a type already present, and
	 * removeObserver takes the entry out before unregistering it.
	 */
	final Map<String, HealthDataObserver> observers = new HashMap<>();
	/**
	 * One worker thread shared by the history manager and every observer built by
	 * SHealthDataObserverFactory, so their tasks run one at a time; onDestroy shuts it down.
	 */
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds intents that have not been dispatched yet; onStartCommand and processQueue both lock
	 * on it, so adding and draining do not interleave.
	 */
	final Queue<Intent> intentQueue = new ConcurrentLinkedQueue<>();
	
	boolean isConnected = false;
	/**
	 * Set in onDestroy so that the disconnect it causes does not trigger a reconnect in
	 * onDisconnected.
	 */
	boolean tearingDown = false;
	
	final HealthDataStore.ConnectionListener CONNECTION_LISTENER = new HealthDataStore.ConnectionListener() {

		@Override
		public void onConnected() {
			Log.i("connected");
			isConnected = true;
			// Intents that arrived before the connection was ready are dispatched now.
			processQueue();
		}

		@Override
		public void onConnectionFailed(HealthConnectionErrorResult healthConnectionErrorResult) {
			// A resolvable failure opens the screen that can fix it (install or update the
			// platform, enable it, or accept its agreement); the error is reported to SHealthProxy
			// in both branches.
			if(healthConnectionErrorResult.hasResolution()) {
				Log.i("connection failed but can be resolved");
				Intent intent = null;
		        switch(healthConnectionErrorResult.getErrorCode()) {
		            case HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED:
		            case HealthConnectionErrorResult.OLD_VERSION_PLATFORM:
		                String installUrl = "market://details?id=com.sec.android.app.shealth";

		                // The platform's own app store is used when its package is installed and
		                // enabled; otherwise the Play Store link above is kept.
		                if (isSamsungAppsEnabled())
		                    installUrl = "samsungapps://ProductDetail/com.sec.android.app.shealth";

		                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl));
		                break;
		            case HealthConnectionErrorResult.PLATFORM_DISABLED:
		                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + HealthDataStore.getPlatformPackageName()));
		                break;
		            case HealthConnectionErrorResult.USER_AGREEMENT_NEEDED:
		                intent = new Intent(Intent.ACTION_MAIN);
		                intent.setPackage(HealthDataStore.getPlatformPackageName());
		                intent.addCategory(Intent.CATEGORY_LAUNCHER);
		                break;
		        }
		        
		        if(intent != null) {
		        	// The context here is a Service, not an Activity, and Android requires a new
		        	// task flag to start an activity from it.
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);
		        }
		        SHealthProxy.notifyError(SHealthError.RESOLVING_CONNECTION_FAILED);
			}
			else {
				Log.i("connection failed: " + healthConnectionErrorResult.getErrorCode());
				SHealthProxy.notifyError(SHealthError.CONNECTION_FAILED);
			}
			// Either failure path leaves the service disconnected, and queued intents stay in the
			// queue until a later onConnected drains them.
			isConnected = false;
		}

		@Override
		public void onDisconnected() {
			Log.i("disconnected");
			isConnected = false;
			// An unexpected disconnect reconnects at once; during teardown the flag stops this.
			if(!tearingDown)
				store.connectService();
		}
	};
	
	/**
	 * Initializes the SDK and builds the store and both managers; any exception is printed and
	 * gives false, and onStartCommand then stops the service.
	 */
	private boolean init() {
		try {
			new HealthDataService().initialize(getApplicationContext());
			store = new HealthDataStore(getApplicationContext(), CONNECTION_LISTENER);
			historyManager = new SHealthHistoryManager(store, executor);
			permissionManager = new HealthPermissionManager(store);
			Log.i("SHealth initialized");
			return store != null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BelnovelMobile.getInstance().initialize(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i("SHealth onStartCommand");
		// A null intent does no work and returns START_NOT_STICKY.
		if(intent != null) {
			Log.d("INTENT: " + intent.getAction());

			// A non-null store means an earlier call already initialized, so init runs at most
			// until it succeeds once.
			if(store != null || init()) {
				synchronized (intentQueue) {
					intentQueue.add(intent);
				}
				// When connected, the queue is drained now. Otherwise the intent waits; a remove
				// action alone does not start a connection, so it is only handled once some other
				// action or a reconnect brings onConnected.
				if(isConnected)
					processQueue();
				else if(!"com.belnovel.mobile.shealth.removeSHealthSubscriptions".equals(intent.getAction())) {
					Log.i("SHealth connecting...");
					store.connectService();
				}
				return Service.START_STICKY_COMPATIBILITY;
			}
			Log.e("Unable to start SHeathService!");
			stopService(intent);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before disconnectService so the resulting onDisconnected callback does not
		// reconnect.
		tearingDown = true;
		if(store != null) {
			try {
				store.disconnectService();
				executor.shutdownNow();
			}
			catch(Exception e) {
				Log.e(e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Drains on the calling thread, holding the lock for the whole drain; called from onConnected
	 * and from onStartCommand when already connected.
	 */
	void processQueue() {
		synchronized (intentQueue) {
			while(!intentQueue.isEmpty())
				doAction(intentQueue.poll());
		}
	}
	
	/**
	 * Splits the result map into granted and refused data types, reports both, then resumes the
	 * original action with the same map, so registerObservers adds only the granted types.
	 */
	private void onPermissionsAcquired(@NonNull Intent intent, @NonNull Map<HealthPermissionManager.PermissionKey, Boolean> permissionResults) {
		Set<String> accepted = new HashSet<>();
		Set<String> rejected = new HashSet<>();
		for(HealthPermissionManager.PermissionKey key : permissionResults.keySet()) {
			if(permissionResults.get(key))
				accepted.add(key.getDataType());
			else
				rejected.add(key.getDataType());
		}
		notifyPermissions(accepted, rejected);
		resolveAction(intent, permissionResults);
	}
	
	/**
	 * Only add and fetch check permissions first; other actions go to resolveAction with a null
	 * map, and for observe registerObservers then checks permissions itself.
	 */
	private void doAction(@NonNull final Intent intent) {
		if("com.belnovel.mobile.shealth.addSubscriptions".equals(intent.getAction()) ||
			"com.belnovel.mobile.shealth.fetchHistory".equals(intent.getAction())) {
			requestPermissions(intent);
		}
		else {
			resolveAction(intent, null);
		}
	}
	
	/**
	 * Builds a READ key for each requested type. If any is missing, the permission request
	 * continues asynchronously in onPermissionsAcquired; otherwise the action goes on directly. An
	 * absent or empty subscriptions extra ends the action with nothing done.
	 */
	private void requestPermissions(final Intent intent) {
		String[] subscriptions = IntentHelper.parseSerializable(intent.getSerializableExtra("subscriptions"), String.class, String[].class);
		if(subscriptions != null && subscriptions.length > 0) {
			Set<PermissionKey> permissionKeys = new HashSet<>();
			for(String type : subscriptions) {
				permissionKeys.add(new PermissionKey(type, PermissionType.READ));
				Log.d(type);
			}
			Map<PermissionKey, Boolean> permissionResult = permissionManager.isPermissionAcquired(permissionKeys);
			// Example: types A and B with A granted and B not give {A=true, B=false}; that
			// contains false, so both keys are requested again.
			if(permissionResult.containsValue(false)) {
				permissionManager.requestPermissions(permissionKeys, null)
					.setResultListener(new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
						@Override
						public void onResult(HealthPermissionManager.PermissionResult permissionResult) {
							onPermissionsAcquired(intent, permissionResult.getResultMap());
						}
					});
			}
			else
				resolveAction(intent, permissionResult);
		}
	}
	
	/**
	 * Observe ignores the extra and uses the saved subscriptions. Add and fetch need a non-null
	 * permission map, so they only proceed after requestPermissions; any other action with
	 * subscriptions, or add or fetch without a map, reports INVALID_DATA_TYPE.
	 */
	private void resolveAction(Intent intent, Map<PermissionKey, Boolean> permissionResults) {
		final String[] subscriptions = IntentHelper.parseSerializable(intent.getSerializableExtra("subscriptions"), String.class, String[].class);
		if("com.belnovel.mobile.shealth.observeSubscriptions".equals(intent.getAction()))
			registerObservers(SHealthSharedPrefsManager.getSHealthSubscriptions(), permissionResults);
		else if(subscriptions != null && subscriptions.length > 0) {
			Set<String> subscriptionSet = new HashSet<>(Arrays.asList(subscriptions));
			if("com.belnovel.mobile.shealth.addSubscriptions".equals(intent.getAction()) && permissionResults != null)
				registerObservers(subscriptionSet, permissionResults);
			else if("com.belnovel.mobile.shealth.removeSHealthSubscriptions".equals(intent.getAction())) {
				if(subscriptions.length > 0) {
					Log.i("have subscription types to remove");
					for(String sub : subscriptions) removeObserver(sub);
					// The service stops itself once no type is observed and no intent is waiting.
					if(observers.isEmpty() && intentQueue.isEmpty()) {
						Log.i("No more permissions. Stopping SHealthService...");
						stopService(intent);
					}
				}
			}
			else if("com.belnovel.mobile.shealth.fetchHistory".equals(intent.getAction()) && permissionResults != null)
				fetchHistory(subscriptionSet, permissionResults);
			else
				SHealthProxy.notifyError(SHealthError.INVALID_DATA_TYPE);
		}
	}
	
	/**
	 * Returns true only when the type was observed and was unregistered with a store present; only
	 * then is its saved subscription entry dropped. The map entry is removed first, so the type is
	 * gone from the map even when unregistering fails.
	 */
	boolean removeObserver(@NonNull String dataType) {
		HealthDataObserver observer = observers.remove(dataType);
		if(observer != null) {
			try {
				if(store != null) {
					HealthDataObserver.removeObserver(store, observer);
					SHealthSharedPrefsManager.removeSHealthSubscriptions(Collections.singleton(dataType));
					return true;
				}
			}
			catch (SecurityException e) {
				Log.e(e);
			}
		}
		return false;
	}

	/**
	 * A package that is not installed throws here; the exception is logged and the method returns
	 * false.
	 */
	private boolean isSamsungAppsEnabled(){
		boolean isSamsungAppsEnabled = false;
		PackageManager pm = getPackageManager();
		if (pm != null) {
			try {
				ApplicationInfo samsungApps = pm.getPackageInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA).applicationInfo;

				isSamsungAppsEnabled = samsungApps.enabled;
			} catch (Exception e) {
				Log.e(e);
			}
		}
		return isSamsungAppsEnabled;
	}
	
	/**
	 * Asks the permission manager about a READ key for each type, giving the same map shape that
	 * requestPermissions produces.
	 */
	private Map<PermissionKey, Boolean> checkPermissions(@NonNull Set<String> dataTypes) {
		Set<PermissionKey> keys = new HashSet<>();
		for(String s : dataTypes)
			keys.add(new PermissionKey(s, PermissionType.READ));
		return permissionManager.isPermissionAcquired(keys);
	}
	
	/**
	 * Types already observed are skipped. The observer is put in the map before addObserver and
	 * taken out again if registration throws, so that type is tried again later. All observed
	 * types are saved afterward, not only the new ones.
	 */
	void registerObservers(@Nullable Set<String> dataTypes, Map<PermissionKey, Boolean> permissionResults) {
		if(dataTypes != null && !dataTypes.isEmpty()) {
			if(permissionResults == null)
				permissionResults = checkPermissions(dataTypes);
			for(String dataType : dataTypes) {
				PermissionKey permissionKey = new PermissionKey(dataType, PermissionType.READ);
				if(!observers.containsKey(dataType) && permissionResults.get(permissionKey)) {
					final HealthDataObserver observer = SHealthDataObserverFactory.make(store, executor, dataType);
					observers.put(dataType, observer);
					try {
						HealthDataObserver.addObserver(store, dataType, observer);
					}
					catch (SecurityException e) {
						observers.remove(dataType);
						Log.e(e);
					}
				}
			}
			SHealthSharedPrefsManager.addSHealthSubscriptions(observers.keySet());
		}
	}
	
	/**
	 * Converts both sets to arrays for SHealthProxy; either set may be empty.
	 */
	void notifyPermissions(Set<String> accepted, Set<String> denied) {
		SHealthProxy.notifyPermissionsChanged(accepted.toArray(new String[accepted.size()]), denied.toArray(new String[denied.size()]));
	}

	void fetchHistory(Set<String> dataTypes, Map<PermissionKey, Boolean> permissionResults) {
		historyManager.fetchHistory(dataTypes, permissionResults);
	}
}
