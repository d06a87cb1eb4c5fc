/*
 * Shared map from name to User, kept in insertion order. Its helpers read and write the singleton
 * instance rather than this, so calling them on any UserList acts on the shared map.
 */
package org.norlenix.core.model;

import java.util.LinkedHashMap;

public class UserList extends LinkedHashMap<String, User> {
    
    private static final UserList instance  = new UserList();
    
    public static UserList getInstance() {
        return instance;
    }
    
    public User getItem(String name) {
	return instance.get(name);
    }

    public void addUser(String Aname, User AItem) {
	instance.put(Aname, AItem);
    }

    public void deleteUser(String Aname) {
	instance.remove(Aname);
    }
    
    public User findUser(String name){
        return getItem(name);
    }
}
