package com.ws.utils;


import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *         <p/>
 *         a utility to store any type of data type
 *         <p/>
 *         for {@link Object} type, collection and map
 *         <p/>
 */
public class ISRUtil {

    private static final String TAG = ISRUtil.class.getSimpleName();

    /**
     * the methods can be used to get restored variable which we retrieved before has saved it
     */
    public static final double getDouble(final Double def, final String key, final Map<String, Object> map) {
        // Returning unboxes ret, so a null default with no matching value throws
        // NullPointerException. The same holds for the other getters.
        Double ret = def;
        if (map != null && map.containsKey(key)) {
            Object o = map.get(key);
            if (o instanceof Double) {
                ret = (Double) o;
            }
        }
        return ret;
    }

    public static final int getInt(final Integer def, final String key, final Map<String, Object> map) {
        Integer ret = def;
        if (map != null && map.containsKey(key)) {
            Object o = map.get(key);
            if (o instanceof Integer) {
                ret = (Integer) o;
            }
        }
        return ret;
    }

    /**
     * long values are stored as strings, so they are parsed back here
     */
    public static final long getLong(final Long def, final String key, final Map<String, Object> map) {
        Long ret = def;
        if (map != null && map.containsKey(key)) {
            Object o = map.get(key);
            if (o instanceof String) {
                String str = (String) o;
                // putLong stores longs as strings. A non-numeric string throws
                // NumberFormatException to the caller.
                ret = Long.parseLong(str);
            }
        }
        return ret;
    }


    /**
     * load any {@link ISaveRestore} object, return it
     */

    public static final ISaveRestore loadRestorable(ISaveRestore ret, final String key, final Map<String, Object> map) {
        // The nested map must be the one saveRestorable wrote under this key. The object is
        // restored in place, and the caller keeps its own reference.
        ret = (ISaveRestore) ret.restore((Map<String, Object>) map.get(key));
        return ret;
    }

    /**
     * @param cls           class of the object
     * @param key           key to get the object, always in format x_i
     * @param objectMap     map to hold object name
     */
    private static final Object createObject(Class<?> cls, final String key, final Map<String, Object> objectMap) throws
            IllegalAccessException, InstantiationException {
        boolean ctr = hasNoArgConstructor(cls);
        return instantiate(cls, ctr, key, objectMap);
    }

    private static final Object instantiate(Class<?> cls, final boolean ctr, final String key, final Map<String, Object> objectMap) throws
            IllegalAccessException, InstantiationException {
        // A stored value that is already of the wanted class, such as a String or Integer element,
        // is returned as is. Otherwise a fresh instance is built and filled from the nested map
        // under the key.
        Object t = objectMap.get(key);
        if (!cls.isInstance(t)) {
            t = cls.newInstance();
            // Without a public no-arg constructor the result is null, and callers drop null
            // entries.
            if (ctr) {
                t = restoreValue(t, key, objectMap);
            } else
                t = null;
        }
        return t;
    }

    /**
     * save the restore for variable. This has to be hold on the class member declaration, not operated on class member.
     * For example, you declare a class that has member: public int score;
     * you can do {@link ISRUtil#restoreValue(Object, String, Map)} on score;
     * you can't do something like {@link ISRUtil#restoreValue(Object, String, Map)} (50, "score", map); <br />
     * you have to declare another class that has member like: private int score;
     * and then do {@link ISRUtil#restoreValue(Object, String, Map)} on score;
     * <p/>
     * this actually is same with previous statement(of restoreValue), first code section is operating on a class member,
     * while the second one which is not acceptable is operating on a temporary variable in the code scope. <br />
     * <p/>
     * one more thing, after you call this to retrieve the  obj from restore map,
     * you should do some null checking.
     * do something like:
     * if (cr.keyToRestore == null || cr.reqeustParams == null){
     * <p/>
     * ... (do some initialization)
     * }
     * <p/>
     * <p/>
     * if there are x_i type variables, the method 'createObject' above might be helpful.
     */
    public static final <ToType> ToType restoreValue(ToType obj, final String key, final Map<String, Object> map) {
        try {
            // A non-null obj is required because its runtime type picks the restore branch. With a
            // null obj, null map or missing key, obj comes back unchanged.
            boolean hasKey = obj != null && map != null && map.containsKey(key);
            if (hasKey) {
                Object o = map.get(key);
                // The check order matters. ISaveRestore comes before Collection and Map, so a type
                // implementing both is restored through its own restore method.
                if ((obj instanceof ISaveRestore && o instanceof Map)) {
                    loadRestorable((ISaveRestore) obj, key, map);
                } else if ((obj instanceof Collection && o instanceof Map)) {
                    obj = (ToType) restoreCollection((Collection<Object>) obj, key, map);
                } else if ((obj instanceof Map && o instanceof Map)) {
                    obj = (ToType) restoreMap((Map<Object, Object>) obj, key, map);
                } else if (obj.getClass().isInstance(o) && isStorable(obj)) {
                    obj = (ToType) o;
                } else if (isArrayType(obj)) {
                    if (map.get(key) instanceof String) {
                        String str = arrayToString(obj, (String) map.get(key));
                        if (str != null) {
                            obj = (ToType) str;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any failure is only printed, and obj is returned with whatever was restored before
            // the failure.
            ignored.printStackTrace();
        }
        return obj;
    }

    /**
     * returns the string form of the given byte, short, int or long array (str is not used);
     * returns null for boolean arrays and other types
     */
    private static final <TYPE> String arrayToString(TYPE t, String str) {
        if (t instanceof boolean[]) {
            // boolean arrays are not converted
        } else if (t instanceof byte[]) {
            return Arrays.toString((byte[]) t);
        } else if (t instanceof short[]) {
            return Arrays.toString((short[]) t);
        } else if (t instanceof int[]) {
            return Arrays.toString((int[]) t);
        } else if (t instanceof long[]) {
            return Arrays.toString((long[]) t);
        } else {
            return null;
        }
        return null;
    }

    private static final String passThrough(String str) {
        return str;
    }


    private static final Collection<Object> restoreCollection(Collection<Object> collection, final String key, final Map<String, Object> objectMap) {

        try {
            // objectMap to hold all key/value for the target collection object
            if (objectMap.get(key) instanceof Map) {
                Map<String, Object> tempMap = (Map<String, Object>) objectMap.get(key);
                // to extract collection size
                if (tempMap.containsKey("collectionSize")) {
                    int collectionSize = getInt(0, "collectionSize", tempMap);
                    // The target is cleared only when at least one element is recorded, so a size
                    // of 0 leaves the existing contents.
                    if (collectionSize > 0) {
                        collection.clear();
                    }
                    // to extract key/value for each item in this collection
                    for (int i = 0; i < collectionSize; i++) {
                        String elemClassNameKey = "elemClassName_" + i;
                        String elemKey = "elem_" + i;
                        String className = new String();
                        if (tempMap.containsKey(elemClassNameKey)) {
                            className = passThrough(restoreValue(className, elemClassNameKey, tempMap));
                        }
                        try {
                            // An element whose class cannot be loaded or built is skipped, so the
                            // restored collection can be shorter than collectionSize.
                            Class<?> cls = Class.forName(className);
                            if (tempMap.containsKey(elemKey)) {
                                Object t = createObject(cls, elemKey, tempMap);
                                collection.add(t);
                            }
                        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return collection;
    }

    private static final Map<Object, Object> restoreMap(Map<Object, Object> map, final String key, final Map<String, Object> objectMap) {
        try {
            // objectMap to hold all key/value for the target map object
            if (objectMap.get(key) instanceof Map) {
                Map<String, Object> tempMap = (Map<String, Object>) objectMap.get(key);
                // extract map size and key class name,
                // hence we can use class to create key/value object
                // here all keys must be of the same type
                if (tempMap.containsKey("mapSize") &&
                        tempMap.containsKey("keyClassName")) {
                    int mapSize = getInt(0, "mapSize", tempMap);
                    Class<?> keyCls = null;
                    try {
                        String keyClassName = (String) tempMap.get("keyClassName");
                        keyClassName = passThrough(keyClassName);
                        // The key class is resolved before map.clear. If it is unknown, the whole
                        // target map is left untouched.
                        keyCls = Class.forName(keyClassName);
                        // determine if we can create new key object (based on if it contains no-arg constructor)
                        boolean ctr = hasNoArgConstructor(keyCls);
                        if (mapSize > 0) {
                            map.clear();
                        }
                        for (int i = 0; i < mapSize; i++) {
                            String keyName = "key_" + i;
                            String valueName = "value_" + i;
                            String valueClassName = new String();
                            String valueClassNameKey = "valueClassName_" + i;
                            if (tempMap.containsKey(valueClassNameKey)) {
                                valueClassName = passThrough(restoreValue(valueClassName, valueClassNameKey, tempMap));
                            }
                            try {
                                Class<?> valueCls = Class.forName(valueClassName);
                                if (tempMap.containsKey(keyName) && tempMap.containsKey(valueName)) {
                                    Object keyObj;
                                    keyObj = instantiate(keyCls, ctr, keyName, tempMap);
                                    Object valObj = createObject(valueCls, valueName, tempMap);
                                    // An entry whose key or value could not be rebuilt is dropped,
                                    // not stored with null.
                                    if (keyObj != null && valObj != null) {
                                        map.put(keyObj, valObj);
                                    }
                                }
                            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                            }
                        }
                    } catch (ClassNotFoundException e) {
                    }

                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return map;
    }

    public static final boolean getBoolean(Boolean def, final String key, final Map<String, Object> map) {
        Boolean ret = def;
        if (map != null && map.containsKey(key)) {
            Object o = map.get(key);
            if (o instanceof Boolean) {
                ret = (Boolean) o;
            }
        }
        return ret;
    }

    /**
     * to check if current class to construct instance contains no-arg constructor
     */
    private static final boolean hasNoArgConstructor(final Class<?> cls) {
        // Only public constructors count, because getConstructor ignores non-public ones.
        boolean ctr = true;
        // determine if we can create new key object (based on if it contains no-arg constructor)
        try {
            cls.getConstructor();
        } catch (NoSuchMethodException e) {
            // no no-arg constructor found
            ctr = false;
        }
        return ctr;
    }

    // array types are currently never treated as storable
    static final <TYPE> boolean isArrayType(TYPE obj) {
        return false;
    }

    // checks if the obj is a String, an ISaveRestore or a base data type wrapper
    static final boolean isStorable(Object obj) {
        return obj instanceof String || obj instanceof ISaveRestore || obj instanceof Double ||
                obj instanceof Integer || obj instanceof Boolean ||
                obj instanceof Long || obj instanceof Byte || obj instanceof Short;
    }

    /**
     * saves an {@link ISaveRestore} object as a nested map under the given key
     */
    public static final void saveRestorable(ISaveRestore obj, final String key,
                                             final Map<String, Object> objectMap) {
        // key/value pair to hold all info for this target ISaveRestore obj
        Map<String, Object> objectsMap = new HashMap<String, Object>();
        // save vars to map
        obj.save(objectsMap);
        // add objectsMap to target key/value map
        objectMap.put(key, objectsMap);
    }

    public static final void putBoolean(Boolean flag, String key, Map<String, Object> map) {
        if (map != null && key != null) {
            map.put(key, flag);
        }
    }

    public static final void putDouble(Double value, String key, Map<String, Object> map) {
        if (map != null && key != null) {
            map.put(key, value);
        }
    }

    public static final void putInt(Integer value, String key, Map<String, Object> map) {
        if (map != null && key != null) {
            map.put(key, value);
        }
    }

    public static final void put(String value, String key, Map<String, Object> map) {
        if (map != null && key != null) {
            map.put(key, value);
        }
    }

    /**
     * we store long value as string
     */
    public static final void putLong(Long value, String key, Map<String, Object> map) {
        if (map != null && key != null) {
            // The value goes in as its decimal string, for example 3600000L becomes "3600000", and
            // must be read back with getLong.
            String str = value.toString();
            map.put(key, str);
        }
    }

    /**
     * save any type of object to store var as key/value map;
     * <p/>
     * each obj must have its unique key to store
     */
    public static final <FromType> void saveValue(FromType object, final String key,
                                                  final Map<String, Object> objectMap) {
        if (object != null && objectMap != null && key != null) {
            // The branch order matches restoreValue, so a value is read back through the same path
            // it was written with.
            if (object instanceof ISaveRestore) {
                saveRestorable((ISaveRestore) object, key, objectMap);
            } else if (object instanceof Collection) {
                saveCollection((Collection<?>) object, key, objectMap);
            } else if (object instanceof Map) {
                saveMap((Map<?, ?>) object, key, objectMap);
            } else if (isStorable(object)) {
                objectMap.put(key, object);
            } else if (isArrayType(object)) {
                String str = toArrayString(object);
                if (str != null) {
                    objectMap.put(key, str);
                }
            }
        }
    }

    private static final void saveCollection(Collection<?> collection, final String key, final Map<String, Object> objectMap) {
        // An empty collection writes nothing under the key, so a later restore keeps the target's
        // current contents.
        if (!collection.isEmpty()) {
            Map<String, Object> tempObjectMap = new HashMap<String, Object>();
            // The nested map is attached before it is filled, so the parent map holds the same
            // instance that the loop populates.
            objectMap.put(key, tempObjectMap);
            putInt(collection.size(), "collectionSize", tempObjectMap);
            int i = 0;
            for (Object object : collection) {
                // save object's type to do createObject(cls, key, objectMap) next
                saveValue(object.getClass().getName(), "elemClassName_" + i, tempObjectMap);
                saveValue(object, "elem_" + i, tempObjectMap);
                i++;
            }
        }
    }

    private static final void saveMap(Map<?, ?> map, final String key, final Map<String, Object> objectMap) {
        if (!map.isEmpty()) {
            Map<String, Object> tempObjectMap = new HashMap<String, Object>();
            objectMap.put(key, tempObjectMap);
            Iterator<?> iter = map.keySet().iterator();
            // only the first key's class is recorded
            if (iter.hasNext()) {
                Object sameKey = iter.next();
                // With a non-storable first key, the nested map stays attached but empty. Restore
                // then finds no mapSize and leaves the target map unchanged.
                if (!isStorable(sameKey)) {
                    return;
                }
                saveValue(sameKey.getClass().getName(), "keyClassName", tempObjectMap);
            }
            // The size is written after the key class check, so its presence shows that the
            // entries below were written.
            putInt(map.size(), "mapSize", tempObjectMap);
            int i = 0;
            for (Object tKey : map.keySet()) {
                saveValue(tKey, "key_" + i, tempObjectMap);
                Object tValue = map.get(tKey);
                // Each value records its own class name, so values of mixed types can be rebuilt
                // one by one.
                saveValue(tValue.getClass().getName(), "valueClassName_" + i, tempObjectMap);
                saveValue(tValue, "value_" + i, tempObjectMap);
                i++;
            }
        }
    }

    private static final <TYPE> String toArrayString(TYPE t) {
        String str = null;
        if (t instanceof boolean[]) {
            str = Arrays.toString((boolean[]) t);
        } else if (t instanceof byte[]) {
            str = Arrays.toString((byte[]) t);
        } else if (t instanceof short[]) {
            str = Arrays.toString((short[]) t);
        } else if (t instanceof int[]) {
            str = Arrays.toString((int[]) t);
        } else if (t instanceof long[]) {
            str = Arrays.toString((long[]) t);
        }
        return str;
    }
}
