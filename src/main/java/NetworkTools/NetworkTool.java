/*
 * Lists this host's network interfaces and addresses and answers questions about them, such as the
 * interface owning an address, its first IPv4 or IPv6 address, its broadcast address and its
 * subnet mask. getNetworkInterfaces refills the shared list model s_NetworkInterfaces while
 * holding the s_SyncNetwork lock. getInetAddressesAll reads that list under the same lock and
 * refills it first whenever s_NetworkChecked is false. The mask helpers turn an InterfaceAddress
 * prefix length into dotted bytes or text. The nested renderer draws NetworkInterface entries in a
 * JList.
 */
package NetworkTools;

import SwingModelPackage.TableAndListModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class NetworkTool
{
  /**
   * Shared cache of interfaces that are up and carry at least one non-loopback IPv4 address. It is
   * rebuilt in place, so any JList bound to this model sees each refresh.
   */
  public static TableAndListModel.ListModel<NetworkInterface> s_NetworkInterfaces = new TableAndListModel.ListModel<NetworkInterface>(false);
  /**
   * Created lazily by getNetworkInterfaces_CellRenderer and then reused for every later call.
   */
  public static ListCellRenderer s_NetworkInterfaces_CellRenderer = null;
  /**
   * Becomes true only after a full enumeration finishes without an exception. While it is false,
   * getInetAddressesAll triggers a new enumeration before reading the cache.
   */
  public static boolean s_NetworkChecked = false;
  /**
   * Lock held around both the rebuild and the read of s_NetworkInterfaces, so a reader never walks
   * the list halfway through a clear-and-refill.
   */
  public static final Object s_SyncNetwork = new Object();
  /**
   * Guards getInterfaceAddresses so the system property is written only on its first call.
   */
  public static boolean s_PreferIP4IsSet = false;

  /**
   * Rebuilds the shared cache and returns the shared model itself, not a copy. The flag is reset
   * and the list cleared before enumerating. If the enumeration throws, the list keeps only what
   * was added so far and the flag stays false, so the next getInetAddressesAll call retries.
   */
  public static TableAndListModel.ListModel<NetworkInterface> getNetworkInterfaces()
  {
    synchronized(s_SyncNetwork)
    {
      s_NetworkChecked = false;
      s_NetworkInterfaces.clear();

      try {

        Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
        NetworkInterface o_NetworkInterface;
        Enumeration<InetAddress> addresses;
        List<InetAddress> o_InetAddresses;
  
        while (enumNetworkInterfaces.hasMoreElements()) 
        {
          o_NetworkInterface = enumNetworkInterfaces.nextElement();
          if (o_NetworkInterface == null) 
          {
            continue;
          }
          // Interfaces that are down are skipped entirely, and isUp may throw, which is caught
          // below.
          if (o_NetworkInterface.isUp()) {
            addresses = o_NetworkInterface.getInetAddresses();
            o_InetAddresses = Collections.list(addresses);

            // The add below runs once per address that passes the filters. An interface with only
            // loopback or IPv6 addresses is therefore never cached.
            for (InetAddress o_InetAddressTry : o_InetAddresses) 
            {
              if (o_InetAddressTry == null) continue;
              if (o_InetAddressTry.isLoopbackAddress()) continue;
              if (o_InetAddressTry instanceof Inet6Address) {continue;}
              s_NetworkInterfaces.add(o_NetworkInterface);
            }
          }
        }
        s_NetworkChecked = true;
      } catch (Exception e) {}
      return s_NetworkInterfaces;
    }
  }

  /**
   * Returns one renderer instance shared by every list that uses it.
   */
  public static ListCellRenderer getNetworkInterfaces_CellRenderer()
  {
    if(s_NetworkInterfaces_CellRenderer == null)
    {
      s_NetworkInterfaces_CellRenderer = new NetworkList_CellRenderer();
    }
    return s_NetworkInterfaces_CellRenderer;
  }
  
  /**
   * Fills the caller's list when one is given (it is cleared first and returned as the same
   * instance), otherwise a new list. A null interface gives an empty list. An exception during
   * enumeration returns whatever was collected up to that point.
   */
  public static ArrayList<NetworkInterface> getSubNetworkInterfaces(NetworkInterface p_NetworkInterface, ArrayList<NetworkInterface> p_ArrayList)
  {
    ArrayList<NetworkInterface> o_ArrayListNetworkInterfaces;
    if(p_ArrayList != null)
    {
      p_ArrayList.clear();
      o_ArrayListNetworkInterfaces = p_ArrayList;
    }
    else
    {
      o_ArrayListNetworkInterfaces = new ArrayList<NetworkInterface>();
    }
    
    if(p_NetworkInterface == null)
    {
      return o_ArrayListNetworkInterfaces;
    }

    try {

        Enumeration<NetworkInterface> enumNetworkInterfaces;
        NetworkInterface o_SubNetworkInterface;
        enumNetworkInterfaces = p_NetworkInterface.getSubInterfaces();
  
        while (enumNetworkInterfaces.hasMoreElements()) 
        {
          o_SubNetworkInterface = enumNetworkInterfaces.nextElement();
          if(o_SubNetworkInterface != null)
          {  
            o_ArrayListNetworkInterfaces.add(o_SubNetworkInterface);
          }
        }
    } 
    catch (Exception e) 
    {
      return o_ArrayListNetworkInterfaces;
    }
    
    return o_ArrayListNetworkInterfaces;
  }
  
  /**
   * Resolves the interface for the socket's address. Null input, an unresolved socket (getAddress
   * returns null), no owning interface or a lookup exception all give null.
   */
  public static NetworkInterface getNetworkInterface(InetSocketAddress p_InetSocketAddress)
  {
    if(p_InetSocketAddress == null)
    {
      return null;
    }
    
    InetAddress o_InetAddress= p_InetSocketAddress.getAddress();

    if(o_InetAddress == null)
    {
      return null;
    }
    
    try
    {
      return NetworkInterface.getByInetAddress(o_InetAddress);
    }
    catch(Exception e)
    {
      return null;
    }    
  }
  
  /**
   * Same lookup as the socket overload, taking the address directly. Null is returned for null
   * input, no match or an exception.
   */
  public static NetworkInterface getNetworkInterface(InetAddress p_InetAddress)
  {
    if (p_InetAddress == null) 
    {
      return null;
    }

    try 
    {
      return NetworkInterface.getByInetAddress(p_InetAddress);
    } 
    catch (Exception e) {
      return null;
    }
  }

  /**
   * A null interface counts as virtual here but as neither multicast-capable nor loopback in the
   * two methods below. Unlike the rest of the class, these three are instance methods.
   */
  public boolean isVirtual(NetworkInterface p_NetworkInterface)
  {
    if(p_NetworkInterface == null)
    {
      return true;
    }
    return p_NetworkInterface.isVirtual();   
  }
  
  public boolean supportsMulticast(NetworkInterface p_NetworkInterface)
  {
    if(p_NetworkInterface == null)
    {
      return false;
    }
    
    // supportsMulticast can throw SocketException, and that case is reported as false.
    try
    {
      return p_NetworkInterface.supportsMulticast();
    }
    catch (Exception e) 
    {
      return false;
    }
  }
  
  public boolean isLoopback(NetworkInterface p_NetworkInterface)
  {
    if(p_NetworkInterface == null)
    {
      return false;
    }
    
    try
    {
      return p_NetworkInterface.isLoopback();
    }
    catch (Exception e) 
    {
      return false;
    }
  }
    
  /**
   * Returns null only for a null interface. The helpers below that pass a non-null interface rely
   * on getting a list back.
   */
  public static List<InterfaceAddress> getInterfaceAddresses(NetworkInterface p_NetworkInterface)
  {
    if (p_NetworkInterface == null) 
    {
      return null;
    }

    if (s_PreferIP4IsSet == false)
    {
      // Prefer the IPv4 stack, set only once
      System.setProperty("java.net.preferIPv4Stack", "true");
      s_PreferIP4IsSet = true;
    }
    
    return p_NetworkInterface.getInterfaceAddresses();
  }

  /**
   * Strips every leading and trailing slash but leaves inner ones untouched. For example, "//abc/"
   * becomes "abc" and "host/abc" stays as it is. A string made only of slashes ends up empty, and
   * null or empty input comes back unchanged.
   */
  public static String cleanIPAddress(String p_IPAddress)
  {
    if (p_IPAddress == null)
    {
      return null;
    }

    if (p_IPAddress.length() <= 0)
    {
      return p_IPAddress;
    }

    String stringCleanIPAddress = p_IPAddress;
    
    while(stringCleanIPAddress.startsWith("/"))
    {
      stringCleanIPAddress = stringCleanIPAddress.substring(1);
    }
    while(stringCleanIPAddress.endsWith("/"))
    {
      stringCleanIPAddress = stringCleanIPAddress.substring(0, stringCleanIPAddress.length() - 1);
    }
    return stringCleanIPAddress;
  }
  
  /**
   * Takes the address of the first InterfaceAddress, whatever its family. It gives null when the
   * interface has no addresses. The size check is safe because getInterfaceAddresses returns
   * non-null for a non-null interface.
   */
  public static InetAddress getInetAddressFirst(NetworkInterface p_NetworkInterface)
  {
    if (p_NetworkInterface == null) 
    {
      return null;
    }

    InetAddress o_InetAddress = null;
    List<InterfaceAddress> o_InterfaceAddresses = getInterfaceAddresses(p_NetworkInterface);

    if (o_InterfaceAddresses.size() > 0)
    {
      o_InetAddress = o_InterfaceAddresses.get(0).getAddress();
    }
    
    return o_InetAddress;
  }
  
  /**
   * Linear search for the InterfaceAddress whose address equals p_InetAddress by
   * InetAddress.equals. It returns null when nothing matches or either argument is null.
   */
  public static InterfaceAddress getInterfaceAddress(NetworkInterface p_NetworkInterface, InetAddress p_InetAddress)
  {
    if (p_NetworkInterface == null) 
    {
      return null;
    }
    if (p_InetAddress == null) 
    {
      return null;
    }
    
    InetAddress o_InetAddress = null;
    List<InterfaceAddress> o_InterfaceAddresses = getInterfaceAddresses(p_NetworkInterface);
    if (o_InterfaceAddresses == null) 
    {
      return null;
    }

    InterfaceAddress o_InterfaceAddress;
    for (int intAddress = 0; intAddress < o_InterfaceAddresses.size(); intAddress++)
    {
      o_InterfaceAddress = o_InterfaceAddresses.get(intAddress);
      if (o_InterfaceAddress != null)
      {
        o_InetAddress = o_InterfaceAddress.getAddress();
        if (p_InetAddress.equals(o_InetAddress))
        {
          return o_InterfaceAddress;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first IPv4 entry in list order, or null when there is none.
   */
  public static InetAddress getInet4AddressFirst(NetworkInterface p_NetworkInterface)
  {
    if (p_NetworkInterface == null) 
    {
      return null;
    }
    
    InetAddress o_InetAddress = null;
    List<InterfaceAddress> o_InterfaceAddresses = getInterfaceAddresses(p_NetworkInterface);
    if (o_InterfaceAddresses == null) 
    {
      return null;
    }

    InterfaceAddress o_InterfaceAddress;
    for (int intAddress = 0; intAddress < o_InterfaceAddresses.size(); intAddress++)
    {
      o_InterfaceAddress = o_InterfaceAddresses.get(intAddress);
      if (o_InterfaceAddress != null)
      {
        o_InetAddress = o_InterfaceAddress.getAddress();
        if (o_InetAddress instanceof Inet4Address)
        {
          return o_InetAddress;
        }
        // Reset so that a trailing non-IPv4 entry is not returned after the loop ends.
        o_InetAddress = null;
      }
    }

    return o_InetAddress;
  }  
  
  /**
   * Mirror of getInet4AddressFirst that selects the first IPv6 entry instead.
   */
  public static InetAddress getInet6AddressFirst(NetworkInterface p_NetworkInterface)
  {
    if (p_NetworkInterface == null) 
    {
      return null;
    }
    
    InetAddress o_InetAddress = null;
    List<InterfaceAddress> o_InterfaceAddresses = getInterfaceAddresses(p_NetworkInterface);
    if (o_InterfaceAddresses == null) 
    {
      return null;
    }

    InterfaceAddress o_InterfaceAddress;
    for (int intAddress = 0; intAddress < o_InterfaceAddresses.size(); intAddress++)
    {
      o_InterfaceAddress = o_InterfaceAddresses.get(intAddress);
      if (o_InterfaceAddress != null)
      {
        o_InetAddress = o_InterfaceAddress.getAddress();
        if (o_InetAddress instanceof Inet6Address)
        {
          return o_InetAddress;
        }
        // Reset for the same reason as in getInet4AddressFirst: without it the last non-matching
        // address would leak out.
        o_InetAddress = null;
      }
    }

    return o_InetAddress;
  }  
      
  /**
   * Finds the owning interface first. An address that belongs to no interface makes the
   * two-argument overload return null.
   */
  public static InetAddress getInetAddressBroadcast(InetAddress p_InetAddress)
  {
    NetworkInterface o_NetworkInterface = getNetworkInterface(p_InetAddress);
    return getInetAddressBroadcast(o_NetworkInterface, p_InetAddress);
  }
  
  /**
   * With an address given, it returns the broadcast of the InterfaceAddress whose host string
   * matches. With a null address, it returns the first non-null broadcast. A loopback interface
   * instead yields its first interface address, and a null or failing interface gives null.
   */
  public static InetAddress getInetAddressBroadcast(NetworkInterface p_NetworkInterface, InetAddress p_InetAddress)
  {
    if (p_NetworkInterface == null) 
    {
      return null;
    }
    
    InetAddress o_InetAddressBroadcast = null;
    
    try 
    {
      if (p_NetworkInterface.isLoopback()) 
      {
        List<InterfaceAddress> o_InterfaceAddresses = getInterfaceAddresses(p_NetworkInterface);
        if(o_InterfaceAddresses.size() <= 0)
        {
          return null;
        }
        else
        {
          return o_InterfaceAddresses.get(0).getAddress();
        }
      }
    } 
    catch (Exception e) 
    {
      return null;
    }

    for (InterfaceAddress interfaceAddress : getInterfaceAddresses(p_NetworkInterface)) 
    {
      if (interfaceAddress == null) 
      {
        continue;
      }

      if (p_InetAddress != null) 
      {
        InetAddress o_InetAddress = interfaceAddress.getAddress();
        if (o_InetAddress == null) 
        {
          continue;
        }
        // Compares getHostAddress strings rather than InetAddress objects. A match can still leave
        // the result null, because IPv6 entries report no broadcast, and that falls through to the
        // fallback below.
        if (p_InetAddress.getHostAddress().equals(o_InetAddress.getHostAddress())) 
        {
          o_InetAddressBroadcast = interfaceAddress.getBroadcast();
          break;
        }
      } 
      else 
      {
        o_InetAddressBroadcast = interfaceAddress.getBroadcast();
        if (o_InetAddressBroadcast == null) 
        {
          continue;
        }
        break;
      }
    }

    // When nothing was found, it falls back to ff02::1, the IPv6 all-nodes link-local multicast
    // address. Because it is a literal, getByName parses it without a name lookup.
    if (o_InetAddressBroadcast == null) 
    {
      try 
      {
        o_InetAddressBroadcast = InetAddress.getByName("ff02::1");
      } 
      catch (Exception e) 
      {
        o_InetAddressBroadcast = null;
      }
    }
    
    return o_InetAddressBroadcast;
  }

  /**
   * Same reuse-or-create contract as getSubNetworkInterfaces, but it collects every address of one
   * interface: IPv4, IPv6 and loopback alike.
   */
  public static ArrayList<InetAddress> getInetAddresses(NetworkInterface p_NetworkInterface, ArrayList<InetAddress> p_ArrayList)
  {
    ArrayList<InetAddress> o_ArrayListInetAddresses;
    if(p_ArrayList != null)
    {
      p_ArrayList.clear();
      o_ArrayListInetAddresses = p_ArrayList;
    }
    else
    {
      o_ArrayListInetAddresses = new ArrayList<InetAddress>();
    }
    
    if(p_NetworkInterface == null)
    {
      return o_ArrayListInetAddresses;
    }
    
    try
    {
      Enumeration<InetAddress> enumInetAddresses = p_NetworkInterface.getInetAddresses();
      InetAddress o_InetAddress;
      
      while(enumInetAddresses.hasMoreElements())
      {
        o_InetAddress = enumInetAddresses.nextElement();
        if(o_InetAddress != null)
        {
          o_ArrayListInetAddresses.add(o_InetAddress);
        }
      }
    }
    catch(Exception e)
    {
      return o_ArrayListInetAddresses;
    }
    
    return o_ArrayListInetAddresses;
  }
  
  /**
   * Default filter: keeps virtual and loopback interfaces and does not require multicast support.
   */
  public static ArrayList<InetAddress> getInetAddressesAll(ArrayList<InetAddress> p_ArrayList)
  {
    return getInetAddressesAll(p_ArrayList, true, true, false);
  }
  
  /**
   * Merges the addresses of every cached interface that passes the filters into one list without
   * duplicates. The cache only holds interfaces that had a non-loopback IPv4 address, so
   * loopback-only interfaces never appear even when p_ContainLoopback is true.
   */
  public static ArrayList<InetAddress> getInetAddressesAll(ArrayList<InetAddress> p_ArrayList, boolean p_ContainVirtual, boolean p_ContainLoopback, boolean p_OnlyMulticast)
  {
    ArrayList<InetAddress> o_ArrayListInetAddresses;
    if(p_ArrayList != null)
    {
      p_ArrayList.clear();
      o_ArrayListInetAddresses = p_ArrayList;
    }
    else
    {
      o_ArrayListInetAddresses = new ArrayList<InetAddress>();
    }
    
    NetworkInterface o_NetworkInterface;

    // Checked outside the lock, and getNetworkInterfaces takes the lock itself. The refill
    // therefore finishes before the read below starts.
    if(s_NetworkChecked == false)
    {
      getNetworkInterfaces();
    }
    
    synchronized(s_SyncNetwork)
    {
      // One scratch list is reused for every interface. getInetAddresses clears it on each pass,
      // so no addresses carry over from one interface to the next.
      ArrayList<InetAddress> o_ArrayListInetAddresses_Interface = new ArrayList<InetAddress>();
      
      for(int intInterface = 0; intInterface < s_NetworkInterfaces.size(); intInterface++)
      {
        o_NetworkInterface = s_NetworkInterfaces.get(intInterface);
        
        if(p_ContainVirtual == false)
        {
          // We don't accept virtual network interfaces
          if(o_NetworkInterface.isVirtual())
          {
            continue;
          }
        }
        try
        {
          if(p_ContainLoopback == false)
          {
            // Skip loopback interfaces
            if(o_NetworkInterface.isLoopback())
            {
              continue;
            }
          }
        }
        catch(Exception e)
        {
          continue;
        }
        try
        {
          if(p_OnlyMulticast == true)
          {
            // Multicast support
            if(o_NetworkInterface.supportsMulticast() == false)
            {
              continue;
            }
          }
        }
        catch(Exception e)
        {
          continue;
        }

        o_ArrayListInetAddresses_Interface = getInetAddresses(o_NetworkInterface, o_ArrayListInetAddresses_Interface); 

        for(int intAddress = 0; intAddress < o_ArrayListInetAddresses_Interface.size(); intAddress++)
        {
          InetAddress o_InetAddress = o_ArrayListInetAddresses_Interface.get(intAddress);

          // Duplicate check via contains and isEqual. The scan is linear per address, so merging n
          // addresses costs about n squared comparisons.
          if(contains(o_ArrayListInetAddresses, o_InetAddress) == false)
          {
            o_ArrayListInetAddresses.add(o_ArrayListInetAddresses_Interface.get(intAddress));
          }
        }
      }
    }
    
    return o_ArrayListInetAddresses;
  }
  
  /**
   * Returns true if any element equals p_InetAddress by isEqual, and a null element matches a null
   * argument. The list itself must not be null.
   */
  public static boolean contains(ArrayList<InetAddress> p_InetAddresses, InetAddress p_InetAddress)
  {
    InetAddress o_InetAddress;
    
    for(int intAddress = 0; intAddress < p_InetAddresses.size(); intAddress++)
    {
      o_InetAddress = p_InetAddresses.get(intAddress);
      if(o_InetAddress != null)
      {
        if(isEqual(o_InetAddress, p_InetAddress) == true)
        {
          return true;
        }
      }
      else
      {
        if(p_InetAddress == null)
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Finds the InterfaceAddress whose host string equals p_InetAddress and passes it to the
   * InterfaceAddress overload. Non-IPv4 input, no owning interface or no matching entry gives
   * null.
   */
  public static byte[] detectSubNetMaskIP4(InetAddress p_InetAddress) 
  {
    if (p_InetAddress == null)
    {
      return null;
    }
    if (p_InetAddress instanceof Inet4Address == false)
    {
      return null;
    }

    InetAddress o_InetAddress = null;
    InterfaceAddress o_InterfaceAddress = null;
    NetworkInterface o_NetworkInterface;
    List<InterfaceAddress> o_InterfaceAddresses;

    try 
    {
      o_NetworkInterface = NetworkInterface.getByInetAddress(p_InetAddress);
    } 
    catch (Exception e) 
    {
      o_NetworkInterface = null;
    }
    if (o_NetworkInterface == null)
    {
      return null;
    }

    o_InterfaceAddresses = o_NetworkInterface.getInterfaceAddresses();

    for (int intAddress = 0; intAddress < o_InterfaceAddresses.size(); intAddress++) 
    {
      o_InterfaceAddress = o_InterfaceAddresses.get(intAddress);
      if (o_InterfaceAddress != null) 
      {
        o_InetAddress = o_InterfaceAddress.getAddress();
        if (o_InetAddress == null)
        {
          continue;
        }
        // On a match, break leaves both o_InetAddress and o_InterfaceAddress pointing at that
        // entry. Otherwise o_InetAddress is reset, so the check after the loop sees null when
        // nothing matched.
        if (o_InetAddress.getHostAddress().equals(p_InetAddress.getHostAddress())) 
        {
          break;
        }
        o_InetAddress = null;
      }
    }
    if ((o_InetAddress == null) || (o_InterfaceAddress == null)) 
    {
      return null;
    }

    return detectSubNetMaskIP4(o_InterfaceAddress);
  }
    
  /**
   * Builds a 4-byte mask from the prefix length for IPv4 entries, returning null for any other
   * family. For example, a prefix of 24 shifts all ones left by 8 to 0xffffff00, which gives the
   * bytes 255, 255, 255, 0.
   */
  public static byte[] detectSubNetMaskIP4(InterfaceAddress p_InterfaceAddress) 
  {
    if (p_InterfaceAddress == null) 
    {
      return null;
    }
    byte[] o_SubNetBytes = new byte[4];
    short shortPrefixLength = p_InterfaceAddress.getNetworkPrefixLength();

    if (p_InterfaceAddress.getAddress() instanceof Inet4Address) 
    {
      // The shift amount is 32 minus the prefix length. A prefix of 20 shifts by 12 to 0xfffff000,
      // which the lines below split into 255, 255, 240, 0.
      int shft = 0xffffffff << (32 - shortPrefixLength);
      int oct1 = (shft >> 24) & 0xff;
      int oct2 = (shft >> 16) & 0xff;
      int oct3 = (shft >> 8) & 0xff;
      int oct4 = shft & 0xff;
      o_SubNetBytes[0] = (byte) oct1;
      o_SubNetBytes[1] = (byte) oct2;
      o_SubNetBytes[2] = (byte) oct3;
      o_SubNetBytes[3] = (byte) oct4;
      return o_SubNetBytes;
    } 
    else 
    {
      return null;
    }
  }
  
  public static String detectSubNetMask_String(InetAddress p_InetAddress) 
  {
    if (p_InetAddress == null) 
    {
      return "";
    }

    InetAddress o_InetAddress = null;
    InterfaceAddress o_InterfaceAddress = null;
    NetworkInterface o_NetworkInterface;
    List<InterfaceAddress> o_InterfaceAddresses;
    String stringSubNetMask = "";
    
    try 
    {
      o_NetworkInterface = NetworkInterface.getByInetAddress(p_InetAddress);
    } 
    catch (Exception e) 
    {
      o_NetworkInterface = null;
    }
    if (o_NetworkInterface == null)
    {
      return "";
    }

    o_InterfaceAddresses = o_NetworkInterface.getInterfaceAddresses();

    for (int intAddress = 0; intAddress < o_InterfaceAddresses.size(); intAddress++) 
    {
      o_InterfaceAddress = o_InterfaceAddresses.get(intAddress);
      if (o_InterfaceAddress != null) 
      {
        o_InetAddress = o_InterfaceAddress.getAddress();
        if (o_InetAddress == null)
        {
          continue;
        }
        if (o_InetAddress.getHostAddress().equals(p_InetAddress.getHostAddress())) 
        {
          break;
        }
        o_InetAddress = null;
      }
    }
    if ((o_InetAddress == null) || (o_InterfaceAddress == null)) 
    {
      return "";
    }

    short shortPrefixLength = o_InterfaceAddress.getNetworkPrefixLength();

    if (o_InetAddress instanceof Inet4Address) 
    {
      int shft = 0xffffffff << (32 - shortPrefixLength);
      int oct1 = (shft >> 24) & 0xff;
      int oct2 = (shft >> 16) & 0xff;
      int oct3 = (shft >> 8) & 0xff;
      int oct4 = shft & 0xff;
      stringSubNetMask = oct1 + "." + oct2 + "." + oct3 + "." + oct4;
    } 
    else if (o_InetAddress instanceof Inet6Address) 
    {
      stringSubNetMask = "/" + String.valueOf(shortPrefixLength);
    }
    
    return stringSubNetMask;
  }
    
  /**
   * Returns true when both addresses agree on every bit the mask keeps. For example, with mask
   * bytes 255, 255, 255, 0, the addresses {a, b, c, 5} and {a, b, c, 9} match. Any argument that
   * is null or not exactly 4 bytes gives false.
   */
  public static boolean isSameIP4AddressRange(byte[] p_Subnet, byte[] p_IPAddress1, byte[] p_IPAddress2)
  {
    if((p_Subnet == null) || (p_Subnet.length != 4))
    {
       return false;
    }
    if((p_IPAddress1 == null) || (p_IPAddress1.length != 4))
    {
       return false;
    }
    if((p_IPAddress2 == null) || (p_IPAddress2.length != 4))
    {
       return false;
    }
        
    for(int intByte = 0; intByte < 4; intByte++)
    {
      // Mask bytes of zero are skipped, since ANDing both addresses with zero would always agree
      // anyway.
      if((p_Subnet[intByte] & 0xFF) > 0)
      {
        // Both sides are sign-extended the same way when promoted to int, so comparing the masked
        // values stays consistent for bytes of 128 and above.
        if((p_IPAddress1[intByte] & p_Subnet[intByte]) != (p_IPAddress2[intByte] & p_Subnet[intByte]))
        {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Null-safe equality: two nulls are equal, and one null never equals a non-null. Otherwise it
   * defers to InetAddress.equals.
   */
  public static boolean isEqual(InetAddress p_InetAddress1, InetAddress p_InetAddress2)
  {
    if (p_InetAddress1 == null) 
    {
      if(p_InetAddress2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      if(p_InetAddress2 == null)
      {
        return false;
      }
      else
      {
        if(p_InetAddress1.equals(p_InetAddress2))
        {
          return true;          
        }
        else
        {
          return false;
        }
      }
    }
  }
  
  /**
   * Two sockets are equal when their addresses match by isEqual and their ports match. Two
   * unresolved sockets both have a null address, so they compare on port alone.
   */
  public static boolean isEqual(InetSocketAddress p_SocketAddress1, InetSocketAddress p_SocketAddress2)
  {
    if (p_SocketAddress1 == null) 
    {
      if(p_SocketAddress2 == null)
      {
        return true;
      }
      return false;
    }
    else
    {
      if(p_SocketAddress2 == null)
      {
        return false;
      }
      else
      {
        if(isEqual(p_SocketAddress1.getAddress(), p_SocketAddress2.getAddress()) == false)
        {
          return false;
        }
        if(p_SocketAddress1.getPort() != p_SocketAddress2.getPort())
        {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Swing stamps this one label for each visible cell, so every property is set again on every
   * call instead of being left over from the previous cell.
   */
  public static class NetworkList_CellRenderer extends JLabel implements ListCellRenderer<NetworkInterface> 
  {
    public static Dimension LABEL_DIMENSION = new Dimension(100, 32);
    
    @Override
    public Component getListCellRendererComponent(JList<? extends NetworkInterface> list, NetworkInterface value, int index, boolean isSelected, boolean cellHasFocus) 
    {
      Color o_Background = null;
      Color o_Foreground = null;

      o_Background = list.getBackground();
      o_Foreground = list.getForeground();

      // check if cell is selected
      if (isSelected)
      {
        // A selected row uses the look-and-feel's active selection colors when the list has focus
        // and its inactive ones when it does not.
        if (list.hasFocus())
        {
          o_Background = UIManager.getColor("List.selectionBackground");
          o_Foreground = UIManager.getColor("List.selectionForeground");
        }
        else
        {
          o_Background = UIManager.getColor("List.selectionInactiveBackground");
          o_Foreground = UIManager.getColor("List.selectionInactiveForeground");
        }
      }

      // Set Colors
      setOpaque(true);
      setForeground(o_Foreground);
      setBackground(o_Background);
      setHorizontalAlignment(JLabel.CENTER);
      setPreferredSize(LABEL_DIMENSION);

      if(value == null)
      {
        setText("?");
      }
      else
      {
        // Shows the system name and the display name separated by a space, while a null entry
        // shows "?".
        setText(value.getName() + " " + value.getDisplayName());
      }
      return this;
    }
  }
}
