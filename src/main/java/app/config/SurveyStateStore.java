package app.config;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.dialog.FileUtils;
import app.res.StringResources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

// stores an integer id and the device identity
// both are stored in a state file along with a crc32 checksum
public class SurveyStateStore {

	// generates crc from the json contents of the file
		private static long crc32(String crcData){

			// CRC32 fits in 32 bits, so the value is never negative; writing and checking both use
			// the platform default charset, so they must agree on it.
			long crc32 = 0L;
			byte bytes[] = crcData.getBytes();
			Checksum checksum = new CRC32();

			// update the current checksum with the specified array of bytes
			checksum.update(bytes, 0, bytes.length);

			// get the current checksum value
			crc32 = checksum.getValue();

			return crc32;
		}
		
		// return the currently stored id, or 0 when there is none
		public static int getStoredId(Context context){
			
			try{
				
				StateData data = loadState(context);
				// 0 means either no state or a stored 0; use hasStoredId to tell them apart.
				return (data == null || data.storedId == null) ? 0 : data.storedId;
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return 0;

		}
		
		// device identity from the state file, or an empty string when there is none
		public static String getDeviceIdentity(Context context){
			
			try {
				
				StateData data = loadState(context);
				
				return (data == null || data.deviceIdentity == null) ? "" : data.deviceIdentity;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "";

		}
		
		// path to the state file in the app folder on external storage
		// creates the folder if needed; null when it can't be written
		private static File getExternalStateFile(Context context){
			
			File extRoot = Environment.getExternalStorageDirectory();
	    	// Unusable external storage returns null, and callers then keep only the internal
	    	// copy.
	    	if(extRoot == null || !extRoot.exists() || !extRoot.canWrite()){
	    		return null;
	    	}
	    	
	    	// The leading slash still names a child of the storage root; mkdir creates only this
	    	// one level.
	    	File root = new File(extRoot, "/" + context.getString(StringResources.appFolderName));
			if(!root.exists()){
				if(!root.mkdir()){
					return null;
				}
			}
			
			if(!root.canWrite()){
				return null;
			}
			
			return new File(root, "state");
			
		}
		
		private static File getInternalStateFile(Context context){

			File dir = context.getFilesDir();
			return new File(dir, "state");
			
		}
		
		// locate the device.identity file in the app folder on external storage
		private static File getDeviceIdentityFile(Context context){
			
	    	File root = Environment.getExternalStorageDirectory();

	    	// This needs only read access, unlike the state file location.
	    	if(root == null || !root.exists() || !root.canRead()){
	    		return null;
	    	}
	    	
	    	File f2 = new File(root, "/" + context.getString(StringResources.appFolderName));
	    	if(f2.exists() && f2.canRead()){
	    		return new File(f2, "device.identity");
	    	}
	    	
	    	return null;
		}

		
		public static boolean hasStoredId(Context context){

			try{
				
				StateData data = loadState(context);
				if(data == null || data.storedId == null){
					return false;
				}
			
				return true;
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return false;
			
		}
		
		public static boolean hasDeviceIdentity(Context context){
			
			try{
				
				StateData data = loadState(context);
				// An empty identity counts as absent.
				if(data == null || data.deviceIdentity == null || data.deviceIdentity.length() < 1){
					return false;
				}
			
				return true;
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return false;
			
		}
		
		/**
		 * Any failure here returns null: a missing or unreadable file, no separator, a bad
		 * checksum or bad json.
		 */
		private static StateData readState(Context context, File file){

			if(file == null || !file.exists()){
				return null;
			}
			
			String jsonAndCrc = null;
			
			try {
				
				jsonAndCrc = FileUtils.readFileText(context, file);
				
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
			
			if(jsonAndCrc == null){
				return null;
			}
			
			// find the crc32 checksum which is the last set of characters after a |
			int crcpos = jsonAndCrc.lastIndexOf("|");
			// lastIndexOf keeps a "|" inside the json from splitting it; -1 (no separator) and 0
			// (empty json) both reject the file.
			if(crcpos <= 0){
				return null;
			}
			
			int from = crcpos + 1;

			String crcStr = null;
			String storedJson = null;
			
			try { 
				
				crcStr = jsonAndCrc.substring(from, jsonAndCrc.length());
				storedJson = jsonAndCrc.substring(0, crcpos);
				
			}
			catch (Exception e){
				e.printStackTrace();
				return null;
			}
			
			if(crcStr == null || crcStr.length() == 0 || storedJson == null || storedJson.length() == 0){
				return null;
			}
			
			try{
				// A non-numeric or mismatched checksum makes the file count as unreadable, so
				// loadState falls back to the other copy or to defaults.
				long storedCrc = Long.valueOf(crcStr);
				
				if(storedCrc != crc32(storedJson)){
					
					Log.e("state", "crc check failed on state file");
					
					return null;
					
				}
			}
			catch (Exception e){
				e.printStackTrace();
				return null;
			}
			
			Gson formatter = null;
			
			// create the json serializer
			try{
				formatter = new GsonBuilder().create();
			}
			catch (Exception e){
				e.printStackTrace();
				return null;
			}
					
			// Gson leaves fields absent from the json as null.
			try{
				
				// create model object from raw json
				return formatter.fromJson(storedJson, StateData.class);
				
			}
			catch (Exception e){
				e.printStackTrace();
			}
			
			return null;
						
		}
		
		// sets the stored id and saves to file
		public static void setStoredId(Context context, int value){
			
			try{
				
				// The state is loaded, one field is changed and the state is saved, so the other
				// field is kept; setDeviceIdentity works the same way.
				StateData settings = loadState(context);
			
				if(settings == null){
					settings = new StateData();
				}
			
				settings.storedId = value;
				saveState(context, settings);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		public static void setDeviceIdentity(Context context, String value){
			
			try{
				
				StateData settings = loadState(context);
			
				if(settings == null){
					settings = new StateData();
				}
			
				settings.deviceIdentity = value;
				saveState(context, settings);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		/**
		 * There are two possible state locations that may exist:
		 * external location = "state" in the app folder on external storage
		 * internal location = "state" in the app-private files location
		 * 
		 * The internal file is read first, then the external one
		 * (which is copied to the internal location when used).
		 * If neither can be read a new state is created, seeded from
		 * the device.identity file when present, and written to both locations.
		 */
		private static StateData loadState(Context context){
			
			// Every getter goes through this, so even a read can create or rewrite both files.
			File cacheInternal = getInternalStateFile(context);
			File cacheExternal = getExternalStateFile(context);
			
			// internal first, external as a fallback
			if(cacheInternal != null && cacheInternal.exists()){
				StateData internalState = readState(context, cacheInternal);
				if(internalState != null){
					return internalState;
				}
			}
			
			if(cacheExternal != null && cacheExternal.exists()){
				StateData externalState = readState(context, cacheExternal);
				if(externalState != null){
					// The good external copy replaces the missing or unreadable internal one.
					writeStateFile(context, cacheInternal, externalState);
					return externalState;
				}
			}
			
			// reset back to defaults
			// it is written to both internal and external then
			Log.i("state", "creating new state files");
			
			StateData state = new StateData();
			
			File deviceFile = getDeviceIdentityFile(context);
			if(deviceFile != null && deviceFile.exists()){
				
				String deviceId = FileUtils.readFileText(context, deviceFile);
				if(deviceId != null && deviceId.length() > 0){
					state.deviceIdentity = deviceId;
				}
				
			}
			
			// overwrite any unreadable state file with the new state
			if(cacheInternal != null){
				writeStateFile(context, cacheInternal, state);
			}
			
			if(cacheExternal != null){
				writeStateFile(context, cacheExternal, state);
			}
			
			return state;
			
		}
		
		private static void saveState(Context context, StateData data){
			
			File cacheInternal = getInternalStateFile(context);
			File cacheExternal = getExternalStateFile(context);
			
			if(cacheInternal != null){
				// The internal copy is written first; a failure on the external one does not undo
				// it.
				writeStateFile(context, cacheInternal, data);
			}
			
			if(cacheExternal != null){
				writeStateFile(context, cacheExternal, data);
			}
			
		}
		
		private static void writeStateFile(Context context, File outfile, StateData data){
			
			if(outfile == null){
				return;
			}
			
			try{
				// remove any old version with the same filename
				if(outfile.exists()){
					// The old file is deleted before writing, so if a later step fails no file is
					// left at this path, and the next load uses the other copy or defaults.
					outfile.delete();
				}
			}
			catch (Exception e){
				e.printStackTrace();
				return;
			}
			
			Gson formatter = null;
			
			// create the json serializer
			try{
				formatter = new GsonBuilder().create();
			}
			catch (Exception e){
				e.printStackTrace();
				return;
			}
			
			String json = null; 
			
			try{
				json = formatter.toJson(data);
			}
			catch (Exception e){
				e.printStackTrace();
				return;
			}
					
			// calculate the crc32 check-sum of the json file contents
			long crc = 0L;
			
			try{
				crc = crc32(json);
			}
			catch (Exception e){
				e.printStackTrace();
				return;
			}
			
			// write out json and crc
			String jsonAndCrc = json + "|" + String.valueOf(crc);
			
			try{
				FileUtils.writeFileText(context, outfile, jsonAndCrc);
			}
			catch (Exception e){
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Both fields may be null; a null storedId means no id was ever set.
		 */
		public static class StateData{
			public String deviceIdentity;
			public Integer storedId;
		}
		
}
