package pellera.skiapp.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import pellera.skiapp.AppSettings;
import pellera.skiapp.DataMigrator;
import pellera.skiapp.ErrorListener;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.StationaryTimer;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.Stage;
import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.segment.DiskSegmentLayout;
import pellera.skiapp.segment.LabelProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This is the central class to manage the storage required by application services:
 * preferences, track data, resource data, map files, caches, ...
 * 
 * It decides which installed package (dev, pro or lite) holds the active data and which one
 * is the target for the data, imports the data into the target and starts a migration if needed.
 */
public final class ContentStorage extends DiskSegmentLayout
{
	// Working directory and the versions content
	private File wdDir;
	private File versionsDir;
	private File versionDir;
	private File stagesDir;

	// The user content directory, the temporary directory and the maps stored on external memory card
	private File userDir;
	private File tmpDir;
	private File userMapsDir;
	
	// Internal maps and map cache
	private File internalMapsDir;
	private File osmdroidCacheDir;
	private boolean proUnlocked;	

	private long lastUpdateTime = 0;
	
	private String userPath;
	
	private boolean active = true;
	private SkiApplication app;

	private String activePrefsName;
	private Context activeContext;
	private String prefsName;
	private Context targetContext;
	private Context appContext;
	
	public static String toSafeName(LabelProvider labelProvider, Stage segment)
	{
		String title = labelProvider.title(segment);
		return TrackBuffer.toSafeFileName(title);
	}
	
	public ContentStorage(SkiApplication app)
	{
		this.app = app;
		// The user path always ends with a slash, so callers can append file names directly.
		this.userPath = Environment.getExternalStorageDirectory().getPath() + "/" + app.getResources().getString(R.string.skiapp_user_path);
		if(!this.userPath.endsWith("/"))
		{ this.userPath += "/"; }
		
		this.appContext = this.app.getApplicationContext();
		
		// ------------- Check layout for presence of developer data -------------------------
		int devPresent = 0;
		// Each probe below counts a package as holding data only if its preferences file has at
		// least one key. A package that is installed but empty, missing or inaccessible leaves its
		// context null or its flag 0.
		Context devContext = null;
		try
		{
			devContext = this.app.createPackageContext(this.app.getString(R.string.package_dev), Context.CONTEXT_INCLUDE_CODE);
			// Check whether data exists in the package's preferences
			SharedPreferences preferences = devContext.getSharedPreferences("SKIAPP_PREFERENCES_DEV", Context.MODE_MULTI_PROCESS);
			Set<String> keys = preferences.getAll().keySet();
			devPresent = keys.size() > 0 ? 1 : 0;			
		}
		catch(PackageManager.NameNotFoundException ex) {/* Not installed as expected, default detection below*/}
		catch(SecurityException ex) {/* Not accessible as expected, default detection below*/}

		// ------------- Check layout for presence of professional data -------------------------
		int proPresent = 0;
		Context proContext = null;
		try
		{
			// proUnlocked is set only when the pro package context could be created and its
			// preferences read, whether or not they hold any keys.
			proContext = this.app.createPackageContext(this.app.getString(R.string.package_pro), Context.CONTEXT_INCLUDE_CODE);
			// Check whether data exists in the package's preferences
			SharedPreferences preferences = proContext.getSharedPreferences("SKIAPP_PREFERENCES_PRO", Context.MODE_MULTI_PROCESS);
			Set<String> keys = preferences.getAll().keySet();
			proPresent = keys.size() > 0 ? 1 : 0;
			// The pro package is installed and accessible
			this.proUnlocked = true;
		}
		catch(PackageManager.NameNotFoundException ex) {/* Not installed as expected, default detection below*/}
		catch(SecurityException ex) {/* Not accessible as expected, default detection below*/}
		
		// ------------- Check layout for presence of light weight version data -------------------
		int litePresent = 0;
		Context liteContext = null;
		try
		{
			liteContext = this.app.createPackageContext(this.app.getString(R.string.package_lite), Context.CONTEXT_INCLUDE_CODE);
			// Check whether data exists in the package's preferences
			SharedPreferences preferences = liteContext.getSharedPreferences("SKIAPP_PREFERENCES_LITE", Context.MODE_MULTI_PROCESS);
			Set<String> keys = preferences.getAll().keySet();
			litePresent = keys.size() > 0 ? 1 : 0;			
		}
		catch(PackageManager.NameNotFoundException ex) {/* Not installed as expected, default detection below*/}
		catch(SecurityException ex) {/* Not accessible as expected, default detection below*/}

		// init active data remote path and name: the package whose data is currently in use.
		if(devPresent > 0)
		{ 
			// Active source priority is dev, then pro, then lite, among packages that hold data.
			// With no data anywhere, the first package whose context exists is used.
			this.activeContext = devContext;
			this.activePrefsName = "SKIAPP_PREFERENCES_DEV";
		}
		else if(proPresent > 0)
		{
			this.activeContext = proContext;
			this.activePrefsName = "SKIAPP_PREFERENCES_PRO";
		}
		else if(litePresent > 0)
		{			
			this.activeContext = liteContext;
			this.activePrefsName = "SKIAPP_PREFERENCES_LITE";			
		}
		else
		{
			// New start-up for uninitialized content: find best source for this start-up
			if(devContext != null)
			{ this.activeContext = devContext; this.activePrefsName = "SKIAPP_PREFERENCES_DEV"; }
			else if(proContext != null)
			{ this.activeContext = proContext; this.activePrefsName = "SKIAPP_PREFERENCES_PRO"; }
			else {  this.activeContext = liteContext; this.activePrefsName = "SKIAPP_PREFERENCES_LITE"; }			
		}
		
		// init logical data remote storage path and name: These are the place to store everything
		// for next time and data migration
		if(devContext != null)
		{ this.targetContext = devContext; this.prefsName = "SKIAPP_PREFERENCES_DEV"; }
		else if(proContext != null)
		{ this.targetContext = proContext; this.prefsName = "SKIAPP_PREFERENCES_PRO"; }
		else
		{ this.targetContext = liteContext; this.prefsName = "SKIAPP_PREFERENCES_LITE"; }
		
		// The working directory lives under the target package's files directory, which
		// resolveName excludes from import.
		this.wdDir = new File(this.targetContext.getFilesDir(), "wd");
	}
	
	/**
	 * Unpacks the bundled initial content if no version directory exists yet.
	 * @param context
	 */
	void unpackInitialContent(Context context)
	{
		boolean anyInstalled = false;
		// Version directories are recognised by the text after "v_". For example "app_v_42" parses
		// to 42; names whose suffix does not parse are ignored.
		File[] dirs = this.versionsDir.listFiles();
		for(File dir : dirs)
		{
			if(dir.isDirectory())
			{
				String name = dir.getName();
				int i = name.indexOf("v_");
				if(i >= 0)
				{
					try
					{
						i += 2;
						name = name.substring(i);
						int v = Integer.parseInt(name);
						if(v >= 0)
						{ anyInstalled = true; }
					}
					catch(Throwable tx)
					{/* not a version directory */}					
				}  
			}
		}
			
		// No version installed yet: unpack the initial content
		if(anyInstalled == false)
		{
			try
			{
				android.content.res.Resources res = (context != null ? context : this.appContext).getResources();
		        android.content.res.AssetFileDescriptor fd = res.openRawResourceFd(R.raw.skiapp_initcontent);  
		        FileInputStream in = fd.createInputStream();
		        
				// Run ZIP unpacking directly into the versions directory
				final int BUFFER = 8192;
				byte[] data = new byte[BUFFER];

		        File dstPackedFolder = this.versionsDir;
				if(!dstPackedFolder.exists())
				{ dstPackedFolder.mkdir(); }
				// Every zip entry is resolved against this canonical path. An entry such as "../x"
				// that resolves outside it aborts the whole unpack with a SecurityException, which
				// the IOException handler below does not catch.
				String canonicalDstPath = dstPackedFolder.getCanonicalPath();
                BufferedOutputStream dest = null;
				ZipInputStream zis = new ZipInputStream(in);
				ZipEntry entry;
				while((entry = zis.getNextEntry()) != null)
				{
					File dstFile = new File(dstPackedFolder, entry.getName());
					String dstPath = dstFile.getCanonicalPath();
					if(!dstPath.startsWith(canonicalDstPath))
					{
						throw new SecurityException("Zip file entry \"" + dstPath + "\" left path scope \"" + canonicalDstPath + "\"");
					}
                        
					if(!entry.isDirectory())
		            {
		                int count;
		                // Parent directories of a file entry must already exist, so the archive
		                // has to list directory entries before their files.
		                dest = new BufferedOutputStream(new FileOutputStream(dstFile));
		                while((count = zis.read(data)) != -1)
		                {
		                	dest.write(data, 0, count);
		                }
		                dest.close();
		            }
		            else
		            {
		            	TrackBuffer.ensureDirectory(dstFile);
		            }
					zis.closeEntry();
				}
				zis.close();
			}
			catch(IOException iox)
			{
				// Ignore initial content not available or not unzippable
			}
		}
	}
	
	/**
	 * Finishes the start-up and reports the result to the error listener.
	 * @param errorListener
	 */
	private void finishStartup(ErrorListener errorListener, Exception exception, boolean increment)
	{
		// Refresh version information (on version start check)
		if(increment)
		{ this.app.getController().refreshFormerVersion(); }
		
		// Report the result (exception may be null)
		if(errorListener != null)
		{ errorListener.onError(exception); }
	}
	
	/*
	 * Prepares the directories, then imports, unpacks and migrates the content and starts the session.
	 */
	private void prepareAndStart(Context context, ErrorListener errorListener, Exception exception, boolean increment)
	{		
		// Prepare and clear the temporary directory
		this.tmpDir = this.targetContext.getDir("tmp", Context.MODE_PRIVATE);
		// The temporary directory is emptied on every start, so nothing placed there survives a
		// restart.
		TrackBuffer.clearDirectory(this.tmpDir);
		
		this.internalMapsDir = this.targetContext.getDir("maps", Context.MODE_PRIVATE);
		this.osmdroidCacheDir = new File(this.targetContext.getCacheDir(), "osmdroid");
		try { TrackBuffer.ensureDirectory(this.osmdroidCacheDir); } catch(IOException ex) {}
		
		
		// Copy the bundled map base into the maps folder
		File mapsResource = new File(this.internalMapsDir, "skiapp_mapbase.zip");
		try { TrackBuffer.copyRawResource(this.appContext, R.raw.skiapp_mapbase, mapsResource); } catch(IOException iox) {}

		// ------------------------------------------------------------------------------		
		// The versions directory is the parent of the temporary directory
		this.versionsDir = this.tmpDir.getParentFile(); 
		
		// ------------------------------------------------------------------------------
		// If source and target are different the active data is imported first
		if(this.activeContext != this.targetContext)
		{
			// With a context, import runs as a background task and the task continues the chain.
			// Without one, import, unpack and migration run synchronously on the caller's thread.
			if(context != null) // Import in a background task
			{
				ImportTask task = new ImportTask(this, context, context.getString(R.string.import_process_message), errorListener, null, increment);
				task.start();
			}
			else
			{
				try
				{
					importContent();
					unpackInitialContent(context);
					migrateIfNeeded(context, errorListener, null, increment);
				}
				catch(MigrationException ex)
				{
					unpackInitialContent(context);
					migrateIfNeeded(context, errorListener, ex, increment);
				}
			}
		}
		else
		{
			unpackInitialContent(context);
			migrateIfNeeded(context, errorListener, null, increment); // Sequential async task or immediate migration check (no UI)
		}
	}
	
	final void migrateIfNeeded(Context context, ErrorListener errorListener, Exception exception, boolean increment)
{		
		// Migration is checked against the running version code. The stage directory is created
		// only afterwards, so a half-migrated version never gets one.
		DataMigrator migrator = new DataMigrator(this, this.versionsDir, this.app.getVersionCode());
		if(migrator.needsMigration())
		{
			// A context means a UI is present, so migration runs in a progress task. Otherwise it
			// blocks the caller.
			if(context != null)
			{
				MigrationTask pgmTask = new MigrationTask(this, context, context.getString(R.string.migration_process_message), migrator, errorListener, exception, increment);
				pgmTask.start();
				
			}
			else
			{
				try
				{
					migrator.migrate(null); // None UI thread --> No way to get feedback or to cancel the migration
					prepareStagesDir(); // Created after migration to maintain an intact version
					ensureUserDirs(context, errorListener, exception, increment);
				}
				catch(MigrationException ex)
				{
					// Migration error - Program not startable
					if(errorListener != null) { errorListener.onError(ex); }
				}
			}
		}
		else
		{
			prepareStagesDir();
			ensureUserDirs(context, errorListener, exception, increment);
		}
	}	

	final void ensureUserDirs(Context context, ErrorListener errorListener, Exception exception, boolean increment)
	{
		// Prepare the user directories on external storage
		this.userDir = new File(this.userPath);
		this.userMapsDir = new File(this.userDir, "maps");
		if(this.app.shouldShowWelcome())
		{
			// The external user directories are always assigned, but created here only when
			// shouldShowWelcome is true.
			if(!this.userDir.exists())
			{ this.userDir.mkdirs(); }			
			if(!this.userMapsDir.exists())
			{ this.userMapsDir.mkdirs(); }
		}
		startSession(context, errorListener, exception, increment);		
	}
	
	private void startSession(Context context, ErrorListener errorListener, Exception exception, boolean increment)
	{
		// The session becomes active only here, so saves in notifyListeners stay suppressed for
		// the whole start-up chain.
		this.active = true;

		StageTimeline cache = this.app.getCache();
		AppSettings config = this.app.getController();
		
		if(cache != null)
		{ cache.reload(); }
		if(config != null)
		{ config.loadFromPreferences(this); }
		
		// This starts the one-minute save interval checked by refreshIfStale.
		this.lastUpdateTime = System.currentTimeMillis();

		// Report the result (exception may be null)
		finishStartup(errorListener, exception, increment);
	}
	
	// -------------------------------------------------------------------------------------
	// Information about files, storages and space
	// -------------------------------------------------------------------------------------	
	private long directorySize(File directory)
	{
		long size = 0;
	    if(directory != null)
	    {
	    	// listFiles returns null for unreadable directories, which then count as 0 bytes.
	    	File[] files = directory.listFiles();
	        if(files != null)
	        {
		        for(int i = 0; i < files.length; i++)
		        {
		        	if(files[i].isDirectory())
		        	{ size += directorySize(files[i]); }
		            else { size += files[i].length(); }
		        }
	        }
	    }
	    return size;
	}

	/**
	 * @return Number bytes available to this application on the specified filesystem.
	 */
	@SuppressLint("NewApi")
	private static long usableSpace(File path) 
	{
		// A missing or unreadable path reports 0 free bytes rather than failing.
		if(!path.exists() || !path.canRead())
		{ return 0; }
	      
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{ return path.getUsableSpace(); }
		else
		{
			StatFs stats = new StatFs(path.getPath());
			// The cast to long comes before the multiply to avoid int overflow. For example,
			// 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int maximum.
			return (long)stats.getAvailableBlocks() * stats.getBlockSize();
		}
	}
	
	// -------------------------------------------------------------------------------------
	// Implementation of class DiskSegmentLayout
	// -------------------------------------------------------------------------------------
	final void prepareStagesDir()
	{
		// For version code 42 this is the target's "app_v_42" directory, and stages go into
		// "app_v_42/stages".
		this.versionDir = this.tempFile(this.versionsDir, this.app.getVersionCode());
		this.stagesDir = new File(this.versionDir, "stages");
		
		// Prepare container folder used to store all stages as separate stage files.
		if(!this.stagesDir.exists())
		{ this.stagesDir.mkdir(); }
	}
	
	final void importContent() throws MigrationException
	{
		// Source and destination are the package data directories, the parents of each package's
		// "app_tmp".
		File src = this.activeContext.getDir("tmp", Context.MODE_PRIVATE).getParentFile();
		File dst = this.targetContext.getDir("tmp", Context.MODE_PRIVATE).getParentFile();
		BackupManager importer = new BackupManager(this, this.app.getVersionCode());
		try
		{
			// Clear the target
			importer.clearManagedFiles(dst, null);

			// Copy the active content into the target
			importer.copyDirectory(src, dst, true);
		}
		finally
		{
			// The active package is switched to the target even when the copy fails. Later steps
			// and any retry then work on the target and never import again.
			this.activeContext = this.targetContext;
			this.activePrefsName = this.prefsName;
		}
	}
	
	/**
	 * Names are top-level entries of a package data directory. null marks entries that are not
	 * managed content. The "app_" names match directories created through getDir.
	 */
	@Override
	public final String resolveName(String packageFileName)
	{
		// 1. Block all system files
		if(packageFileName.startsWith("com.android")) { return null; }
		// Comparisons here ignore case, but the "com.android" and preferences prefixes are
		// case-sensitive.
		if(packageFileName.equalsIgnoreCase("lib")) { return null; }
		if(packageFileName.equalsIgnoreCase("cache")) { return null; }
		if(packageFileName.equalsIgnoreCase("code_cache")) { return null; }

		// 2. Block resources
		if(packageFileName.equalsIgnoreCase("files")) { return null; }
		
		// 3. Ignore all WD content
		if(packageFileName.equalsIgnoreCase("wd")) { return null; }
		
		// 4. Block the temporary directory
		if(packageFileName.equalsIgnoreCase("app_tmp")) { return null; }
		
		// 5. Block the internal maps directory
		if(packageFileName.equalsIgnoreCase("app_maps")) { return null; }
		
		// Preferences are mapped to the target preferences file
		if(packageFileName.startsWith("SKIAPP_PREFERENCES_")) { return this.prefsName + ".xml"; }

		// All other resources are managed
		return packageFileName;
		 
	}
	
	// -------------------------------------------------------------------------------------
	// Saving and session control
	// -------------------------------------------------------------------------------------	
	public final void refreshIfStale(long currentTimeMillis)
	{
		// A negative delta means the clock was set back. Saving then happens at once instead of
		// waiting for the clock to catch up.
		long deltaTime = currentTimeMillis - this.lastUpdateTime;
		// Save after a minute or if the clock went back
		if(deltaTime < 0 || deltaTime >= 60000)
		{ notifyListeners(); }
	}

	public final void startSilently(Context context, ErrorListener errorListener, boolean increment)
	{
		// Saving is suspended until startSession reactivates the storage.
		this.active = false;
		
		// Maybe version has changed or migration has to continue
		prepareAndStart(context, errorListener, null, increment);
	}
	
	public final void setActive(boolean active)
	{ this.active = active; }

	@Override
	public final boolean isAvailable()
	{ return this.active; }

	@Override
	public final File rootDir()
	{ return this.stagesDir; }

	@Override
	public final File tempFile(File root, int stage)
	{
		// For the versions root, getDir adds the "app_" prefix itself. Stage 42 therefore gives
		// "app_v_42" on both branches.
		if(this.versionsDir.equals(root))
		{
			// Private version directory of the target package
			String name = "v_" + Integer.toString(stage);
			return this.targetContext.getDir(name, Context.MODE_PRIVATE);
		}

		// Version directory below any other root directory
		File dir = new File(root, "app_" + "v_" + Integer.toString(stage));
		// A failure to create the directory is ignored, and the path is returned anyway.
		try { TrackBuffer.ensureDirectory(dir); } catch(IOException ex) {}
		return dir;
	}

	@Override
	public final File cacheDir()
	{
		return this.internalMapsDir;
	}

	@Override
	public final File exportDir()
	{
		return this.osmdroidCacheDir;
	}

	@Override
	public final File downloadDir()
	{ return this.userDir; }


	@Override
	public final File trackDir()
	{ return this.userMapsDir; }

	@Override
	public final File backupDir()
	{ return this.tmpDir; }

	@Override
	@Deprecated 
	public final String backupName()
	{ return this.userPath; }
	
	@Override
	public final File logDir()
	{ return this.versionsDir; }

	@Override
	public final File settingsFile()
	{ return this.wdDir; }
	
	// -------------------------------------------------------------------------------------
	// Saving state
	// -------------------------------------------------------------------------------------	
	public final void notifyListeners()
	{
		// While inactive (during start-up or reset) nothing is written, so half-loaded state
		// cannot overwrite stored data.
		if(this.active)
		{
			StageTimeline cache = this.app.getCache();
			AppSettings config = this.app.getController();
			StationaryTimer monitor = this.app.getSessionTimer();
			if(cache != null)
			{ cache.disposeStages(this); }
			if(config != null)
			{ config.saveToPreferences(this); }
			if(monitor != null)
			{ monitor.saveTo(this); }
			
			this.lastUpdateTime = System.currentTimeMillis();
		}
	}
	
	public final void reset()
	{
		// reset passes no context and no listener, so the restart runs synchronously and reports
		// nothing.
		this.active = false;
		prepareAndStart(null, null, null, false);
	}
	
	// -------------------------------------------------------------------------------------
	// Public interface
	// -------------------------------------------------------------------------------------
	public final boolean getProUnlocked()
	{ return this.proUnlocked; }

	public final Context getActiveContext()
	{ return this.activeContext; }

	public final String getActivePrefsName()
	{ return this.activePrefsName; }

	public final String getPrefsName()
	{ return this.prefsName; }

	public final Context getTargetContext()
	{ return this.targetContext; }

	public final File getVersionDir()
	{ return this.versionDir; }

	public final long getVersionsSize()
	{ return directorySize(this.versionsDir); }

	public final long getVersionsFreeSpace()
	{ return usableSpace(this.versionsDir); }

	public final long getUserSize()
	{ return directorySize(new File(this.userPath)); }

	public final long getUserFreeSpace()
	{ return usableSpace(new File(this.userPath)); }
}
