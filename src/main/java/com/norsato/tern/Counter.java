/*
 * Declares a counter of integer values keyed by string ids. It supports reads, increments,
 * decrements, direct sets and removal, plus queries that return pages of ids. The nested
 * ResultPageWrap turns such a page of ids into a page of persisted objects. Paging calls go
 * straight to the id page, and each id returned by next, prev or move is loaded through a
 * Persister. An id with no stored object comes back as null, so consumers must expect null
 * elements.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Comparator;
import java.util.Iterator;

/**
 * 计数器是一个按键值分类进行累计计数的工具。
 * 
 */
public interface Counter {

    /**
     * 把id结果集包装成对象结果集
     */
    class ResultPageWrap<E extends Persistent> implements ResultPage<E> {

        protected ResultPage<String> m_Result;
        protected Persister<E> m_Persister;

        /**
         * A null id page or one with zero count yields the shared empty page, so a wrapper is only
         * built around a non-empty source.
         */
        public static <E extends Persistent> ResultPage<E> wrap(ResultPage<String> result, Persister<E> persister) {
            return (null==result || result.getCount()==0) ? ResultPage.Empty.<E>getEmpty() : new ResultPageWrap<E>(result, persister);
        }

        private ResultPageWrap(ResultPage<String> result, Persister<E> persister) {
            m_Result = result;
            m_Persister = persister;
        }

        @Override
        public int getCount() {
            return m_Result.getCount();
        }

        @Override
        public int getPage() {
            return m_Result.getPage();
        }

        @Override
        public int getPageCount() {
            return m_Result.getPageCount();
        }

        @Override
        public int getPageSize() {
            return m_Result.getPageSize();
        }

        @Override
        public boolean gotoPage(int pageNumber) {
            return m_Result.gotoPage(pageNumber);
        }

        @Override
        public boolean hasPrev() {
            return m_Result.hasPrev();
        }

        @Override
        public E move(int pageOffset) {
            return getObject(m_Result.move(pageOffset));
        }

        @Override
        public E prev() {
            return getObject(m_Result.prev());
        }

        @Override
        public void setPageSize(int pageSize) {
            m_Result.setPageSize(pageSize);
        }

        @Override
        public boolean hasNext() {
            return m_Result.hasNext();
        }

        @Override
        public E next() {
            return getObject(m_Result.next());
        }

        @Override
        public void remove() {
            m_Result.remove();
        }

        @Override
        public Iterator<E> iterator() {
            // Returns itself, so every iterator and every direct next call share one position in
            // the underlying id page.
            return this;
        }

        /**
         * A null or empty id maps to null without a lookup. An id the persister cannot resolve
         * also gives null and is logged only when warnings are enabled.
         */
        protected E getObject(String idx) {
            E obj = null;
            if (null!=idx && idx.length()!=0) {
                obj = m_Persister.get(idx);
                if (Misc.WarnEnabled && obj==null) {
                    Misc._Logger.warn("\u65e0\u5bf9\u8c61\uff1a"+idx);
                }
            }
            return obj;
        }

        @Override
        public void sort(Comparator<E> cmp, int mv) {throw ResultPage.UNSUPPORTED;}

        @Override
        public void setPage(int page) {
            // Delegates to gotoPage and discards whether the move succeeded.
            gotoPage(page);
        }

    }

    static final int OPTION_NONE = 0;
    /**
     * 确保数字大于0
     */
    static final int OPTION_GREATER_ZERO = 1;

    /**
     * 获取id对应的值
     *
     * @param id
     * @return
     */
    int get(String id);

    /**
     * 取id对应的值加1，并返回加1后的值。
     *
     * @param id
     * @return
     */
    int inc(String id);

    /**
     * 取id对应的值减1，并返回0或者减1后的值。
     *
     * @param id
     * @return
     */
    int dec(String id);

    /**
     * 设置id对应的参数值
     *
     * @param id
     * @param param
     * @return
     */
    int set(String id, int param);

    /**
     * 删除id
     *
     * @param id
     * @return
     */
    boolean remove(String id);

    /**
     * 通过专用索引查询
     *
     * @param prefix
     * @return
     */
    ResultPage<String> startsWith(String prefix);

    ResultPage<String> getTops(int maxResults);
}
