/*
 * Persists a table-id-to-name map as a single Java-serialized HashMap in an app-private file, so
 * every change reads the whole map, edits it and writes it all back. getMapOfTables returns an
 * empty map on any read failure, so callers never get null. putGenericTable picks a default name
 * unused under case-insensitive comparison, and getFirstEmptyId picks the lowest free id from 1
 * up. removeTable also deletes that id's table and folder through GridsDBAccess.
 */
package apps.ipsofacto.swiftopen.Database;

import android.content.Context;
import android.util.Log;

import apps.ipsofacto.swiftopen.utils.TableData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The ids and names of the tables are kept in a HashMap<Integer id, String name>
 * which is serialized and stored as an object in a private file.
 */


public class StoreMapOfTables {
	
	private static final String FILE_NAME = "tables_map";
	
	public static HashMap<Integer,String> getMapOfTables(Context context){
		
		HashMap<Integer,String> mapOfTables;
		FileInputStream fis = null;
		try {		
	        fis = context.openFileInput(FILE_NAME);
	        ObjectInputStream is = new ObjectInputStream(fis);
	        // The whole map is read back as one object, the same one writeMap stores.
	        mapOfTables = (HashMap<Integer, String>) is.readObject();
	        fis.close();
	        return mapOfTables;
	    } catch (FileNotFoundException e){
	        e.printStackTrace();
	    } catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached only when reading failed, for example no file yet on first run or unreadable
		// data, so callers get an empty map instead of null.
		mapOfTables = new HashMap<>();
		return mapOfTables;
	}
	
	private static void writeMap(HashMap<Integer,String> map, Context context){
		
		FileOutputStream fos = null;
		try {			
			// MODE_PRIVATE replaces the file's contents, so each write stores the full map, not a
			// delta.
			fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(map);
			os.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void deleteMap(Context context){
		// Clears by writing an empty map rather than deleting the file, so later reads still find
		// a file.
		HashMap<Integer, String> newMap = new HashMap<>();
		writeMap(newMap, context);
	}

	public static void putTable(int id, String name, Context context){

		HashMap<Integer, String> toReturnMap = getMapOfTables(context);

		// HashMap.put overwrites, so an existing id gets its name replaced.
		toReturnMap.put(id, name);
		writeMap(toReturnMap, context);
	}

	public static void removeTable(int id, Context context){
		// Remove from Map
		HashMap<Integer, String> toReturnMap = getMapOfTables(context);

		toReturnMap.remove(id);
		writeMap(toReturnMap, context);
		// Remove from database
		GridsDBAccess mDBAccess = new GridsDBAccess(context);
		// The map entry is gone before the database rows, and both use the same id as key.
		mDBAccess.deleteTable(id);
		mDBAccess.deleteEmptyFolder(id);
	}

	// This method just adds a table to the map
	public static TableData putGenericTable(Context context){
        Log.d("ptab", "Put generic table");
		// Create default table in Map
		int count = 0;
		String defaultName = "NewTable";

        HashMap<Integer,String> map = getMapOfTables(context);

		// Example: with "NewTable" and "newtable1" stored, NewTable is taken, NewTable1 matches
		// ignoring case, so the result is NewTable2.
		for (;isNameInMap(defaultName, map, context);){
			count ++;
			defaultName = "NewTable" + count;
		}

		// Rereads the file; the map loaded above is only used for the name check.
		int newId = getFirstEmptyId(context);

		putTable(newId, defaultName, context);

		TableData mTableData = new TableData();
		mTableData.setName(defaultName);
		mTableData.setId(newId);
		return mTableData;
	}

	public static TableData putGenericTableWithName(Context context, String name){
        Log.d("ptab", "Put generic table w name");

		// Unlike putGenericTable, the given name is not checked against existing names.
		String defaultName = name;

		int newId = getFirstEmptyId(context);

		putTable(newId, defaultName, context);

		TableData mTableData = new TableData();
		mTableData.setName(defaultName);
		mTableData.setId(newId);
		return mTableData;
	}

	private static int getFirstEmptyId(Context context){

		Map<Integer,String> map = getMapOfTables(context);

		// ids start at 1
		int i = 1;
		// Example: ids {1, 2, 4} give 3, so gaps left by removed tables are reused.
		while (map.get(i) != null){
			i++;
		}
		return i;
	}

	public static int getLowestId(Context context){
		int minId = Integer.MAX_VALUE;
		Map<Integer,String> map = getMapOfTables(context);
		for (Map.Entry<Integer, String> entry : map.entrySet()){
			if (entry.getKey() < minId) {
				minId = entry.getKey();
			}
		}
		// An empty map returns 0 instead of MAX_VALUE.
		if (minId == Integer.MAX_VALUE){
			minId = 0;
		}
		return minId;
	}
	
	private static boolean isNameInMap(String name, HashMap<Integer,String> map, Context context){
		
		for (String tab : map.values()){
			// Case-insensitive, and a null stored name never matches.
			if (name.equalsIgnoreCase(tab)){
				return true;
			}
			
		}
		
		return false;
	}
	
}
