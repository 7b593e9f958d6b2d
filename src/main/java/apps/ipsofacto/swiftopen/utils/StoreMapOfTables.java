/*
 * Keeps a map from table id to table name, saved as one Java-serialized HashMap in the app's
 * private file storage. Every change reads the whole map from the file, edits it in memory and
 * writes the whole map back. When reading fails, including before the first write, callers get an
 * empty map. New tables take the lowest unused id.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoreMapOfTables {
	private static final String FILE_NAME = "tables_map";

	@SuppressWarnings({ "unchecked", })
	public static HashMap<Integer, String> getMapOfTables(Context context) {
		try {
			FileInputStream fis = context.openFileInput(FILE_NAME);
			ObjectInputStream is = new ObjectInputStream(fis);
			HashMap<Integer, String> map = (HashMap<Integer, String>) is.readObject();
			fis.close();
			return map;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the file is missing, unreadable or holds an unknown class, so callers then
		// see no tables and the next write replaces the file.
		return new HashMap<Integer, String>();
	}

	private static void writeMap(HashMap<Integer, String> map, Context context) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates the file, so the serialized map fully replaces what was there
			// before.
			fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(map);
			os.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the raw stream also when the object stream could not be created or writing
			// threw before os.close.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void deleteMap(Context context) {
		// Clears the tables by writing an empty map rather than removing the file.
		writeMap(new HashMap<Integer, String>(), context);
	}

	public static void putTable(int id, String name, Context context) {
		HashMap<Integer, String> map = getMapOfTables(context);
		// An existing id keeps its key but gets the new name.
		map.put(id, name);
		writeMap(map, context);
	}

	public static void removeTable(int id, Context context) {
		HashMap<Integer, String> map = getMapOfTables(context);
		// An id that is not present leaves the map unchanged, though the file is still rewritten.
		map.remove(Integer.valueOf(id));
		writeMap(map, context);
	}

	public static TableData putGenericTable(Context context) {
		String name = "NewTable";
		int c = 0;
		HashMap<Integer, String> map = getMapOfTables(context);
		// Names are compared ignoring case, so if "NewTable" and "newtable1" exist the loop ends
		// at "NewTable2".
		while (isNameInMap(name, map, context)) {
			c++;
			name = "NewTable" + c;
		}
		// This reads the file again rather than reusing map.
		int i = getFirstEmptyId(context);
		putTable(i, name, context);
		TableData data = new TableData();
		data.setName(name);
		data.setId(i);
		return data;
	}

	/**
	 * Unlike putGenericTable, the name is not checked against existing names, so duplicates are
	 * possible.
	 */
	public static TableData putGenericTableWithName(Context context, String name) {
		int i = getFirstEmptyId(context);
		putTable(i, name, context);
		TableData data = new TableData();
		data.setName(name);
		data.setId(i);
		return data;
	}

	/**
	 * Returns the smallest non-negative integer that is not a key, for example 2 when the keys are
	 * 0, 1 and 3.
	 */
	private static int getFirstEmptyId(Context context) {
		Map<Integer, String> map = getMapOfTables(context);
		int i = 0;
		while (map.get(i) != null) {
			i++;
		}
		return i;
	}

	private static boolean isNameInMap(String name, HashMap<Integer, String> map, Context context) {
		Collection<String> c = map.values();
		Iterator<String> itr = c.iterator();
		while (itr.hasNext()) {
			if (name.equalsIgnoreCase(itr.next())) {
				return true;
			}
		}
		return false;
	}
}
