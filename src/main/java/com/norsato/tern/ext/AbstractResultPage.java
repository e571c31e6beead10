/*
 * Pages through a result of getCount() items with a cursor, reading each item through the
 * subclass's get(index). The page count is computed lazily by reinit, which also resets the
 * cursor, so gotoPage must be called after a page size change before iterating. The object is its
 * own Iterator, confined to the current page's range from begin inclusive to end exclusive. toList
 * copies up to a limit from any ResultPage.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractResultPage<E> implements ResultPage<E> {

    protected int m_PageSize = 10;

    /**
     * A value of -1 means the page count is not yet computed.
     */
    protected int m_PageCount = -1;

    protected int m_CurrentPage;

    protected int m_CurrentPos;

    protected int m_CurrentPageBegin;

    protected int m_CurrentPageEnd;

    @Override
    public int getPageCount() {
        if (-1 == m_PageCount) {
            reinit();
        }
        return m_PageCount;
    }

    @Override
    public int getPageSize() {
        return m_PageSize;
    }

    @Override
    public void setPage(final int page) {
        if (!gotoPage(page)) {
            throw new IndexOutOfBoundsException("over page " + page + " at 1~" + getPageCount());
        }
    }

    @Override
    public boolean gotoPage(final int page) {
        boolean found = true;
        if (page < 1 || page > getPageCount()) {
            found = false;
        } else {
            // For example, page 3 at size 10 sets pos and begin to 20, and end to 30 or to
            // getCount() if that is smaller.
            m_CurrentPos = (page - 1) * getPageSize();
            m_CurrentPageBegin = m_CurrentPos;
            // End is recomputed only when the page changes; going to the same page just rewinds
            // the cursor.
            if (page != m_CurrentPage) {
                m_CurrentPage = page;
                m_CurrentPageEnd = m_CurrentPos + getPageSize();

                if (m_CurrentPageEnd > getCount()) {
                    m_CurrentPageEnd = getCount();
                }

            }
        }

        return found;
    }

    @Override
    public void setPageSize(final int size) {
        if (m_PageSize != size) {
            // A size of -1 means one page holding every item.
            m_PageSize = (-1 == size ? getCount() : size);
            reinit();
        }
    }

    @Override
    public boolean hasNext() {
        return m_CurrentPos < m_CurrentPageEnd;
    }

    @Override
    public E next() {
        return (hasNext() ? get(m_CurrentPos++) : null);
    }

    @Override
    public void remove() {
        throw UNSUPPORTED;
    }

    @Override
    public boolean hasPrev() {
        return m_CurrentPos > m_CurrentPageBegin;
    }

    @Override
    public E prev() {
        return (hasPrev() ? get(--m_CurrentPos) : null);
    }

    @Override
    public E move(int pos) {
        E o = null;
        if (pos >= 0 && pos < (m_CurrentPageEnd - m_CurrentPageBegin)) {
            m_CurrentPos = m_CurrentPageBegin + pos;
            o = get(m_CurrentPos);
        }
        return o;
    }

    @Override
    public int getPage() {
        return m_CurrentPage;
    }

    @Override
    public Iterator<E> iterator() {
        return this;
    }

    @Override
    public void sort(Comparator<E> c, int limit) {
        throw UNSUPPORTED;
    }

    protected void reinit() {
        // Ceiling division: for example, 25 items at size 10 give 2 pages, then 3 for the
        // remainder.
        m_PageCount = (getCount() / m_PageSize);
        // 有余数，加一页。
        if ((getCount() % m_PageSize) > 0) {
            m_PageCount++;
        }

        m_CurrentPage = 0;
        m_CurrentPos = 0;
        m_CurrentPageBegin = 0;
        m_CurrentPageEnd = 0;
    }

    protected abstract E get(int index);
    
    @SuppressWarnings("unchecked")
    public static final <E> List<E> toList(ResultPage<E> rp,int limit) {
        List<E> ls;
        
        if(rp==null || rp.getCount()==0 ) {
            ls = Collections.emptyList();
        }else {
            int maxPageSize=128;
            
            // A limit below 1, or one above the count, means take everything.
            if(limit<1 || (limit>rp.getCount() && rp.getCount()>0)) {
                limit = rp.getCount();
            }
            
            // A ResultPage that is also a List is returned as is, or as a view of its first limit
            // items, not copied.
            if(List.class.isInstance(rp)) {
                ls=(List<E>) rp;
                if(ls.size()!=limit) {
                    ls = ls.subList(0, limit);
                }
            }else {
                ls=new ArrayList<E>(limit);
                
                int page=1;
                // Pages are read at most 128 items at a time; for example, a limit of 300 reads
                // 128, 128, and then 44 from the third page.
                rp.setPageSize(limit<=maxPageSize ? limit : maxPageSize);

                for(;limit>0 && rp.gotoPage(page);page++) {
                    // Iterating rp walks the current page, because iterator returns the page
                    // itself as positioned by gotoPage.
                    for(E e: rp) {
                        ls.add(e);
                        
                        if(--limit<=0) {
                            break;
                        }
                    }
                }
                
            }
        }
        
        return ls;
    }

}
