/*
 * Describes paged results that can be walked forwards and backwards, with three ready
 * implementations and an adapter. Every implementation here returns itself from iterator(), so a
 * page holds a single cursor that all loops over it share and advance. Wrap forwards paging to
 * another page and converts each element it returns; Empty is a shared page with nothing in it;
 * OnList pages over a List and can sort it; OnlyOne holds a single element on page 1.
 */
package com.norsato.tern;

import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public interface ResultPage<E> extends Iterator<E>, Iterable<E> {
   /**
    * When passed to OnList.sort as maxPie, both this value and LIMIT_DEFAULT mean no truncation.
    */
   int LIMIT_NONE = Integer.MAX_VALUE;
   int LIMIT_DEFAULT = -1;
   UnsupportedOperationException UNSUPPORTED = Misc.UNSUPPORTED;
   /**
    * The single Empty instance; its methods never return anything but null, so it is cast to any
    * element type.
    */
   ResultPage<?> _nil = new Empty<Object>();

   /**
    * Concrete subclasses must supply wrap and also setPage, which this class does not implement.
    */
   abstract class Wrap<T, S> implements ResultPage<T>{
       private ResultPage<S> m_Reference;
       public Wrap(ResultPage<S> rp) {
           super();
           m_Reference = rp;
       }
       @Override
       public int getCount() {
           return m_Reference.getCount();
       }

       @Override
       public int getPage() {
           return m_Reference.getPage();
       }

       @Override
       public int getPageCount() {
           return m_Reference.getPageCount();
       }

       @Override
       public int getPageSize() {
           return m_Reference.getPageSize();
       }

       @Override
       public boolean gotoPage(int page) {
           return m_Reference.gotoPage(page);
       }

       @Override
       public boolean hasPrev() {
           return m_Reference.hasPrev();
       }

       /**
        * move, prev and next pass the wrapped page's result through wrap even when that result is
        * null, so wrap receives null as well.
        */
       @Override
       public T move(int idx) {
           return wrap(m_Reference.move(idx));
       }

       @Override
       public T prev() {
           return wrap(m_Reference.prev());
       }

       @Override
       public void setPageSize(int sz) {
           m_Reference.setPageSize(sz);
       }

       /**
        * Sorting is refused with the shared UNSUPPORTED exception instead of being forwarded to
        * the wrapped page.
        */
       @Override
       public void sort(Comparator<T> comp, int maxPie) {
           throw UNSUPPORTED;
       }

       @Override
       public boolean hasNext() {
           return m_Reference.hasNext();
       }

       @Override
       public T next() {
           return wrap(m_Reference.next());
       }

       @Override
       public void remove() {
           m_Reference.remove();
       }

       @Override
       public Iterator<T> iterator() {
           return this;
       }

       // 将被包装结果集中的元素转换为对外的元素
       public abstract T wrap(S element);
   }

   /**
    * All counts are 0, navigation reports false or null, and setPageSize, sort and remove do
    * nothing.
    */
   final class Empty<E> implements ResultPage<E> {

      @SuppressWarnings("unchecked")
      public static <E>ResultPage<E> getEmpty() {
         return (ResultPage<E>)_nil;
      }

      @SuppressWarnings("unchecked")
      public static <E> ResultPage<E> empty() {
         return (ResultPage<E>)_nil;
      }

      public int getCount() {
         return 0;
      }

      public int getPage() {
         return 0;
      }

      public int getPageCount() {
         return 0;
      }

      public int getPageSize() {
         return 0;
      }

      public boolean gotoPage(int idx) {
         return false;
      }

      public boolean hasPrev() {
         return false;
      }

      public E move(int idx) {
         return null;
      }

      public E prev() {
         return null;
      }

      /**
       * No page exists, so every page number is out of range.
       */
      public void setPage(int page) {
         throw new IndexOutOfBoundsException("over page " + page + " at empty");
      }

      public void setPageSize(int sz) {
      }

      public void sort(Comparator<E> comp, int maxPie) {
      }

      public boolean hasNext() {
         return false;
      }

      public E next() {
         return null;
      }

      public void remove() {
      }

      public Iterator<E> iterator() {
         return this;
      }
   }

   /**
    * wrap(List) pages over the caller's list directly; sort switches to a copy first, so sort
    * never reorders the caller's list.
    */
   public static final class OnList<E> extends AbstractResultPage<E> {
      private List<E> m_Elements;

      public static <E> ResultPage<E> wrap(List<E> ls) {
         return new OnList<E>(ls);
      }

      public static <E> ResultPage<E> wrap(ResultPage<E> rp, Comparator<E> c, int maxPie) {
         OnList<E> ls = new OnList<E>(AbstractResultPage.toList(rp, maxPie));
         Collections.sort(ls.m_Elements, c);
         return ls;
      }

      private OnList(List<E> ls) {
         this.m_Elements = ls;
      }

      protected E get(int idx) {
         return  this.m_Elements.get(idx);
      }

      public int getCount() {
         return this.m_Elements.size();
      }

      public void sort(Comparator<E> comp, int maxPie) {
         // A real limit below the size keeps the first maxPie elements in their current order and
         // only then sorts them. For example, 10 elements with maxPie 3 keep the first 3, not the
         // 3 smallest. reinit runs only in this branch.
         if(LIMIT_NONE != maxPie && LIMIT_DEFAULT != maxPie && maxPie < this.m_Elements.size()) {
            List<E> ls = this.m_Elements;
            this.m_Elements = new ArrayList<E>(ls.subList(0, maxPie));
            reinit();
         }else {
            this.m_Elements = new ArrayList<E>(this.m_Elements);
         }
         Collections.sort(this.m_Elements, comp);
      }
   }

   /**
    * pos is 0 before the element and 1 after it. next returns the element once and then null, and
    * hasNext is true only at pos 0, even when the element is null.
    */
   public static final class OnlyOne<E> implements ResultPage<E> {
      protected int pos;
      protected E element;

      public static <E> ResultPage<E> wrap(E element) {
         return new OnlyOne<E>(element);
      }

      private OnlyOne(E element) {
         this.element = element;
      }

      public int getCount() {
         return 1;
      }

      public int getPage() {
         return 1;
      }

      public int getPageCount() {
         return 1;
      }

      public int getPageSize() {
         return 1;
      }

      /**
       * Only page 1 exists, and going to it rewinds pos to 0.
       */
      public boolean gotoPage(int idx) {
         boolean valid;
         if(1 == idx) {
            this.pos = 0;
            valid = true;
         }else {
            valid = false;
         }
         return valid;
      }

      public boolean hasPrev() {
         return false;
      }

      /**
       * Only index 1 yields the element; it also places the cursor after the element, so prev can
       * then return it and rewind.
       */
      public E move(int idx) {
         E ret;
         if(1== idx) {
            this.pos = 1;
            ret = this.element;
         }else {
            ret = null;
         }
         return ret;
      }

      public E prev() {
         E ret;
         if(1 == this.pos) {
            this.pos = 0;
            ret = this.element;
         }
         else {
            ret = null;
         }
         return ret;
      }

      /**
       * Any page but 1 throws; for example, page 2 gives "over page 2 at 1~1".
       */
      public void setPage(int page) {
         if(!this.gotoPage(page)) {
            throw new IndexOutOfBoundsException("over page " + page + " at 1~" + this.getPageCount());
         }
      }

      public void setPageSize(int sz) {
      }

      public void sort(Comparator<E> comp, int maxPie) {
      }

      public boolean hasNext() {
         return this.pos == 0;
      }

      public E next() {
         E ret;
         if(this.pos == 0) {
            ++this.pos;
            ret = this.element;
         }else {
            ret = null;
         }
         return ret;
      }

      public void remove() {
      }

      public Iterator<E> iterator() {
         return this;
      }
   }

   int getCount();

   int getPage();

   int getPageCount();

   int getPageSize();

   boolean gotoPage(int idx);

   boolean hasPrev();

   E move(int idx);

   E prev();

   void setPage(int page);

   void setPageSize(int sz);

   void sort(Comparator<E> comp, int maxPie);
}
