/*
 * One rating: its value, who gave it, and when.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;

public class Rating
 {
  public double value;
  public String user;
	Timestamp date;
 }
