/*
 * Implements a growable char buffer with an optional length limit, supporting set, insert,
 * overwrite, delete and indexed access. Only the first numChars slots of contents are valid, and a
 * maxSize of SIZE_INFINITE (-1) means no limit. Writes validate the source range with
 * checkSrcRange, check maxSize, then grow storage through ensureCapacity, which reserves
 * CAPACITY_INCREMENT extra slots. delete, indexOf, the max-size accessors and the copy-out methods
 * are not synchronized; the rest of the mutators and accessors are.
 */
package com.nokia.phone.sdk.concept.ui;

public class CharBuf {
	public static final int DEFAULT_SIZE = 10;
	public static final int SIZE_INFINITE = -1;
	public static final int CAPACITY_INCREMENT = 10;
	protected char[] contents;
	protected int numChars;
	protected int maxSize;
	/**
	 * The single-char overwrite and insert reuse this array instead of allocating; the constructor
	 * replaces it with a one-element array.
	 */
	private char[] singleCharBuf = new char[0];

	public CharBuf() {
		this(DEFAULT_SIZE);
	}
	public CharBuf(int initialSize) {
		// Negative sizes fall back to DEFAULT_SIZE. Zero gives empty storage that grows on the
		// first write.
		initialSize = (initialSize < 0) ? DEFAULT_SIZE : initialSize;
		contents = new char[initialSize];
		numChars = 0;
		maxSize = SIZE_INFINITE;
		singleCharBuf = new char[1];
	}
	public int delete(int position) {
		return delete(position, 1);
	}
	/**
	 * Example: "abcdef" with delete(1,2) gives nbr = 6-1-2 = 3, so "def" moves to index 1 and
	 * numChars becomes 4 ("adef"). A position at or past the end throws even when count is 0, so
	 * nothing can be deleted from an empty buffer.
	 */
	public int delete(int position, int count) {
		if (count < 0)
			throw new StringIndexOutOfBoundsException("Number of chars to delete less than zero");
		if (position < 0)
			throw new StringIndexOutOfBoundsException("Delete position less than zero");
		if (position >= numChars)
			throw new StringIndexOutOfBoundsException("Delete position >= content length");
		if (position + count > numChars)
			throw new StringIndexOutOfBoundsException("Delete position + length > content length");
		
		int nbr = numChars - position - count;
		// Together these skip the copy when nothing follows the deleted range or when count is 0.
		if (nbr > 0 && position + nbr < numChars){
			System.arraycopy(contents, position + count, contents, position, nbr);
		}
		numChars -= count;
		return count;
	}
	/**
	 * Scans linearly. A start index outside [0, numChars) throws instead of returning -1, and on
	 * an empty buffer every start index throws.
	 */
	public int indexOf(char c, int beginindex) {
		if (beginindex >= 0 && beginindex < numChars){
			char[] tmp = contents;
			for (int i = beginindex; i < numChars; i++){
				if (tmp[i] == c)
					return i;
			}
			return -1;
		}
		int lastIndex = numChars - 1;
		lastIndex = lastIndex < 0 ? 0 : lastIndex;
		throw new ArrayIndexOutOfBoundsException(beginindex + " out of range [0..." + lastIndex + "]");
	}
	public int getMaxSize() {
		return maxSize;
	}
	/**
	 * A non-negative limit resizes storage to exactly that size, truncating longer content.
	 * SIZE_INFINITE leaves storage as it is.
	 */
	public void setMaxSize(int i) {
		maxSize = i;
		if (maxSize >= 0)
			setCapacity(maxSize);
	}
	public synchronized int length() {
		return numChars;
	}
	public synchronized void setCharAt(char c, int i) {
		if (i >= 0 && i < numChars){
			contents[i] = c;
			return;
		}
		int lastIndex = numChars - 1;
		lastIndex = lastIndex < 0 ? 0 : lastIndex;
		throw new IndexOutOfBoundsException(i + " out of range [0..." + lastIndex + "]");
	}
	public synchronized char charAt(int i) {
		if (i >= 0 && i < numChars)
			return contents[i];

		int lastIndex = numChars - 1;
		lastIndex = lastIndex < 0 ? 0 : lastIndex;
		throw new IndexOutOfBoundsException(i + " out of range [0..." + lastIndex + "]");
	}
	public synchronized int getCapacity() {
		return contents.length;
	}
	/**
	 * Shrinking below numChars truncates content: with 8 chars, setCapacity(5) keeps 5 and sets
	 * numChars to 5. A negative capacity throws NegativeArraySizeException.
	 */
	public synchronized void setCapacity(int newCapacity) {
		if (contents.length == newCapacity)
			return;
		int count = newCapacity < numChars ? newCapacity : numChars;
		char[] tmp = new char[newCapacity];
		System.arraycopy(contents, 0, tmp, 0, count);
		contents = tmp;
		numChars = (count < numChars) ? count : numChars;
	}
	public synchronized void set(String str) {
		if (str == null){
			numChars = 0;
			return;
		}
		set(str.toCharArray(), 0, str.length());
	}
	/**
	 * A null or empty array clears the buffer without validating offset and count. Otherwise the
	 * whole content is replaced.
	 */
	public synchronized void set(char[] c, int offset, int count) {
		if (c == null || c.length == 0){
			numChars = 0;
			return;
		}
		checkSrcRange(c, offset, count);
		if (maxSize != SIZE_INFINITE && count > maxSize)
			throw new IllegalArgumentException("Maximum size exceeded");
		ensureCapacity(count);
		System.arraycopy(c, offset, contents, 0, count);
		numChars = count;
	}
	public synchronized int overwrite(char c, int position) {
		singleCharBuf[0] = c;
		return overwrite(singleCharBuf, 0, 1, position);
	}
	public synchronized int overwrite(String str, int position) {
		if (str == null)
			return 0;
		char[] cha = str.toCharArray();
		return overwrite(cha, 0, cha.length, position);
	}
	/**
	 * position may equal numChars, which appends. Example: "abc" with overwrite("xyz",2) gives
	 * "abxyz", numChars 5, and returns 3.
	 */
	public synchronized int overwrite(char[] c, int offset, int count, int position) {
		checkSrcRange(c, offset, count);
		if (maxSize != SIZE_INFINITE && (position + count > maxSize))
			throw new IllegalArgumentException("Maximum size exceeded");
		if (position > numChars)
			throw new IllegalArgumentException("Position out of range");
		if (maxSize == SIZE_INFINITE || (position + count < maxSize)){
			// This covers position + count because position is at most numChars.
			ensureCapacity(count + length());
			int dest = position+count;
			System.arraycopy(c, offset, contents, position, count);
			if (position + count  > numChars)
				numChars = position + count;
		} else {
			// Content reaches the maximum size: write only what still fits
			if (position >= maxSize)
				return 0;
			ensureCapacity (maxSize);
			// Example with maxSize 5: "abc" with overwrite("xy",3) has 3+2 equal to 5, so it lands
			// here; poslen is 0, count stays 2, and numChars becomes 5.
			int poslen = maxSize-position-count;
			if(poslen > 0)
				System.arraycopy(c, offset, contents, position, count);
			else {
				count = maxSize-position;
				System.arraycopy(c, offset, contents, position, count );
			}
			numChars = maxSize;
		}
		return count;
	}
	public synchronized int insert(String str, int position) {
		if (str == null)
			throw new NullPointerException("Tried to insert <null> String");
		char[] cha = str.toCharArray();
		return insert(cha, 0, cha.length, position);
	}
	public synchronized int insert(char c, int position) {
		singleCharBuf[0] = c;
		return insert(singleCharBuf, 0, 1, position);
	}
	/**
	 * position is clamped into [0, numChars]. Example: "abc" with insert("XY",1) moves "bc" to
	 * index 3 and then writes XY, giving "aXYbc" and returning 2.
	 */
	public synchronized int insert(char[] c, int offset, int count, int position) {
		checkSrcRange(c, offset, count);
		if (maxSize != SIZE_INFINITE && (numChars + count) > maxSize)
			throw new IllegalArgumentException("Maximum size exceeded");
		if (position < 0)
			position = 0;
		if (position > numChars)
			position = numChars;
		if (maxSize == SIZE_INFINITE || (count + length() < maxSize)) {
			ensureCapacity(count + length());
			int dest = position+count;

			// The tail must move before the new chars are copied in, or they would overwrite it.
			// arraycopy handles the overlapping ranges correctly.
			System.arraycopy(contents, position, contents, dest, length()-position);

			System.arraycopy(c, offset, contents, position, count);
			numChars += count;
		} else {
			// Content reaches the maximum size: shift the tail and truncate at maxSize
			if (position >= maxSize)
				return 0;
			ensureCapacity (maxSize);
			// Example with maxSize 5: "abc" with insert("XY",1) has a total of exactly 5, so it
			// lands here. poslen = 5-1-2 = 2 moves "bc" to index 3, and XY then fills indices 1
			// and 2.
			int poslen = maxSize-position-count;
			if(poslen > 0) {
				System.arraycopy(contents, position, contents, position+count, poslen);
				System.arraycopy(c, offset, contents, position, count);
			}
			else if(poslen == 0)
				System.arraycopy(c, offset, contents, position, count);
			else {
				count = maxSize-position;
				System.arraycopy(c, offset, contents, position, count);
			}
			numChars = maxSize;
		}
		return count;
	}
	public String toString() {
		return String.valueOf(contents, 0, numChars);
	}
	public char[] toCharArray() {
		char[] arr = new char[length()];
		System.arraycopy(contents, 0, arr, 0, arr.length);
		return arr;
	}
	/**
	 * The target must hold at least length() chars. The return value is the number of chars
	 * copied.
	 */
	public int getChars(char[] target) {
		if (target.length < length())
			throw new ArrayIndexOutOfBoundsException("Target array too short");
		int len = length();
		System.arraycopy(contents, 0, target, 0, length());
		return len;
	}
	/**
	 * Ranges are checked by System.arraycopy against the array lengths, not against numChars.
	 */
	public void copyInto(char[] target, int targetOffs, int srcOffset, int length) {
		System.arraycopy(contents, srcOffset, target, targetOffs, length);
	}
	/**
	 * Grows to c + CAPACITY_INCREMENT only when c exceeds capacity: with capacity 10 and c 12,
	 * storage becomes 22. Returns c unchanged.
	 */
	protected synchronized int ensureCapacity(int c) {
		if (c > getCapacity())
			this.setCapacity(c + CAPACITY_INCREMENT);
		return c;
	}
	/**
	 * Example: for a 5-char array, offset 3 with count 3 reaches 6, which is past the end, so it
	 * throws.
	 */
	public void checkSrcRange(char[] c, int offset, int count) {
		if (c == null)
			throw new NullPointerException("<null> data");
		if (count < 0)
			throw new ArrayIndexOutOfBoundsException("Count < 0");
		if (count > c.length)
			throw new ArrayIndexOutOfBoundsException("Count > array length");
		if (offset < 0 || offset > c.length || offset + count > c.length){
			int lastIndex = c.length -1;
			lastIndex = lastIndex < 0 ? 0 : lastIndex;
			throw new ArrayIndexOutOfBoundsException ("Invalid source range");
		}
	}
}
