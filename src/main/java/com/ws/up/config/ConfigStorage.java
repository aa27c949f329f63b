/*
 * Keeps a key/value snapshot collected from CoreData as UTF-8 JSON, either in a file named storage
 * inside a CoreData directory or, when file storage is off, through the ConfigDbHelper store.
 * save() has CoreData fill values, copies the current file to storage.bk and then overwrites
 * storage. reload() reads the text, parses it into a map and passes it to CoreData.restore. If a
 * file read or a parse fails, the backup is copied back over storage and the load runs once more.
 * The saving and loading flags make a load that starts while a save is in progress on this
 * instance throw, and the reverse.
 */
package com.ws.up.config;

import android.content.Context;
import android.os.Environment;

import com.ws.up.frame.CoreData;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStorage implements ISaveRestore {
	
	private final static String TAG = ConfigStorage.class.getSimpleName();
	/**
	 * When false, load and save read and write the text through store under the name "storage",
	 * and the retry from the backup in load is skipped.
	 */
	private static boolean fileStorageEnabled = true;
	/**
	 * Read only by the instance initializer, so a change affects only instances created
	 * afterwards.
	 */
	private static boolean useExternalDir = false;
	/**
	 * Set for the whole of save and load, and cleared in their outer finally blocks even when they
	 * throw.
	 */
	private AtomicBoolean saving = new AtomicBoolean(false);
	private AtomicBoolean loading = new AtomicBoolean(false);
	
	private boolean jsonFormat = true;
	private Map<String, Object> values = new HashMap<String, Object>();
	
	public final ConfigDbHelper store = new ConfigDbHelper();

	/**
	 * Used only when useExternalDir is true.
	 */
	private String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".com.example-vendor";

	private File coreDir;
	{
		// Initializers run in source order, so coreDir is set after baseDir and before storageFile
		// and backupFile, which are built from it.
		coreDir = (!useExternalDir) ? CoreData.application.getDir("CoreData", Context.MODE_PRIVATE) : new File(baseDir
				+ File.separator + "CoreData");
	}

	private File storageFile = new File(coreDir.getAbsolutePath() + File.separator + "storage");
	private File backupFile = new File(coreDir.getAbsolutePath() + File.separator + "storage.bk");

	/**
	 * forceReload is true only on the retry pass, so a second failure does not restore and recurse
	 * again.
	 */
	private synchronized void load( boolean forceReload ) {
		loading.set(true);
		try {
			if (saving.get()) {
				throw new RuntimeException("Please DO-NOT LOAD when SAVE config files!!!");
			}

			boolean loadError = false;
			String json = null;

			if (fileStorageEnabled) {
				FileInputStream input = null;
				try {
					// A missing file is not an error: json stays null and nothing is restored.
					if (storageFile.exists()) {
						input = new FileInputStream(storageFile);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int nRead;
						byte[] data = new byte[1024];
						while ((nRead = input.read(data)) != -1) {
							buffer.write(data, 0, nRead);
						}
						input.close();
						buffer.close();
						// UTF-8 matches the encoding that save uses in getBytes.
						json = buffer.toString("UTF-8");
					}
				} catch (FileNotFoundException e) {
					loadError = true;
					CoreData.saveCrashLog(e);
				} catch (IOException e) {
					loadError = true;
					CoreData.saveCrashLog(e);
				} catch (Throwable e) {
					loadError = true;
					CoreData.saveCrashLog(e);
				} finally {
					try {
						if ( input != null) {
							input.close();
						}
					}catch(IOException e ) {
						CoreData.saveCrashLog(e);
					}
				}
			} else {
				json = store.readFile("storage");
			}

			try {
				// No storage file, or no stored text, means nothing is restored; after a failed
				// read the finally block below still restores the backup copy.
				if (json == null) {
					return;
				}

				if (jsonFormat) {
					JSONObject j = new JSONObject(json);
					values = Util.jsonToMap(new HashMap<String, Object>(), j);
				}

				CoreData.getInstance().restore(values);
			} catch (JSONException e) {
				loadError = true;
				CoreData.saveCrashLog(e);
			} finally {
				// After a failed read or unreadable text, restore the backup copy and load once more
				if (loadError) {
					if (fileStorageEnabled) {
						if (!forceReload) {
							restore();
							load(true);
						}
					}
				}
				
				// This runs on every path, so values is emptied after each load; it holds data
				// only while restore(values) runs.
				values = new HashMap<String, Object>();
			}
		} finally {
			loading.set(false);
		}
	}

	/**
	 * Has CoreData refresh values, then copies storage byte for byte into storage.bk, truncating
	 * any older copy. If storage.bk is missing and cannot be created, nothing is copied. Errors
	 * are logged, not thrown.
	 */
	public synchronized void backup() {
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			if (!backupFile.exists()) {
				if (!backupFile.createNewFile()) {
					return;
				}
			}

			if (storageFile.exists()) {
				CoreData.getInstance().save(values);
				input = new FileInputStream(storageFile);
				output = new FileOutputStream(backupFile);
				byte buf[] = new byte[1024];
				int numRead = 0;
				while ((numRead = input.read(buf)) > 0) {
					output.write(buf, 0, numRead);
				}
				output.flush();
			}
		} catch (FileNotFoundException e) {
			CoreData.saveCrashLog(e);
		} catch (IOException e) {
			CoreData.saveCrashLog(e);
		} catch (Throwable e) {
			CoreData.saveCrashLog(e);
		} finally {
		try {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
			CoreData.saveCrashLog(e);
		}
	}
	}

	public synchronized void restore() {
		if (fileStorageEnabled) {
			FileInputStream input = null;
			FileOutputStream output = null;
			try {
				if (backupFile.exists()) {
					// Creates storage if it is missing so the copy has a target. If creation
					// returns false, nothing is copied.
					if (storageFile.exists() || storageFile.createNewFile()) {
						output = new FileOutputStream(storageFile);
						input = new FileInputStream(backupFile);
						byte buf[] = new byte[1024];
						int numRead = 0;
						while ((numRead = input.read(buf)) > 0) {
							output.write(buf, 0, numRead);
						}
						output.flush();
					}
				}
			} catch (FileNotFoundException e) {
				CoreData.saveCrashLog(e);
			} catch (IOException e) {
				CoreData.saveCrashLog(e);
			} catch (Throwable e) {
				CoreData.saveCrashLog(e);
			} finally {
			try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
			} catch (IOException e) {
				CoreData.saveCrashLog(e);
			}
		}
		}
	}

	public synchronized void removeStorage() {
		try {
			// backup catches its own errors. The finally block runs even on the early return, so
			// the delete is always tried.
			backup();
		} catch (Throwable error) {
			return;
		} finally {
		// If the first delete fails, it is tried once more.
		if (!storageFile.delete()) {
			storageFile.delete();
		}
	}
	}

	/**
	 * Example: if CoreData.save puts no entries in values, size is 0 and save returns before any
	 * backup or write, so the existing file stays unchanged.
	 */
	public synchronized void save() {
		saving.set(true);
		try {
			if (loading.get()) {
				throw new RuntimeException("Please DO NOT SAVE when LOAD config files!!!");
			}

			String json = null;
			byte[] bytes = null;

			try {
				CoreData.getInstance().save(values);

				if (values.size() == 0) {
					return;
				}

				if (jsonFormat) {
					json = new JSONObject(values).toString();
				}
				if (json == null) {
					return;
				}

				bytes = json.getBytes("UTF-8");
			} catch (Throwable e) {
				CoreData.saveCrashLog(e);
			}

			if (bytes == null) {
				return;
			}

			if (fileStorageEnabled) {
				FileOutputStream output = null;
				try {
					if (!coreDir.exists()) {
						coreDir.mkdirs();
					}
					// Copying first means storage.bk holds the previous contents, which load
					// copies back if the new file cannot be read or parsed.
					backup();
					output = new FileOutputStream(storageFile);
					output.write(bytes);
					output.flush();
				} catch (FileNotFoundException e) {
					CoreData.saveCrashLog(e);
				} catch (IOException e) {
					CoreData.saveCrashLog(e);
				} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						CoreData.saveCrashLog(e);
					}
				}
					values = new HashMap<String, Object>();
				}
			} else {
				store.writeFile("storage", json);
			}
		} finally {
			saving.set(false);
		}
	}

	/**
	 * Always starts as a first attempt, so one recovery from the backup is allowed.
	 */
	public synchronized void reload() {
		load(false);
	}

	/**
	 * The storage holds CoreData's state and is not itself part of it: CoreData.save/restore pass
	 * it along, and it adds nothing (its own save() calls CoreData.save).
	 */
	@Override
	public void save(Map<String, Object> map) {
	}

	/**
	 * Returns the storage itself rather than a value rebuilt from map.
	 */
	@Override
	public Object restore(Map<String, Object> map) {
		return this;
	}
}
