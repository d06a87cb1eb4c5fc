/*
 * Table-row wrapper for a Channel. Name and icons live only in properties, while setTopic and
 * setUsers write both the property and the channel. getTopic and getUsers read straight from the
 * channel, so they reflect changes made to the channel directly.
 */
package org.norlenix.gui;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

import org.norlenix.core.model.Channel;

public class Room {
	public Channel channel;
	private final SimpleStringProperty name;
	private final SimpleStringProperty topic;
	private final SimpleIntegerProperty users;
	private final SimpleStringProperty icons;
	public Room(String name, Channel chan) {
		this.channel = chan;
		this.name = new SimpleStringProperty(name);
		// The constructor dereferences the channel, so chan must not be null.
		this.topic = new SimpleStringProperty(channel.desc);
		this.icons = new SimpleStringProperty("");
		this.users = new SimpleIntegerProperty(channel.users) {};
	}
	public String getName() {
		return name.get();
	}
	public void setName(String name) {
		this.name.set(name);
	}
	public String getTopic() {
		return channel.desc;
	}
	public void setTopic(String topic) {
		this.topic.set(topic);
		channel.desc = topic;
	}
	public Integer getUsers() {
		return channel.users;
	}
	public void setUsers(Integer users) {
		this.users.set(users);
		channel.users = users;
	}
	public String getIcons() {
		return icons.get();
	}
	public void setIcons(String icon) {
		icons.set(icon);
	}
}
