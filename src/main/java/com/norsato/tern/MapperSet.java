/*
 * Registry from names to Mapper instances, used to find the mapper for a class or a metadata name.
 * Writes copy the whole map under the set's monitor and then publish the copy. Readers therefore
 * see either the old or the new map, never one being changed.
 */
package com.norsato.tern;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 一个名字服务器，根据注册的名字服务做参考，获取某个名字的所代表的服务
 * 
 */
public class MapperSet {
	
    /**
     * Copy-on-write. Writers build a new map under the set's lock and publish it through this volatile
     * field; readers call get without locking.
     */
    volatile Map<String,Mapper<?>>  m_Mappers;
    
    public MapperSet() {
        m_Mappers = new  HashMap<String,Mapper<?>>();
    }
    
    /**
     * Registers under the fully qualified class name, for example com.x.Address.
     */
    public <E> void regsiter(Mapper<? extends E> mapper,Class<E> clazz) {
        register(mapper, clazz.getName());
    }
    
    /**
     * A second mapper under the same name replaces the first.
     */
    public void register(Mapper<?> mapper,String svn) {
        synchronized(this) {
        	Map<String,Mapper<?>> mappers = new  HashMap<String,Mapper<?>>(m_Mappers);
            mappers.put(svn, mapper);
            m_Mappers = mappers;
        }
    }
    
    /**
     * Removes every name bound to this exact instance (identity comparison), which may be several
     * names.
     */
    public void unregsiter(Mapper<?> mapper) {
        synchronized(this) {
            Map<String,Mapper<?>>  next = new  HashMap<String,Mapper<?>>(m_Mappers);
            for (Iterator<Map.Entry<String,Mapper<?>>> iter = next.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String,Mapper<?>> i = iter.next();
                if (i.getValue() == mapper) {
                    iter.remove();
                    next.remove(i.getKey());
                }
            }
            m_Mappers = next;
        }
    }
    
    /**
     * Returns the mapper that was removed, or null if the name was unbound.
     */
    public Mapper<?> unregsiter(String svn) {
        synchronized(this) {
            Map<String,Mapper<?>>  next = new  HashMap<String,Mapper<?>>(m_Mappers);
            Mapper<?> m = next.remove(svn);
            m_Mappers = next;
            return m;
        }
    }
    
    public Mapper<?> getMapper(String svn) {
    	return m_Mappers.get(svn);
    }

    @SuppressWarnings("unchecked")
    public <E> Mapper<E> getMapper(Class<E> clazz) {
    	Mapper<?> m = m_Mappers.get(clazz.getName());
		if (null==m) m = m_Mappers.get(clazz.getSimpleName());
        return (Mapper<E>) m;
    }

}
