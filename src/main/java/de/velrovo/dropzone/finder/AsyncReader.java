/*
 * Implements Runnable with an empty run, so running it does nothing.
 */
package de.velrovo.dropzone.finder;

public class AsyncReader implements Runnable {

	@Override
	public void run() {

	}

}
