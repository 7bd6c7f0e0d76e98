/*
 * Exercises NetworkTool's static interface and address helpers and its instance flag checks
 * against a fixed namespace whose interfaces and addresses are set up outside the test, so each
 * expected count and address below follows from that layout. Two small helpers resolve literal
 * addresses and interface names. Several tests read the shared interface list, and one test swaps
 * NetworkTool.s_NetworkInterfaces for a hand-filled list and restores it in a finally block, so
 * later tests see the shared one again. The expected values include the events the shared list
 * model fires when it is rebuilt.
 */
package NetworkTools;

import static org.junit.jupiter.api.Assertions.*;

import SwingModelPackage.TableAndListModel;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

/**
 * Runs in the test launcher's network namespace: lo, and t0 with 10.99.0.1/24 and 10.99.0.2/24
 * beside an IPv6 link-local address; t1 holds an IPv6 link-local address alone.
 */
class NetworkToolTest
{
  /**
   * getByName on a literal address only parses it and does no name lookup.
   */
  static InetAddress address(String p_Address) throws Exception
  {
    return InetAddress.getByName(p_Address);
  }

  /**
   * NetworkInterface.getByName gives null when no interface has that name, and the assertions
   * would then compare against null.
   */
  static NetworkInterface named(String p_Name) throws Exception
  {
    return NetworkInterface.getByName(p_Name);
  }

  @Test
  void listsEachUsableInterfaceOnceAndTellsTheList() throws Exception
  {
    // A second call returns the same model and, as the recorded events show, clears it and adds
    // the rows again.
    TableAndListModel.ListModel<NetworkInterface> o_Model = NetworkTool.getNetworkInterfaces();
    ArrayList<String> o_Events = new ArrayList<String>();
    ListDataListener o_Listener = new ListDataListener()
    {
      public void intervalAdded(ListDataEvent p_Event) { o_Events.add("added " + p_Event.getIndex0() + "-" + p_Event.getIndex1()); }
      public void intervalRemoved(ListDataEvent p_Event) { o_Events.add("removed " + p_Event.getIndex0() + "-" + p_Event.getIndex1()); }
      public void contentsChanged(ListDataEvent p_Event) { o_Events.add("changed"); }
    };
    // The listener is attached only around the second call, so the recorded events are those of
    // exactly one refresh.
    o_Model.addListDataListener(o_Listener);
    // assertSame proves that the model is one shared instance and not a fresh one per call.
    assertSame(o_Model, NetworkTool.getNetworkInterfaces());
    o_Model.removeListDataListener(o_Listener);

    // t0 has two IPv4 addresses and is listed once; lo and t1 have no usable IPv4 address.
    assertEquals(1, o_Model.getSize());
    assertEquals(named("t0"), o_Model.getElementAt(0));
    // With one usable interface, a refresh removes row 0 and then adds row 0.
    assertEquals(List.of("removed 0-0", "added 0-0"), o_Events);
  }

  @Test
  void rendersAnInterfaceRowOpaqueAndNullAsQuestionMark() throws Exception
  {
    // The JList takes the shared model directly, so row 0 is t0 from the earlier layout.
    JList<NetworkInterface> o_List = new JList<NetworkInterface>(NetworkTool.getNetworkInterfaces());
    o_List.setCellRenderer(NetworkTool.getNetworkInterfaces_CellRenderer());
    // Row 0 is rendered as selected without cell focus, and its background is expected to be the
    // inactive-selection colour from UIManager.
    JLabel o_Label = (JLabel) o_List.getCellRenderer().getListCellRendererComponent(o_List, o_List.getModel().getElementAt(0), 0, true, false);
    assertEquals("t0 t0", o_Label.getText());
    assertTrue(o_Label.isOpaque());
    assertEquals(UIManager.getColor("List.selectionInactiveBackground"), o_Label.getBackground());

    // A null value at row 1, unselected, gives a question mark on the list's own background.
    o_Label = (JLabel) o_List.getCellRenderer().getListCellRendererComponent(o_List, null, 1, false, false);
    assertEquals("?", o_Label.getText());
    assertEquals(o_List.getBackground(), o_Label.getBackground());
  }

  @Test
  void findsInterfacesAndTheirFlags() throws Exception
  {
    NetworkInterface o_T0 = named("t0");
    // Either of t0's IPv4 addresses finds it, also through a socket address, while an address that
    // no interface holds gives null.
    assertEquals(o_T0, NetworkTool.getNetworkInterface(address("10.99.0.1")));
    assertEquals(o_T0, NetworkTool.getNetworkInterface(new InetSocketAddress(address("10.99.0.2"), 1)));
    assertNull(NetworkTool.getNetworkInterface(address("10.99.0.254")));
    // An unresolved socket address carries no InetAddress, and the lookup gives null rather than
    // failing.
    assertNull(NetworkTool.getNetworkInterface(InetSocketAddress.createUnresolved("nowhere", 1)));

    // A passed list is cleared and refilled; t0 has no sub-interfaces.
    ArrayList<NetworkInterface> o_Interfaces = new ArrayList<NetworkInterface>(List.of(o_T0));
    // The same list object comes back, emptied of the t0 it held before.
    assertSame(o_Interfaces, NetworkTool.getSubNetworkInterfaces(o_T0, o_Interfaces));
    assertTrue(o_Interfaces.isEmpty());

    NetworkTool o_NetworkTool = new NetworkTool();
    assertFalse(o_NetworkTool.isVirtual(o_T0));
    // A null interface counts as virtual but not as multicast-capable, so the answer for null
    // differs by flag.
    assertTrue(o_NetworkTool.isVirtual(null));
    assertTrue(o_NetworkTool.supportsMulticast(o_T0));
    assertFalse(o_NetworkTool.supportsMulticast(null));
    assertTrue(o_NetworkTool.isLoopback(named("lo")));
    assertFalse(o_NetworkTool.isLoopback(o_T0));
  }

  @Test
  void readsAnInterfacesAddresses() throws Exception
  {
    NetworkInterface o_T0 = named("t0");
    // Three entries: the two IPv4 addresses and the IPv6 link-local one.
    assertEquals(3, NetworkTool.getInterfaceAddresses(o_T0).size());
    // getInetAddressFirst returns the address of the first interface-address entry, whatever its
    // family.
    assertEquals(NetworkTool.getInterfaceAddresses(o_T0).get(0).getAddress(), NetworkTool.getInetAddressFirst(o_T0));
    assertEquals(address("10.99.0.2"), NetworkTool.getInet4AddressFirst(o_T0));
    assertTrue(NetworkTool.getInet6AddressFirst(o_T0) instanceof Inet6Address);
    // t1 has no IPv4 address, so its IPv6 entry is not returned in place of one.
    assertNull(NetworkTool.getInet4AddressFirst(named("t1")));

    // The matching entry carries the /24 prefix, and an address that t0 lacks gives null.
    assertEquals(24, NetworkTool.getInterfaceAddress(o_T0, address("10.99.0.1")).getNetworkPrefixLength());
    assertNull(NetworkTool.getInterfaceAddress(o_T0, address("127.0.0.1")));
    // A null second argument still yields a list of all three addresses.
    ArrayList<InetAddress> o_Addresses = NetworkTool.getInetAddresses(o_T0, null);
    assertEquals(3, o_Addresses.size());
    assertTrue(o_Addresses.containsAll(List.of(address("10.99.0.1"), address("10.99.0.2"))));
  }

  @Test
  void collectsTheAddressesOfTheListedInterfacesFilteredAndOnce() throws Exception
  {
    // Called for its effect: it fills the shared list that getInetAddressesAll reads.
    NetworkTool.getNetworkInterfaces();
    ArrayList<InetAddress> o_AddressesT0 = NetworkTool.getInetAddresses(named("t0"), null);
    ArrayList<InetAddress> o_Addresses = new ArrayList<InetAddress>(List.of(address("10.99.0.254")));
    // The passed list is returned after its old entry is cleared out and it is refilled, so it
    // ends up equal to t0's own addresses.
    assertSame(o_Addresses, NetworkTool.getInetAddressesAll(o_Addresses));
    assertEquals(o_AddressesT0, o_Addresses);

    // A shared list that holds t0 twice, and lo.
    TableAndListModel.ListModel<NetworkInterface> o_Shared = NetworkTool.s_NetworkInterfaces;
    // Built to allow duplicates, so t0 can be held twice.
    NetworkTool.s_NetworkInterfaces = new TableAndListModel.ListModel<NetworkInterface>(true);
    try
    {
      NetworkTool.s_NetworkInterfaces.add(named("t0"));
      NetworkTool.s_NetworkInterfaces.add(named("t0"));
      NetworkTool.s_NetworkInterfaces.add(named("lo"));
      o_Addresses = NetworkTool.getInetAddressesAll(null);
      // Five addresses: t0's three once each, although t0 is listed twice, plus two from lo.
      assertEquals(5, o_Addresses.size());
      assertTrue(NetworkTool.contains(o_Addresses, address("127.0.0.1")));
      // With the flags false, false, true, lo's addresses are left out and only t0's remain.
      assertEquals(o_AddressesT0, NetworkTool.getInetAddressesAll(null, false, false, true));
    }
    finally
    {
      // Restored in finally, so a failing assertion cannot leave the hand-filled list in place for
      // other tests.
      NetworkTool.s_NetworkInterfaces = o_Shared;
    }

    ArrayList<InetAddress> o_WithNull = new ArrayList<InetAddress>();
    o_WithNull.add(null);
    // contains treats a null entry as matching a null address and as not matching a real one.
    assertTrue(NetworkTool.contains(o_WithNull, null));
    assertFalse(NetworkTool.contains(o_WithNull, address("10.99.0.1")));
  }

  @Test
  void findsTheBroadcastAddressWithItsFallbacks() throws Exception
  {
    NetworkInterface o_T0 = named("t0");
    assertEquals(address("10.99.0.255"), NetworkTool.getInetAddressBroadcast(address("10.99.0.1")));
    assertEquals(address("10.99.0.255"), NetworkTool.getInetAddressBroadcast(o_T0, null));
    // Loopback has no broadcast: its first own address stands in.
    assertEquals(NetworkTool.getInetAddressFirst(named("lo")), NetworkTool.getInetAddressBroadcast(address("127.0.0.1")));
    // IPv6 has no broadcast: the all-nodes group stands in.
    assertEquals(address("ff02::1"), NetworkTool.getInetAddressBroadcast(o_T0, NetworkTool.getInet6AddressFirst(o_T0)));
    // An address that no interface holds has no broadcast, and null comes back.
    assertNull(NetworkTool.getInetAddressBroadcast(address("10.99.0.254")));
  }

  @Test
  void detectsSubnetMasksAndRanges() throws Exception
  {
    // A /24 prefix becomes the four mask octets 255.255.255.0.
    byte[] o_Mask = NetworkTool.detectSubNetMaskIP4(address("10.99.0.1"));
    assertArrayEquals(new byte[] {(byte) 255, (byte) 255, (byte) 255, 0}, o_Mask);
    // Passing lo's interface-address entry instead of a bare address yields the loopback /8 mask,
    // 255.0.0.0.
    assertArrayEquals(new byte[] {(byte) 255, 0, 0, 0}, NetworkTool.detectSubNetMaskIP4(NetworkTool.getInterfaceAddress(named("lo"), address("127.0.0.1"))));
    // An IPv6 address gets no four-octet mask, and neither does an address that no interface
    // holds.
    assertNull(NetworkTool.detectSubNetMaskIP4(address("::1")));
    assertNull(NetworkTool.detectSubNetMaskIP4(address("10.99.0.254")));

    // The string form writes an IPv4 mask dotted, an IPv6 one as a slash and prefix length, and an
    // unknown address as empty text.
    assertEquals("255.255.255.0", NetworkTool.detectSubNetMask_String(address("10.99.0.2")));
    assertEquals("/128", NetworkTool.detectSubNetMask_String(NetworkTool.getInet6AddressFirst(named("lo"))));
    assertEquals("", NetworkTool.detectSubNetMask_String(address("10.99.0.254")));

    assertTrue(NetworkTool.isSameIP4AddressRange(o_Mask, address("10.99.0.1").getAddress(), address("10.99.0.200").getAddress()));
    assertFalse(NetworkTool.isSameIP4AddressRange(o_Mask, address("10.99.0.1").getAddress(), address("10.98.0.1").getAddress()));
    // Octets of 128 and more compare as unsigned.
    byte[] o_Mask25 = new byte[] {(byte) 255, (byte) 255, (byte) 255, (byte) 128};
    // With a last mask octet of 128, both 200 and 129 have the top bit set and match, while 200
    // and 1 differ in that bit.
    assertTrue(NetworkTool.isSameIP4AddressRange(o_Mask25, address("10.99.0.200").getAddress(), address("10.99.0.129").getAddress()));
    assertFalse(NetworkTool.isSameIP4AddressRange(o_Mask25, address("10.99.0.200").getAddress(), address("10.99.0.1").getAddress()));
    // A null mask matches nothing, not even an address compared with itself.
    assertFalse(NetworkTool.isSameIP4AddressRange(null, address("10.99.0.1").getAddress(), address("10.99.0.1").getAddress()));
  }

  @Test
  void cleansAndComparesAddresses() throws Exception
  {
    // Leading and trailing slashes are stripped, since the text of InetAddress.toString can begin
    // with one.
    assertEquals("10.99.0.1", NetworkTool.cleanIPAddress("//10.99.0.1/"));
    assertEquals("", NetworkTool.cleanIPAddress(""));
    assertNull(NetworkTool.cleanIPAddress(null));

    InetAddress o_Address = address("10.99.0.1");
    // The cast picks the InetAddress overload: two nulls count as equal, and one null against an
    // address counts as unequal.
    assertTrue(NetworkTool.isEqual((InetAddress) null, null));
    assertFalse(NetworkTool.isEqual(null, o_Address));
    assertFalse(NetworkTool.isEqual(o_Address, null));
    assertTrue(NetworkTool.isEqual(o_Address, address("10.99.0.1")));
    assertFalse(NetworkTool.isEqual(o_Address, address("10.99.0.2")));

    InetSocketAddress o_SocketAddress = new InetSocketAddress(o_Address, 1);
    assertTrue(NetworkTool.isEqual((InetSocketAddress) null, null));
    assertFalse(NetworkTool.isEqual(null, o_SocketAddress));
    assertFalse(NetworkTool.isEqual(o_SocketAddress, null));
    assertTrue(NetworkTool.isEqual(o_SocketAddress, new InetSocketAddress(address("10.99.0.1"), 1)));
    // Socket addresses must match in both address and port.
    assertFalse(NetworkTool.isEqual(o_SocketAddress, new InetSocketAddress(o_Address, 2)));
    assertFalse(NetworkTool.isEqual(o_SocketAddress, new InetSocketAddress(address("10.99.0.2"), 1)));
  }
}
