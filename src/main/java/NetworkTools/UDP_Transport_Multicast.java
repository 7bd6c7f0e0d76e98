package NetworkTools;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * class to send and receive datagram packets<br>
 * also allow to join/leave a multicast group<br>
 * 
 */
public class UDP_Transport_Multicast
{
	/** socket to receive and send datagram packets **/
	private MulticastSocket m_MulticastSocket;
	
	/**
	 * Serializes send calls on the main socket. The socket reference itself is still read under
	 * m_SyncReceive first.
	 */
	private final Object m_SyncSend = new Object();
	
	/** default sotimeout for receiving datapackets **/
	private static final int SOTIMEOUT = 1000;  // one second
	
	/** sotimeout for receiving datapackets **/
	private int m_SOTimeout;
	
	/** local ip address **/
	private InetAddress m_LocalInetAddress;
	
	/** local port **/
	private int m_LocalPort;
	
	/** local InetSocketAddress **/
	private InetSocketAddress m_LocalInetSocketAddress;
	
	/** decide if this class is listen or not **/
	private boolean m_IsListen;
	
	/** thread for receiving datapackets **/
	private Thread m_ThreadReceiver;
	
	/** run receiving datapackets in a separated thread **/
	private Runnable m_RunnableReceive;
	
	/** received datagram packet **/
	private DatagramPacket m_DatagramPacket_Received;
	
	/** joined multicast groups **/
	private ArrayList<InetSocketAddress> m_JoinedGroups;
	
	/** created multicast group receivers **/
	private ArrayList<UDPGroupReceiver> m_UDPGroupReceivers;
	
	/** registered listeners **/
	private ArrayList<UDPTransportListener> m_UDPTransportListeners;
	
	private final Object m_SyncListeners = new Object();
	
	/**
	 * Guards m_MulticastSocket, m_UDPGroupReceivers and m_JoinedGroups. The receive thread also
	 * holds it during each receive call, and stopReceive relies on that to wait for the call to
	 * finish.
	 */
	private final Object m_SyncReceive = new Object();

	/**
	 * Constructor
	 */
	public UDP_Transport_Multicast()
	{
		initMembers();
	}
	
	/**
	 * Constructor
	 * @param p_InetAddress local ip address<br> the port on this address should be accessible
	 */
	public UDP_Transport_Multicast(InetAddress p_InetAddress, int p_Port)
	{
		initMembers();
		
		m_LocalInetAddress = p_InetAddress;
		m_LocalPort = p_Port;
	}
	
	/**
	 * initialize members
	 */
	private void initMembers()
	{
		m_LocalInetAddress = null;
		m_LocalPort = 0;
		
		m_IsListen = false;
		m_JoinedGroups = new ArrayList<InetSocketAddress>();
		m_UDPGroupReceivers = new ArrayList<UDPGroupReceiver>();
		m_UDPTransportListeners = new ArrayList<UDPTransportListener>();
		m_ThreadReceiver = null;
		m_SOTimeout = SOTIMEOUT;
		
		// One runnable is shared by every receiver thread started by startReceive.
		m_RunnableReceive = new Runnable(){
			public void run() {
				receive();
			}
		};
	}
	
	/**
	 * close udp socket
	 */
	public void close()
	{
		// The flag is cleared first so the main receive loop ends after its current receive call.
		// Groups are left before the main socket is closed.
		m_IsListen = false;
		leaveGroupsAll();
		
		MulticastSocket o_MulticastSocket;
		synchronized(m_SyncReceive)
		{
			o_MulticastSocket = m_MulticastSocket;
		}
		
		if(o_MulticastSocket != null)
			o_MulticastSocket.close();
		
		fireEventClosed();
		
		synchronized(m_SyncListeners)
		{
			m_UDPTransportListeners.clear();
		}
	}
	
	/**
	 * bind port<br>
	 * there is only one socket to send to unicast addresses<br>
	 * if already bound to another address or port, the socket is closed, all groups are left and the port is bound again<br>
	 * @param p_InetAddress local ip address<br> the port on this address should be accessible
	 * @param p_Port local port<br> if null or zero or less a free port is hold by the system
	 * @return true, if success
	 */
	public boolean bind(InetAddress p_InetAddress, Integer p_Port)
	{
		boolean boolException = false;
		
		if(isBound() == true)
		{
			InetAddress boundInetAddress = m_MulticastSocket.getLocalAddress();
			int boundPort = m_MulticastSocket.getLocalPort();
			
			if(boundInetAddress != null)
			{
				// Only an equal address together with an explicit, equal port keeps the current
				// socket. A null p_Port always rebinds, because it asks for any free port.
				if((NetworkTool.isEqual(boundInetAddress, p_InetAddress) == true) && (p_Port != null) && (boundPort == p_Port))
					return true;
			}
			
			// The receive thread is stopped before the socket is closed, then all groups are left.
			// Receiving is not restarted here, so startReceive must be called again after a
			// rebind.
			stopReceive();
			m_MulticastSocket.close();
			leaveGroupsAll();
		}
		synchronized (m_SyncReceive)
		{
			m_LocalInetAddress = p_InetAddress;
			
			// A null or negative port becomes 0, which lets the system pick a free port.
			if(p_Port == null)
				m_LocalPort = 0;
			else if(p_Port < 0)
				m_LocalPort = 0;
			else
				m_LocalPort = p_Port;
			
			try
			{
				// Without a local address the socket binds to the wildcard address at m_LocalPort.
				// m_LocalInetSocketAddress is only set in the other branch.
				if (m_LocalInetAddress == null)
					m_MulticastSocket = new MulticastSocket(m_LocalPort);
				else
				{
					m_LocalInetSocketAddress = new InetSocketAddress(m_LocalInetAddress, m_LocalPort);
					
					m_MulticastSocket = new MulticastSocket(m_LocalInetSocketAddress);
				}
			} catch (Exception e1)
			{
				// On failure no bound event is fired and false is returned.
				boolException = true;
			}
		}
		if(!boolException)
		{
			fireEventBound();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * check if the multicast socket is bind to a port
	 * @return true, if bind
	 */
	public boolean isBound()
	{
		MulticastSocket o_MulticastSocket;
		synchronized (m_SyncReceive)
		{
			o_MulticastSocket = m_MulticastSocket;
		}
		
		if(o_MulticastSocket == null)
			return false;
		else
			return o_MulticastSocket.isBound();
	}
	
	public NetworkInterface getNetworkInterface()
	{
		if (isBound() == false) return null;
		
		return NetworkTool.getNetworkInterface(m_LocalInetAddress);
	}
	
	/**
	 * join multicast group<br>
	 * there will be a separated socket bound to the group port for every multicast group<br>
	 * @param p_GroupInetAddress multicast ip address
	 * @param p_GroupPort multicast port
	 * @return true, if joined or already joined
	 */
	public boolean joinGroup(InetAddress p_GroupInetAddress, int p_GroupPort)
	{
		InetSocketAddress o_InetSocketAddress = new InetSocketAddress(p_GroupInetAddress, p_GroupPort);
		
		return joinGroup(o_InetSocketAddress);
	}
	
	/**
	 * join multicast group<br>
	 * there will be a separated socket bound to the group port for every multicast group<br>
	 * @param p_InetSocketAddress multicast ip address and port
	 * @return true, if joined or already joined
	 */
	public boolean joinGroup(InetSocketAddress p_InetSocketAddress)
	{
		if(p_InetSocketAddress == null)
			return false;
		
		if(isBound() == false)
			return false;
		
		InetAddress o_InetAddress = p_InetSocketAddress.getAddress();
		if(o_InetAddress == null)
			return false;
		
		if(o_InetAddress.isMulticastAddress() == false)
			return false;
		
		// A group that is already joined returns true without creating a second socket.
		UDPGroupReceiver o_UDPGroupReceiver = getUDPGroupReceiver(p_InetSocketAddress);
		
		if(o_UDPGroupReceiver != null)
			return true;
		
		try
		{
			// The interface is derived from the local address given to bind, and the group is
			// joined on that interface.
			NetworkInterface o_NetworkInterface = NetworkTool.getNetworkInterface(m_LocalInetAddress);
			if(o_NetworkInterface == null)
				return false;
			
			if(o_NetworkInterface.supportsMulticast() == false)
				return false;
			
			// Each group gets its own socket bound to the group port on the wildcard address, as
			// Linux delivers multicast only to sockets bound there or to the group, and joined on
			// the local address's interface, with its own receive thread.
			o_UDPGroupReceiver = new UDPGroupReceiver(this, p_InetSocketAddress.getAddress(), p_InetSocketAddress.getPort());
			
			if(o_UDPGroupReceiver.bind() == false)
			{
				o_UDPGroupReceiver.close();
				return false;
			}
			
			o_UDPGroupReceiver.startReceive();
			
			// The group is recorded only after its thread has started. If the bind fails or any
			// step throws, nothing is recorded and false is returned.
			synchronized (m_SyncReceive)
			{
				m_UDPGroupReceivers.add(o_UDPGroupReceiver);
				
				m_JoinedGroups.add(o_UDPGroupReceiver.getInetSocketAddress());
			}
			
			return true;
		}catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * get UDPGroupReceiver of local multicast address and port
	 * @param p_InetAddress local multicast address
	 * @param p_Port local multicast port
	 * @return UDPGroupReceiver, or null
	 */
	public UDPGroupReceiver getUDPGroupReceiver(InetAddress p_InetAddress, int p_Port)
	{
		InetSocketAddress o_InetSocketAddress = new InetSocketAddress(p_InetAddress, p_Port);
		
		return getUDPGroupReceiver(o_InetSocketAddress);
	}
	
	/**
	 * get UDPGroupReceiver of local multicast address and port
	 * @param p_InetSocketAddress local multicast address/port
	 * @return UDPGroupReceiver, or null
	 */
	public UDPGroupReceiver getUDPGroupReceiver(InetSocketAddress p_InetSocketAddress)
	{
		if(p_InetSocketAddress == null)
			return null;
		
		synchronized (m_SyncReceive)
		{	
			for(int intReceiver = 0; intReceiver < m_UDPGroupReceivers.size(); intReceiver++)
			{
				UDPGroupReceiver o_UDPMulticastReceiver = m_UDPGroupReceivers.get(intReceiver);
				
				if(NetworkTool.isEqual(p_InetSocketAddress, o_UDPMulticastReceiver.getInetSocketAddress()) == true)
					return o_UDPMulticastReceiver;
			}
		}
		
		return null;
	}
	
	/**
	 * leave multicast group
	 * @param p_InetAddress multicast group address
	 * @param p_Port multicast group port
	 * @return true, if successful
	 */
	public boolean leaveGroup(InetAddress p_InetAddress, int p_Port)
	{
		if(p_InetAddress == null)
			return false;
		
		InetSocketAddress o_InetSocketAddress = new InetSocketAddress(p_InetAddress, p_Port);
		
		return leaveGroup(o_InetSocketAddress);
	}
	
	/**
	 * leave multicast group
	 * @param p_InetSocketAddress multicast group address/port
	 * @return true, if successful
	 */
	public boolean leaveGroup(InetSocketAddress p_InetSocketAddress)
	{
		if(isBound() == false)
			return false;
		
		if(p_InetSocketAddress == null)
			return false;
		
		UDPGroupReceiver o_UDPGroupReceiver = getUDPGroupReceiver(p_InetSocketAddress);
		
		if(o_UDPGroupReceiver == null)
			return false;
		
		try
		{
			synchronized (m_SyncReceive)
			{
				o_UDPGroupReceiver.close();
				
				m_UDPGroupReceivers.remove(o_UDPGroupReceiver);
				
				m_JoinedGroups.remove(o_UDPGroupReceiver.getInetSocketAddress());
			}
			
			return true;
		}catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * leave all multicast groups
	 */
	public void leaveGroupsAll()
	{
		ArrayList<UDPGroupReceiver> o_UDPGroupReceivers;
		
		synchronized (m_SyncReceive)
		{
			if(m_UDPGroupReceivers == null)
				return;
			
			if(m_UDPGroupReceivers.size() <= 0)
				return;
			
			// A copy is iterated because leaveGroup removes entries from m_UDPGroupReceivers and
			// takes m_SyncReceive itself.
			o_UDPGroupReceivers = new ArrayList<UDPGroupReceiver>(m_UDPGroupReceivers.size());
			o_UDPGroupReceivers.addAll(m_UDPGroupReceivers);
		}
		
		for(int intReceiver = o_UDPGroupReceivers.size()-1; intReceiver >= 0; intReceiver--)
		{
			UDPGroupReceiver o_UDPMulticastReceiver = o_UDPGroupReceivers.get(intReceiver);
			
			leaveGroup(o_UDPMulticastReceiver.getInetSocketAddress());
		}
		
		o_UDPGroupReceivers.clear();
	}
	
	/**
	 * get local ip address
	 * @return local ip address
	 */
	public InetAddress getLocalInetAddress()
	{
		return m_LocalInetAddress;
	}
	
	/**
	 * get local udp port to receive datagram packets
	 * @return local port
	 */
	public int getLocalPort()
	{
		// Needs a socket, so only call this after bind.
		return m_MulticastSocket.getLocalPort();
	}
	
	public InetSocketAddress getLocalInetSocketAddress()
	{
		return m_LocalInetSocketAddress;
	}
	
	/**
	 * send byte[] data over packet to remote address port<br>
	 * the port is already included<br>
	 * @param p_Data byte[] to send
	 * @param p_Length length of the byte[]
	 * @param p_InetSocketAddress destination ip address and port
	 * @return true, if sent
	 */
	public boolean send(byte[] p_Data, int p_Length, InetSocketAddress p_InetSocketAddress)
	{
		if(p_InetSocketAddress == null)
			return false;
		
		return send(p_Data, p_Length, p_InetSocketAddress.getAddress(), p_InetSocketAddress.getPort());
	}
	
	/**
	 * send byte[] data over packet to remote address port<br>
	 * @param p_Data byte[] to send
	 * @param p_Length length of the byte[]
	 * @param p_InetAddress destination ip address
	 * @param p_Port destination port
	 * @return true, if sent
	 */
	public boolean send(byte[] p_Data, int p_Length, InetAddress p_InetAddress, int p_Port)
	{
		if(p_Data == null)
			return false;
		
		if(p_InetAddress == null)
			return false;
		
		if(isBound() == false)
			return false;
		
		// A length larger than the array is cut to the array length, e.g. 100 with a 40 byte array
		// sends 40 bytes. A negative length is not adjusted and must not be passed.
		if(p_Length > p_Data.length)
			p_Length = p_Data.length;
		
		DatagramPacket o_DatagramPacket = new DatagramPacket(p_Data, p_Length, p_InetAddress, p_Port);
		
		return send(o_DatagramPacket);
	}
	
	/**
	 * send datagram packet to remote address and port<br>
	 * - content and size of the datagram packet<br>
	 * - inetaddress and port of the destination<br>
	 * @param p_DatagramPacket
	 * @return true, if sent
	 */
	public boolean send(DatagramPacket p_DatagramPacket)
	{
		if(p_DatagramPacket == null)
			return false;
		
		if(isBound() == false)
			return false;
		
		MulticastSocket o_MulticastSocket;
		
		synchronized (m_SyncReceive)
		{
			o_MulticastSocket = m_MulticastSocket;
		}
		
		try
		{
			if(o_MulticastSocket == null)
				return false;
			synchronized (m_SyncSend)
			{
				o_MulticastSocket.send(p_DatagramPacket);
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * start thread to receive datapackets
	 */
	public void startReceive()
	{
		if(m_MulticastSocket == null)
			return;
		
		if(m_ThreadReceiver != null)
			stopReceive();
		
		synchronized (m_SyncReceive)
		{
			m_IsListen = true;
			
			m_ThreadReceiver = new Thread(m_RunnableReceive,this.getClass().getSimpleName()+"_startReceive");
			m_ThreadReceiver.start();
		}
	}
	
	/**
	 * stop thread to receive datapackets
	 */
	public void stopReceive()
	{
		if(m_MulticastSocket == null)
			return;
		
		// Clearing the flag first makes the loop end after the current receive returns or times
		// out. The empty block below then waits for that call, at most about m_SOTimeout ms.
		m_IsListen = false;
		
		// wait until a running receive call has released the lock
		synchronized (m_SyncReceive)
		{
		}
	}
	
	/**
	 * set SO_TIMEOUT of datagram socket to receive over datagram packets <br>
	 * socket waits max SO_TIMEOUT time on a socket to receive data, otherwise the receive call times out
	 * @param p_SOTimeout
	 * @return true, if valid value and the datagram socket, if there is one, has been set successfully to new SO_TIMEOUT value
	 * @see getSOTimeout() 
	 */
	public boolean setSOTimeout(int p_SOTimeout)
	{
		// Zero is rejected because for a socket it means wait forever, which would keep the
		// receive loop from checking m_IsListen.
		if(p_SOTimeout <= 0)
			return false;
		
		MulticastSocket o_MulticastSocket;
		synchronized (m_SyncReceive)
		{
			o_MulticastSocket = m_MulticastSocket;
		}
		
		if(o_MulticastSocket  != null)
		{
			try
			{
				o_MulticastSocket.setSoTimeout(p_SOTimeout);
				
				m_SOTimeout = p_SOTimeout;
			}catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			// Without a socket the value is kept for startReceive to apply.
			m_SOTimeout = p_SOTimeout;
		}
		
		return true;
	}
	
	/**
	 * get SO_TIMEOUT for datagram socket to receive over datagram packets; see setSOTimeout()
	 * @return SO_TIMEOUT
	 * @see setSOTimeout()
	 */
	public int getSOTimeout()
	{
		return m_SOTimeout;
	}
	
	/**
	 * receive byte data from host to local udp port include its port
	 * runnable over startReceive()
	 */
	private void receive()
	{
		if(isBound() == false)
		{
			m_IsListen = false;
			return;
		}
		
		// 65535 bytes holds any UDP payload, since the UDP length field is 16 bits. The same
		// packet object is reused for every datagram, so listeners must copy the data if they keep
		// it after returning.
		byte[] o_ByteArray = new byte[65535];
		
		m_DatagramPacket_Received = new DatagramPacket(o_ByteArray, o_ByteArray.length);

		// A positive timeout makes each receive return at least every m_SOTimeout ms, so the loop
		// can see m_IsListen turn false. Without a timeout, a stop would wait until the next
		// packet arrives.
		setSOTimeout(m_SOTimeout);
		
		// A thread that startReceive has replaced ends after its current receive.
		while(m_IsListen && (m_ThreadReceiver == Thread.currentThread()))
		{
			try
			{
				// The lock is held for the whole blocking receive call, so every other method that
				// takes m_SyncReceive (isBound, send, startReceive, group lookups) can wait up to
				// m_SOTimeout ms, 1000 by default, while this thread waits for data.
				synchronized (m_SyncReceive)
				{
					m_MulticastSocket.receive(m_DatagramPacket_Received);
	
					// After a stop, the receiving thread clears the thread reference itself.
					if(m_IsListen == false)
					{
						m_ThreadReceiver = null;
					}
				}
				
				InetAddress o_InetAddress_Received = m_DatagramPacket_Received.getAddress();	// ip address of sender
		
				if(o_InetAddress_Received == null)
					continue;
				
				if((o_InetAddress_Received.equals(this.m_LocalInetAddress) == true) 
						&& (this.getLocalPort() == m_DatagramPacket_Received.getPort()))
				{
				}
				
				// The main socket reports m_LocalInetSocketAddress, which bind only sets when a
				// local address was given.
				fireEventDataReceived(m_DatagramPacket_Received, getLocalInetSocketAddress());
			}
			catch (Exception e)
			{
				if(e instanceof SocketTimeoutException)
				{
					
				}
			}
		}
	}
	
	public interface UDPTransportListener
	{
		void eventDataReceived(UDP_Transport_Multicast p_UDP_Transport, DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress);
		
		void eventClosed(UDP_Transport_Multicast p_UDP_Transport);

		void eventBound(UDP_Transport_Multicast p_UDP_Transport);
		
		void eventError(UDP_Transport_Multicast p_UDP_Transport, Exception e);
	}
	
	/**
	 * class to receive multicast packets and fires UDPTransportListener<br>
	 * for every multicast group there is a separated UDPGroupReceiver
	 */
	public static class UDPGroupReceiver
	{
		/** owning udp transport **/
		private UDP_Transport_Multicast m_UDP_Transport;
		
		/** multicast group ip address **/
		private InetAddress	m_InetAddress_Remote;
		
		/** multicast group port **/
		private int m_Port_Remote;
		
		/** multicast group ip address and port **/
		private InetSocketAddress m_InetSocketAddress_Remote;
		
		private Thread m_ThreadReceiver;
		
		private Runnable m_RunnableReceive;
		
		private boolean m_IsListen;
		
		private DatagramPacket m_DatagramPacket_Received;
		
		private MulticastSocket	m_MulticastSocket;
		
		private final Object m_SyncReceive = new Object();
		
		public UDPGroupReceiver(UDP_Transport_Multicast p_UDP_Transport, InetAddress p_RemoteInetAddress, int p_RemotePort)
		{
			initMembers();
			
			m_UDP_Transport = p_UDP_Transport;
			
			m_InetAddress_Remote = p_RemoteInetAddress;
			
			m_Port_Remote = p_RemotePort;
			
			m_InetSocketAddress_Remote = new InetSocketAddress(this.m_InetAddress_Remote, m_Port_Remote);
			
			try
			{
				// An unbound socket is created so bind() can choose the local address and port
				// later. If creation fails, m_MulticastSocket stays null and start, stop and
				// receive do nothing.
				this.m_MulticastSocket = new MulticastSocket(null);
			} catch (Exception e)
			{}
		}
		
		private void initMembers()
		{
			m_ThreadReceiver = null;
			
			m_RunnableReceive = new Runnable(){
				public void run() {
					receive();
				}
			};
		}
		
		public void close()
		{
			m_IsListen = false;
			
			MulticastSocket o_MulticastSocket = m_MulticastSocket;
			if(o_MulticastSocket != null)
			{
				try
				{
					// The group is left while the socket is still open. stopReceive only clears
					// the flag; closing the socket afterwards ends a waiting receive call so the
					// loop can exit.
					o_MulticastSocket.leaveGroup(this.m_InetAddress_Remote);
				}
				catch (Exception e){}
				stopReceive();
				o_MulticastSocket.close();
			}
		}
		
		public boolean bind()
		{
			m_InetSocketAddress_Remote = new InetSocketAddress(this.m_InetAddress_Remote, m_Port_Remote);

			InetSocketAddress o_LocalInetSocketAddress = new InetSocketAddress(m_Port_Remote);

			try
			{
				m_MulticastSocket.bind(o_LocalInetSocketAddress);
				
				m_MulticastSocket.joinGroup(m_InetSocketAddress_Remote, m_UDP_Transport.getNetworkInterface());
				
				return true;
			} catch (Exception e)
			{}
			
			return false;
		}
		
		public InetSocketAddress getInetSocketAddress()
		{
			return this.m_InetSocketAddress_Remote;
		}
		
		public boolean isBound()
		{
			if(m_MulticastSocket == null)
				return false;
			
			return m_MulticastSocket.isBound();
		}
		
		public void startReceive()
		{
			if(m_MulticastSocket == null)
				return;
			
			if(m_ThreadReceiver != null)
				stopReceive();
			
			synchronized (m_SyncReceive)
			{
				m_IsListen = true;

				try
				{
					m_ThreadReceiver = new Thread(m_RunnableReceive, this.getClass().getSimpleName()+"_startReceive");
					m_ThreadReceiver.start();
				} catch (Exception e)
				{
					System.err.println("UDP_Transport_Multicast UDPGroupReceiver startReceive error: "+e);
				}
			}
		}
		
		public void stopReceive()
		{
			if(m_MulticastSocket == null)
				return;
			
			m_IsListen = false;
		}
		
		public void receive()
		{
			if(m_MulticastSocket == null)
				return;
			
			byte[] o_ByteArray = new byte[65535];
			
			m_DatagramPacket_Received = new DatagramPacket(o_ByteArray, o_ByteArray.length);

			try
			{
				// The timeout is read once when the thread starts, so later setSOTimeout calls on
				// the transport do not change a running group socket.
				m_MulticastSocket.setSoTimeout(m_UDP_Transport.getSOTimeout());
			} catch (Exception e){}
			
			while(m_IsListen)
			{
				try
				{
					synchronized (m_SyncReceive)
					{
						m_MulticastSocket.receive(m_DatagramPacket_Received);
		
						if(m_IsListen == false)
						{
							m_ThreadReceiver = null;
						}
					}
					
					InetAddress o_InetAddress_Received = m_DatagramPacket_Received.getAddress();	// ip address of sender
			
					if(o_InetAddress_Received == null)
						continue;
					
					// skip packets sent by this transport itself
					if((o_InetAddress_Received.equals(m_UDP_Transport.getLocalInetAddress()) == true) 
							&& ((this.m_MulticastSocket.getLocalPort() == m_DatagramPacket_Received.getPort())
									||  (m_UDP_Transport.getLocalPort() == m_DatagramPacket_Received.getPort())))
					{
						continue;
					}
					
					// The group address, not the local address, is passed as the receiver address,
					// so listeners can tell which group a packet came in on.
					m_UDP_Transport.fireEventDataReceived(m_DatagramPacket_Received, this.getInetSocketAddress());
				}
				catch (Exception e)
				{
					if(e instanceof SocketTimeoutException)
					{
						
					}
				}
			}
		}
	}
	
	public void fireEventClosed()
	{
		ArrayList<UDPTransportListener> o_UDPTransportListeners;
		
		synchronized (m_SyncListeners)
		{
			if(m_UDPTransportListeners == null)
				return;
			
			if(m_UDPTransportListeners.size() <= 0)
				return;
			
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners without a deadlock or a concurrent modification. The registered
			// list is emptied here, so each listener hears of the close once and is then dropped.
			o_UDPTransportListeners = new ArrayList<UDPTransportListener>(m_UDPTransportListeners.size());
			o_UDPTransportListeners.addAll(m_UDPTransportListeners);
			
			m_UDPTransportListeners.clear();
		}
		
		for(int intListener=0; intListener < o_UDPTransportListeners.size(); intListener++)
		{
			UDPTransportListener o_UDPTransportListener = o_UDPTransportListeners.get(intListener);
			o_UDPTransportListener.eventClosed(this);
		}
		
		o_UDPTransportListeners.clear();
	}

	public void fireEventBound()
	{
		ArrayList<UDPTransportListener> o_UDPTransportListeners;
		
		synchronized (m_SyncListeners)
		{
			if(m_UDPTransportListeners == null)
				return;
			
			if(m_UDPTransportListeners.size() <= 0)
				return;
			
			// Same copy as in fireEventClosed, but the listeners stay registered.
			o_UDPTransportListeners = new ArrayList<UDPTransportListener>(m_UDPTransportListeners.size());
			o_UDPTransportListeners.addAll(m_UDPTransportListeners);
		}
		
		for(int intListener=0; intListener < o_UDPTransportListeners.size(); intListener++)
		{
			UDPTransportListener o_UDPTransportListener = o_UDPTransportListeners.get(intListener);
			o_UDPTransportListener.eventBound(this);
		}
		
		o_UDPTransportListeners.clear();
	}
	
	/**
	 * call all registered listeners
	 * @param p_DatagramPacket
	 * @param p_ReceiverSocketAddress
	 */
	public void fireEventDataReceived(DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress)
	{
		ArrayList<UDPTransportListener> o_UDPTransportListeners;
		
		synchronized (m_SyncListeners)
		{
			if(m_UDPTransportListeners == null)
				return;
			
			if(m_UDPTransportListeners.size() <= 0)
				return;
			
			// This runs on the receiving thread of the main socket or of a group receiver, so
			// listeners are called from several threads, and a slow listener delays the next
			// receive on that socket.
			o_UDPTransportListeners = new ArrayList<UDPTransportListener>(m_UDPTransportListeners.size());
			o_UDPTransportListeners.addAll(m_UDPTransportListeners);
		}
		
		for(int intListener=0; intListener < o_UDPTransportListeners.size(); intListener++)
		{
			UDPTransportListener o_UDPTransportListener = o_UDPTransportListeners.get(intListener);
			o_UDPTransportListener.eventDataReceived(this, p_DatagramPacket, p_ReceiverSocketAddress);
		}
		
		o_UDPTransportListeners.clear();
	}
	
	/**
	 * register a listener
	 * @param p_UDPTransportListener
	 * @return true if successful
	 */
	public boolean addUDPTransportListener(UDPTransportListener p_UDPTransportListener)
	{
		if(p_UDPTransportListener == null)
			return false;
		
		synchronized (m_SyncListeners)
		{
			// A listener that is already registered is not added twice and still counts as
			// success.
			if(m_UDPTransportListeners.contains(p_UDPTransportListener))
				return true;
		
			m_UDPTransportListeners.add(p_UDPTransportListener);
		}
		
		return true;
	}
	
	/**
	 * remove a registered listener
	 * @param p_UDPTransportListener
	 * @return true if successful
	 */
	public boolean removeUDPTransportListener(UDPTransportListener p_UDPTransportListener)
	{
		if(p_UDPTransportListener == null)
			return false;
		
		synchronized (m_SyncListeners)
		{
			if(!m_UDPTransportListeners.contains(p_UDPTransportListener))
				return false;
			
			return m_UDPTransportListeners.remove(p_UDPTransportListener);
		}
	}
}
