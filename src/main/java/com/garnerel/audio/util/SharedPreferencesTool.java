/*
 * Wraps one private SharedPreferences file, reading through it and writing through a single editor
 * made once in the constructor. put picks the typed setter from the value's runtime class, and get
 * picks the typed getter from the default's class, so a value should be read back with a default
 * of the type it was written with. Every write method commits at once.
 */
package com.garnerel.audio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesTool {
   private static final String mSharedPreferencesFileName = "GARNEREL_USBCHEADSETTEST";
   private SharedPreferences sharedPreferences;
   private SharedPreferences.Editor editor;

   public SharedPreferencesTool(Context context) {
      // The file name is fixed, so every instance reads and writes the same stored values.
      this.sharedPreferences = context.getSharedPreferences(mSharedPreferencesFileName, Context.MODE_PRIVATE);
      this.editor = this.sharedPreferences.edit();
   }

   /**
    * Types other than the five handled ones are stored as their toString text, so get can return
    * them only as a String.
    */
   public void put(String key, Object object) {
      if (object instanceof String) {
         this.editor.putString(key, (String) object);
      } else if (object instanceof Integer) {
         this.editor.putInt(key, ((Integer) object).intValue());
      } else if (object instanceof Boolean) {
         this.editor.putBoolean(key, ((Boolean) object).booleanValue());
      } else if (object instanceof Float) {
         this.editor.putFloat(key, ((Float) object).floatValue());
      } else if (object instanceof Long) {
         this.editor.putLong(key, ((Long) object).longValue());
      } else {
         this.editor.putString(key, object.toString());
      }

      this.editor.commit();
   }

   public Object get(String key, Object defaultObject) {
      if (defaultObject instanceof String) {
         return this.sharedPreferences.getString(key, (String) defaultObject);
      } else if (defaultObject instanceof Integer) {
         return this.sharedPreferences.getInt(key, ((Integer) defaultObject).intValue());
      } else if (defaultObject instanceof Boolean) {
         return this.sharedPreferences.getBoolean(key, ((Boolean) defaultObject).booleanValue());
      } else if (defaultObject instanceof Float) {
         return this.sharedPreferences.getFloat(key, ((Float) defaultObject).floatValue());
      } else {
         // A default that is none of the five types, such as null, turns the lookup into a string
         // read with a null default.
         return defaultObject instanceof Long
            ? this.sharedPreferences.getLong(key, ((Long) defaultObject).longValue())
            : this.sharedPreferences.getString(key, null);
      }
   }

   public void remove(String key) {
      this.editor.remove(key);
      this.editor.commit();
   }

   public void clear() {
      this.editor.clear();
      this.editor.commit();
   }

   public Boolean contain(String key) {
      return this.sharedPreferences.contains(key);
   }

   public Map<String, ?> getAll() {
      return this.sharedPreferences.getAll();
   }
}
