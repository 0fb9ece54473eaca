package com.tordevio.core.net.socket;

/**
 * TCP Callback
 * 
 * 
 */
public interface SocketListener {

	/**
	 * connection success
	 * 
	 */
	public void onConnectSuccess();

	/**
     * connection close
     * 
     */
	public void connClose();

	/**
	 * connection failed
	 * 
	 */
	public void connFaild(Throwable e);

	/**
	 * Data received.
	 * 
	 * @param data
	 *            Data received
	 * @param n
	 *            offset
	 * @param s
	 *            size
	 */
	public void recv(byte[] data, int n, int s);

	/**
	 * Data sent successfully
	 * 
	 */
	public void writeSuccess(byte[] data);
}
