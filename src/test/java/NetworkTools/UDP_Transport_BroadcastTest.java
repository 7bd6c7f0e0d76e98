package NetworkTools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs in the test launcher's network namespace, where t0 holds 10.99.0.1/24 with broadcast
 * 10.99.0.255.
 */
class UDP_Transport_BroadcastTest
{
  static InetAddress address(String p_Address) throws Exception
  {
    return InetAddress.getByName(p_Address);
  }

  static boolean send(UDP_Transport_Broadcast p_Transport, String p_Text, String p_Address, int p_Port) throws Exception
  {
    byte[] o_Data = p_Text.getBytes(StandardCharsets.UTF_8);
    return p_Transport.send(o_Data, o_Data.length, address(p_Address), p_Port);
  }

  @Test
  void sendsToTheBroadcastAddressAndReportsToListeners() throws Exception
  {
    UDP_Transport_Broadcast o_Sender = new UDP_Transport_Broadcast();
    UDP_Transport_Broadcast o_Receiver = new UDP_Transport_Broadcast();
    TransportEvents o_Events = new TransportEvents();
    assertTrue(o_Receiver.addUDPTransportListener(o_Events));
    assertTrue(o_Sender.bind(null, null, address("10.99.0.1"), address("10.99.0.255"), 41001));
    assertTrue(o_Receiver.bind(null, null, address("10.99.0.1"), address("10.99.0.255"), 41002));
    assertEquals("bound", o_Events.next());
    o_Receiver.startReceive();

    byte[] o_Data = "hello".getBytes(StandardCharsets.UTF_8);
    assertTrue(o_Sender.send(new DatagramPacket(o_Data, o_Data.length, address("10.99.0.255"), 41002)));
    assertEquals("data hello from /10.99.0.1:41001 at /10.99.0.1:41002", o_Events.next());

    o_Sender.close();
    o_Receiver.close();
    assertEquals("closed", o_Events.next());
    assertFalse(send(o_Sender, "closed", "10.99.0.255", 41002));
  }

  @Test
  void dropsItsOwnDatagramsAndThoseFromOtherSubnets() throws Exception
  {
    UDP_Transport_Broadcast o_Transport = new UDP_Transport_Broadcast();
    UDP_Transport_Broadcast o_Other = new UDP_Transport_Broadcast();
    UDP_Transport_Broadcast o_Loopback = new UDP_Transport_Broadcast();
    TransportEvents o_Events = new TransportEvents();
    o_Transport.bind(null, null, address("10.99.0.1"), address("10.99.0.255"), 41011);
    o_Other.bind(null, null, address("10.99.0.1"), address("10.99.0.255"), 41012);
    o_Loopback.bind(null, null, address("127.0.0.1"), null, 41013);
    o_Transport.addUDPTransportListener(o_Events);
    o_Transport.startReceive();

    assertTrue(send(o_Transport, "own broadcast", "10.99.0.255", 41011));
    assertTrue(send(o_Transport, "own unicast", "10.99.0.1", 41011));
    assertTrue(send(o_Loopback, "other subnet", "10.99.0.1", 41011));
    assertTrue(send(o_Other, "broadcast", "10.99.0.255", 41011));
    assertTrue(send(o_Other, "unicast", "10.99.0.1", 41011));
    // The two sockets are read by two threads, so the order between them is open.
    assertEquals(Set.of("data broadcast from /10.99.0.1:41012 at /10.99.0.1:41011", "data unicast from /10.99.0.1:41012 at /10.99.0.1:41011"),
        Set.of(o_Events.next(), o_Events.next()));
    assertNull(o_Events.next(500));

    o_Transport.close();
    o_Other.close();
    o_Loopback.close();
  }

  @Test
  void bindsByItsRules() throws Exception
  {
    UDP_Transport_Broadcast o_Transport = new UDP_Transport_Broadcast();
    UDP_Transport_Broadcast o_Other = new UDP_Transport_Broadcast();
    TransportEvents o_Events = new TransportEvents();
    o_Transport.addUDPTransportListener(o_Events);

    // A null port lets the system pick one.
    assertTrue(o_Transport.bind(null, null, null, null, null));
    assertTrue(o_Transport.getLocalPort() > 0);
    // 10.99.0.254 is no address of this namespace, so broadcasts are received on the local socket.
    assertTrue(o_Transport.bind(null, null, address("10.99.0.1"), address("10.99.0.254"), 41021));
    assertEquals(41021, o_Transport.getLocalPort());
    // The same address and port keep the socket: no second bound event.
    assertTrue(o_Transport.bind(null, null, address("10.99.0.1"), address("10.99.0.254"), 41021));
    assertEquals("bound", o_Events.next());
    assertEquals("bound", o_Events.next());
    assertNull(o_Events.next(100));

    o_Transport.startReceive();
    o_Other.bind(null, null, address("10.99.0.1"), null, 41022);
    assertTrue(send(o_Other, "fallback", "10.99.0.1", 41021));
    assertEquals("data fallback from /10.99.0.1:41022 at /10.99.0.1:41021", o_Events.next());

    // The same address with a null port binds again, on a port that the system picks.
    assertTrue(o_Transport.bind(null, null, address("10.99.0.1"), null, null));
    assertEquals("bound", o_Events.next());
    assertNotEquals(41021, o_Transport.getLocalPort());

    assertFalse(o_Transport.setSOTimeout(0));
    assertTrue(o_Transport.setSOTimeout(200));
    assertEquals(200, o_Transport.getSOTimeout());
    o_Transport.close();
    o_Other.close();
  }

  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void endsItsReceiveThreadsOnARestartAndOnAClose() throws Exception
  {
    UDP_Transport_Broadcast o_Transport = new UDP_Transport_Broadcast();
    o_Transport.bind(null, null, address("10.99.0.1"), address("10.99.0.255"), 41031);
    assertTrue(o_Transport.setSOTimeout(100));
    // A second start leaves one thread on each socket, also when the local socket's thread times
    // out later than the broadcast socket's, here after its own datagram.
    o_Transport.startReceive();
    Thread.sleep(50);
    assertTrue(send(o_Transport, "own", "10.99.0.1", 41031));
    Thread.sleep(20);
    o_Transport.startReceive();
    assertEquals(2, TransportEvents.threads("UDP_Transport_Broadcast_startReceive", 2));
    o_Transport.close();
    // A close at once after a start ends the new threads too.
    for(int intTry = 0; intTry < 10; intTry++)
    {
      o_Transport = new UDP_Transport_Broadcast();
      o_Transport.bind(null, null, address("10.99.0.1"), address("10.99.0.255"), null);
      o_Transport.startReceive();
      o_Transport.close();
    }
    assertEquals(0, TransportEvents.threads("UDP_Transport_Broadcast_startReceive", 0));
  }
}
