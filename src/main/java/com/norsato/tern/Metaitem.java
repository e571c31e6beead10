/*
 * Pairs a Metatype with a field name; valueOf hands back the shared ID, ID_STRING or KEY constant
 * when both type and name match, and equality is by type name and field name rather than by
 * identity.
 */
package com.norsato.tern;

import java.util.Comparator;

public class Metaitem {
   public static final Metaitem NONE = new Metaitem(Metatype.NULL, null);
   public static final Metaitem ID = new Metaitem(Metatype.INT32, "id");
   public static final Metaitem KEY = new Metaitem(Metatype.STRING, "key");
   public static final Metaitem ID_STRING = new Metaitem(Metatype.STRING, "id");
   /**
    * Orders items by name, ignoring case, so ID and ID_STRING compare as 0 even though their types
    * differ.
    */
   public static final Comparator<Metaitem> COMP_NAME = new Comparator<Metaitem>() {
      public int compare(Metaitem lhs, Metaitem rhs) {
         return lhs.name.compareToIgnoreCase(rhs.name);
      }
   };
   /**
    * ID and ID_STRING are both named id, so the type decides: INT32 with id gives ID, and STRING
    * with id gives ID_STRING.
    */
   public static Metaitem valueOf(Metatype type, String name) {
      return ID.type == type && ID.name.equals(name) ? ID : (ID_STRING.type == type && ID_STRING.name.equals(name) ? ID_STRING : (KEY.type == type && KEY.name.equals(name) ? KEY : new Metaitem(type, name)));
   }
   public final Metatype type;
   public final String name;
   private Metaitem(Metatype type, String name) {
      this.type = type;
      this.name = name;
   }

   public final Metatype getType() {
      return this.type;
   }

   public final String getName() {
      return this.name;
   }

   public String toString() {
      return this.type + " " + this.name;
   }

   /**
    * Any argument that is not a Metaitem, null included, is unequal.
    */
   public boolean equals(Object obj) {
      boolean equal = true;
      if (this != obj) {
         if (obj instanceof Metaitem) {
            Metaitem other = (Metaitem)obj;
            // Types and names compare by equals (a type by its name); NONE's name is null.
            if (!this.getType().equals(other.getType()) || !java.util.Objects.equals(this.name, other.getName())) {
               equal = false;
            }
         } else {
            equal = false;
         }
      }

      return equal;
   }
}
