/*
 * Singleton, insertion-ordered map of server entries by name; its methods always act on the static
 * instance, never the receiver, and put replaces any entry with the same name.
 */
package org.norlenix.core.model;

import java.util.LinkedHashMap;

public class ServerAccessList extends LinkedHashMap<String, ServerInfo>
 {
	private static final  ServerAccessList instance= new ServerAccessList();

	public static  ServerAccessList getInstance() 
	{
		return instance;
	}
  public  ServerInfo getItem(String name)
  {
    return instance.get(name);
  }     
  public  void addServer(String Aname,  ServerInfo AItem)
  {
	instance .put(Aname,AItem);
  }
  public  void deleteServer(String Aname)
  { 
	  instance.remove(Aname);
  }
  public  ServerInfo findServer(String name)
  {
  	return getItem(name);
  }
 
}
