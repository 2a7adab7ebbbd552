package de.norlalin.htd.android.lib.callback;

/**
 * A callback that tests String inputs and processes accepted ones.
 * 
 */
public interface FilterCallback {

	/**
	 * Test if the input is acceptable.
	 * 
	 * @param input
	 * @return true if the String is acceptable
	 */
	boolean accepts(String input);

	/**
	 * Process the accepted input.
	 * 
	 * @param input
	 */
	void onSuccess(String input);
}
