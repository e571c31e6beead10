/*
 * Keeps Metadata entries keyed by name, and resolves a name clash in put by comparing the items
 * and, when they differ, storing a renamed copy under a numbered suffix.
 */
package com.norsato.tern;

import java.util.Collection;
import java.util.HashMap;

public class MetadataSet {
	protected final HashMap<String, Metadata> m_Elements = new HashMap<String, Metadata>();
	public Metadata get(final String name) {
		return m_Elements.get(name);
	}
	/**
	 * Returns the argument when the name is free, when it is the same instance, or when its items
	 * equal the stored ones pairwise (nothing is stored in that case); otherwise it returns a
	 * renamed copy.
	 */
	public Metadata put(Metadata metadata) {
		final Metadata old = m_Elements.get(metadata.getName());
		if(old == null) {
			m_Elements.put(metadata.getName(), metadata);
		}else if(old != metadata) {
			int i = 0, k = old.size();
	        if(k == metadata.size()) {
	            for (i = k-1; i >= 0 &&old.get(i).equals(metadata.get(i)); i--);
	            if (i < 0)return metadata;
		    }
        	StringBuilder sb = new StringBuilder(metadata.getName().length()+4);
        	sb.append(metadata.getName()).append('.');
			// For example, with user and user.1 already taken, the copy becomes user.2; setLength
			// cuts the builder back to the dot before the next try.
			for(i = 1;i < 100;i++) {// 限制尝试的后缀数
				sb.append(i);
        		final String name = sb.toString();
        		final Metadata smd = m_Elements.get(name);
				if(smd == null) {
					metadata = Metadata.valueOf(name, metadata.toArray());
					m_Elements.put(metadata.getName(), metadata);
                    break;
				}
            	sb.setLength(metadata.getName().length()+1);
			}
			if(i >= 100) {
				throw new IllegalArgumentException("太多重名的项啦，最后试到此名称还是不可用："+sb.toString());
			}
		}
		return metadata;
	}
	public Collection<Metadata> values() {
		return m_Elements.values();
	}
}
