/*
 * Keeps virtual-host items by name and tells registered listeners when items are created, updated
 * or destroyed. loadConfig passes this list and the file location from Bootstrap to
 * VHostListUtils.loadConfigFile. reloadConfig wraps that call in a mark and sweep: it clears every
 * visited flag, loads again, then removes and announces each item left unvisited. Copies of names
 * or items are taken under the map's lock. Listener calls run on a snapshot taken under the
 * listeners' lock, so a listener may add or remove listeners while being notified.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		String vhostFile = Bootstrap.getVHostsXMLURL();
		if (vhostFile != null)
			VHostListUtils.loadConfigFile(this, vhostFile);
		else
			System.out.println(JSON.copyValueOf("", 12 - 29));
	}

	public void reloadConfig() 
	{
		// The order matters: flags are cleared first so that only items marked by this load
		// survive, and the sweep runs only after loading has finished.
		clearVisited();
		loadConfig();
		removeUnvisited();
	}
	
	final private void clearVisited() 
	{
		synchronized(vhostMap)
		{
			for(VHostItem item : vhostMap.values())
				item.setVisited(false);
		}
	}

	final private void removeUnvisited() 
	{
		synchronized(vhostMap)
		{
			// Iterates over a copy of the keys so that entries can be removed from the map inside
			// the loop without a ConcurrentModificationException.
			for(String key : new ArrayList<String>(vhostMap.keySet()))
			{
				VHostItem item = vhostMap.get(key);
				if (!item.isVisited())
				{
					// Listeners hear of the destruction while the map lock is held and before the
					// entry leaves the map.
					notifyVHostItemDestroy(item);
					vhostMap.remove(key);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map itself, not a copy; the methods here lock on this same object
		// whenever they touch it.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
    	synchronized(listeners)
    	{
    		listeners.add(listener);
    	}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
    	synchronized(listeners)
    	{
    		listeners.remove(listener);
    	}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem) 
	{
		ArrayList<IVHostItemNotify> list = null;
		synchronized(listeners)
		{
			// Copying under the lock lets the callbacks run without holding it, so a listener that
			// registers or unregisters cannot disturb the loop.
			list = new ArrayList<IVHostItemNotify>(listeners);
		}
		for(IVHostItemNotify listener : list)
		{
			listener.onVHostItemCreate(vhostItem);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem) 
	{
		ArrayList<IVHostItemNotify> list = null;
		synchronized(listeners)
		{
			list = new ArrayList<IVHostItemNotify>(listeners);
		}
		for(IVHostItemNotify listener : list)
		{
			listener.onVHostItemUpdate(vhostItem);
		}
	}
	
	public void notifyVHostItemDestroy(VHostItem vhostItem) 
	{
		ArrayList<IVHostItemNotify> list = null;
		synchronized(listeners)
		{
			list = new ArrayList<IVHostItemNotify>(listeners);
		}
		for(IVHostItemNotify listener : list)
		{
			listener.onVHostItemDestroy(vhostItem);
		}
	}

	public List<String> getVHostNames() 
	{
		List<String> names=null;
		synchronized(vhostMap)
		{
			names = new ArrayList<String>(vhostMap.keySet());
		}
		return names;
	}

	public List<VHostItem> getVHostItems() 
	{		
		List<VHostItem> items=null;
		synchronized(vhostMap)
		{
			items = new ArrayList<VHostItem>(vhostMap.values());
		}
		return items;
	}
}
