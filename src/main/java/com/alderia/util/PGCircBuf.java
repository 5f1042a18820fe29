package com.alderia.util;

/**
 * This class implements a circular buffer.
 */
public class PGCircBuf<T> {

	/**
	 * The size (int) specifies the size of the buffer when it's created.
	 */
	public PGCircBuf(int size){
		buffer = (T[]) new Object[size];
		tail = 0;
		head = 0;
		nitems = 0;
	}

	private T buffer[];         // array holding the items
	private int tail;        // index of the tail
	private int head;        // index of the head
	private int nitems;      // number of items in the buffer

	/**
	 * Adds an item at the end.  If the buffer
	 * is full the oldest item in the buffer
	 * is discarded.
	 */
	public void add(T item){

		if (nitems == 0) {
			buffer[head] = item;
			tail = head;
			nitems++;
			return;
		}

		// step 1 - if full, discard oldest
		if (nitems == buffer.length) {
			this.get();
		}

		// step 2 - advance head index
		head = ( head + 1 ) % buffer.length;

		// step 3 - add item at head of queue
		buffer[head] = item;

		nitems++;
	}

	/**
	 * Returns true if the buffer holds at least one item.
	 */
	public boolean hasItem() {
		if (nitems > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the oldest item from the front.  Will return
	 * null if the buffer is empty.
	 */
	public T get() {

		T item = null;

		// if empty, return null
		if (nitems == 0) {
			return item;
		}

		// step 1 - get item at tail
		item = buffer[tail];

		// step 2 - advance tail index
		tail = ( tail + 1 ) % buffer.length;

		nitems--;

		return item;
	}

	@Override
	public String toString(){
		return "PGCircBuf(size=" + buffer.length + ", head=" + head +", tail=" + tail + ")";
	}

	public static void main(String args[]){

		PGCircBuf buf = new PGCircBuf(3);

		for(int i = 0; i < 1; i++){

			System.out.println("Start: " + buf);

			buf.add("One");
			System.out.println("One: " + buf);

			buf.add("Two");
			System.out.println("Two: " + buf);

			buf.add("Three");
			System.out.println("Three: " + buf);

			buf.add("Four");
			System.out.println("Four: " + buf);

			System.out.println("Got '" + buf.get() + "', now " + buf);
			System.out.println("Got '" + buf.get() + "', now " + buf);
			System.out.println("Got '" + buf.get() + "', now " + buf);


			buf.add("Five");
			System.out.println("Five: " + buf);

			buf.add("Six");
			System.out.println("Six: " + buf);

			buf.add("Seven");
			System.out.println("Seven: " + buf);

			buf.add("Eight");
			System.out.println("Eight: " + buf);

			buf.add("Nine");
			System.out.println("Nine: " + buf);

			buf.add("Ten");
			System.out.println("Ten: " + buf);

			buf.add("Eleven");
			System.out.println("Eleven: " + buf);

			System.out.println("Got '" + buf.get() + "', now " + buf);
			System.out.println("Got '" + buf.get() + "', now " + buf);
			System.out.println("Got '" + buf.get() + "', now " + buf);


		}

	}
}
