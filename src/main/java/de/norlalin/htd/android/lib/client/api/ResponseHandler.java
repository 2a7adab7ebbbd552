package de.norlalin.htd.android.lib.client.api;

/**
 * The handler that gets informed about the results.
 * 
 */
public interface ResponseHandler<T> {

	/**
	 * Notify the handler about a string result.
	 * 
	 * @param data
	 *            the result as String.
	 * @param callback
	 */
	void putText(String data, String callback);

	/**
	 * Notify the handler about an object result.
	 * 
	 * @param callback
	 * @param object
	 *            the result as object.
	 */
	void put(String callback, T object);
}
