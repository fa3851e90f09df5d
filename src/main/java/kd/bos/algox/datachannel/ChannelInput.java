package kd.bos.algox.datachannel;

import kd.bos.algo.Row;

/**
 * Reads the rows of a data channel: open, then hasNext and next, then close.
 */
public interface ChannelInput {

	/**
	 * Must come before hasNext and next; it fails when the channel does not exist.
	 */
	void open();

	boolean hasNext();

	Row next();

	/**
	 * Ends reading and removes the channel: a channel is read once.
	 */
	void close();

}
