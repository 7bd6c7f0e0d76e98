/*
 * Collects events from either kind of transport into one blocking queue as text lines, so a test
 * thread can wait on what a receive thread reports and compare it with an expected string. Data
 * events from both transports go through one formatter that decodes the packet's bytes as UTF-8. A
 * static helper polls the live threads by name, letting tests check that receive threads end.
 */
package NetworkTools;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener for both transports: records each event as a line, in the order it arrives.
 */
class TransportEvents implements UDP_Transport_Broadcast.UDPTransportListener, UDP_Transport_Multicast.UDPTransportListener
{
  /**
   * Unbounded and thread-safe, so listener callbacks on receive threads can add while the test
   * thread polls.
   */
  final LinkedBlockingQueue<String> m_Events = new LinkedBlockingQueue<String>();

  /** The next event, or null when none comes within the given time. */
  String next(long p_Millis) throws InterruptedException
  {
    // poll waits at most the given time and returns null on a timeout rather than throwing.
    return m_Events.poll(p_Millis, TimeUnit.MILLISECONDS);
  }

  String next() throws InterruptedException
  {
    // Five seconds is the wait for events that a test expects to arrive.
    return next(5000);
  }

  /** The number of live threads of this name, once it is at most p_Count or after three seconds. */
  static long threads(String p_Name, long p_Count) throws InterruptedException
  {
    long longCount = 0;
    // Up to thirty tries, a tenth of a second apart, which is about three seconds in all.
    for(int intTry = 0; intTry < 30; intTry++)
    {
      longCount = Thread.getAllStackTraces().keySet().stream().filter(o_Thread -> o_Thread.isAlive() && o_Thread.getName().equals(p_Name)).count();
      // Stops early once the count falls to the limit; otherwise the last count is returned even
      // if it is still above the limit.
      if(longCount <= p_Count)
      {
        break;
      }
      Thread.sleep(100);
    }
    return longCount;
  }

  private void data(DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress)
  {
    // Only the first getLength bytes are decoded, because the packet's buffer may be longer than
    // the datagram.
    m_Events.add("data " + new String(p_DatagramPacket.getData(), 0, p_DatagramPacket.getLength(), StandardCharsets.UTF_8)
        + " from " + p_DatagramPacket.getSocketAddress() + " at " + p_ReceiverSocketAddress);
  }

  public void eventDataReceived(UDP_Transport_Broadcast p_Transport, DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress) { data(p_DatagramPacket, p_ReceiverSocketAddress); }
  public void eventClosed(UDP_Transport_Broadcast p_Transport) { m_Events.add("closed"); }
  public void eventBound(UDP_Transport_Broadcast p_Transport) { m_Events.add("bound"); }
  public void eventError(UDP_Transport_Broadcast p_Transport, Exception p_Exception) { m_Events.add("error"); }

  public void eventDataReceived(UDP_Transport_Multicast p_Transport, DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress) { data(p_DatagramPacket, p_ReceiverSocketAddress); }
  public void eventClosed(UDP_Transport_Multicast p_Transport) { m_Events.add("closed"); }
  public void eventBound(UDP_Transport_Multicast p_Transport) { m_Events.add("bound"); }
  public void eventError(UDP_Transport_Multicast p_Transport, Exception p_Exception) { m_Events.add("error"); }
}
