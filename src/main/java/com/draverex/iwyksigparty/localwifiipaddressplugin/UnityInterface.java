/*
 * Finds a local IPv4 address on the device while a wifi or ethernet network is connected, and can
 * bind the process to a wifi network. GetLocalWifiIPAddress first checks GetConnectedToWifi, which
 * looks up each network's info through ConnectivityManager and passes it to CheckNetInfo. It then
 * scans the NetworkInterface entries over six passes that loosen the name and address rules until
 * one of them yields a candidate. ConnectionInfo, SetWifiNetInterface and OutputAllWifiInterfaces
 * are separate helpers, and the first two take the caller's Activity to reach system services. All
 * diagnostics go through DebugLog, which writes only while the log flag set by SetLogEnabled is
 * true.
 */
package com.draverex.iwyksigparty.localwifiipaddressplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UnityInterface
{
	public static final String TAG = "LocalWifiIpAddressPlugin";
	public static String ipString = "";
	public static boolean log = false;
	static String NEWLINE = "\n";
	
	// Connection info is treated as accessible only below this SDK level.
	private static int CANT_ACCESS_SSID_MIN_SDK_VERSION = Build.VERSION_CODES.O_MR1;
	
	/**
	 * Returns true only when the running SDK level is below O_MR1 (API 27). For example, API 26
	 * gives true, and API 27 or later gives false. ConnectionInfo does not check this itself.
	 */
	public static boolean CanAccessConnectionInfo()
	{
		int deviceVersion = Build.VERSION.SDK_INT;
		
		return ( deviceVersion < CANT_ACCESS_SSID_MIN_SDK_VERSION );
	}
	
	/**
	 * Builds a multi-line text block holding the BSSID and SSID of the current wifi connection, or
	 * a fixed message when WifiManager returns no connection info.
	 */
	public static String ConnectionInfo(Activity mainActivity)
	{
		String results = "";
		
		WifiManager wifiMgr = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		if (wifiInfo == null)
		{
			results = "Connection Info is NULL";
		}
		else
		{
			results = "Connection Info - " + NEWLINE;
			results += "BSSID: " + wifiInfo.getBSSID() + NEWLINE;
			results += "SSID: " + wifiInfo.getSSID() + NEWLINE;
		}
		
		return results;
	}
	
	public static boolean GetConnectedToWifi(Activity mainActivity)
	{
		boolean result = false;
		
		ConnectivityManager mgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		int version = Build.VERSION.SDK_INT;
		
		// Both branches scan every network without stopping early, so result stays true once any
		// network passes CheckNetInfo. Before Lollipop the legacy getAllNetworkInfo array is used,
		// and from Lollipop on each Network is looked up one by one.
		if (version < Build.VERSION_CODES.LOLLIPOP)
		{
			// Device version has potentially older method
			NetworkInfo[] allWifi = mgr.getAllNetworkInfo();
			
			for (int i = 0; i < allWifi.length; ++i)
			{
				NetworkInfo currentInfo = allWifi[i];
				
				if (CheckNetInfo(currentInfo))
				{
					result = true;
				}
			}
		}
		else
		{
			// Lollipop or above
			//
			Network[] allNetworks = mgr.getAllNetworks();
			
			for (int i = 0; i < allNetworks.length; ++i)
			{
				Network currentNet = allNetworks[i];
				
				// getNetworkInfo can return null for a network that is no longer valid, and
				// CheckNetInfo counts null as not connected.
				NetworkInfo currentInfo = mgr.getNetworkInfo(currentNet);
				
				if (CheckNetInfo(currentInfo))
				{
					result = true;
				}
			}
		}
		
		DebugLog("Connected to wifi test : " + result);
		
		return result;
	}
	
	static boolean CheckNetInfo(NetworkInfo netInfo)
	{
		if (netInfo == null) return false;
		
		// A connected wifi or ethernet network counts
		//
		boolean result = false;
		
		// Only TYPE_WIFI and TYPE_ETHERNET in the CONNECTED state count, so a wifi network that is
		// still CONNECTING gives false.
		if ( (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
			|| (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) )
		{
			if (netInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				result = true;
			}
		}
		
		
		return result;
	}
	
	//**********************************************************************
	// Returns the ip address
	//**********************************************************************
	public static String GetLocalWifiIPAddress(Activity mainActivity)
	{
		String zResultCode = null;
		
		DebugLog("Android - Get Local wifi IP address");
		
		// Returns null when no wifi or ethernet network is connected, which differs from the empty
		// string returned after a full scan finds nothing.
		boolean isConnectedToWifi = GetConnectedToWifi(mainActivity);
		
		if ( !isConnectedToWifi)
		{
			DebugLog("Failed to get ip - not connected to wifi");
			return zResultCode;
		}
		
		try 
        {
			// Interface name prefixes to try, in order.
			//
			String[] tryTheseNames = {"wlan", "eth", "radio"};
			// Pass 0 takes non-link-local addresses, pass 1 site-local ones and pass 2 link-local
			// ones, each only on interfaces whose name starts with the current prefix. Passes 3 to
			// 5 apply the same three tests to every interface.
			int MAX_NUM_PASSES = 6;
			
			boolean ipv4haveSiteLocalAddress = false;
			String hostAddrToUse = null;
			
			for (int pass=0; pass<MAX_NUM_PASSES; ++pass)
			{
				// For passes 0 to 2 this loop walks all three prefixes. For passes 3 to 5,
				// namePass <= 0 limits it to one round because the name filter is off. Example:
				// pass 1 runs namePass 0, 1 and 2, while pass 4 runs only namePass 0.
				for (int namePass=0; (namePass<tryTheseNames.length) && ((pass <= 2)||(namePass <= 0)); ++namePass)
				{
					String tryThisName = tryTheseNames[namePass];
					DebugLog("Pass %d: interface name pattern %s", pass, tryThisName);
				
					// The interface list is fetched again for each prefix because an Enumeration
					// can be walked only once.
					Enumeration<NetworkInterface> enumnet = NetworkInterface.getNetworkInterfaces();
					if (enumnet == null) 
					{
						DebugLog("null enum net... exit");
						return zResultCode;
					}
				
					while( enumnet != null && enumnet.hasMoreElements() ) 
					{
						NetworkInterface netinterface = enumnet.nextElement();
					
						if( netinterface == null ) 
						{
							DebugLog("null inetaddress");
							continue;
						}
					
						String netIName = netinterface.getName();
							
						// Passes 0-2 only look at interfaces whose name starts with the current pattern,
						// later passes look at every interface.
					
						if ((pass == 0) || (pass == 1) || (pass == 2)) 
						{
							if (!netIName.startsWith(tryThisName)) 
							{
								DebugLog("reject interface %s on pass %d because of name", netIName, pass);
								continue;
							}
						}
					
						Enumeration<InetAddress> enumip = netinterface.getInetAddresses();
					
						while (enumip != null && enumip.hasMoreElements()) 
						{
							InetAddress inetAddress = enumip.nextElement();
						
							if (inetAddress == null) 
							{
								DebugLog("null inetaddress");
								continue;
							}
						
							if (inetAddress.isLoopbackAddress()) 
							{
								DebugLog("Rejecting loopback address");
								continue;
							}

							String ipaddress = inetAddress.getHostAddress();
							
							// The exact class comparison keeps only IPv4 addresses and skips every
							// other InetAddress subclass.
							if (inetAddress.getClass() == Inet4Address.class) 
							{
								DebugLog("appears to be IPv4 address: %s", ipaddress);
							}
							else if (inetAddress.getClass() == Inet6Address.class) 
							{
								DebugLog("reject: appears to be IPv6 address: %s", ipaddress);
								continue;
							}
							else
							{
								DebugLog("reject: appears to be neither IPv4 address nor IPv6 address: %s", ipaddress);
								continue;
							}
							
							boolean anyLocalTest = inetAddress.isAnyLocalAddress();
							boolean linkLocalTest = inetAddress.isLinkLocalAddress();
							boolean ipIsProtected = IsIpProtected(ipaddress);
							boolean siteLocalTest = inetAddress.isSiteLocalAddress();
							
							DebugLog("%s getting inetaddress - %s %b %b %b %b", netIName, ipaddress, anyLocalTest, linkLocalTest, ipIsProtected, siteLocalTest);
								
							// Wildcard addresses and addresses in the 192.0.0. range are skipped
							// on every pass.
							if( anyLocalTest || ipIsProtected ) 
							{
								continue;
							}
							
							// Each pass accepts a different kind of address; a site local address
							// replaces an earlier one that was not site local.
							if (pass == 0) 
							{
								if (!linkLocalTest) 
								{
									// The first candidate is always taken. A later one replaces it
									// only if it is site-local and the held one is not, so within
									// one prefix round a 192.168.x address seen later replaces a
									// public address taken earlier.
									if ((hostAddrToUse == null) || (siteLocalTest && !ipv4haveSiteLocalAddress)) 
									{
										hostAddrToUse = inetAddress.getHostAddress();
										ipv4haveSiteLocalAddress = siteLocalTest;
										DebugLog("Taking address %s for interface %s on pass %d", ipaddress, netIName, pass);
									}
								}
							}
							else if (pass == 1) 
							{
								if (siteLocalTest) 
								{
									if ((hostAddrToUse == null) || (siteLocalTest && !ipv4haveSiteLocalAddress)) 
									{
										hostAddrToUse = inetAddress.getHostAddress();
										ipv4haveSiteLocalAddress = siteLocalTest;
										DebugLog("Taking address %s for interface %s on pass %d", ipaddress, netIName, pass);
									}
								}
							}
							else if (pass == 2) 
							{
								if (linkLocalTest) 
								{
									if ((hostAddrToUse == null) || (siteLocalTest && !ipv4haveSiteLocalAddress)) 
									{
										hostAddrToUse = inetAddress.getHostAddress();
										ipv4haveSiteLocalAddress = siteLocalTest;
										DebugLog("Taking address %s for interface %s on pass %d", ipaddress, netIName, pass);
									}
								}
							}
							else if (pass == 3) 
							{
								if (siteLocalTest) 
								{
									if ((hostAddrToUse == null) || (siteLocalTest && !ipv4haveSiteLocalAddress)) 
									{
										hostAddrToUse = inetAddress.getHostAddress();
										ipv4haveSiteLocalAddress = siteLocalTest;
										DebugLog("Taking address %s for interface %s on pass %d", ipaddress, netIName, pass);
									}
								}
							}
							else if (pass == 4) 
							{
								if (!linkLocalTest) 
								{
									if ((hostAddrToUse == null) || (siteLocalTest && !ipv4haveSiteLocalAddress)) 
									{
										hostAddrToUse = inetAddress.getHostAddress();
										ipv4haveSiteLocalAddress = siteLocalTest;
										DebugLog("Taking address %s for interface %s on pass %d", ipaddress, netIName, pass);
									}
								}
							}
							else
							{
								if (linkLocalTest) 
								{
									if ((hostAddrToUse == null) || (siteLocalTest && !ipv4haveSiteLocalAddress)) 
									{
										hostAddrToUse = inetAddress.getHostAddress();
										ipv4haveSiteLocalAddress = siteLocalTest;
										DebugLog("Taking address %s for interface %s on pass %d", ipaddress, netIName, pass);
									}
								}
							}
						} 
					}
				
					// Returns as soon as one prefix round yields an address, so a match on a wlan
					// interface in pass 0 ends the search before eth or radio interfaces are
					// examined.
					if (hostAddrToUse != null) return hostAddrToUse;
				}
			}

			// After all six passes end without a candidate, the caller gets an empty string.
			if (hostAddrToUse == null) 
			{
				// Blank when no address was found.
				zResultCode = "";
				return zResultCode;
			}
		} 
		catch (SocketException e)
		{
			DebugLog("SocketException! %s", e);
			DebugLog("and... %s",e.getMessage());
		}
		catch (Exception e)
		{
			DebugLog("Exception! %s", e);
			
			if (e instanceof SocketException)
			{
				SocketException socketException = (SocketException)e;
				DebugLog("SocketException! %s", socketException.getMessage());
			}
		}
		
		// On this path zResultCode is still null because an exception ended the scan, and the
		// exception was only logged.
		return zResultCode;
	}
	
	private static boolean IsIpProtected(String zIp)
	{
		String map_ipv4_subnet = "192.0.0.";
		
		// Addresses in the protected subnet are not used.
		return zIp.startsWith(map_ipv4_subnet);
	}

	//**********************************************************************
	// Binds the process to a wifi network
	//**********************************************************************
	public static void SetWifiNetInterface(Activity mainActivity)
	{
		int version = Build.VERSION.SDK_INT;
		
		DebugLog("Version detected: %d", version);
		
		// From Lollipop on, every TYPE_WIFI network is bound in turn, so when there are several,
		// the last one handled stays the process default.
		if (version < Build.VERSION_CODES.LOLLIPOP)
		{
			DebugLog("Android version low enough that it doesn't matter");
			return;
		}
		else
		{
			ConnectivityManager mgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			Network[] allNetworks = mgr.getAllNetworks();
			
			DebugLog("Num Networks : %d", allNetworks.length);

			for (int i = 0; i < allNetworks.length; ++i) 
			{
				Network currentNet = allNetworks[i];
				
				NetworkInfo currentInfo = mgr.getNetworkInfo(currentNet);

				DebugLog("Network Info :  state - %s     extra info - %s", currentInfo.getState(), currentInfo.getExtraInfo());

				if (currentInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					DebugLog("Wifi Network Detected!");
					
					// API 21 and 22 use the static setProcessDefaultNetwork, and API 23 and later
					// use the instance method bindProcessToNetwork. Either result is only logged.
					if (version < Build.VERSION_CODES.M)
					{
						// Earlier than android M.... (21 and 22)
						boolean result = ConnectivityManager.setProcessDefaultNetwork(currentNet);
						
						DebugLog("Wifi set process default result succesfful? - %s", result);
					}
					else
					{
						boolean result = mgr.bindProcessToNetwork(currentNet); // Android M and up
						
						DebugLog("Wifi binding result succesfful? - %s", result);
					}
				}
			}
		}
	}

	/**
	 * Logs the display name and name of every network interface, not only wifi ones. The names
	 * appear only while logging is enabled, but a SocketException prints its stack trace either
	 * way.
	 */
	public static void OutputAllWifiInterfaces()
	{
		try
		{
			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
			
			while( list.hasMoreElements() )
			{
				NetworkInterface netint = list.nextElement();
				 
				 DebugLog("Net interface: %s ,  %s", netint.getDisplayName(), netint.getName());
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			DebugLog("FAIL FAIL FAIL");
		}
	}
	
	/**
	 * Sets the flag read by every DebugLog call in this class, which starts as false.
	 */
	public static void SetLogEnabled(boolean zLog)
    {
        log = zLog;
    }

    private static void DebugLog(String zString)
    {
        if (log)
        {
            Log.d(TAG, zString);
        }
    }

    /**
     * String.format runs before the log flag is checked, so a pattern that does not match its
     * arguments throws even while logging is off.
     */
    private static void DebugLog(String zString, Object...args)
    {
		String output = String.format(zString, args);
        DebugLog(output);
    }
}
