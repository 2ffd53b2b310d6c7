/*
 * Keeps snapshots of class fields in one shared in-memory JsonMap, grouped by class name and then
 * by a caller-chosen key, and writes them back by reflection. Save and Restory do the work, and
 * the SaveMe and RestoryMe overloads either supply DEFAULT_KEY or find the calling class from the
 * stack trace. getStat and getJson read the same map. Save, Restory and their overloads turn any
 * exception into false.
 */
package com.brasavel.android.Data;

import app.calibration2.JsonMap;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Storage {
	private static final String DEFAULT_KEY="default";
	/**
	 * Layout is class name, then save key, then field name, mapping to a two-element array of
	 * field type and value.
	 */
	private static JsonMap storage = new JsonMap();

	public static boolean Restory (Class<? extends  Class> Caller, String key){
		try {
			JsonMap Args =(JsonMap) ((JsonMap)storage.get(Caller.getName())).get(key);
			ArrayList<Object>AK=Args.keys;
			for(int i = 0; i<AK.size(); i++){
				String k = (String)AK.get(i);
				Field f = Caller.getDeclaredField(k);
				f.setAccessible(true);
				// Only index 1, the value, is restored. Passing null as the target only works for
				// static fields: an instance field throws, and the method returns false after any
				// earlier fields were already set.
				Object vas[] = (Object[])Args.get(k);
				if(vas[1] == null)
					f.set(null, null);
				else
					f.set(null, vas[1]);
			}
			return true;
		}catch (Exception e) {return false;}
	}

	public static boolean Save (Class<? extends  Class> Caller, String key){
		try{
			JsonMap Args = new JsonMap();
			for(int i =0; i<Caller.getDeclaredFields().length; i++) {
				Field f = Caller.getDeclaredFields()[i];
				f.setAccessible(true);
				if(i==0)Caller.newInstance();
				// Values are read from a fresh instance, so the class needs a usable no-arg
				// constructor. For a static field that instance is ignored and the shared value is
				// stored.
				Args.putChecked(f.getName(),new Object[]{f.getType(),f.get(Caller.newInstance())},false, false);
			}
			storage.putChecked(Caller.getName(), new JsonMap(), false, false);
			((JsonMap)storage.get(Caller.getName())).putChecked(key,Args,false, true);
			return true;
		}catch(Exception e){return false;}
	}

	public static JsonMap getStat(){
		ArrayList<Object>K=storage.keys;
		JsonMap res = new JsonMap(new Object[]{"Total class"},new Object[]{K.size()});
		for( int i=0; i < K.size(); i++){
			res.put(K.get(i), new JsonMap(new Object[]{"Saves"},new Object[]{new JsonMap()}));
			ArrayList<Object> z = ((JsonMap)storage.get(K.get(i))).keys;
			for(int j = 0; j < z.size(); j++){
				// Count is the number of field entries held by that save.
				int Count = ((JsonMap)((JsonMap)storage.get(K.get(i))).get(z.get(j))).keys.size();
				((JsonMap)((JsonMap)res.get(K.get(i))).get("Saves")).putChecked("Name",z.get(j),true, false);
				((JsonMap)((JsonMap)res.get(K.get(i))).get("Saves")).putChecked("Fields count",Count,true, false);
			}
		}
		return res;
	}
	public static boolean RestoryMe (){
		return RestoryMe(DEFAULT_KEY);
	}
	public static boolean RestoryMe (String key){
		try{
			return Restory(getCallClass(), key);
		}catch (Exception e){
			return false;
		}
	}

	public static boolean SaveMe (){
		return SaveMe(DEFAULT_KEY);
	}
	public static boolean SaveMe (Class<? extends Class> Caller){
		return Save(Caller, DEFAULT_KEY);
	}
	public static boolean SaveMe (String key){
		try{
			return Save(getCallClass(), key);
		}catch (Exception e){
			return false;
		}
	}

	private static Class <? extends Class> getCallClass() throws ClassNotFoundException{
        int i;
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        String[] myNameAndPackage=new Storage().getMyNameAndPackage();
        i=1;
        // Frame 0 is getCallClass itself, so the scan starts at 1 and skips every frame of
        // Storage.
        while (i < stackTraceElements.length && stackTraceElements[i].getClassName().startsWith(myNameAndPackage[1]) && stackTraceElements[i].getClassName().equals(myNameAndPackage[0]))
        {
                i++;
        }

        // The caller must share the first two package segments: a class under com.brasavel.android
        // passes the "com.brasavel" check, while any other caller reaches the exception.
        if (i < stackTraceElements.length && stackTraceElements[i].getClassName().startsWith(myNameAndPackage[1]))
        {
                return (Class<? extends Class>) Class.forName(stackTraceElements[i].getClassName());
        }

        throw new IllegalArgumentException("Called class detect error 1");
	}

	public static String getJson(){
		return storage.toJson();
	}

	/**
	 * Returns this class name and its first two package segments, e.g. "com.brasavel", so the
	 * package needs at least two segments.
	 */
	private String[] getMyNameAndPackage(){
		String []z = getClass().getPackage().getName().split("\\.");
		return new String[]{getClass().getName(),z[0]+'.'+z[1]};
	}
}
