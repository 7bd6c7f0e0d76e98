/*
 * Drives UDP_Transport_Multicast over loopback. It covers the three forms of plain send to a bound
 * main socket, joining and leaving a group along with the group receiver a join keeps, refused
 * joins and leaves, and the end of receive threads after restarts and closes. Each test builds its
 * own transports on its own fixed ports, so no two tests share a socket, and each reads the
 * expected events through TransportEvents.
 */
package NetworkTools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs in the test launcher's network namespace, whose loopback carries multicast. Groups are
 * joined and left while the main socket is not receiving.
 */
class UDP_Transport_MulticastTest
{
  static InetAddress address(String p_Address) throws Exception
  {
    return InetAddress.getByName(p_Address);
  }

  /**
   * Every text here is ASCII, so its byte count equals its length, which the sends pass as the
   * length argument, for example 3 for "one".
   */
  static byte[] bytes(String p_Text)
  {
    return p_Text.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void sendsAndReceivesOnTheMainSocket() throws Exception
  {
    UDP_Transport_Multicast o_Sender = new UDP_Transport_Multicast();
    UDP_Transport_Multicast o_Receiver = new UDP_Transport_Multicast();
    TransportEvents o_Events = new TransportEvents();
    // Only the receiver has a listener, so every event seen comes from it.
    o_Receiver.addUDPTransportListener(o_Events);
    // Without a local address the wildcard address is bound at the given port.
    assertTrue(o_Sender.bind(null, 40011));
    assertTrue(o_Receiver.bind(address("127.0.0.1"), 40012));
    // The receiver's bind is the first event queued.
    assertEquals("bound", o_Events.next());
    o_Receiver.startReceive();

    // This send and the next two use three overloads: a socket address, an address and port, and a
    // ready packet. Each datagram is expected from the sender's port 40011.
    assertTrue(o_Sender.send(bytes("one"), 3, new InetSocketAddress(address("127.0.0.1"), 40012)));
    assertEquals("data one from /127.0.0.1:40011 at /127.0.0.1:40012", o_Events.next());
    assertTrue(o_Sender.send(bytes("two"), 3, address("127.0.0.1"), 40012));
    assertEquals("data two from /127.0.0.1:40011 at /127.0.0.1:40012", o_Events.next());
    assertTrue(o_Sender.send(new DatagramPacket(bytes("three"), 5, address("127.0.0.1"), 40012)));
    assertEquals("data three from /127.0.0.1:40011 at /127.0.0.1:40012", o_Events.next());

    // A timeout of zero is refused.
    assertFalse(o_Receiver.setSOTimeout(0));
    o_Receiver.close();
    o_Sender.close();
    // Only the receiver reports its close, as the sender has no listener.
    assertEquals("closed", o_Events.next());
  }

  @Test
  void reportsAJoinedGroupsDatagramsUntilItIsLeft() throws Exception
  {
    UDP_Transport_Multicast o_Sender = new UDP_Transport_Multicast();
    UDP_Transport_Multicast o_Member = new UDP_Transport_Multicast();
    TransportEvents o_Events = new TransportEvents();
    o_Sender.bind(address("127.0.0.1"), 40021);
    o_Member.bind(address("127.0.0.1"), 40022);
    o_Member.addUDPTransportListener(o_Events);
    // A join creates a group receiver, which can be looked up by group address and port.
    assertTrue(o_Member.joinGroup(address("239.1.2.3"), 40030));
    assertNotNull(o_Member.getUDPGroupReceiver(address("239.1.2.3"), 40030));

    InetSocketAddress o_Group = new InetSocketAddress(address("239.1.2.3"), 40030);
    // The member's own send to the group is not reported, so the next event is the sender's
    // datagram.
    assertTrue(o_Member.send(bytes("own"), 3, o_Group));
    assertTrue(o_Sender.send(bytes("hello-mc"), 8, o_Group));
    // The receiver address reported is the group and its port, not the member's own socket.
    assertEquals("data hello-mc from /127.0.0.1:40021 at /239.1.2.3:40030", o_Events.next());

    assertTrue(o_Member.leaveGroup(address("239.1.2.3"), 40030));
    assertNull(o_Member.getUDPGroupReceiver(o_Group));
    assertTrue(o_Sender.send(bytes("after"), 5, o_Group));
    // After the leave, no event comes within half a second.
    assertNull(o_Events.next(500));
    o_Member.close();
    o_Sender.close();
  }

  @Test
  void refusesJoinsAndLeavesThatCannotBe() throws Exception
  {
    UDP_Transport_Multicast o_Transport = new UDP_Transport_Multicast();
    InetSocketAddress o_Group = new InetSocketAddress(address("239.1.2.4"), 40040);
    // A join before any bind is refused.
    assertFalse(o_Transport.joinGroup(o_Group));

    o_Transport.bind(address("127.0.0.1"), null);
    // A unicast address is not a group, so the join is refused.
    assertFalse(o_Transport.joinGroup(address("127.0.0.1"), 40040));
    assertTrue(o_Transport.joinGroup(o_Group));
    UDP_Transport_Multicast.UDPGroupReceiver o_GroupReceiver = o_Transport.getUDPGroupReceiver(o_Group);
    // A second join of the same group succeeds and keeps the same group receiver.
    assertTrue(o_Transport.joinGroup(o_Group));
    assertSame(o_GroupReceiver, o_Transport.getUDPGroupReceiver(o_Group));
    // Leaving a group that was never joined returns false.
    assertFalse(o_Transport.leaveGroup(new InetSocketAddress(address("239.1.2.5"), 40040)));
    // A group port that another socket holds gives no membership.
    try(DatagramSocket o_Blocker = new DatagramSocket(40041))
    {
      // o_Blocker holds port 40041, so the join fails and no group receiver is left behind.
      assertFalse(o_Transport.joinGroup(address("239.1.2.5"), 40041));
      assertNull(o_Transport.getUDPGroupReceiver(address("239.1.2.5"), 40041));
    }

    // Leaves every joined group, so the earlier group receiver is gone too.
    o_Transport.leaveGroupsAll();
    assertNull(o_Transport.getUDPGroupReceiver(o_Group));
    o_Transport.close();
  }

  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void endsItsReceiveThreadOnARestartAndOnAClose() throws Exception
  {
    UDP_Transport_Multicast o_Transport = new UDP_Transport_Multicast();
    o_Transport.bind(address("127.0.0.1"), 40051);
    // The read timeout is set to 100 milliseconds before any receive starts.
    assertTrue(o_Transport.setSOTimeout(100));
    // A stop and a start at once leave one thread.
    o_Transport.startReceive();
    o_Transport.stopReceive();
    o_Transport.startReceive();
    // threads waits up to three seconds for at most one live thread of that name and returns the
    // count it saw.
    assertEquals(1, TransportEvents.threads("UDP_Transport_Multicast_startReceive", 1));
    o_Transport.close();
    // A close at once after a start ends the new thread too.
    for(int intTry = 0; intTry < 10; intTry++)
    {
      o_Transport = new UDP_Transport_Multicast();
      o_Transport.bind(address("127.0.0.1"), null);
      o_Transport.startReceive();
      o_Transport.close();
    }
    // None of the ten transports may leave a live receive thread.
    assertEquals(0, TransportEvents.threads("UDP_Transport_Multicast_startReceive", 0));
  }
}
