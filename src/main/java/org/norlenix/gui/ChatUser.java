/*
 * Pairs a User with observable name and icon properties; getName returns the constructor's name,
 * while setName, setIcon and refresh overwrite the properties with random number strings.
 */
package org.norlenix.gui;

import javafx.beans.property.SimpleStringProperty;

import org.norlenix.core.model.User;

public class ChatUser {
	public User user;
	public boolean bot;
	private SimpleStringProperty name; 
	private SimpleStringProperty icon; 
	private String username;
	 
	public ChatUser(String name, User user) {
		this.user = user;
		this.username = name;
		this.name = new SimpleStringProperty(name);
		this.icon = new SimpleStringProperty("");
		this.bot = false;
	}
	public void setIcon(String icon) {
		String val = String.valueOf(Math.random());
		this.icon.set(val);
	}
	/**
	 * Each setter ignores its argument and stores a new Math.random() string, so both properties
	 * get a new value on every refresh.
	 */
	public void refresh() {
		setIcon("");
		setName("");
	}
	public String getName() {
		return username;
	}
	public void setName(String name) {
		String val = String.valueOf(Math.random());
		this.name.set(val);
	}
	public String getIcon() {
		return icon.get();
	}
}
