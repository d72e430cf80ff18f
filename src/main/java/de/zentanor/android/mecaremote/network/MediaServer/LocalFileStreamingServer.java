package de.zentanor.android.mecaremote.network.MediaServer;

import android.content.Context;
import android.util.Log;

import de.zentanor.android.library.mecarc.Upnp.UpnpDevice;
import de.zentanor.android.mecaremote.models.LocalServerService;
import de.zentanor.android.mecaremote.utils.LocalUriInterpretation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LocalFileStreamingServer implements Runnable {
	private static final String TAG = LocalFileStreamingServer.class.getName();

	private int srvPort = 0;
	private boolean isRunning = false;
	private Thread rcvThread;
	private ServerSocket srvSocket;

	private LocalUriInterpretation thisLocalUriInterpretation;
	private long mContentLength;

	private String mMediaUri;
	private String mMimeType;
	
	private UpnpDevice.UpnpDeviceListener listener; 
	private Context context;



	public LocalFileStreamingServer(Context context){
		
		this.context=context;
	}// LocalFileStreamingServer()

	private void decodeHeader(BufferedReader in, Properties pre,
			Properties parms, Properties header) throws InterruptedException {
		try {
			// Read the request line
			String inLine = in.readLine();
			// A closed connection before any request line leaves pre without "method" and "uri".
			if (inLine == null)
				return;

			StringTokenizer st = new StringTokenizer(inLine);
			if (!st.hasMoreTokens())
				Log.e(TAG, "BAD REQUEST: Syntax error. Usage: GET /example/file.html");

			String method = st.nextToken();
			pre.put("method", method);

			if (!st.hasMoreTokens())
				Log.e(TAG, "BAD REQUEST: Missing URI. Usage: GET /example/file.html");

			String uri = st.nextToken();

			// Decode parameters from the URI
			int qmi = uri.indexOf('?');
			if (qmi >= 0) {
				decodeParms(uri.substring(qmi + 1), parms);
				uri = decodePercent(uri.substring(0, qmi));
			} else {
				uri = decodePercent(uri);
			}
			
			// If there's another token, it's protocol version,
			if (st.hasMoreTokens()) {
				String line = in.readLine();
				while (line != null && line.trim().length() > 0) {
					int p = line.indexOf(':');
					if (p >= 0)
						header.put(line.substring(0, p).trim().toLowerCase(),
								line.substring(p + 1).trim());
					line = in.readLine();
				}
			}
			pre.put("uri", uri);
		} catch (IOException ioe) {
			Log.e(TAG,
					"SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
		}
	}

	/**
	 * Decodes parameters in percent-encoded URI-format ( e.g.
	 * "name=Jack%20Daniels&pass=Single%20Malt" ) and adds them to given
	 * Properties. NOTE: this doesn't support multiple identical keys due to the
	 * simplicity of Properties -- if you need multiples, you might want to
	 * replace the Properties with a Hastable of Vectors or such.
	 */
	private void decodeParms(String parms, Properties p)
			throws InterruptedException {
		if (parms == null)
			return;

		StringTokenizer st = new StringTokenizer(parms, "&");
		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			int sep = e.indexOf('=');
			if (sep >= 0)
				p.put(decodePercent(e.substring(0, sep)).trim(),
						decodePercent(e.substring(sep + 1)));
		}
	}

	/**
	 * Decodes the percent encoding scheme. <br/>
	 * For example: "an+example%20string" -> "an example string"
	 */
	private String decodePercent(String str) throws InterruptedException {
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				switch (c) {
				case '+':
					sb.append(' ');
					break;
				case '%':
					// Reads the two hex digits after '%', e.g. "%20" gives 32, a space. A
					// truncated or non-hex sequence throws, and the method then returns null.
					sb.append((char) Integer.parseInt(
							str.substring(i + 1, i + 3), 16));
					i += 2;
					break;
				default:
					sb.append(c);
					break;
				}
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "BAD REQUEST: Bad percent-encoding.");
			return null;
		}
	}

	/**
	 * Find byte index separating header from body. It must be the last byte of
	 * the first two sequential new lines.
	 **/
	private int findHeaderEnd(final byte[] buf, int rlen) {
		// Returns the index just past the first CRLFCRLF, or 0 when none is in the first rlen
		// bytes. Example: "GET / HTTP/1.1\r\n\r\n" has the blank line starting at 14, so 18 is
		// returned.
		int splitbyte = 0;
		while (splitbyte + 3 < rlen) {
			if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n'
					&& buf[splitbyte + 2] == '\r' && buf[splitbyte + 3] == '\n') {
				return splitbyte + 4;
			}
			splitbyte++;
		}
		return 0;
	}

	/**
	 * Needs a successful init() first, since srvSocket is created there.
	 */
	public String getFileUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append(srvSocket.getInetAddress().getHostAddress());
		sb.append(":");
		sb.append(srvSocket.getLocalPort());
		sb.append("/");

		return sb.toString();
	}

	public int getSrvPort() {
		return srvPort;
	}

	public ServerSocket getSrvSocket() {
		return srvSocket;
	}

	public String init(String ipAddress) {

		String rString = null;
		try {
			/* Create a new ServerSocket bound to the given address */

			byte[] ipAddressArr = InetAddress.getByName(ipAddress)
					.getAddress();

			// A srvPort of 0 lets the system pick a free port; backlog 0 means the default queue
			// length.
			srvSocket = new ServerSocket(srvPort, 0,
					InetAddress.getByAddress(ipAddressArr));
			// Timeout value
			srvSocket.setSoTimeout(10000);

			srvPort = srvSocket.getLocalPort(); // In case the passed port was
												// 0, it will be replaced with
												// any port found by the
												// ServerSocket
			StringBuilder sb = new StringBuilder();
			sb.append("http://");
			sb.append(srvSocket.getInetAddress().getHostAddress());
			sb.append(":");
			sb.append(srvPort);

			rString = sb.toString();

			Log.e(TAG, "Server started at " + rString);
		} // try

		catch (UnknownHostException uhe) {
			Log.e(TAG, "Error UnknownHostException server", uhe);
		} // catch
		catch (IOException ex) {
			Log.e(TAG, "Error IOException server", ex);
		} // catch

		// Null when the address cannot be resolved or the socket cannot be bound.
		return rString;
	}// init()

	public boolean isRunning() {
		return isRunning;
	}

// accept some connections and at least start serving 	
	@Override
	public void run() {
		
		Log.e(TAG, "running is " + isRunning);
		
		while (isRunning) {
			try {
				Socket clientSocket = srvSocket.accept(); 
				Log.e(TAG, "accept client ");
				
				if (clientSocket == null) {
					continue;
				}
				Log.i(TAG, "Client IP:Port : " + clientSocket.getInetAddress()
						+ ":" + clientSocket.getPort());

				/* Start the local stream server */
				
				ExternalResourceDataSource data2read = new ExternalResourceDataSource(
						thisLocalUriInterpretation);

				
				Log.e(TAG, "processing request...");
				 new ServerThread(data2read, clientSocket).start();
			} // try
			catch (SocketTimeoutException ste) {
				Log.e(TAG,
						"No client connected, waiting for client on port..."
								+ srvPort, ste);

			} // catch
			catch (IOException e) {
				Log.e(TAG, "Error connecting to client", e);
				// Any accept failure other than a timeout ends the accept loop and reports the
				// stop.
				listener.onLocalMediaServerStopped();
				break;
			} // catch
		}
		listener.onLocalMediaServerStopped();
		Log.e(TAG, "Server interrupted or stopped. Shutting down.");
	}// run()

	public void start(LocalUriInterpretation argLocalUriInterpretation) {
		// Restarting replaces the source for connections accepted from now on.
		if (isRunning)
			stop();

		thisLocalUriInterpretation = argLocalUriInterpretation;
		mContentLength = thisLocalUriInterpretation.getSize();
		Log.i("LocalFileServer: ", "#######Content size: " + mContentLength);

		// flag and listener must be set before the accepting thread runs
		isRunning = true;
		listener = LocalServerService.getInstance(context);		
		rcvThread = new Thread(this);
		rcvThread.start();
		
	}

	public void stop() {
		isRunning = false;
		// A server that was never started has no thread to interrupt, so the listener is not
		// notified.
		if (rcvThread == null) {
			Log.e(TAG, "Server was stopped without being started.");
			return;
		} // if
		else {
			listener.onLocalMediaServerStopped();
			Log.e(TAG, "Stopping server.");
			rcvThread.interrupt();
		} // else
	}// stop()

	protected class ExternalResourceDataSource {

		private InputStream inputStream;
		private LocalUriInterpretation mLocalUriInterpretation;

		public ExternalResourceDataSource(
				LocalUriInterpretation argLocalUriInterpretation) {
			mLocalUriInterpretation = argLocalUriInterpretation;
		}// ExternalResourceDataSource()

		/**
		 * An IOException leaves inputStream null; the enclosing mContentLength is updated as a
		 * side effect on every call.
		 */
		private void getInputStream() {
			// First try getting the local content
			InputStream fis = null;
			try {
				fis = mLocalUriInterpretation.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = fis;

			// Update the length for the streaming video resource
			mContentLength = mLocalUriInterpretation.getSize();

		}// getInputStream()

		public InputStream createInputStream() throws IOException {
			getInputStream();
			return inputStream;
		}

		public String getContentType() {

			return mLocalUriInterpretation.getMime();
		}// getContentType()

	}// class ExternalResourceDataSource

	public class ServerThread extends Thread {

		private Socket mClientSocket;
		private ExternalResourceDataSource mDataSource;

		public ServerThread(final ExternalResourceDataSource dataSource,
				final Socket clientSocket) {

			mClientSocket = clientSocket;
			mDataSource = dataSource;
			Log.e(TAG, "Starting Server thread....");

		}

	/* Main Server thread processing routine */
		
		private void processRequest() throws IllegalStateException, IOException {
			if (mDataSource == null) {
				Log.e(TAG, "Invalid (null) resource.");
				mClientSocket.close();
				return;
			}

			InputStream is = mClientSocket.getInputStream();
			byte[] buf = new byte[8192];
			int splitbyte = 0;
			int rlen = 0;

			/* input HTP header from the client */
			int read = is.read(buf, 0, buf.length);
			// Keeps reading into the same 8192-byte buffer until the header end is found or the
			// client closes; rlen is the total number of bytes read so far.
			while (read > 0) {
				rlen += read;
				splitbyte = findHeaderEnd(buf, rlen);
				if (splitbyte > 0)
					break;
				// Appends after the bytes already read so findHeaderEnd scans the whole header
				// from byte 0.
				read = is.read(buf, rlen, buf.length - rlen);
			}// while

			if (read < 0)
				Log.e(TAG, "read from Socket returned -1");

			ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
			BufferedReader hin = new BufferedReader(new InputStreamReader(hbis));
			Properties pre = new Properties();
			Properties parms = new Properties();
			Properties headerContent = new Properties();

			try {
				decodeHeader(hin, pre, parms, headerContent);
			}// try
			catch (InterruptedException ex) {

				Log.e(TAG, "Exception: " + ex.getMessage());
				ex.printStackTrace();

			}

			/* Print out all the header content */

			Iterator it = headerContent.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				Log.i(TAG, "Header: " + pairs.getKey() + " : "
						+ pairs.getValue());
			}
			
			String range = headerContent.getProperty("range");
			// cbSkip and seekRequest belong to this connection, so connections served at the same
			// time keep their own.
			long cbSkip = 0;
			boolean seekRequest = false; // if set cbSkip is used for positioning, else byte 0
			long cbLast = mContentLength - 1;
			// extract seek request and then overide skip
			/*
			 * This code only supports initial skip and is based on the
			 * assumption that the position request will be made before data is
			 * requested after initial startup. To fully support, the ips would
			 * have to be bound to the requests so that data can be re-read,
			 * skipped or discarded depending on previous request.
			 */
			if (range != null) {
				Log.e(TAG, "range is: " + range);
				seekRequest = true;
				// Strips the six-character "bytes=" prefix, so "bytes=1000-2000" becomes
				// "1000-2000", then cuts at the dash to give cbSkip = 1000 and cbLast = 2000.
				range = range.substring(6); // trim the "bytes=" formatting

				int dash = range.indexOf('-');
				if (dash > 0) {
					if (dash + 1 < range.length())
						cbLast = Math.min(cbLast, Long.parseLong(range.substring(dash + 1).trim()));
					range = range.substring(0, dash);
				}
				cbSkip = Long.parseLong(range);
				Log.e(TAG, "range found!! " + cbSkip);
			}

			/*
			 * Construct the response header for ACCEPT_RANGES
			 */
			String headerStr = "";

			if (seekRequest) {
				/* Construct the response header */

				headerStr += "HTTP/1.1 206 Partial Content\r\n";
				headerStr += "Content-Type: " + mDataSource.getContentType()
						+ "\r\n";
				headerStr += "Accept-Ranges: bytes\r\n";
				headerStr += "Content-Length: " + (cbLast - cbSkip + 1) + "\r\n";
				headerStr += "Content-Range: bytes " + cbSkip + "-"
						+ cbLast + "/" + mContentLength + "\r\n";
				headerStr += "\r\n";
			} else {
				/* Construct the response header */

				headerStr += "HTTP/1.1 200 OK\r\n";
				headerStr += "Content-Type: " + mDataSource.getContentType()
						+ "\r\n";
				headerStr += "Accept-Ranges: bytes\r\n";
				headerStr += "Content-Length: " + mContentLength + "\r\n";
				headerStr += "\r\n";
			}

			Log.i(TAG, "Client IP ->" + mClientSocket.getInetAddress() + ":"
					+ mClientSocket.getPort());

			Log.i(TAG, "\nThis is the response Header we constructed:\n"
					+ headerStr);
			/*
			 * Each request recreates the input stream here
			 */

			InputStream data = null;

			try {

				byte[] buffer = headerStr.getBytes();

				/* Write the response header out to the client */

				Log.i(TAG, "writing to client -> buffer length = "
						+ buffer.length);

				// The response header goes out before the data stream is opened, so a failure to
				// open it still leaves the header sent.
				mClientSocket.getOutputStream().write(buffer, 0, buffer.length);

				data = mDataSource.createInputStream();

				/* This buffer is for reading chunk from input stream */
				byte[] dataBuffer = new byte[51200];
				int readybytes = 0;

				// skip() may skip fewer bytes than asked; the logged value is the count actually
				// skipped.
				Log.i(TAG, "No of bytes to be skipped: " + data.skip(cbSkip));

				long cbSentThisBatch = 0;
				long cbToSend = cbLast - cbSkip + 1;

				/*
				 * Write out bytes using output stream created for this socket's
				 * client.
				 */
				while (isRunning) {

					// When the source is exhausted it is reopened and read again from its start,
					// so the client keeps getting data in a loop until the byte count below or a
					// stop ends it.
					if ((readybytes = data.read(dataBuffer, 0,
							(int) Math.min(dataBuffer.length, cbToSend - cbSentThisBatch))) == -1) {
						Log.e(TAG,
								"readybytes are -1 and this is simulate streaming, close the ips and create another  ");

						data.close();
						data = mDataSource.createInputStream();
						// create data and read again from its start
						try {
							readybytes = data.read(dataBuffer, 0, dataBuffer.length);
						}// try
						catch (Exception ex) {
							Log.e(TAG,
									"data.read error ->  " + ex.getMessage(), ex);

						}

						Log.i(TAG, "After recreating, readybytes are "
								+ readybytes);

						if (readybytes == -1) {
							Log.e(TAG, "error in reading bytess**********");
							throw new IOException(
									"Error re-opening data source for looping.");

						}
					}
					/*
					 * Write the data to output stream for this socket/client
					 */

					mClientSocket.getOutputStream().write(dataBuffer, 0,
							readybytes);
					Log.i(TAG, "Write  " + readybytes
							+ " bytes in stream on port:" + srvPort + "("
							+ cbSentThisBatch + " / " + mContentLength + ")");

					mClientSocket.getOutputStream().flush();

					cbSkip += readybytes;
					cbSentThisBatch += readybytes;

					// streaming is complete once the whole content, or the range asked for, was sent
					if (cbSentThisBatch == cbToSend) {
						break;
					}

				} // while

				Log.i(TAG, "cbSentThisBatch: " + cbSentThisBatch);
				/*
				 * If we did nothing this batch, block for a second
				 */
				if (cbSentThisBatch == 0) {
					Log.e(TAG, "Blocking until more data appears");
					Thread.sleep(1000);
				}
			} catch (SocketException e) {

				Log.e(TAG, "Ignoring exception " + e.getMessage());
			}// try
			catch (IOException ioe) {

				Log.e(TAG, "Error getting content stream. " + ioe.getMessage(),
						ioe);

			}// catch
			catch (Exception e) {
				Log.e(TAG,
						"Error streaming file content." + e.getMessage(), e);
			}// catch
			finally {
				// Runs after every outcome so the source stream and the client socket are always
				// released.
				if (data != null) {
					data.close();
				}

				/*
				 * Close up the output stream for the connected client, it is
				 * not needed anymore
				 */
				mClientSocket.getOutputStream().flush();
				mClientSocket.close();
			}// finally

		}// processRequests()

		@Override
		public void run() {
			try {
				processRequest();
			} // try
			catch (IOException e) {
				Log.e(TAG, "Server exception: " + e.getMessage());
				e.printStackTrace();
			} // catch

		}// run()

	}// class ServerThread

}// class LocalFileStreamingServer
