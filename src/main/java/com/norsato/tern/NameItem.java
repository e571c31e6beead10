/*
 * Pairs a display name with a numeric id and looks entries up by id in an array.
 */
package com.norsato.tern;

public class NameItem {
    public final String name;
    public final int id;

    public NameItem(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Scans linearly and returns the first non-null entry with that id; a null array or no match
     * gives a new placeholder with id -1.
     */
    public static NameItem findById(int id, NameItem[] items) {
        NameItem item;
        if (items != null) {
            int length = items.length;

            for(int i = 0; i < length; ++i) {
                item = items[i];
                if (item != null && item.id == id) {
                    return item;
                }
            }

            item = new NameItem("未知", -1);
        } else {
            item = new NameItem("未知", -1);
        }

        return item;
    }
}
