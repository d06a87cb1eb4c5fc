/*
 * Row model for one log search hit, holding text, time, file name, log name and a hit count as
 * string properties; the getters shorten the text and time for display.
 */
package org.norlenix.gui;

import java.sql.Timestamp;

import javafx.beans.property.SimpleStringProperty;

import org.norlenix.core.util.Utils;

public class LogFound {
	private final SimpleStringProperty texto;
	public Timestamp fecha_;
	private final SimpleStringProperty filename;
	private final SimpleStringProperty logname;
	private final SimpleStringProperty fecha;
	private final SimpleStringProperty count;

	public LogFound(String _texto, Timestamp _fecha, String _filename, Integer nCount) {
		
		this.texto = new SimpleStringProperty(_texto);
		this.fecha_ = _fecha;
		this.fecha = new SimpleStringProperty(_fecha.toString());
		this.filename = new SimpleStringProperty(_filename);
		// Counts below 10 get a leading zero, so 7 becomes "07" and 12 stays "12".
		this.count = new SimpleStringProperty(nCount> 9? nCount.toString(): "0" + nCount.toString());
		// The log name is derived once from the file name at construction.
		this.logname = new SimpleStringProperty(Utils.getFilenameOnly(_filename));
	}

	public String getTexto() {
		String txt = texto.get();
		// Text is cut to at most 150 characters; shorter text is returned unchanged.
		int l = txt.length();
		if (l>150)
			l = 150;
		return txt.substring(0,l);
	}
	public void setTexto(String _text) {
		texto.set(_text);
	}
	public String getFecha() {
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f...", so the first 16 characters keep the
		// date, hours and minutes; setFecha therefore needs at least 16 characters.
		return fecha.get().substring(0, 16);
	}
	public void setFecha(String _fec) {
		fecha.set(_fec);
	}
	public String getLogname() {
		return logname.get();
	}
	public String getFilename() {
		return filename.get();
	}
	public String getCount() {
		return count.get();
	}
}
