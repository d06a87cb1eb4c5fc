/*
 * Mutable record of one server access entry kept in ServerAccessList; each field starts with a
 * non-null default.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;

public class ServerInfo 
{
     public String  User="";
     public String  Address="";
     public Integer Port=0;
     public Timestamp GrantedTime = new Timestamp(0);// <-- initialize with "zero time" instead of null
     public Integer Ratio=0;
     public Integer Credit=0;
     public Boolean Firewalled=false;
     public String Flags="";
 }
