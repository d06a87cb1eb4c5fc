/*
 * Singleton registry of ServerUser records by name in insertion order; methods use the static
 * instance's map, so adding an existing name replaces it and unknown names look up as null.
 */
package org.norlenix.core.model;

import java.util.LinkedHashMap;

public class ServerUserList 
{
	private static final ServerUserList instance= new ServerUserList();

	public static ServerUserList getInstance() 
	{
		return instance;
	}
	private LinkedHashMap<String,  ServerUser> serverusers = new LinkedHashMap<String,  ServerUser>();
  
  public  ServerUser getItem(String name)
  {
    return instance.serverusers.get(name);
  }     
  public  void addUser(String AName,  ServerUser AItem)
  {
	instance.serverusers.put(AName,AItem);
  }
  public  void deleteUser(String AName)
  { 
	  instance.serverusers.remove(AName);
  }
}
