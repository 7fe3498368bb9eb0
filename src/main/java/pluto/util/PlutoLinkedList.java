/*
 * Keeps objects in a circular doubly linked chain around a sentinel header, so the first element
 * is header.next and the last is header.previous, and an empty list has the header pointing at
 * itself. The list is also its own Iterator: iterator() resets the single lastReturned cursor and
 * returns this, so only one traversal can run at a time, and toString() resets any traversal in
 * progress. Only adding or removing at either end, removing through the iterator, size, clear and
 * toString work; the other List methods throw RuntimeException.
 */
package pluto.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlutoLinkedList implements List, Iterator {

	private static final Logger log = LoggerFactory.getLogger(PlutoLinkedList.class);

	/**
	 * Sentinel with a null element; it is never removed and marks both ends of the chain.
	 */
	private transient Entry header = new Entry(null, null, null);
	private transient int size = 0;

	/**
	 * Cursor for the built-in iterator; when it is the header, no element has been returned yet.
	 */
	private Entry lastReturned = null;

	public PlutoLinkedList( ) {
		header.next = header.previous = header;
	}

	public void clear() {
		header.next = header.previous = header;
		size = 0;
	}

	public int size() {
		return size;
	}

	public Iterator iterator() {
		lastReturned = header;
		return this;
	}

	/**
	 * A null argument is dropped in addBefore, yet this still returns true and size stays
	 * unchanged.
	 */
	public boolean add( Object obj ) {
		addBefore( obj, header) ;
		return true;
	}

	public void addLast(Object o) {
		addBefore(o, header);
	}

    public void addFirst(Object o) {
		// Inserting before the current first entry places o right after the header; in an empty
		// list header.next is the header, so o becomes the only entry.
		addBefore(o, header.next);
    }
	
	private void addBefore( Object o, Entry e ) {

		if( o == null )
			return;

		// The constructor order is (element, next, previous): the entry points forward to e and
		// back to e's old predecessor, and the next two lines link those neighbours to it.
		Entry newEntry = new Entry( o, e, e.previous );
		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
		size++;
	}
	
	public Object removeFirst() {
		// On an empty list header.next is the header itself, so the removal throws
		// NoSuchElementException.
		Object first = header.next.element;
		remove( header.next );
		return first;
	}

	public Object removeLast() {
		Object last = header.previous.element;
		remove( header.previous);
		return last;
	}

	private void remove( Entry e ) {
		
		if ( e == header )	{
			throw new NoSuchElementException();
		}

		e.previous.next = e.next;
		e.next.previous = e.previous;
		size--;
	}

	private static class Entry {

		Object element; 
		Entry next;
		Entry previous;

		Entry(Object element, Entry next, Entry previous) {
			this.element = element;
			this.next = next;
			this.previous = previous;
		}
	}

	// iterator
	public boolean hasNext() {

		if ( lastReturned.next != header )	return true;
		else								return false;
	}

	public Object next() {
		// Past the last entry this lands on the header and returns its null element rather than
		// throwing.
		lastReturned = lastReturned.next;
		return lastReturned.element;
	}

	public void remove() {
		// Removes the entry that next() returned last; calling it right after iterator() targets
		// the header and throws NoSuchElementException.
		remove(lastReturned);
	}
	
	public synchronized String toString() {

		StringBuffer buffer = null;

		try {

			buffer = new StringBuffer(512);
			buffer.append("[");

			Iterator iter = iterator();
			while(iter.hasNext()) {
				buffer.append( ((Object)iter.next()).toString() );
				buffer.append(",");
			}
			// Drops the trailing comma when anything was appended, so elements "a" and "b" give
			// "[a,b]" and an empty list gives "[]".
			if (buffer.length() > 1) {
				buffer.setLength(buffer.length() - 1);
			}
			buffer.append("]");

			return buffer.toString();
		} catch ( RuntimeException e ) {

			throw e;
		} finally {
			buffer = null;
		}
	}

	public static void main ( String arg[] ) throws Exception {


		PlutoLinkedList list = new PlutoLinkedList();
		int idx = 0;
		list.addLast( String.valueOf(idx++) );
		list.addLast( String.valueOf(idx++) );
		list.addLast( String.valueOf(idx++) );
		list.addLast( String.valueOf(idx++) );
		list.addLast( String.valueOf(idx++) );
		list.addLast( String.valueOf(idx++) );

		Iterator iter = list.iterator();
		while ( iter.hasNext() ) {
			log.debug( iter.next().toString() );
		}

		log.debug( list.toString() );
		
		list.clear();

		// After these five calls the order from first to last is -0, -1, -2, -3, -4.
		list.addLast( "-2" );
		list.addLast( "-3" );
		list.addFirst( "-1" );
		list.addLast( "-4" );
		list.addFirst( "-0" );

		Iterator iter1 = list.iterator();
		while ( iter1.hasNext() ) {
			log.debug( iter1.next().toString() );
		}
	}



	/**
	 * @see java.util.List#remove(java.lang.Object)
	 */
	public boolean remove(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#listIterator()
	 */
	public ListIterator listIterator() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#contains(java.lang.Object)
	 */
	public boolean contains(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#get(int)
	 */
	public Object get(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	public int indexOf(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#isEmpty()
	 */
	public boolean isEmpty() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	public int lastIndexOf(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#listIterator(int)
	 */
	public ListIterator listIterator(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#remove(int)
	 */
	public Object remove(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	public Object set(int index, Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#subList(int, int)
	 */
	public List subList(int fromIndex, int toIndex) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#toArray()
	 */
	public Object[] toArray() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#toArray(java.lang.Object[])
	 */
	public Object[] toArray(Object[] array) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	public void add(int index, Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	/**
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	public boolean addAll(int index, Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
}
