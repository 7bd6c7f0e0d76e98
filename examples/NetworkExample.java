/*
 * Prints each interface that NetworkTool lists with its first IPv4 address, subnet mask and
 * broadcast address. It then sends one UTF-8 line from one broadcast transport to a second one on
 * the first listed interface and waits up to five seconds for it to arrive. The receiver's
 * listener hands the arrival back to the main thread through a count-down latch of one, so main
 * either sees the count reach zero or reports that nothing came. Both transports are bound before
 * the receiver starts reading, and both are closed at the end in either case.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import NetworkTools.NetworkTool;
import NetworkTools.UDP_Transport_Broadcast;
import SwingModelPackage.TableAndListModel;

/**
 * Lists the usable network interfaces, then sends one line to the broadcast address of the first
 * one and prints what a second transport receives. Run after the build:
 * src/test/netns/bin/java -cp target/classes examples/NetworkExample.java
 */
public class NetworkExample
{
  public static void main(String[] p_Args) throws Exception
  {
    TableAndListModel.ListModel<NetworkInterface> o_NetworkInterfaces = NetworkTool.getNetworkInterfaces();
    NetworkInterface o_NetworkInterfaceFirst = null;
    // Every listed interface is printed, but only the first one becomes the interface the rest of
    // main uses.
    for(int intInterface = 0; intInterface < o_NetworkInterfaces.size(); intInterface++)
    {
      NetworkInterface o_NetworkInterface = o_NetworkInterfaces.get(intInterface);
      InetAddress o_InetAddress = NetworkTool.getInet4AddressFirst(o_NetworkInterface);
      System.out.println(o_NetworkInterface.getName() + " " + NetworkTool.cleanIPAddress(o_InetAddress.toString())
          + " mask " + NetworkTool.detectSubNetMask_String(o_InetAddress)
          + " broadcast " + NetworkTool.cleanIPAddress(NetworkTool.getInetAddressBroadcast(o_NetworkInterface, o_InetAddress).toString()));
      if(o_NetworkInterfaceFirst == null)
      {
        o_NetworkInterfaceFirst = o_NetworkInterface;
      }
    }
    // Still null here only when the list was empty.
    if(o_NetworkInterfaceFirst == null)
    {
      System.out.println("no usable network interface");
      return;
    }

    InetAddress o_InetAddress = NetworkTool.getInet4AddressFirst(o_NetworkInterfaceFirst);
    InetAddress o_InetAddressBroadcast = NetworkTool.getInetAddressBroadcast(o_NetworkInterfaceFirst, o_InetAddress);
    UDP_Transport_Broadcast o_Sender = new UDP_Transport_Broadcast();
    UDP_Transport_Broadcast o_Receiver = new UDP_Transport_Broadcast();
    // The listener counts this down once, and await below blocks until then or until the timeout.
    CountDownLatch o_Received = new CountDownLatch(1);
    o_Receiver.addUDPTransportListener(new UDP_Transport_Broadcast.UDPTransportListener()
    {
      public void eventDataReceived(UDP_Transport_Broadcast p_Transport, DatagramPacket p_DatagramPacket, InetSocketAddress p_ReceiverSocketAddress)
      {
        String stringText = new String(p_DatagramPacket.getData(), 0, p_DatagramPacket.getLength(), StandardCharsets.UTF_8);
        System.out.println("received \"" + stringText + "\" from " + p_DatagramPacket.getSocketAddress() + " at " + p_ReceiverSocketAddress);
        o_Received.countDown();
      }
      public void eventClosed(UDP_Transport_Broadcast p_Transport) {}
      public void eventBound(UDP_Transport_Broadcast p_Transport) {}
      public void eventError(UDP_Transport_Broadcast p_Transport, Exception p_Exception) {}
    });
    // Sender and receiver share the interface and addresses but take distinct ports, 40001 and
    // 40002.
    o_Sender.bind(o_NetworkInterfaceFirst, null, o_InetAddress, o_InetAddressBroadcast, 40001);
    o_Receiver.bind(o_NetworkInterfaceFirst, null, o_InetAddress, o_InetAddressBroadcast, 40002);
    // The listener was registered before this call, so it is in place for any datagram the receive
    // thread reads.
    o_Receiver.startReceive();

    byte[] o_Data = "hello broadcast".getBytes(StandardCharsets.UTF_8);
    // The line goes to the broadcast address at the port the receiver actually holds, read back
    // through getLocalPort.
    o_Sender.send(o_Data, o_Data.length, o_InetAddressBroadcast, o_Receiver.getLocalPort());
    // await returns false when five seconds pass with the count still at one.
    if(o_Received.await(5, TimeUnit.SECONDS) == false)
    {
      System.out.println("nothing received");
    }
    o_Sender.close();
    o_Receiver.close();
  }
}
