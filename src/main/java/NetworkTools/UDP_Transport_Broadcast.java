/*
 * Sends UDP datagrams from one local address and port and receives both datagrams sent to that
 * address and broadcasts on a second socket bound to the broadcast address. bind creates the
 * sockets, applies the stored receive timeout and notifies listeners; send, startReceive and the
 * getters that read the socket expect a prior successful bind. startReceive starts up to two
 * threads that loop while the shared volatile m_IsListen flag is set, drop packets from other
 * subnets and the object's own echoes, and pass the rest to listeners. close clears the flag,
 * closes the sockets, fires eventClosed and empties the listener list, which one lock guards
 * throughout.
 */
package NetworkTools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class UDP_Transport_Broadcast {

	/**
	 * Default receive timeout in milliseconds; it bounds each blocking receive so the loops get to
	 * recheck m_IsListen.
	 */
	private static final int SOTIMEOUT = 1000;
	/**
	 * Bound to the local address; used for every send and read by the local receive thread.
	 */
	private DatagramSocket m_DatagramSocket;
	/**
	 * Bound to the broadcast address on the same port, or the very same object as m_DatagramSocket
	 * when that bind fails; methods compare the two references so a shared socket is not closed,
	 * timed or read twice.
	 */
	private DatagramSocket m_DatagramSocket_Receiver_Broadcast;
    private final Object m_SyncSend = new Object();
	private int m_SOTimeout;

	private NetworkInterface m_NetworkInterface;
	private InterfaceAddress m_LocalInterfaceAddress;
	private InetAddress m_LocalInetAddress;
	private InetAddress m_LocalInetAddress_Broadcast;
	private int m_LocalPort;
	private InetSocketAddress m_LocalInetSocketAddress;
	private InetSocketAddress m_LocalInetSocketAddress_Broadcast;
	/**
	 * volatile so receive threads see a stop from stopReceive or close without taking a lock.
	 */
	private volatile boolean m_IsListen;
	private Thread m_ThreadReceiver_Broadcast;
	private Runnable m_RunnableReceive_Broadcast;
	private Thread m_ThreadReceiver_Local;
	private Runnable m_RunnableReceive_local;
	/**
	 * Each receive thread reuses one packet for every datagram, so listeners get the same object
	 * each time and its contents are overwritten by the next receive.
	 */
	private DatagramPacket m_DatagramPacket_Received_Broadcast;
	private DatagramPacket m_DatagramPacket_Received_Local;
    private ArrayList<UDPTransportListener> m_UDPTransportListeners;
    private final Object m_SyncListeners = new Object();
    private final Object m_SyncReceive_Broadcast = new Object();
	private final Object m_SyncReceive_Local = new Object();
	
	public UDP_Transport_Broadcast() {
		initMembers();
	}

	/**
	 * The runnables are built once; every startReceive wraps them in new threads.
	 */
	private void initMembers() {
		m_LocalInterfaceAddress = null;
		m_LocalInetAddress = null;
		m_LocalInetAddress_Broadcast = null;
		m_LocalPort = 0;
		m_IsListen = false;
		m_UDPTransportListeners = new ArrayList<>();
		m_ThreadReceiver_Broadcast = null;
		m_SOTimeout = SOTIMEOUT;
		m_RunnableReceive_Broadcast = new Runnable() {
			@Override
			public void run() {
				receive_Broadcast();
			}
		};
		m_RunnableReceive_local = new Runnable() {
			@Override
			public void run() {
				receive_Local();
			}
		};
	}

	/**
	 * Closing a socket makes a blocked receive throw; the loop catches that, finds m_IsListen
	 * false and ends.
	 */
	public void close() {
		stopReceive();
		m_IsListen = false;
		if (m_DatagramSocket != null) {
			m_DatagramSocket.close();
		}
		// A broadcast socket that shares the local socket was already closed above.
		if (m_DatagramSocket != m_DatagramSocket_Receiver_Broadcast) {
			if (m_DatagramSocket_Receiver_Broadcast != null) {
				m_DatagramSocket_Receiver_Broadcast.close();
			}
		}
		// Listeners hear eventClosed before the list is cleared, and nothing after it.
		fireEventClosed();
		synchronized (m_SyncListeners) {
			m_UDPTransportListeners.clear();
		}
	}

	public boolean bind(NetworkInterface p_NetworkInterface, InterfaceAddress p_InterfaceAddress,
			InetAddress p_InetAddress, InetAddress p_InetAddress_Broadcast, Integer p_Port) {
		if (isBound()) {
			stopReceive();
			if (m_DatagramSocket != null) {
				InetAddress boundInetAddress = m_DatagramSocket.getLocalAddress();
				int boundPort = m_DatagramSocket.getLocalPort();
				if (boundInetAddress == null || !NetworkTool.isEqual(boundInetAddress, p_InetAddress)
						|| p_Port == null || boundPort != p_Port) {
					m_DatagramSocket.close();
				} else {
					return true;
				}
			}
			if (m_DatagramSocket_Receiver_Broadcast != null) {
				if (m_DatagramSocket != m_DatagramSocket_Receiver_Broadcast) {
					m_DatagramSocket_Receiver_Broadcast.close();
				}
			}
		}
		m_LocalInetAddress = p_InetAddress;
		m_LocalInetAddress_Broadcast = p_InetAddress_Broadcast;
		// A null interface or interface address is looked up from the local address through
		// NetworkTool.
		if (p_NetworkInterface == null) {
			m_NetworkInterface = NetworkTool.getNetworkInterface(m_LocalInetAddress);
		} else {
			m_NetworkInterface = p_NetworkInterface;
		}
		if (p_InterfaceAddress == null) {
			m_LocalInterfaceAddress = NetworkTool.getInterfaceAddress(m_NetworkInterface, m_LocalInetAddress);
		} else {
			m_LocalInterfaceAddress = p_InterfaceAddress;
		}
		// Null or negative ports become 0, letting the system choose; each socket then gets its
		// own port, and getLocalPort reports the local socket's real port while m_LocalPort stays
		// 0.
		if (p_Port == null) {
			m_LocalPort = 0;
		} else if (p_Port < 0) {
			m_LocalPort = 0;
		} else {
			m_LocalPort = p_Port;
		}
		m_LocalInetSocketAddress = new InetSocketAddress(m_LocalInetAddress, m_LocalPort);
		m_LocalInetSocketAddress_Broadcast = new InetSocketAddress(m_LocalInetAddress_Broadcast, m_LocalPort);
		try {
			// A null local address binds the wildcard address on the port.
			if (m_LocalInetAddress == null) {
				m_DatagramSocket = new DatagramSocket(m_LocalPort);
				m_DatagramSocket.setReuseAddress(true);
				m_DatagramSocket.setBroadcast(true);
			} else {
				m_DatagramSocket = new DatagramSocket(m_LocalInetSocketAddress);
				m_DatagramSocket.setReuseAddress(true);
				m_DatagramSocket.setBroadcast(true);
			}
			// Failing to open the broadcast socket does not fail bind; receiving then runs on the
			// local socket only.
			try {
				if (m_LocalInetAddress_Broadcast == null) {
					m_DatagramSocket_Receiver_Broadcast = new DatagramSocket(m_LocalPort);
					m_DatagramSocket_Receiver_Broadcast.setReuseAddress(true);
					m_DatagramSocket_Receiver_Broadcast.setBroadcast(true);
				} else {
					m_DatagramSocket_Receiver_Broadcast = new DatagramSocket(m_LocalInetSocketAddress_Broadcast);
					m_DatagramSocket_Receiver_Broadcast.setReuseAddress(true);
					m_DatagramSocket_Receiver_Broadcast.setBroadcast(true);
				}
			} catch (Exception e) {
				// fall back to receiving broadcasts on the local socket
				m_DatagramSocket_Receiver_Broadcast = m_DatagramSocket;
			}
			// Applies a timeout set before bind, or the default.
			setSOTimeout(m_SOTimeout);
			fireEventBound(m_LocalInetAddress, m_LocalPort);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean isBound() {
		if (m_DatagramSocket == null) {
			return false;
		}
		return m_DatagramSocket.isBound();
	}

	public InetSocketAddress getLocalInetSocketAddress() {
		return m_LocalInetSocketAddress;
	}

	public InetSocketAddress getLocalInetSocketAddress_Broadcast() {
		return m_LocalInetSocketAddress_Broadcast;
	}

	public NetworkInterface getNetworkInterface() {
		if (!isBound()) {
			return null;
		}
		return m_NetworkInterface;
	}

	public InterfaceAddress getLocalInterfaceAddress() {
		return m_LocalInterfaceAddress;
	}

	public InetAddress getLocalInetAddress() {
		return m_LocalInetAddress;
	}

	public InetAddress getLocalInetAddress_Broadcast() {
		return m_LocalInetAddress_Broadcast;
	}

	/**
	 * Reads the socket, so it needs a prior bind and returns the system-chosen port when 0 was
	 * requested.
	 */
	public int getLocalPort() {
		return m_DatagramSocket.getLocalPort();
	}

	/**
	 * A length beyond the array is cut down: a 10-byte array with length 20 sends 10 bytes.
	 */
	public boolean send(byte[] p_Data, int p_Length, InetAddress p_InetAddress, int p_Port) {
		if (p_Data == null) {
			return false;
		}
		if (p_InetAddress == null) {
			return false;
		}
		if (!isBound()) {
			return false;
		}
		if (p_Length > p_Data.length) {
			p_Length = p_Data.length;
		}
		DatagramPacket o_DatagramPacket = new DatagramPacket(p_Data, p_Length, p_InetAddress, p_Port);
		return send(o_DatagramPacket);
	}

	/**
	 * m_SyncSend serialises sends from several threads on the one socket; any send exception
	 * becomes false.
	 */
	public boolean send(DatagramPacket p_DatagramPacket) {
		if (p_DatagramPacket == null) {
			return false;
		}
		if (m_DatagramSocket == null) {
			return false;
		}
		if (!isBound()) {
			return false;
		}
		try {
            synchronized (m_SyncSend) {
                m_DatagramSocket.send(p_DatagramPacket);
            }
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Old receive threads end because their loop requires being the current m_ThreadReceiver_*,
	 * which the new threads replace. Taking the receive locks waits until a running receive
	 * returns or times out, up to the SO timeout.
	 */
	public void startReceive() {
		if (m_DatagramSocket_Receiver_Broadcast == null && m_DatagramPacket_Received_Local == null) {
			return;
		}
		stopReceive();
		// A broadcast thread is started only for a separate socket, so a shared socket has a
		// single reader.
		if (m_DatagramSocket != m_DatagramSocket_Receiver_Broadcast) {
			synchronized (m_SyncReceive_Broadcast) {
			    if (m_DatagramSocket_Receiver_Broadcast != null) {
                    m_IsListen = true;
                    m_ThreadReceiver_Broadcast = new Thread(m_RunnableReceive_Broadcast,
                            getClass().getSimpleName() + "_startReceive");

                    m_ThreadReceiver_Broadcast.start();
                }
			}
		}
		synchronized (m_SyncReceive_Local) {
			if (m_DatagramSocket != null) {
				m_IsListen = true;
				m_ThreadReceiver_Local = new Thread(m_RunnableReceive_local, getClass().getSimpleName() + "_startReceive");
				m_ThreadReceiver_Local.start();
			}
		}
	}

	/**
	 * Only clears the flag; threads end once their current receive returns, which can take up to
	 * the SO timeout.
	 */
	public void stopReceive() {
		if (m_DatagramSocket_Receiver_Broadcast == null && m_DatagramSocket == null) {
			return;
		}
		m_IsListen = false;
	}

	/**
	 * Zero is rejected because Java treats it as no timeout, so a receive would block forever and
	 * never see the stop flag. The locks are held by receive threads during receive, so this call
	 * can wait up to one timeout.
	 */
	public boolean setSOTimeout(int p_SOTimeout) {
		if (p_SOTimeout <= 0) {
			return false;
		}
		DatagramSocket o_DatagramSocket;
		synchronized (m_SyncReceive_Broadcast) {
			o_DatagramSocket = m_DatagramSocket_Receiver_Broadcast;
		}
		if (m_DatagramSocket_Receiver_Broadcast != m_DatagramSocket) {
			if (o_DatagramSocket != null) {
				try {
					o_DatagramSocket.setSoTimeout(p_SOTimeout);
					m_SOTimeout = p_SOTimeout;
				} catch (Exception e) {
					return false;
				}
			}
		}
		synchronized (m_SyncReceive_Local) {
			o_DatagramSocket = m_DatagramSocket;
		}
		if (o_DatagramSocket != null) {
			try {
				o_DatagramSocket.setSoTimeout(p_SOTimeout);
				m_SOTimeout = p_SOTimeout;
			} catch (Exception e) {
				return false;
			}
		} else {
			// Before bind the value is kept for bind to apply.
			m_SOTimeout = p_SOTimeout;
		}
		return true;
	}

	public int getSOTimeout() {
		return m_SOTimeout;
	}

	/**
	 * 65535 bytes is the largest UDP datagram size, so no datagram is truncated.
	 */
	private void receive_Broadcast() {
		if (!isBound()) {
			m_IsListen = false;
			return;
		}
		InetAddress o_RemoteInetAddress;
		byte[] o_LocalAddressBytes = null;
		byte[] o_RemoteAddressBytes = null;
		byte[] o_SubNetMaskBytes = null;
		byte[] o_ByteArray = new byte[65535];
		m_DatagramPacket_Received_Broadcast = new DatagramPacket(o_ByteArray, o_ByteArray.length);
		// Without a local address no mask or address bytes are computed and null arrays go to the
		// subnet check.
		if (m_LocalInetAddress != null) {
			o_LocalAddressBytes = m_LocalInetAddress.getAddress();
			o_SubNetMaskBytes = NetworkTool.detectSubNetMaskIP4(m_LocalInterfaceAddress);
		}
		// A thread that startReceive has replaced ends after its current receive.
		while (m_IsListen && m_ThreadReceiver_Broadcast == Thread.currentThread()) {
			try {
				synchronized (m_SyncReceive_Broadcast) {
					// The flag is checked again after receive because a stop may have arrived
					// while it was blocked.
					m_DatagramSocket_Receiver_Broadcast.receive(m_DatagramPacket_Received_Broadcast);
					if (!m_IsListen) {
						m_ThreadReceiver_Broadcast = null;
						return;
					}
				}
				o_RemoteInetAddress = m_DatagramPacket_Received_Broadcast.getAddress();
				if (o_RemoteInetAddress == null) {
					continue;
				}
				o_RemoteAddressBytes = o_RemoteInetAddress.getAddress();
				if (o_RemoteAddressBytes == null) {
					continue;
				}
				// skip packets from other subnets and our own packets
				if (NetworkTool.isSameIP4AddressRange(o_SubNetMaskBytes, o_LocalAddressBytes, o_RemoteAddressBytes)) {
					if (NetworkTool.isEqual(m_LocalInetAddress, o_RemoteInetAddress)) {
						if (getLocalPort() == m_DatagramPacket_Received_Broadcast.getPort()) {
							continue;
						}
					}
				} else {
					continue;
				}
				// Broadcast packets are also reported with the local socket address as receiver.
				fireEventDataReceived(m_DatagramPacket_Received_Broadcast, m_LocalInetSocketAddress);
			} catch (Exception e) {
				if (e instanceof SocketTimeoutException) {
				}
			}
		}
	}

	/**
	 * Mirrors receive_Broadcast, but reads m_DatagramSocket under m_SyncReceive_Local.
	 */
	private void receive_Local() {
		if (!isBound()) {
			m_IsListen = false;
			return;
		}
		InetAddress o_RemoteInetAddress;
		byte[] o_LocalAddressBytes = null;
		byte[] o_RemoteAddressBytes = null;
		byte[] o_SubNetMaskBytes = null;
		byte[] o_ByteArray = new byte[65535];
		m_DatagramPacket_Received_Local = new DatagramPacket(o_ByteArray, o_ByteArray.length);
		if (m_LocalInetAddress != null) {
			o_LocalAddressBytes = m_LocalInetAddress.getAddress();
			o_SubNetMaskBytes = NetworkTool.detectSubNetMaskIP4(m_LocalInterfaceAddress);
		}
		while (m_IsListen && m_ThreadReceiver_Local == Thread.currentThread()) {
			try {
				synchronized (m_SyncReceive_Local) {
					m_DatagramSocket.receive(m_DatagramPacket_Received_Local);
					if (!m_IsListen) {
						m_ThreadReceiver_Local = null;
						return;
					}
				}
				o_RemoteInetAddress = m_DatagramPacket_Received_Local.getAddress();
				if (o_RemoteInetAddress == null) {
					continue;
				}
				o_RemoteAddressBytes = o_RemoteInetAddress.getAddress();
				if (o_RemoteAddressBytes == null) {
					continue;
				}
				// skip packets from other subnets and our own packets
				if (NetworkTool.isSameIP4AddressRange(o_SubNetMaskBytes, o_LocalAddressBytes, o_RemoteAddressBytes)) {
					if (NetworkTool.isEqual(m_LocalInetAddress, o_RemoteInetAddress)) {
						if (getLocalPort() == m_DatagramPacket_Received_Local.getPort()) {
							continue;
						}
					}
				} else {
					continue;
				}
				fireEventDataReceived(m_DatagramPacket_Received_Local, m_LocalInetSocketAddress);
			} catch (Exception e) {
				if (e instanceof SocketTimeoutException) {
				}
			}
		}
	}

	/**
	 * Listeners run on the calling thread while the list lock is held; for data events that is a
	 * receive thread, so a slow listener delays the next receive.
	 */
	public void fireEventClosed() {
		UDPTransportListener o_UDPTransportListener;
		synchronized (m_SyncListeners) {
			for (int intListener = 0; intListener < m_UDPTransportListeners.size(); intListener++) {
				o_UDPTransportListener = m_UDPTransportListeners.get(intListener);
				o_UDPTransportListener.eventClosed(this);
			}
		}
	}

	/**
	 * The address and port arguments are not passed on; listeners query the transport instead.
	 */
	public void fireEventBound(InetAddress p_InetAddress, int p_Port) {
		UDPTransportListener o_UDPTransportListener;
		synchronized (m_SyncListeners) {
			for (int intListener = 0; intListener < m_UDPTransportListeners.size(); intListener++) {
				o_UDPTransportListener = m_UDPTransportListeners.get(intListener);
				o_UDPTransportListener.eventBound(this);
			}
		}
	}

	public void fireEventDataReceived(DatagramPacket p_DatagramPacket,
			InetSocketAddress p_ReceiverSocketAddress) {
		UDPTransportListener o_UDPTransportListener;
		synchronized (m_SyncListeners) {
			for (int intListener = 0; intListener < m_UDPTransportListeners.size(); intListener++) {
				o_UDPTransportListener = m_UDPTransportListeners.get(intListener);
				o_UDPTransportListener.eventDataReceived(this, p_DatagramPacket, p_ReceiverSocketAddress);
			}
		}
	}

	/**
	 * A listener already present is not added again, so it is called once per event; true is still
	 * returned.
	 */
	public boolean addUDPTransportListener(UDPTransportListener p_UDPTransportListener) {
		if (p_UDPTransportListener == null) {
			return false;
		}
		synchronized (m_SyncListeners) {
			if (m_UDPTransportListeners.contains(p_UDPTransportListener)) {
				return true;
			}
			m_UDPTransportListeners.add(p_UDPTransportListener);
		}
		return true;
	}

	/**
	 * Returns false for null or unknown listeners.
	 */
	public boolean removeUDPTransportListener(UDPTransportListener p_UDPTransportListener) {
		if (p_UDPTransportListener == null) {
			return false;
		}
		synchronized (m_SyncListeners) {
			if (!m_UDPTransportListeners.contains(p_UDPTransportListener)) {
				return false;
			}
			return m_UDPTransportListeners.remove(p_UDPTransportListener);
		}
	}

	/**
	 * Callbacks arrive on the thread that fires them: the bind or close caller, or a receive
	 * thread.
	 */
	public interface UDPTransportListener {
		public void eventDataReceived(UDP_Transport_Broadcast p_WifeDAD_UDP_Transport,
				DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress);

		public void eventClosed(UDP_Transport_Broadcast p_WifeDAD_UDP_Transport);

		public void eventBound(UDP_Transport_Broadcast p_WifeDAD_UDP_Transport);

		public void eventError(UDP_Transport_Broadcast p_WifeDAD_UDP_Transport, Exception p_Exception);
	}
}
